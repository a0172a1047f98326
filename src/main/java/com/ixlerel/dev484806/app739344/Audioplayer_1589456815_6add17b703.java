/*
 * Activity that shows a playlist of audio tracks with play, pause, previous, next, shuffle and
 * repeat controls, and drives AudioService by starting it with action intents. In onStart it binds
 * AudioService and AudioCacheService and registers local broadcast receivers; onStop undoes all of
 * this. AudioService broadcasts update the seek bar, times, title and buttons, but only while this
 * screen's playlist matches the service's. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by the playlist manager service, whose broadcasts
 * swap in the result. Shuffle and repeat modes persist in shared preferences and are pushed to
 * both the local playlist and the service's copy, while row context menus handle ringtones,
 * sharing, track info dialogs and cache actions.
 */
package com.ixlerel.dev484806.app739344;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev484806.app739344.AudioService.PlaybackState;
import com.ixlerel.dev484806.app739344.CacheItem.CacheState;
import com.ixlerel.dev484806.app739344.Playlist.RepeatMode;
import com.ixlerel.dev484806.app739344.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * All player buttons route to onClick, and the playlist adapter reports row taps and context menu
 * creation back through the two adapter listener interfaces.
 */
public class Audioplayer_1589456815_6add17b703 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Set as the name of every playlist this screen builds, both the direct resource build in
     * onCreate and the empty seed playlist in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Audioplayer_1589456815_6add17b703/playlist_5";
    /**
     * File name handed to the playlist manager for save, load and expand, and to the load intent
     * wrapped into the download-then-play PendingIntent.
     */
    private static final String PLAYLIST_FILE_NAME = "Audioplayer_1589456815_6add17b703_playlist.json";

    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and set back to null in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts only, so the receivers hear the in-app services and nothing sent by other
     * apps.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means unresolved; onCreate resolves it once, and it is only used to build the share text
     * fallback that names the app.
     */
    int appNameId = -1;
    private int primaryColor;
    /**
     * The playlist the adapter shows. When it matches the service's playlist, the service's
     * instance is adopted here, so both sides then share one object, its current index and its
     * playback state.
     */
    private Playlist playlist;
    /**
     * Mirrors the text last put in the title view, even when the view was missing. It is saved
     * across recreation and compared with the no_track placeholder to decide whether the title may
     * be overwritten or cleared.
     */
    private String statusText;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the playback binding connects and nulled in onDestroy; onServiceDisconnected does
     * not clear it, so most uses check for null instead of relying on serviceBound.
     */
    private AudioService audioService;

    /**
     * A new task is started each time the cache service connects and the running one is cancelled
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index of a ringtone action
     * waiting on a permission; -1 in both means nothing is pending. They outlive the trip to the
     * system settings screen and are consumed in onActivityResult or onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /*
     *  Track info
     */
    View infoDialogView;
    /**
     * Scroll offset of the track info dialog; captured in onSaveInstanceState while the dialog
     * shows and reapplied by onPrepareDialog after a post.
     */
    int infoScrollY;
    /**
     * Filled by showTrackInfoDialog on the UI thread, read by onPrepareDialog to fill the info
     * dialog, and saved and restored so the dialog survives recreation.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * Track whose info is being fetched. Non-null means a fetch is in flight; it is saved as a
     * Parcelable so onCreate can flag the fetch for a restart, and it is cleared once the dialog
     * shows or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Background fetch for the info dialog; cancelled in onDestroy or when the progress dialog is
     * cancelled, and nulled as soon as its result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Uri compared in isNewHtml: a live track whose uri equals this skips the HTTP fetch and shows
     * empty metadata. Declared volatile so a write from another thread is seen by the UI thread;
     * it is also saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the playlist manager. It decides between
     * loading and building directly in onCreate, saving the file in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from the notification. The first auto-start
     * attempt clears it, either in the service connection callback or in refreshPlaylistView.
     */
    private boolean autoStartPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    /**
     * Static, so one helper serves every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private ImageButton playButton, pauseButton;
    private TextView titleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then shows it once the item is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; removed from the menu when false.
     */
    private boolean refreshPending;
    private Toast toast = null;
    /**
     * Full-strength color for play, pause, previous, next, title and times, and for shuffle and
     * repeat while they are on. These starting values are replaced by applyToolbarColors.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    /**
     * Dimmer color used by the shuffle and repeat indicators while their mode is off.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * True from showTrackInfoDialog until the info dialog is dismissed with OK or cancelled. While
     * true, onCreate asks for the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Together with bindingInProgress this keeps onStart from binding twice; onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Gates for the context menu entries and the share action; all are fixed at true here, and
     * each is checked both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink tick will apply to the elapsed-time view; the blinker flips it on
     * each tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; used to move dialog
     * work out of background callbacks and dialog preparation.
     */
    private final Handler uiHandler = new Handler();

    private static boolean enabled = true;
    private boolean cacheBound;
    /**
     * Rotation of the default display at creation time, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService; on connect they refresh the UI, reconcile the two
     * playlists and run any pending auto-start.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks that follow cover a
            // reference that yields null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshed first so the controls reflect the service's state before the playlists are
            // reconciled below.
            refreshPlayerUi();
            // Resume time blinking if service is paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Sync the playlist with the service
            if (playlist != null && audioService != null) {
                // Playlist reconciliation needs both a local playlist and a service; without
                // either, only the icons are refreshed.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches this one is adopted, so the adapter
                // shows the service's current track and state. A non-empty playlist that does not
                // match is left alone, so playback from another screen is not interrupted.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over of a playlist to the service in this class pairs it with
                        // startIndex 0, and most pair it with auto-play off too.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is repointed because it still holds the old local instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this screen's
                    // playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins and plays unconditionally here. For
                // example AutoPlayTrack=3 plays index 3 even if the service was paused on this
                // playlist, unlike the checked path in refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    // As in refreshPlaylistView: track 0 starts only when the service is stopped,
                    // or paused on a different playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    // Cleared whether or not playback started, so reconnecting later does not
                    // restart track 0.
                    autoStartPending = false;
                }
            }

            // Icons are redrawn after binding because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService: on connect the cache file is set and the cache
     * state is reconciled with the playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is set before the per-screen cache file is passed to
            // mergeAndDelete, and both precede the sync task so it reads the merged data.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1589456815_6add17b703_cache.dat");
            // owner must be set before execute because doInBackground reads every field through
            // it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audioplayer_1589456815_6add17b703.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheApi is cleared here and nowhere assigned in the shown code.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev484806.app739344.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a failed load triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, since afterwards playlist
                // already points at the new result. It is true only when a service exists, which
                // the later audioService call relies on; a service with no playlist also counts as
                // current.
                boolean isCurrentPlaylist = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.matches(playlist)) {
                            isCurrentPlaylist = false;
                        }
                    }
                } else {
                    isCurrentPlaylist = false;
                }
                // Modes are read before the swap so the new playlist keeps the user's current
                // choice instead of whatever the manager stored.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static holder rather than the
                // intent.
                Playlist resultPlaylist = Audioplayer_1589456815_6add17b703_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Corrects the new playlist's current index to the service's track and hands
                    // it to the service when they match.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the load branch saves here; the expansion request already asks the
                    // manager to save after expanding.
                    savePlaylistFile();
                    // If the result playlist is being used by the service, refresh it
                    if (isCurrentPlaylist) {
                        // Reached only when a service exists, because isCurrentPlaylist is false
                        // without one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // Resume time blinking if service is paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }

                }
            } else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.matches(playlist)) {
                            isCurrentPlaylist = false;
                        }
                    }
                } else {
                    isCurrentPlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist resultPlaylist = Audioplayer_1589456815_6add17b703_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // If the result playlist is being used by the service, refresh it
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no result playlist came back, so the spinner never stays on after
                // an expansion broadcast.
                hideRefreshAction();
            } else if (!"com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus name; valueOf throws
                // IllegalArgumentException on an unknown name, and only ERROR_EXPANDING acts, by
                // stopping the spinner.
                String status = intent.getStringExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies AudioService state, position, now-playing text and error broadcasts to the player
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a different playlist are dropped, so playback started from another
            // screen does not move these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev484806.app739344.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.STATE");
                // The state extra is a PlaybackState name; a missing extra makes valueOf throw
                // NullPointerException.
                switch (PlaybackState.valueOf(state)) {
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before a Stopped state
                        // resets it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Reset titleView only if not in pending state
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Shows the title of the track being prepared before playback starts.
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlayerUi reloads duration, position and title and restarts the
                        // once-a-second progress polling.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the elapsed time blinks until Preparing, Playing or
                        // Stopped calls stopTimeBlink.
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Broadcast received for the current playlist, update playlist state in case of pause/resume
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev484806.app739344.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, that is after onStop and
                // before the next refreshPlayerUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev484806.app739344.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.ixlerel.dev484806.app739344.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. Non-empty text that
                // arrives while stopped is blanked unless the placeholder is showing, so a stopped
                // player does not show a stale title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Keep the title cleared while stopped
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.ixlerel.dev484806.app739344.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev484806.app739344.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title until the next title change.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background reconciliation of cache entries with the playlist. Each tracked item is checked
     * against its file on disk and the auto-cache preferences, and with a bound service the
     * current track's play state is also written to its cache entry. The result tells
     * onPostExecute whether the list must redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audioplayer_1589456815_6add17b703 owner;

        @Override
        protected final Boolean doInBackground(Object... objects) {
            // Fields are read through owner; nothing is done without both a playlist and a bound
            // cache service.
            boolean havePlaylist = owner.playlist != null;
            boolean contentChanged = false;
            if (havePlaylist && owner.audioCacheService != null) {
                // Whether cached files are kept, and whether queued downloads restart.
                boolean retainCachedFiles = AutoCachePrefs.isEnabled();
                boolean resumeDownloads = AutoCachePrefs.isQueueEnabled();
                // Loop through the playlist, resetting each tracked CacheItem either
                // to DOWNLOADED if its file exists or to NONE
                if (owner.audioService != null) {
                    // When this playlist is not the service's, an empty item is compared instead
                    // of the service's current item.
                    boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem track = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // Cancellation is checked at the top of each item, so onStop stops the loop
                    // between items.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameTrack(track);
                            // Items the cache service does not track are skipped here, but the
                            // current track's play state is still written below.
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem ci = owner.audioCacheService.getItem(uri);
                                // A flagged entry whose file is gone, or which should not be
                                // retained, has its flag cleared with setItemFlag(false).
                                if (ci.pinned) {
                                    boolean retain = retainCachedFiles && owner.isCachedFilePresent(ci.fileName);
                                    if (!retain) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        contentChanged = true;
                                    }
                                } else if (ci.state == CacheState.DOWNLOADED) {
                                    // A downloaded unflagged entry is flagged when it may be
                                    // retained and its file exists; otherwise it drops back to
                                    // NONE. Both outcomes count as a change.
                                    if (retainCachedFiles && owner.isCachedFilePresent(ci.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheState.NONE);
                                    }
                                    contentChanged = true;
                                }
                                // Resume queued downloads if requested
                                CacheState state = ci.state;
                                // Queued downloads restart only when resuming is enabled and the
                                // item is cacheable and not a live stream.
                                if (resumeDownloads && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isSameTrack)) {
                                    // Either this playlist is no longer the current playlist or was and
                                    // the current track has changed
                                    owner.audioCacheService.setItemState(uri, CacheState.STOPPED);
                                    contentChanged = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused. For example, a paused current track
                            // with a tracked PLAYING entry becomes PAUSED.
                            if (isCurrentPlaylist && isSameTrack) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setItemState(uri, owner.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                    contentChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(uri, CacheState.PAUSED);
                                    contentChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file and retention checks run; no play
                    // states are written.
                    int count = owner.playlist.size();
                    for (int j = 0; j < count; j++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem ci = owner.audioCacheService.getItem(uri);
                                if (ci.pinned) {
                                    boolean retain = retainCachedFiles && owner.isCachedFilePresent(ci.fileName);
                                    if (!retain) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        contentChanged = true;
                                    }
                                } else if (ci.state == CacheState.DOWNLOADED) {
                                    if (retainCachedFiles && owner.isCachedFilePresent(ci.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheState.NONE);
                                    }
                                    contentChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                // Reached only when a playlist exists but the cache service is not bound;
                // contentChanged is still false here.
                return contentChanged;
            } else {
                return false;
            }
            return contentChanged;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list redraws only when the task was not cancelled, something changed and the
            // view still exists.
            if (!isCancelled() && changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // With the settings permission now granted, the stored ringtone action resumes, which
            // may still stop to ask for the storage permission. Without it the pending action is
            // dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no background color was supplied, so the controls keep their current background.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            primaryColor = bgColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(primaryColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Decides the two icon colors and applies them to the controls. With textColor -1 the color
     * comes from the toolbar theme, and if no theme is set defaultIconColor keeps its old value.
     * iconColor is the theme's inactive variant, used for shuffle and repeat in their off state.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getActiveColor(ThemeUtils.getStyleTextColor(this, themeResId));
                defaultIconColor = textColor;
            }
        } else {
            defaultIconColor = textColor;
        }
        iconColor = defaultIconColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyleTextColor(this, toolbarTheme), defaultIconColor);
        }
        ImageView view;
        // Play, pause, title, elapsed time, previous, next and total time use the full color; the
        // shuffle and repeat indicators use the dim one until their icon update picks a tint.
        view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be navigated to is decided by the static helper for the
        // "material" variant.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes that may act as this screen's parent, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the controls, restores saved dialog and status state, and picks how the playlist is
     * obtained: load or expand through the playlist manager, build from resources, or wait for a
     * load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1589456815_6add17b703_activity_title);

        // The music controls are a ViewStub filled with the controls layout; the stub is hidden if
        // inflation produced nothing.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Every control button shares this activity as its click listener and is told apart by id
        // in onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        playlistView = findViewById(R.id.recycler);
        // The list's size does not change with its contents, so it can skip remeasuring itself on
        // item changes.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 means the app name id has not been resolved yet.
        if (appNameId == -1) {
            // Resolved only once; later calls keep the cached id.
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean shouldAutoStart = false;
        boolean needInfo = false;
        // These keys match those written in onSaveInstanceState; a mismatch would silently restore
        // null or false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running before recreation forces a fresh load with max age 0 below.
            if (pendingTrack != null) {
                needInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once; refreshPlayerUi keeps it until both the service
            // and the playlist are back.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean isFromNotification = false;
        if (intent != null) {
            // Both extras default to "absent": -1 for no track and false for not coming from the
            // notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start happens only on a fresh launch not opened from the notification. A rotation
        // restores a Bundle and so never auto-starts.
        shouldAutoStart = savedInstanceState == null && !isFromNotification;
        autoStartPending = shouldAutoStart;

        // When the manager is not already loading, this screen starts the work itself; otherwise
        // it waits for the manager's broadcast.
        if (!Audioplayer_1589456815_6add17b703_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589456815_6add17b703_track_types, R.array.Audioplayer_1589456815_6add17b703_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 86400000 ms is 24 hours; while track info is shown or being fetched the max age
                // is 0 instead.
                long maxAge = showingTrackInfo || needInfo ? 0L : 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays: files, titles, descriptions and types.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                    this,
                    R.array.Audioplayer_1589456815_6add17b703_track_files,
                    R.array.Audioplayer_1589456815_6add17b703_track_titles,
                    R.array.Audioplayer_1589456815_6add17b703_track_descriptions,
                    R.array.Audioplayer_1589456815_6add17b703_track_types
                );
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // Same id as the seed playlist in expandPlaylist, so both ways of building produce
                // playlists with the same identity.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the restored playlistExpandable and refreshPending are kept; only a
            // fresh launch recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589456815_6add17b703_track_types, R.array.Audioplayer_1589456815_6add17b703_track_files);
                refreshPending = playlistExpandable;
            }
            // An expansion already running shows the refresh spinner, or arms it until the menu
            // exists.
            if (Audioplayer_1589456815_6add17b703_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad stuff
        AdManager.load(this, findViewById(R.id.contentAdLayout));

        // The window manager's default display gives the rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set colors
        applyToolbarColors(-1);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shows share as an always-visible action and keeps the refresh item only while refreshPending
     * is set. A spinner requested before the menu existed is shown now that the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Collapses the refresh action view and clears progressPending, so a later menu rebuild does
     * not show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * With no menu item yet, the request is stored and carried out by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Shown once the menu item exists
            progressPending = true;
        }
    }

    /**
     * The manager saves the playlist held in its static slot, so the slot is filled before the
     * service starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
            "com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.SAVE",
            null,
            this,
            Audioplayer_1589456815_6add17b703_PlaylistManager.class
        )
            .putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audioplayer_1589456815_6add17b703_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the oldest age in milliseconds it
     * should accept.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMS) {
        Intent intent = new Intent(
            "com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.LOAD",
            null,
            this,
            Audioplayer_1589456815_6add17b703_PlaylistManager.class
        )
            .putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME)
            .putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Starts an expansion of the resource arrays in the playlist manager. The manager's slot is
     * seeded with an empty playlist carrying this screen's name, source, modes and id, the
     * resource ids and file name go in extras, and the result is saved after expanding. The
     * spinner is shown last.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audioplayer_1589456815_6add17b703_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audioplayer_1589456815_6add17b703_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589456815_6add17b703_track_files)
            .putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589456815_6add17b703_track_titles)
            .putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589456815_6add17b703_track_descriptions)
            .putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589456815_6add17b703_track_types)
            .putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME)
            .putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Handles options menu choices: stop, shuffle and repeat radio items, the current-track
     * notice, share and refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        ShuffleMode newShuffleMode;
        RepeatMode newMode;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent to the service as an intent; with no service bound nothing is
                    // sent, but the item still counts as handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                newShuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is passed on to the
                // superclass.
                if (playlist != null) {
                    newMode = RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String trackDesc = "";
                // Share text prefers the service's current title, skipping the placeholder, and
                // appends the uri for remote items. For example title "Song" on a remote item
                // gives the listening_to text for "Song", a space, then the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            trackDesc = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackDesc.length() > 0) {
                            trackDesc += " ";
                        }
                        trackDesc += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDesc = buildTrackLabel(playlist.getCurrentItem());
                }
                // If nothing else produced text, the share text names the app.
                if (trackDesc.length() == 0) {
                    trackDesc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so restoreListPosition returns to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the player buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts it at the local current
                // index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev484806.app739344.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the local cursor moves and the list redraws.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            int stringId;
            ShuffleMode newShuffleMode;
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                stringId = R.string.audio_shuffle_is_on;
                newShuffleMode = ShuffleMode.SHUFFLE;
            } else {
                stringId = R.string.audio_shuffle_is_off;
                newShuffleMode = ShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(newShuffleMode, getString(stringId));
        } else if (id == R.id.indicator_repeat) {
            // Each step sets the next repeat mode and toasts a matching message.
            int stringId;
            // Cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
            switch (getRepeatMode()) {
                case OFF:
                    stringId = R.string.repeating_current_song;
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(stringId));
                    break;
                case ONE_TRACK:
                    stringId = R.string.repeating_all_songs;
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(stringId));
                    break;
                case ALL_TRACKS:
                    stringId = R.string.repeat_is_off;
                    setRepeatMode(RepeatMode.OFF, getString(stringId));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Formatting of milliseconds is left to TimeFormatter.
     */
    private static String formatTime(int milliSeconds) {
        return TimeFormatter.format(milliSeconds);
    }

    /**
     * The view is looked up lazily and cached, so these setters work before and after the layout
     * references are found.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so the text can be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Polls the service once a second while it plays, posted on the seek bar, and stops
     * rescheduling as soon as playback is no longer playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means none; the time then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Despite the name, the service's play state is not checked: this only asks whether a service
     * and a playlist exist and the playlist matches the service's.
     */
    private boolean isPlayingThisPlaylist() {
        // Ensure the service is bound and playing this playlist
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels a running metadata fetch and drops the service and pending-track references before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saving the list position here means it is kept even if the activity is later destroyed
     * without onStop.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configRetained = false;
    }

    /**
     * Reads the player type, binds AudioService unless it is already bound or binding, binds the
     * cache service, registers the three receivers and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.ixlerel.dev484806.app739344.audio.action.START", null, this, AudioService.class)
                .putExtra("com.ixlerel.dev484806.app739344.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it each time.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            // Only these five AudioService actions reach AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev484806.app739344.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev484806.app739344.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev484806.app739344.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev484806.app739344.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev484806.app739344.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev484806.app739344.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Results of the playlist manager's load, save, expand and error broadcasts for this
            // screen.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456815_6add17b703.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the binding completes, so the controls first show the unbound state and
        // refresh again on connect.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the info dialog state, spinner flags and title text under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the field
        // is not written into the Bundle.
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist, stops the cache sync, unbinds both services, unregisters the
     * receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it came through the manager and no save is already
        // running.
        if (playlistExpandable && !Audioplayer_1589456815_6add17b703_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding still in progress is also undone, so a late connection does not bind to a
        // stopped activity.
        if (serviceBound || bindingInProgress) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clear view references
        titleView = null;
        // Views are looked up again after restart, since receivers and refreshPlayerUi re-find
        // them when null.
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position and its group id names
     * the action, which is how onContextItemSelected decodes the choice. An invalid index gives an
     * empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a phone radio.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes a context menu choice: the item id is the row position and the group id is the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm use request codes 1, 2 and 3, and each first needs
            // the write-settings permission.
            case Menu.FIRST:
                if (!ringtoneMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case Menu.FIRST + 1:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case Menu.FIRST + 2:
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case Menu.FIRST + 3:
                if (!shareMenuEnabled) {
                    break;
                }
                AudioItem audioItem;
                String message;
                // Sharing a row uses buildTrackLabel, with the app name as the fallback text.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String trackDesc = buildTrackLabel(audioItem);
                        if (trackDesc.length() == 0) {
                            trackDesc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                    } else {
                        intent = null;
                        message = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    intent = null;
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(position);
                    if (audioItem2 != null) {
                        // The info fetch is started by the progress dialog's preparation in
                        // onPrepareDialog, which reads pendingTrack.
                        pendingTrack = audioItem2;
                        showDialog(DIALOG_TRACK_GETTING_INFO);
                    }
                }
                break;
            // Download then play: builds a play intent for this track and playlist, plus a
            // PendingIntent that reloads the saved playlist file. The play intent is wrapped in a
            // PendingIntent that the cache service fires when the download completes.
            case Menu.FIRST + 10:
                Intent playIntent;
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(position);
                    if (audioItem2 != null && audioItem2.isCacheable() && !audioItem2.source.isLive()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent from
                        // matching and reusing an earlier one with an equivalent intent.
                        int requestCode = IdGenerator.next();
                        String title = audioItem2.title;
                        playIntent = new Intent("com.ixlerel.dev484806.app739344.audio.action.PLAY", null, this, AudioService.class)
                                .putExtra("com.ixlerel.dev484806.app739344.extra.TRACK_INDEX", position)
                                .putExtra("com.ixlerel.dev484806.app739344.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1589456815_6add17b703_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1589456815_6add17b703_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        PendingIntent loadPI = PendingIntent.getService(
                            this,
                            IdGenerator.next(),
                            loadIntent,
                            0
                        );
                        playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_LOAD_INTENT", loadPI);
                        PendingIntent playPI = PendingIntent.getService(
                            this,
                            requestCode,
                            playIntent,
                            0
                        );
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries the PendingIntent.
                        if (playPI != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem2.uri, false, true, playPI);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev484806.app739344.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                    .putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI", audioItem2.uri)
                                    .putExtra("com.ixlerel.dev484806.app739344.extra.AUTOPLAY", true)
                                    .putExtra("com.ixlerel.dev484806.app739344.extra.AUTOPLAY_INTENT", playPI);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case Menu.FIRST + 11:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(position);
                    // Download only, for cacheable tracks that are not live streams; the intent
                    // path sets AUTOPLAY false.
                    if (audioItem2 != null && audioItem2.isCacheable() && !audioItem2.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem2.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev484806.app739344.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                .putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI", audioItem2.uri)
                                .putExtra("com.ixlerel.dev484806.app739344.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                    }
                }
                break;
            case Menu.FIRST + 12:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem2 = playlist.getItem(position);
                    if (audioItem2 != null) {
                        audioCacheService.cancelDownload(audioItem2.uri);
                    }
                }
                break;
            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case Menu.FIRST + 15:
                // Only allow pause of this playlist
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause applies only to the service's current track on this playlist.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Menu.FIRST + 17:
                // Resets a track's saved progress. The service's current track on this playlist is
                // also rewound to 0, and the cached progress is zeroed whenever the cache service
                // is bound.
                boolean needRefresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Rewind the current track to the start
                        audioService.seekTo(0);
                        // Record the position change in the cache, if available
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case Menu.FIRST + 16:
                // Only allow stop of this playlist
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Stop applies only to the service's current track on this playlist.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Menu.FIRST + 18:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(position);
                    if (audioItem2 != null) {
                        // Deleting a cached file goes directly to the cache service when bound,
                        // else through a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem2.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev484806.app739344.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class)
                                    .putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI", audioItem2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group reports handled, even when its checks let nothing happen.
        return true;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so this is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending action, then asks the user to open the system write-settings page for
     * this package. Returning from it lands in onActivityResult with code 50; declining or
     * cancelling clears the pending action.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        String request = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
            request,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlerel.dev484806.app739344"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks the
     * file at the cache service's path.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Needs the external storage write permission before handing the track to the ringtone
     * service. When the permission is missing, a rationale dialog or a direct request follows,
     * using the type as request code so onRequestPermissionsResult can map it back.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String request;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                request = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                    request,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audioplayer_1589456815_6add17b703.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No rationale needed, so the system prompt is shown at once with request code 1,
                // 2 or 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request codes 1, 2, 3 map to ringtone types 1, 2, 4
            switch (type) {
                case 1:
                    setTypedRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTypedRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTypedRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct run so a later settings result does not repeat the action.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Codes 1, 2 and 3 come from setRingtoneWithPermission and use the row index stored before the
     * request. The pending action is cleared in every case, including codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTypedRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTypedRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTypedRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, re-expands it when the manager reports EXPANDED and reloads with
     * a 24-hour max age when it reports SAVED; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1589456815_6add17b703_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Checks each precondition in turn with a toast on failure: storage mounted, playlist present,
     * valid index, not a live stream, and for ringtones a phone radio. It then passes the track,
     * folder and type to SetRingtoneService.
     */
    private void setTypedRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            String message;
            if (type == RingtoneManager.TYPE_RINGTONE) {
                message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(RingtoneManager.TYPE_RINGTONE));
            } else {
                message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (track == null) {
            String message = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (track.source.isLive()) {
            String message;
            if (type == RingtoneManager.TYPE_RINGTONE) {
                message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(RingtoneManager.TYPE_RINGTONE));
            } else {
                message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display label and throws IllegalArgumentException for any
     * other type.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Builds the listening_to share text. Album, artist and year are added in parentheses when
     * present, and remote items get their uri appended. For example title "Song", album "A", no
     * artist, year "1999" gives "Song (A, 1999)"; with no title the label is the uri alone.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    String meta = title + " (";
                    if (haveAlbum) {
                        meta += album;
                        if (haveArtist) {
                            meta += ", " + artist;
                        }
                        if (haveYear) {
                            meta += ", " + year;
                        }
                    } else if (haveArtist) {
                        meta += artist;
                        if (haveYear) {
                            meta += ", " + year;
                        }
                    } else if (haveYear) {
                        meta += year;
                    }
                    meta += ")";
                    title = meta;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackLabel = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Moves the local cursor to the row and asks the service to play it, binding first when the
     * service is not yet bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The track is taken from the adapter; with no adapter or no service only the local index
        // changes.
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                .putExtra("com.ixlerel.dev484806.app739344.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is dropped so the next title update looks it up again.
            titleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                // Binding with the play intent lets the connection callback refresh the controls
                // once the service is up.
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Fills the info dialog from the saved fields, or starts the metadata fetch for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped when the dialog is no longer meant to show or its view was never
                // inflated.
                if (!showingTrackInfo || infoDialogView == null) {
                    break;
                }
                TextView titleText = infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (infoTitle == null || infoTitle.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    } else {
                        text = infoTitle;
                    }
                    titleText.setText(text);
                }
                View heading = infoDialogView.findViewById(R.id.artist_heading);
                View line = infoDialogView.findViewById(R.id.artist_line);
                TextView dataText = infoDialogView.findViewById(R.id.artist_text);
                // Artist, album, year, stream details and description each show their heading,
                // divider and text only when non-empty, and hide all three otherwise.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataText != null) {
                        dataText.setText(infoArtist);
                        dataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.album_heading);
                line = infoDialogView.findViewById(R.id.album_line);
                dataText = infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataText != null) {
                        dataText.setText(infoAlbum);
                        dataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.year_heading);
                line = infoDialogView.findViewById(R.id.year_line);
                dataText = infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataText != null) {
                        dataText.setText(infoYear);
                        dataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                line = infoDialogView.findViewById(R.id.shoutcast_line);
                dataText = infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataText != null) {
                        dataText.setText(infoShoutcast);
                        dataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.description_heading);
                line = infoDialogView.findViewById(R.id.description_line);
                dataText = infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataText != null) {
                        dataText.setText(infoDescription);
                        dataText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_TRACK_GETTING_INFO: {
                // Picks a metadata task by track kind: HTTP for live streams whose uri differs
                // from lastBadHtml, an asset task for bundled assets, and a file task for
                // everything else. Each task calls back into showTrackInfoDialog.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.source.isLive()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            MetadataTask.Callback streamCallback = new MetadataTask.Callback() {
                                @Override
                                public void onMetadataReady(StreamMetadata metadata) {
                                    showTrackInfoDialog(track, metadata);
                                }
                            };
                            HttpInfoTask httpTask = new HttpInfoTask(streamCallback);
                            metadataTask = httpTask;
                            httpTask.execute(new String[]{track.uri});
                            return;
                        }
                        // A live stream equal to lastBadHtml shows the dialog with empty metadata
                        // and no fetch.
                        showTrackInfoDialog(track, StreamMetadata.empty());
                        return;
                    }
                    pendingTrack = track;
                    MetadataTask.Callback fileCallback = new MetadataTask.Callback() {
                        @Override
                        public void onMetadataReady(StreamMetadata metadata) {
                            showTrackInfoDialog(track, metadata);
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                        metadataTask = assetTask;
                        try {
                            String uri = track.uri;
                            // A dialog restored after recreation runs this before the playlist is back.
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the uri, for example
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // A missing asset still shows the dialog, with empty metadata, after
                            // this callback returns.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(track, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    FileMetadataTask fileTask = new FileMetadataTask(fileCallback);
                    metadataTask = fileTask;
                    fileTask.execute(new String[]{track.uri});
                    return;
                }
                // Without a pending track there is nothing to fetch, so the progress dialog is
                // removed once this callback has returned.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_GETTING_INFO);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs when metadata is ready and posts the work to the main thread. There it swaps the
     * progress dialog for the info dialog, filling the title, stream details and description
     * fields.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata info) {
        metadataTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_GETTING_INFO);
                    String shoutcast = "";
                    // Real metadata is recognised by identity against the empty instance; only
                    // then are stream description and listener details shown.
                    if (info != null && info != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        infoTitle = info.getDescription().length() > 0 ? item.title + newline + newline + info.getDescription() : item.title;
                        String status = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // Five lines joined by the platform line separator: online status, current
                        // and unique listeners, peak, maximum and bitrate.
                        shoutcast = status + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = shoutcast;
                    // Artist, album and year are always blank here, so their rows stay hidden.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A new dialog starts at the top; only a restored dialog reuses a saved scroll
                    // offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Creates the info dialog, whose view is kept in infoDialogView for onPrepareDialog, and the
     * indeterminate progress dialog shown while fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog pdialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                    .setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            // Dismissing with OK or back both clear showingTrackInfo, so the
                            // dialog is not restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_TRACK_GETTING_INFO:
                pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog;
                        // with no task running nothing happens.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * False for a null uri, so such a live track shows empty metadata.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589456815_6add17b703_activity_title);
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * missing or plays another playlist, everything resets to 0:00 and disabled. Otherwise
     * duration, position and title come from the service and polling starts while it plays.
     */
    private void refreshPlayerUi() {
        // Re-found each time because onStop clears the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // A status text restored after a rotation stays until the service and the playlist
                // are back.
                if (audioService != null && playlist != null || statusText == null) {
                    // Reached when both service and playlist exist or when no status text is held,
                    // since && binds tighter than ||.
                    setTrackTitle(getString(R.string.no_track));
                }
                stopTimeBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is cached
                    // or the placeholder or nothing is showing, which keeps error text and
                    // restored text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    String textValue;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        textValue = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        textValue = "0:00";
                    }
                    setCurrentTimeText(textValue);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    textValue = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(textValue);
                    if (audioService.isPlaying()) {
                        // Posted here as well as rescheduled by the updater itself, so each
                        // refresh during playback adds another polling chain.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; a seek is sent only while this playlist is the
                        // service's, but the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_GETTING_INFO = 3;

    /**
     * Shows exactly one of play and pause. Playing is forced false when the service is on another
     * playlist, so that case shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, restores the scroll position,
     * then runs any pending auto-start. Auto-start needs both a playlist and a service; otherwise
     * the flags stay set for the connection callback.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589456815_6add17b703));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                // Auto-play starts when the service is stopped or is paused on a different
                // playlist. A pause on this same playlist is left for the user to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    // For example launching with AutoPlayTrack=2 while the service is stopped
                    // plays row 2; if the service is paused on this same playlist, nothing starts.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so autoStartPending is left as it is.
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * Hands a new playlist to the service, first moving its current index to the service's current
     * track. A service playlist that does not match is left in place and nothing is handed over.
     * With no service playlist at all, the new one is handed over as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // An equal service playlist needs no index correction, only the state copy and the
                // hand-over below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Correct the current index to match the service's current track
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the service's
                    // current item; otherwise the item is searched for, first as a whole item,
                    // then by uri.
                    if (serviceIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                // Try again using only the uri
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index still -1 after both searches leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Update play state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible; stopTimeBlink ends the
     * blinking and leaves the view visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        }
    );

    /**
     * Uses the saved preference first, falling back to the playlist, then the service, then
     * SEQUENTIAL. Since the preference read defaults to SEQUENTIAL, the fallbacks apply only when
     * no preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default and the last fallback.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Modes live in a preferences file with a fixed name, unlike the list position, which uses
     * this activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev484806.app739344.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode loadSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistMode = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            mode = RepeatMode.valueOf(playlistMode);
        }
        return mode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistMode = prefs.getString(SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name.
            mode = ShuffleMode.valueOf(playlistMode);
        }
        return mode;
    }

    /**
     * Scrolls to the saved first-row index, 0 when none was saved.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state name and current
     * index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                // Default to top of row because the RecyclerView has no completely visible items
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * The shuffle mode is stored under the key PLAYLIST_MODE.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Does nothing until the elapsed-time view has been found; otherwise it forces the view
     * visible so blinking never leaves it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True unless a telephony manager reports PHONE_TYPE_NONE, so a missing manager counts as
     * having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasService = false;
        }
        return hasService;
    }

    /**
     * Off shows the repeat icon dimmed, one-track shows the repeat-one icon and all-tracks the
     * repeat icon, both in the full color.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int tint;
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = iconColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = defaultIconColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sequential shows the shuffle icon dimmed; shuffle keeps the current drawable and tints it in
     * the full color.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = iconColor;
                    break;
                case SHUFFLE:
                    tint = defaultIconColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, redraws the icon, saves it
     * and toasts when text is given.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        saveRepeatMode(newRepeatMode);
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on both playlists, reshuffling each when it turns on. Switching to
     * SEQUENTIAL only changes the mode field here, without reordering.
     */
    private void setShuffleMode(ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            // Avoid reshuffling the service's copy when it already matches this playlist
            if (newShuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newShuffleMode);
        saveShuffleMode(newShuffleMode);
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * commit writes synchronously, so the next read of the preference sees the new value.
     */
    private void saveRepeatMode(RepeatMode mode) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
    }

    private void saveShuffleMode(ShuffleMode mode) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
    }

    /**
     * One Toast instance is created lazily and reused, its text replaced for each message; empty
     * or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

}
