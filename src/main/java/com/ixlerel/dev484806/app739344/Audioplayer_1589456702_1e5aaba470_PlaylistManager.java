/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in a field and in shared
 * preferences, so static queries can read progress without the service instance. A successful load
 * or expand stores the result in a static current playlist. Expand and save then work on whatever
 * that field holds, so a load or expand must come first. Cancel requests skip the serial queue:
 * onStartCommand flags them at once on the main thread and cancels the active loader or expander.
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

public class Audioplayer_1589456702_1e5aaba470_PlaylistManager extends IntentService {
    private final static String PREFIX = "com.ixlerel.dev484806.app739344.Audioplayer_1589456702_1e5aaba470.PlaylistManager";
    /**
     * Extra keys are built from EXTRA_PREFIX rather than PREFIX, so unlike the action and
     * broadcast names they do not start with getPrefix().
     */
    private final static String EXTRA_PREFIX = "com.ixlerel.dev484806.app739344.PlaylistManager";

    // Actions
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and the static accessors can
     * reach it from other components.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true here, so once a cancel arrives every later load or expand handled by
     * this instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it unchecked.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1589456702_1e5aaba470_PlaylistManager() {
        super("Audioplayer_1589456702_1e5aaba470_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onHandleIntent runs intents one at a time, and a
            // queued cancel would only be seen after the running load or expand had finished. The
            // intent is still passed to super, which queues it, but onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left alone, so stopping the service does not
        // interrupt a save. Only reads, or writes outside a save, are cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day, 86,400,000 ms. createLoadIntent sends 0,
                // which turns the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 3600 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // playlistExpander may still hold the expander from an earlier expand in this
                    // instance, so its cancelled state also blocks the loaded result.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist.
                            setCurrentPlaylist(playlist);
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intent2);
                        } else {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // status holds whatever loadPlaylist recorded for the failure, such as
                            // STALE or NOT_FOUND, so receivers can tell the cases apart.
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // All four array ids must be supplied. The default 0 is not a valid resource
                    // id, and getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and if the flag is true, savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(saveToFilename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Checking the flag before building avoids resolving resources after a cancel
                    // that came in while this intent waited in the queue.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before addTracks runs, so
                                // onStartCommand or onDestroy can cancel it during the build. The
                                // copied fields carry the source playlist's description, cover
                                // art, author and source over to the result.
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (playlistExpander != null) {
                                    final String[] resolvedFiles = resources.getStringArray(filesResId);
                                    final String[] resolvedTitles = resources.getStringArray(titlesResId);
                                    final String[] resolvedDescriptions = resources.getStringArray(descriptionsResId);
                                    final String[] resolvedTrackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.coverArt = playlistToExpand.coverArt;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.source = playlistToExpand.source;
                                    expandedPlaylist = playlistExpander.addTracks(resolvedFiles, resolvedTitles, resolvedDescriptions, resolvedTrackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // If the expander was cancelled during the build, a non-null result is
                    // discarded and reported as CANCELLED_EXPANDING.
                    if ((playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which also becomes
                            // the current playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the static playlist is updated before receivers
                            // learn of the expansion.
                            setCurrentPlaylist(expandedPlaylist);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intent2);
                            // The save runs after the EXPANDED broadcast, so listeners get the
                            // expanded event first. The status then goes EXPANDED, SAVING, and
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveToFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlistToSave = getCurrentPlaylist();
                // If nothing has been loaded or expanded yet, playlistToSave is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the persisted value instead of the instance field, so any component can query
     * progress. It gives UNKNOWN when no status has been written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean b = false;
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            b = true;
        }
        return b;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean b = false;
        final PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            b = true;
        }
        return b;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean b = false;
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand may save afterwards.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            b = true;
        }
        return b;
    }

    /**
     * The field feeds EXTRA_STATUS in broadcastError, and the stored copy serves getStatus, so
     * both must change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows. A receiver that calls getStatus
                // therefore sees the matching value.
                editor.commit();
            }
        }
    }

    /**
     * Returns null unless the file opens, neither cancels nor fails, and is fresh enough. The
     * status records which case occurred; a file that is no playlist gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so time spent opening does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long timestamp = playlistLoader.timestamp;
                    long age = now - timestamp;
                    // A non-positive limit skips the check. Example: limit 86,400,000 and a file
                    // stamped two days ago gives age 172,800,000, so the result is STALE and null.
                    // A timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here. The static current playlist is set later
                        // by onHandleIntent, and only when no cancel occurred.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException f) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field makes this writer the one onDestroy inspects. The SAVING status
            // set just above keeps onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent2 = new Intent();
        intent2.setAction(BROADCAST_PLAYLIST_SAVED);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent2);
    }

    /**
     * The status extra is read from the field, so each caller sets the status first. Filename and
     * playlist id are added only when non-null: load and save errors carry the filename, expand
     * errors the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent2 = new Intent();
        intent2.setAction(BROADCAST_ERROR);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent2.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent2);
    }

    /**
     * Adds a trailing dot to PREFIX, the start of every action and broadcast name here. For
     * example, the prefix plus "broadcast.ERROR" equals BROADCAST_ERROR.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }

    /**
     * An explicit intent addressed to this service. The max age of 0 turns off the freshness
     * check, so any existing file is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589456702_1e5aaba470_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
