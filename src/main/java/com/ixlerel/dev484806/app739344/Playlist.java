/*
 * Holds one screen's AudioItems with a current index and repeat and shuffle modes. itemAt and
 * positionOf map between item indices and play positions, so advance() and previous() follow the
 * shuffle order when it is on. PlaylistBuilder makes playlists from resource arrays,
 * PlaylistExpander by fetching .pls and .m3u links on a worker thread, and PlaylistLoader from a
 * JSON file it can also write. The item list is copied from the builder and only read afterwards;
 * the other fields are public and mutable.
 */
package com.ixlerel.dev484806.app739344;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one player screen, with the current track and the play modes. Indices always
 * count the tracks in their original order; the shuffle order only decides where advance() and
 * previous() go, so switching back to SEQUENTIAL restores the original order.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Source { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The owner screen's class name. */
    public String id;
    /** The storage key, e.g. "Audioplayer_1589455134_6c0c1277b0/playlist_0". */
    public String name;
    /** The asset subfolder of the asset tracks. */
    public String folder;
    public Source source;
    public String description;
    public String author;
    public String coverArt;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * No builder sets this; it starts Stopped, and PlaylistAdapter reads it for the current row
     * only.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Copied from the builder in the constructor, so tracks added to the builder later never reach
     * this playlist.
     */
    private final List<AudioItem> items;
    /** Item indices in shuffled play order; made by shuffle(), or on first use in SHUFFLE mode. */
    private int[] shuffleOrder;
    /**
     * -1 means none; setCurrentIndex stores any value unchecked, and getCurrentItem then gives
     * null for an index out of range.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        // The folder starts as the storage key; PlaylistLoader.open replaces it with the saved
        // folder after building.
        folder = builder.name;
        source = builder.source;
        description = builder.description;
        author = builder.author;
        coverArt = builder.coverArt;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        items = new ArrayList<>(builder.items);
    }

    /** A debug hook called before playlists are compared; it logs nothing in this build. */
    public static void logState() {
    }

    /**
     * True if the screen's track types name a playlist link, which the manager must expand. The
     * type alone tells; the files are not read.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return the item, or null for a bad index */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** @return the current index, or -1 for none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** True if row {@code index} is the current track. */
    public boolean isCurrentIndex(int index) {
        // The -1 check keeps RecyclerView.NO_POSITION from counting as the current row when no
        // track is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * Matches by AudioItem.isSameTrack and stops at the first hit, so with duplicate tracks the
     * lowest index wins; the result is -1 if none match.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True if {@code other} is this screen's playlist, whichever instance it is (null-safe). */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /** True if {@code other} plays the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            // Each side is walked in its own play order, which may build that playlist's shuffle
            // order.
            if (!AudioItem.sameTrack(items.get(itemAt(position)), other.items.get(other.itemAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new play order for SHUFFLE, starting with the current track. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Putting the current index first lets advance() visit every other track. Example:
            // items 0 to 3, current 2, shuffled [1, 2, 3, 0] becomes [2, 1, 3, 0].
            Collections.swap(order, 0, order.indexOf(currentIndex));
        }
        shuffleOrder = new int[order.size()];
        for (int position = 0; position < shuffleOrder.length; position++) {
            shuffleOrder[position] = order.get(position);
        }
    }

    /**
     * Moves to the next track in play order. A manual step passes over ONE_TRACK; past the last
     * track it wraps only with ALL_TRACKS.
     */
    public void advance(AdvanceReason reason) {
        // With no current track positionOf gives -1, so the first step lands on play position 0:
        // the first item, or the first of the shuffle order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // At the end without ALL_TRACKS the index stays; an empty list never wraps, which
            // keeps itemAt(0) off an empty order. Example: 3 tracks at position 2 with ALL_TRACKS
            // wrap to 0.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
    }

    /** Moves to the previous track in play order; before the first it wraps only with ALL_TRACKS. */
    public void previous() {
        // From no current track the position is -2, so previous() moves only when ALL_TRACKS wraps
        // it to the last position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return;
            }
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
    }

    /**
     * Maps a play position to an item index; positions must be in 0..size-1, and in SHUFFLE the
     * order may be built first.
     */
    private int itemAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order()[position] : position;
    }

    /**
     * The inverse of itemAt: a linear search giving -1 for an absent index such as -1; in
     * SEQUENTIAL the index comes back unchanged.
     */
    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int[] order = order();
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
            return -1;
        }
        return index;
    }

    private int[] order() {
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8; the stream is closed even when reading
     * throws.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Builds a screen's playlist from its four string arrays (files, titles, descriptions, track
     * types). The folder of the asset tracks is the storage key.
     */
    public static class PlaylistBuilder {
        public String name;
        public String id;
        public Source source;
        public String description;
        public String author;
        public String coverArt;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Filled by withResources, by the expander and by PlaylistLoader.open; build() copies it,
         * so the builder can keep growing on its own.
         */
        final List<AudioItem> items = new ArrayList<>();

        /** The context is not kept; withResources takes its own. */
        public PlaylistBuilder(Context context) {
        }

        /**
         * The arrays are parallel, entry i describing track i, so the other three must be at least
         * as long as files or indexing throws; each call appends.
         */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Builds a playlist on a manager's worker thread, replacing each playlist link (.pls or .m3u)
     * by the live streams it lists. A link that cannot be fetched is left out. The result keeps
     * the id and name given here, so it matches the playlist it was expanded for.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        /**
         * Volatile because addTracks runs on a worker thread while other threads read these flags
         * and set cancelled.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            super(null);
            this.id = id;
            this.name = name;
        }

        /**
         * Fetches links with blocking network calls, so it must run off the main thread; the
         * arrays are parallel as in withResources.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // Cancellation is seen only between tracks: a fetch under way finishes first, and the
            // tracks added so far stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (type != AudioItem.TrackType.PLAYLIST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    for (String entry : fetchEntries(files[i])) {
                        // Every entry becomes a STREAM item with the link's title and description;
                        // a .pls listing two URLs adds two items with the same title.
                        items.add(new AudioItem(entry, titles[i], descriptions[i], AudioItem.TrackType.STREAM));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            running = false;
            // finished is set after a cancel too, so isPending() stays false; isCancelled() tells
            // the two endings apart.
            finished = true;
            return this;
        }

        private static List<String> fetchEntries(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            String text;
            try {
                text = readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
            // A .pls starts with "[playlist]" and lists "FileN=<url>"; an .m3u lists one URL a
            // line between "#" comments.
            boolean pls = text.trim().regionMatches(true, 0, "[playlist]", 0, 10);
            List<String> entries = new ArrayList<>();
            for (String line : text.split("\n")) {
                line = line.trim();
                // A .pls counts only lines starting with "File" in any case with '=' after the
                // first character, passing over keys such as Title1; an .m3u counts every
                // non-blank line not starting with '#'.
                if (pls ? line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0 : line.length() > 0 && !line.startsWith("#")) {
                    // Entries resolve against the link's own URL: an absolute one is kept, and a
                    // relative one such as "live.mp3" takes the link's scheme, host and directory.
                    // A .pls value is what follows the first '=', trimmed.
                    entries.add(new URL(new URL(url), pls ? line.substring(line.indexOf('=') + 1).trim() : line).toString());
                }
            }
            return entries;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads a playlist from, or writes it to, an app-private JSON file: its id, name, folder,
     * tracks and the time it was written.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /** The managers set CANCELLED from the main thread. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was written, in epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException if there is none. A file that is no playlist
         * leaves the loader FAILED.
         */
        public void open(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            try {
                // A missing file throws FileNotFoundException out of open(); the finally block
                // still turns READING into DONE.
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                PlaylistBuilder builder = new PlaylistBuilder(context);
                // Missing id, name or item text fields become null; a missing items array, type or
                // timestamp throws JSONException.
                builder.id = json.optString("id", null);
                builder.name = json.optString("name", null);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    builder.items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.TrackType.parse(item.getString("type"))));
                }
                playlist = builder.build();
                // Set after build() because the constructor copies name into folder; the saved
                // folder replaces that.
                playlist.folder = json.optString("folder", null);
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // Malformed JSON or a missing required key ends here, and the finally block keeps
                // FAILED, since it only changes READING.
                state = LoaderState.FAILED;
            } finally {
                // The check also leaves a CANCELLED that was set from the main thread in the
                // meantime.
                if (state == LoaderState.READING) {
                    state = LoaderState.DONE;
                }
            }
        }

        /** @return the playlist open() read */
        public Playlist read(Context context) throws IOException {
            // Nothing is read here: call open() first, or this gives the playlist passed to the
            // constructor, or null.
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // The type is stored as the source enum constant's name; open() turns it back
                    // through TrackType.parse.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.source.name()));
                }
                // The timestamp is this write's time; folder is saved because open() would
                // otherwise be left with the folder derived from name.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder).put("items", items);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = LoaderState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }
}
