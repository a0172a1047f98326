package com.ixlerel.dev484806.app739344;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The service takes care of playlist related things: It loads a playlist from a playlist file, it
 * expands a playlist, and it saves a playlist file.
 */
public class Audioplayer_1589455134_6c0c1277b0_PlaylistManager extends IntentService {
    /**
     * Also names the SharedPreferences file (SHARED_PREFS), so changing it loses any status
     * already stored.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager";
    static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    static final String EXTRA_FILENAME = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SHARED_PREFS = ACTION_PREFIX;
    private static final String STATUS = "STATUS";
    static final String EXTRA_STATUS = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.PLAYLIST_ID";
    // Default maximum age of a loaded playlist: one day.
    private static final long PLS_MAX_AGE = 86400000L;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile. It is never reset, so after a cancel every later load or expand handled by
     * this instance takes the cancelled branch.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander live in fields so onStartCommand and onDestroy can cancel work running
     * on the worker thread; savePlaylist reuses the loader field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static and shared through getCurrentPlaylist/setCurrentPlaylist; ACTION_EXPAND and
     * ACTION_SAVE act on whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;

    /**
     * Get action prefix.
     *
     * @return action prefix
     */
    public static String getActionPrefix() {
        // The trailing dot lets callers build or match names such as prefix + "action.LOAD".
        return ACTION_PREFIX + ".";
    }


    /**
     * Get playlist status from {@link SharedPreferences}.
     *
     * @param contextWrapper a {@link ContextWrapper}
     * @return {@link PlaylistStatus}
     */
    static @NonNull
    PlaylistStatus readStatus(@NonNull ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet. The stored string always comes
        // from writeStatus as an enum name, which valueOf maps back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Create an Intent to load a playlist.
     *
     * @param ctx      a {@link Context}
     * @param filename the playlist file name
     * @return the {@link Intent}
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1589455134_6c0c1277b0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, so loads started here never end as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Convenience method to check whether a playlist is currently expanding.
     *
     * @param contextWrapper a {@link ContextWrapper}
     * @return true if {@link PlaylistStatus#EXPANDING}
     */
    static boolean isExpanding(@NonNull ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to check whether a playlist is currently loading or expanding.
     *
     * @param contextWrapper a {@link ContextWrapper}
     * @return true if {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}
     */
    static boolean isLoadingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to check whether a playlist is currently saving or expanding.
     *
     * @param contextWrapper a {@link ContextWrapper}
     * @return true if {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}
     */
    static boolean isSavingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static @Nullable
    Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1589455134_6c0c1277b0_PlaylistManager() {
        super("Audioplayer_1589455134_6c0c1277b0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress reuses the loader field, so cancellation is skipped while SAVING to
        // let the write finish. The expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work, so readStatus reports LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent always passes 0, meaning
                // no limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLS_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist vanilla = loadPlaylist(filename, maxAgeMillisecs);
                    // Results are broadcast only if no cancel arrived, the loader did not end
                    // failed and no expander was cancelled. Otherwise the load counts as
                    // CANCELLED_LOADING even if a playlist was built.
                    if (!cancelled && (loader == null || !loader.isFailed()) && (expander == null || !expander.isCancelled())) {
                        if (vanilla != null) {
                            broadcastLoaded(filename, vanilla);
                        } else {
                            // A null result carries the status loadPlaylist left behind, such as
                            // STALE or NOT_FOUND.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Null or empty filename; the error broadcast then has no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;
                // Expansion works on the playlist left by an earlier load or setCurrentPlaylist;
                // with none there is nothing to expand.
                Playlist vanilla = currentPlaylist;
                if (vanilla == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expanding so the error broadcasts below can still name the
                // playlist.
                final String playlistId = (vanilla != null) ? vanilla.id : null;

                // All four array IDs must be supplied: 0 is not a valid resource ID, so
                // getStringArray throws for a missing extra.
                @ArrayRes int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                @ArrayRes int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                @ArrayRes int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                @ArrayRes int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (vanilla != null) ? vanilla.id : null);
                    return;
                } else if (vanilla != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so a CANCEL handled on the main
                        // thread can reach it mid-expansion.
                        expander = new Playlist.PlaylistExpander(vanilla.id, vanilla.name);
                        if (expander != null) {
                            @NonNull String[] expandedFiles = resources.getStringArray(filesResId);
                            @NonNull String[] expandedTitles = resources.getStringArray(titlesResId);
                            @NonNull String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                            @NonNull String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the template's source, description,
                            // author and cover art.
                            expander.source = vanilla.source;
                            expander.description = vanilla.description;
                            expander.author = vanilla.author;
                            expander.coverArt = vanilla.coverArt;
                            expanded = expander
                                    .addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation wins over a finished result: an expander cancelled during addTracks()
                // discards its output.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist; broadcastExpanded then replaces
                    // currentPlaylist with it.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastExpanded(expanded);

                    if (saveAfterExpanding) {
                        // Runs within this same intent, so status moves on from EXPANDED to
                        // SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a null or empty filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist specified by file name.
     *
     * @param filename  the playlist file name
     * @param maxPlsAge maximum age in milliseconds of the loaded playlist, or 0 for no limit
     * @return A {@link Playlist}.
     */
    private Playlist loadPlaylist(@NonNull String filename, long maxPlsAge) {
        // Returns null on staleness, a missing file or read failure, with status STALE, NOT_FOUND
        // or ERROR_LOADING. A failed or cancelled loader returns null and leaves the status at
        // LOADING.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open(), so age is measured from when reading began.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isFailed() || loader.isCancelled()) {
                    return null;
                }
                long age = now - loader.timestamp;
                // Example: a limit of 86400000 and a timestamp 90000000 ms before now gives age
                // 90000000 > limit, so STALE. A timestamp in the future (age < 0) is stale too,
                // and a limit of 0 skips the check.
                if (maxPlsAge > 0 && (age < 0 || age > maxPlsAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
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
     * Save a playlist.
     *
     * @param playlist the playlist to save
     * @param filename the filename
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the load loader; onDestroy leaves this one alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Update status and save it.
     *
     * @param status The new playlist status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Kept in memory for onDestroy and persisted for readStatus callers outside this service.
        writeStatus(STATUS, status);
    }

    /**
     * Write some string value for a given key to {@link SharedPreferences}.
     *
     * @param key    the key
     * @param status {@link PlaylistStatus}
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, blocking this worker thread until the value is
                // stored.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error if playlist loading, expanding or saving got cancelled or failed.
     *
     * @param filename   the playlist file, if rather loading than expanding
     * @param playlistId the playlist ID, if rather expanding than loading
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell cancellation from failure by this status, CANCELLED_* versus ERROR_*.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast loaded playlist.
     *
     * @param filename the playlist file
     * @param playlist the playlist
     */
    private void broadcastLoaded(@NonNull String filename, @Nullable Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast expanded playlist.
     *
     * @param playlist the playlist
     */
    private void broadcastExpanded(@Nullable Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getCurrentPlaylist see the expanded
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast error in case the playlist hasn't been loaded.
     *
     * @param filename the playlist file
     */
    private void broadcastNotLoaded(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the playlist has been saved.
     *
     * @param filename the filename
     */
    private void broadcastSaved(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
