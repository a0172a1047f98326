package com.ixlerel.dev484806.app739344;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// BEGIN_INCLUDE(Audioplayer_1589456901_c905503102_PlaylistManager)
/**
 * This {@linkplain IntentService} does the following:
 * <ul>
 * <li> load playlists from files
 * <li> expand playlists with the tracks listed in string array resources
 * <li> save playlists to files
 * <li> send local broadcasts about the operations performed:
 * <ul>
 * <li>{@linkplain #BROADCAST_PLAYLIST_LOADED} - a playlist has been loaded successfully (LOAD)
 * <li>{@linkplain #BROADCAST_PLAYLIST_NOT_LOADED} - no playlist could be loaded (LOAD)
 * <li>{@linkplain #BROADCAST_PLAYLIST_EXPANDED} - a playlist has been expanded (EXPAND)
 * <li>{@linkplain #BROADCAST_PLAYLIST_SAVED} - a playlist has been saved successfully (SAVE)
 * <li>{@linkplain #BROADCAST_ERROR} - an operation failed or was cancelled (LOAD/EXPAND/SAVE)
 * </ul>
 * </ul>
 * Task types and their payloads:
 * <ul>
 * <li> LOAD - {@linkplain #EXTRA_FILENAME} accepts String (playlist file name to load playlist from);
 * {@linkplain #EXTRA_MAX_AGE_MILLISECS} accepts long (max age of the stored file in milliseconds, 0 for no limit)
 * <li> EXPAND - {@linkplain #EXTRA_FILES_RES_ID} accepts int (string array resource id),
 * {@linkplain #EXTRA_TITLES_RES_ID} accepts int (string array resource id),
 * {@linkplain #EXTRA_DESCRIPTIONS_RES_ID} accepts int (string array resource id),
 * {@linkplain #EXTRA_TRACK_TYPES_RES_ID} accepts int (string array resource id);
 * {@linkplain #EXTRA_SAVE_AFTER_EXPANDING} accepts boolean flag;
 * {@linkplain #EXTRA_FILENAME} accepts String (playlist file name to write playlist to)
 * <li> SAVE - {@linkplain #EXTRA_FILENAME} accepts String (playlist file name to write playlist to)
 * </ul>
 * All requests can be cancelled with {@linkplain #ACTION_CANCEL} intent passed to
 * {@linkplain #onStartCommand(Intent, int, int)}. Task status is maintained with
 * {@linkplain PlaylistStatus} enum constants, of which {@linkplain PlaylistStatus#UNKNOWN} is the default
 * when no task has been started at all.<br/>
 *
 * @see IntentService
 */
public class Audioplayer_1589456901_c905503102_PlaylistManager extends IntentService {
    // Operation actions
    public static final String ACTION_LOAD =
            "com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.action.CANCEL";

    // extras
    public static final String EXTRA_FILENAME =
            "com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev484806.app739344.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev484806.app739344.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev484806.app739344.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev484806.app739344.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev484806.app739344.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev484806.app739344.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.ixlerel.dev484806.app739344.PlaylistManager.extra.STATUS";
    // broadcast actions

    static final String BROADCAST_PREFIX =
            "com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops after its
     * queue drains. LOAD and EXPAND replace it, setCurrentPlaylist sets it, and SAVE and EXPAND
     * read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onDestroy,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Also replaced by savePlaylist with a writer. onDestroy checks for SAVING so it does not
     * cancel that write.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and never reset in this class. Once set, later LOAD
     * and EXPAND intents in the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1589456901_c905503102_PlaylistManager() {
        super("Audioplayer_1589456901_c905503102_PlaylistManager");
    }

