/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome by local broadcast and persisting a status string in shared preferences.
 * LOAD reads a file through a PlaylistLoader. EXPAND builds a new playlist from the last one plus
 * four string-array resources. SAVE writes the last playlist to a file. The static lastPlaylist
 * carries results from one request to the next, and other components poll progress through static
 * helpers that read the stored status rather than the service instance. CANCEL is intercepted in
 * onStartCommand on the calling thread, so it can flag work that is already running.
 */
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

public class Audioplayer_1589456563_ea9f7c8831_PlaylistManager extends IntentService {
    /**
     * Only the action strings use this prefix. The extra keys below use a shorter prefix and are
     * spelled out in full.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev484806.app739344"
            + ".Audioplayer_1589456563_ea9f7c8831" + ".PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.ixlerel.dev484806.app739344"
            + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev484806.app739344"
            + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev484806.app739344"
            + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev484806"
            + ".app739344" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev484806.app739344"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev484806"
            + ".app739344" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ixlerel.dev484806.app739344"
            + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev484806.app739344.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev484806.app739344.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = "com.ixlerel.dev484806.app739344"
            + ".Audioplayer_1589456563_ea9f7c8831" + ".PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives any one service instance. Only a successful load or expand replaces
     * it, and EXPAND and SAVE both read it as their input.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker. This field feeds the status extra of outgoing broadcasts, while
     * setStatus also mirrors it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the in-flight expander and loader so that CANCEL and onDestroy can reach work started
     * by onHandleIntent.
     */
    private volatile Playlist.PlaylistExpander builder;
    private volatile Playlist.PlaylistLoader storage;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by CANCEL and not reset anywhere here, so every later LOAD or EXPAND on this instance
     * reports a cancelled status until the service is recreated.
     */
    private volatile boolean cancelled;

    public Audioplayer_1589456563_ea9f7c8831_PlaylistManager() {
        super("Audioplayer_1589456563_ea9f7c8831_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in load, which applies only when maxAgeMillis >
     * 0. An intent without this extra would instead get the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1589456563_ea9f7c8831_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns null when the read is cancelled, failed, stale or missing. A cancelled read leaves
     * the status untouched; a failed one sets ERROR_LOADING.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        // The new loader is stored in the field before open, so a CANCEL arriving during the read
        // can mark this exact loader.
        storage = new Playlist.PlaylistLoader();

        if (storage == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The time is sampled before open, so the age computed below does not include the time
            // spent opening.
            long now = System.currentTimeMillis();
            storage.open(this, filename);

            if (storage.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled read returns with the status still at LOADING. onHandleIntent then sees
            // storage.isCancelled() and records CANCELLED_LOADING.
            if (storage.isCancelled() || storage.isFailed()) {
                return null;
            }

            // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age exceeds the
            // limit and the result is STALE. A timestamp in the future gives a negative age, which
            // is also treated as stale.
            long age = now - storage.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = storage.read(this);
            setStatus(PlaylistStatus.FRESH);

            // FRESH is recorded before AudioService is notified, so a status query made from that
            // callback already sees the load as finished.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /**
     * Works from any component without a running service. It gives UNKNOWN when the key is absent,
     * and valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences("com.ixlerel.dev484806.app739344"
                        + ".Audioplayer_1589456563_ea9f7c8831" + ".PlaylistManager", MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }
        if (prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLastPlaylist(Playlist lastPlaylist) {
        Audioplayer_1589456563_ea9f7c8831_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    private void save(Playlist playlist, String filename) {
        // Covers SAVE arriving before any playlist was loaded or expanded, and a null or empty
        // filename. The error broadcast carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set here as well as in the SAVE branch, so the save-after-expanding path also passes
        // through SAVING.
        setStatus(PlaylistStatus.SAVING);

        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Updates the field and the preference together. commit writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        // This preferences name must stay identical to the one in readStatus, or the static query
        // helpers would read a different file.
        SharedPreferences prefs = this
                .getSharedPreferences("com.ixlerel.dev484806.app739344"
                        + ".Audioplayer_1589456563_ea9f7c8831" + ".PlaylistManager", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * The status extra is taken from the field, so callers must call setStatus before this. Null
     * filename or id extras are simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers compare only the persisted value, so they reflect the last status written by
     * any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = readStatus(contextWrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = readStatus(contextWrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued. That lets
     * CANCEL flag the loader and expander while an earlier intent is still being handled on the
     * worker. The CANCEL intent is still passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    // Cancels by writing the loader state directly; load and onHandleIntent detect
                    // it through isCancelled().
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 1000 * 3600 = 86,400,000 ms applies only when the extra is
                // absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 1000 * 3600);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = load(filename, maxAge);

                // Cancellation outranks any result: a playlist read before the cancel is dropped
                // and lastPlaylist is left unchanged. A builder left over from an earlier expand
                // is checked too.
                if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist changes only after a successful, uncancelled load.
                    lastPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing was loaded, for example
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copies lastPlaylist into a local so the rest of the expansion works from one
                // snapshot even if setLastPlaylist is called meanwhile.
                final Playlist current = lastPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = current.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, and save
                // then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (current == null) {
                    playlist = null;
                } else {
                    // expand
                    Resources res = this.getResources();
                    if (res == null) {
                        playlist = null;
                    } else {
                        // The expanded playlist keeps the id, name and header fields of the
                        // current one. Its tracks come from the four resource arrays.
                        builder = new Playlist.PlaylistExpander(current.id, current.name);

                        if (builder == null) {
                            playlist = null;
                        } else {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            builder.description = current.description;
                            builder.coverArt = current.coverArt;
                            builder.author = current.author;
                            builder.source = current.source;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a CANCEL that arrived while addTracks or build was running. The result
                // is then discarded.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // The order is status, AudioService notification, lastPlaylist update,
                    // broadcast, then the optional save. A save therefore moves the status on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    lastPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcast);

                    if (saveAfterExpanding) {
                        save(playlist, filename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // If no playlist has been loaded or expanded yet, lastPlaylist is null and save
                // reports ERROR_SAVING.
                save(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast helper relies on this field being
        // set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading or writing is marked cancelled unless the recorded status is
        // SAVING, so a save in progress keeps its loader state.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isReading() || storage
                .isWriting())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Only an expander that is pending or running is cancelled.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }
}
