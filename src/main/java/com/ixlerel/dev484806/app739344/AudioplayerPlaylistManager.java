/*
 * Runs playlist load, expand, save and cancel requests on the single worker thread of an
 * IntentService and reports each result through local broadcasts. Callers send intents whose
 * action is getActionPrefix() plus a short action name. onHandleIntent dispatches on that action
 * and either calls loadPlaylist or savePlaylist, or builds an expanded playlist from string-array
 * resources, then sends a broadcast for the outcome. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can follow progress through
 * readStatus and the isLoading, isExpanding and isSaving helpers. The static currentPlaylist
 * carries a playlist between requests, and the expand and save actions read it, so it must be set
 * first by a load, an expand or setCurrentPlaylist.
 */
package com.ixlerel.dev484806.app739344;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev484806.app739344.Playlist.PlaylistExpander;
import com.ixlerel.dev484806.app739344.Playlist.PlaylistLoader;
import com.ixlerel.dev484806.app739344.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * The full intent action is getActionPrefix() plus one of these, e.g. the prefix followed by
     * "action.LOAD", and onHandleIntent and onStartCommand compare against that same
     * concatenation.
     */
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";
    /**
     * Results go out through LocalBroadcastManager under prefixed actions, and each carries
     * CATEGORY_DEFAULT, which a receiver's IntentFilter must list in order to match.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * Extra keys are used as written, not prefixed; EXTRA_FILENAME serves as the load source, the
     * save target for expand and save, and the filename reported back in broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev484806.app739344.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum age of one day (24 × 60 × 60 × 1000 ms), used only when a load intent lacks
     * EXTRA_MAX_AGE_MILLISECS; buildLoadIntent always sets 0, which turns the check off.
     */
    private static final long MAX_AGE_MILLISEC = 86400000L;

    /**
     * The status lives in its own preferences file under this key, so any component with a Context
     * can read it through readStatus.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev484806.app739344.Audioplayer_1589456382_91e9424e87.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * replaces and uses these objects on the worker thread; each load or save creates a new loader
     * and each expand a new expander.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcaster;

    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent and never reset here, so once true every later load or expand handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; the loaded and expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist = null;

    public static String getActionPrefix() {
        return "com.ixlerel.dev484806.app739344.Audioplayer_1589456382_91e9424e87.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so it reflects the last value committed by
     * any instance; an expansion also counts as loading.
     */
    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand request may end by saving the expanded
     * playlist.
     */
    static boolean isSaving(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so a load started from this intent
     * accepts a playlist file of any age.
     */
    static Intent buildLoadIntent(Context ctx, String fileName) {
        Intent loadIntent = new Intent(getActionPrefix() + ACTION_LOAD, null,
                ctx, AudioplayerPlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public AudioplayerPlaylistManager() {
        // Names the worker thread IntentService creates; queued intents are handled one at a time
        // in arrival order.
        super("Audioplayer_1589456382_91e9424e87_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; a supplied value of 0 or
            // less disables the age check.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISEC);
            // An empty or missing filename fails before storage is touched; broadcastError omits
            // EXTRA_FILENAME when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading because a cancel intent can arrive on the main thread while
            // loadPlaylist runs; a cancelled expander left from an earlier expand also makes this
            // load report CANCELLED_LOADING.
            if (this.cancelled || playlistLoader != null && playlistLoader.isCancelled()
                    || playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The reason is whatever status loadPlaylist set, for example STALE or NOT_FOUND, and
            // it travels in EXTRA_STATUS.
            if (loadedPlaylist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
            broadcastPlaylistLoaded(filename, loadedPlaylist);
        } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
            // nothing to do
        } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a local copy, so a concurrent setCurrentPlaylist cannot swap the
            // configuration partway through.
            Playlist config = currentPlaylist;
            String configPlaylistId = null;
            if (config == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, configPlaylistId);
                return;
            }
            configPlaylistId = config.id;
            // None of the four ids has a usable default: getStringArray throws
            // Resources.NotFoundException for id 0, so an expand intent must carry all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // Saving needs both the flag and a target name; an empty name turns saving off, while
            // a missing name leaves the flag in charge and savePlaylist then reports ERROR_SAVING.
            String saveAfterToFilename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = "".equals(saveAfterToFilename) ? false
                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, config.id);
                return;
            } else if (config != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander takes the configuration's id, name, author, source, description
                    // and cover art, so only the track list comes from the resource arrays.
                    playlistExpander = new PlaylistExpander(config.id, config.name);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        playlistExpander.author = config.author;
                        playlistExpander.source = config.source;
                        playlistExpander.description = config.description;
                        playlistExpander.coverArt = config.coverArt;
                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during addTracks sets only the expander's own flag, which the earlier check
            // of the cancelled field could not see.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, configPlaylistId);
                return;
            }
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, configPlaylistId);
                return;
            }
            // AudioService receives the expanded playlist, and only then does the broadcast replace
            // currentPlaylist with it. Saving runs last and moves the status on to
            // SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastPlaylistExpanded(expandedPlaylist);
            if (saveAfterExpanding) savePlaylist(expandedPlaylist, saveAfterToFilename);
        } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
            // Saves whatever currentPlaylist holds; a null playlist or an empty or missing
            // filename ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a write is not cut off; otherwise an active
        // read or write is marked cancelled, and an active or pending expander is cancelled in
        // either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue, so a cancel reaches
        // the job in progress instead of waiting behind it.
        if (intent != null) {
            if ((getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
                this.cancelled = true;
                if (playlistLoader != null) playlistLoader.state = LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on any failure, and the status has been set except after a cancelled read.
     * Example: now minus timestamp = 90000000 ms is above 86400000, so the result is STALE.
     * A timestamp in the future also gives a negative age and counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
        // Stored in the field so onStartCommand and onDestroy can cancel this load.
        playlistLoader = new PlaylistLoader();
        if (playlistLoader == null) return null;
        try {
            // Taken before open, so the age is measured from when the load started.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // A failed open records ERROR_LOADING; a cancelled open returns null with the status
            // still LOADING, which onHandleIntent then turns into CANCELLED_LOADING.
            if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) return null;
            long playlistAge = now - playlistLoader.timestamp;
            // a max age of zero or less disables the age check
            if (maxAgeMilliSec > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSec)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist loadedPlaylist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before broadcastPlaylistLoaded replaces currentPlaylist, the
            // same order used for expansion.
            AudioService.onPlaylistLoaded(loadedPlaylist);
            return loadedPlaylist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to write; because it is kept in the field,
            // onDestroy checks for SAVING before cancelling it.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, an empty or missing filename, or a write IOException; the
        // filename in the error broadcast may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // Sets the field first, then preferences, so broadcasts sent right afterwards carry the
        // same value that readStatus returns.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefsManager = ctxWrapper.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        // The stored value is an enum name written by putStatus; valueOf throws
        // IllegalArgumentException for any other string, and a missing key yields UNKNOWN.
        if (prefsManager != null && prefsManager.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefsManager.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void putStatus(String pref, PlaylistStatus status) {
        SharedPreferences prefsManager = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefsManager != null) {
            SharedPreferences.Editor prefsEditor = prefsManager.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(pref, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast runs.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist
            // sees the new playlist; only its id travels in the intent.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as loading: replace currentPlaylist, then send only the id.
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }


    /**
     * Carries the current status name plus whichever of filename and playlist id is non-null;
     * expand failures pass the configuration id, load and save failures the filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }
}