    /**
     * Creates an intent with parameters for playlist loading.
     *
     * @param context     The context
     * @param filename    name of the playlist file to load
     * @return intent     An intent ready to be submitted
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589456901_c905503102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check. If the extra is absent, onHandleIntent uses one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads and parses the playlist stored in the given file
     *
     * @param filename        name of the playlist file
     * @param maxAgeMillisecs max age of the stored file in milliseconds, 0 for no limit
     * @return loaded playlist object or <code>null</code>
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the moment loading started, not from when parsing finishes.
                long start = System.currentTimeMillis();
                // load playlist file
                loader.open(this, filename);
                // A failed read is an ERROR_LOADING; a cancelled one returns null without touching
                // status, and the LOAD caller reports it as CANCELLED_LOADING.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                long age = start - loader.timestamp;
                // A file timestamp in the future (negative age) also counts as stale. Example:
                // start 10,000, timestamp 4,000, age 6,000, limit 5,000 gives STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // parse playlist
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last stored task status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match saveStatus. Otherwise this
        // always returns UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, for example after renaming a constant.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getPrefix() {
        return "com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.";
    }

    /**
     * @param playlist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file
     *
     * @param playlist    Playlist to be saved
     * @param destination name of the file to write to
     */
    private void savePlaylist(Playlist playlist, String destination) {
        // destination file name cannot be null or empty
        if (playlist == null || destination == null || "".equals(destination)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destination, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, destination);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(destination);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destination, null);
        }
    }

    /**
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status) {
        // Persisting the status lets the static isLoading/isExpanding queries answer without a
        // running service instance.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // put path to saved file
        intent.putExtra(EXTRA_FILENAME, path);
        // Broadcasts the Intent to receivers in this application.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is current before the
                // broadcast that follows it. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // put current status
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to receivers in this application.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Also true while expanding.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is left to finish. Only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // IntentService runs one intent at a time on a worker thread. Cancel is therefore acted on
        // in onStartCommand, not here.
        if (ACTION_LOAD.equals(action)) {
            // Set before validation, so a bad filename moves LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default is 1 day = 86,400,000 ms. The int product fits below 2^31 before widening to
            // long.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loaded = loadPlaylist(filename, maxAge);
            // Cancellation wins over any result. A loaded playlist is discarded and
            // currentPlaylist is left unchanged.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loaded == null) {
                Intent msgIntent = new Intent();
                msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status lets receivers distinguish STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader stopped early.
                msgIntent.putExtra(EXTRA_STATUS, status.name());
                msgIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(msgIntent);
            } else {
                // the result is stored for later use.
                currentPlaylist = loaded;
                Intent msgIntent = new Intent();
                msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                msgIntent.putExtra(EXTRA_FILENAME, filename);
                msgIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                broadcastManager.sendBroadcast(msgIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId;
            String filename;
            final int filesResId;
            final int titlesResId;
            final int descResId;
            final int tracktypesResId;
            boolean saveAfterExpand;
            // Local snapshot so the same base playlist is used throughout, even if the static
            // field changes meanwhile.
            final Playlist basePlaylist = currentPlaylist;
            // check if there is a playlist that needs to be expanded
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // read playlist metadata
            playlistId = basePlaylist.id;
            // All four ids must name string arrays, because each one is passed to getStringArray
            // below.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename passes this check, and
            // savePlaylist then reports ERROR_SAVING.
            saveAfterExpand = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                // extract media details out of string arrays
                Resources res;
                if ((res = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descResId);
                        String[] tracktypes = res.getStringArray(tracktypesResId);
                        // Copies the base playlist's header so the expanded playlist keeps its
                        // source, description, author and cover art.
                        expander.source = basePlaylist.source;
                        expander.description = basePlaylist.description;
                        expander.author = basePlaylist.author;
                        expander.coverArt = basePlaylist.coverArt;
                        playlist = expander.addTracks(files, titles, descriptions, tracktypes)
                                .build();
                    }
                }
            }
            // Checked before the null check, so a cancelled expansion reports CANCELLED_EXPANDING,
            // not ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
                // the result is stored for later use.
                currentPlaylist = playlist;
                Intent msgIntent = new Intent();
                msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                msgIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                broadcastManager.sendBroadcast(msgIntent);
            }
            if (saveAfterExpand) {
                // Runs after the EXPANDED broadcast, so status then moves on to SAVING and then
                // SAVED or ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String destination = intent.getStringExtra(EXTRA_FILENAME);
            // Null if nothing has been loaded or expanded yet, which savePlaylist reports as
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, destination);
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while a task may be running, so it can flag the active loader
        // and expander directly.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued. When it reaches onHandleIntent, its branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
// END_INCLUDE(Audioplayer_1589456901_c905503102_PlaylistManager)
