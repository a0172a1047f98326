/*
 * Runs an audio playlist screen. It builds the track list from resource arrays, or has a separate
 * playlist-manager service load or expand it. It binds to the playback service and the cache
 * service, and mirrors playback state from local broadcasts into the seek bar, time labels, title
 * and play/pause buttons. A loaded or expanded list arrives as a manager broadcast and replaces
 * the playlist field, and the list is then handed to the playback service. When they match, the
 * activity and the service can end up sharing one Playlist object. onStart binds the services and
 * registers the receivers, and onStop undoes all of it. Row context menus set a track as ringtone,
 * notification or alarm sound, share it, show its info, or drive cache downloads.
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

import java.io.File;
import java.io.IOException;

/**
 * Handles the transport buttons and the shuffle and repeat indicators through onClick, playlist
 * row taps through onItemClick, and row long-presses through onCreateItemContextMenu. Each row
 * menu entry carries the row position as its item id.
 */
public class Audioplayer_1589456901_c905503102 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker. It is only consulted from
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * -1 means the app name resource has not been looked up yet. onCreate resolves it once, and
     * the share paths use it to word the fallback "listening to" text.
     */
    int appNameId = -1;

    /**
     * Holds the last toolbar background colour other than -1 that onToolbarSwatchReady received.
     * That colour also paints the music controls strip.
     */
    private int toolbarColor;

    /**
     * onCreate obtains it, and it is used to register and unregister the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers only when the field is null, and onStop unregisters and nulls it, so repeated
     * onStart calls never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A new task is created each time the cache service connects. onStop cancels it and clears the
     * field, so a task never outlives the binding it reads from.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated by onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area. It is saved while the info dialog is showing and
     * reapplied by a posted scrollTo once the restored dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts shown in the info dialog. They go into the saved bundle
     * so a recreated activity can rebuild the same dialog without fetching the metadata again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is non-null from the context-menu request until
     * showTrackInfo, a failure path or cancel clears it, and it is saved as a Parcelable so a
     * fetch restarts after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last live stream whose metadata fetch returned null. isNewHtml compares against
     * it, so that stream is not fetched again and its info dialog opens with empty metadata
     * instead. It survives recreation through the saved bundle.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared once the
     * playlist and the service are both available and the autoplay rule has been applied.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Saved across recreation, so a refresh spinner requested before the options menu existed is
     * still shown once the menu is built.
     */
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It follows
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. A restored true value also makes onCreate load the
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Together with pendingRequestCode, this carries one set-sound request through the explanation
     * dialog, the system permission prompt or the write-settings screen. -1 means no request is
     * pending, and every finishing path resets both fields.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * The last text put in the title label. It is kept even when the label view is missing, saved
     * for rotation, and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;

    /**
     * iconColor and inactiveIconColor start out equal. applyThemeColors replaces both, and the
     * shuffle and repeat indicators use the inactive one for their off state.
     */
    private int iconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested becomes true as soon as
     * bindService is called, before the connection arrives, so onStop unbinds whenever either is
     * set and a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Follows the cache service connection. It is set on connect and cleared on disconnect.
     */
    private boolean cacheBound;

    /**
     * Taken from the binder's serviceReference when the connection is made, so it stays null until
     * then. onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Cleared in onStop right after unbinding, so cache actions fall back to sending intents to
     * the service while it is unbound.
     */
    private AudioCacheService audioCacheService;

    /**
     * The activity's own copy of the track list. When the playback service already holds a
     * matching list, the connection callback swaps this for the service's instance so both see the
     * same current index.
     */
    private Playlist playlist;

    /**
     * One Toast is reused, so rapid mode toggles replace the visible message instead of queueing
     * several.
     */
    private Toast toast = null;

    private AudioCacheApi cacheApi;

    /**
     * Each menu flag is checked both when the context menu is built and when a selection is
     * handled, so a disabled entry is refused even if it still arrives.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Visibility the blink timer applies on its next tick. It flips after each tick.
     */
    private boolean trackLabelVisible = false;

    // Blinks the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Starting from false, the first tick hides the current time label and sets the flag
            // to true, and the next tick shows it again. The label therefore alternates for as
            // long as the timer runs.
            if (null != currentTimeView) {
                currentTimeView.setVisibility(trackLabelVisible ? View.VISIBLE : View.INVISIBLE);
                trackLabelVisible = !trackLabelVisible;
            }
        }
    });

    /**
     * Assumed non-null after onCreate. playTrack, onClick and several receivers dereference it
     * without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views are looked up lazily. onStop nulls seekBar and trackTitleView, so the next use looks
     * them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Null until onCreateOptionsMenu runs and also when the refresh item has been removed. The
     * spinner helpers test it before expanding or collapsing the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created with the activity, so it posts to the thread that built the activity. The metadata
     * callbacks use it to return their UI work there.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Moves the seek bar and time label to the service position, then reschedules itself every
     * 1000 ms. The loop ends as soon as a tick finds the service no longer playing, and
     * refreshPlaybackState restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label shows
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * When the playback service connects, it reconciles the two playlists, applies any pending
     * autoplay, and refreshes the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder holds a reference to the service instead of the service itself. The null
            // checks below cover a reference that yields nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the UI reflects whatever the service was
            // already doing.
            refreshPlaybackState();

            // A service paused on this playlist starts the paused blink straight away, just as a
            // Paused broadcast would.
            if (null != audioService && isPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (null != blinkTimer) blinkTimer.start();
                }
            }

            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding no list, or an empty one, receives this activity's list with
                // startIndex 0 and autoplay off, so connecting never starts audio by itself.
                if (null == servicePlaylist || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the lists match, the service's instance is adopted and pushed into the
                    // adapter. From then on the activity and the service share one object, so
                    // index changes made by either side show in the list.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != playlistAdapter) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An AutoPlayTrack launch extra takes priority over autoPlayPending and plays
                // whatever the service is doing. Both are reset so a later reconnection does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // As in refreshPlaylistView: track 0 starts only when the service is stopped,
                    // or paused on a different playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Refreshed after the service is known, because the mode getters fall back to the
            // service when no saved mode is found.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it points the service at its cache file and starts a
     * CacheSyncTask to bring item states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // setCurrentFile runs before mergeAndDelete, so the file named after this activity is
            // merged into the file just set, which is the order the two calls need.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1589456901_c905503102_cache.dat");
            // A new task per connection, because an AsyncTask instance can execute only once. The
            // activity field must be set before execute, since doInBackground reads everything
            // through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1589456901_c905503102.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheApi is dropped with the binding so it is not used after disconnect.
            cacheApi = null;
        }
    };


    /**
     * Builds the "listening to" text as the title, then artist, album and year in parentheses,
     * then the URI for remote items. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)", followed by " http-uri" when the item is remote. A null item
     * still returns the wrapped string with an empty name.
     */
    private String buildNowPlayingText(AudioItem currentTrack) {

        String nowPlaying = "";
        String albumName = "";
        String artistName = "";
        String year = "";

        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;

        if (currentTrack != null) {

            // An item with no title falls back to its URI alone, and the parentheses are skipped.
            if (currentTrack.title != null && currentTrack.title.length() > 0) {
                nowPlaying = currentTrack.title;
                artistName = currentTrack.artist;
                albumName = currentTrack.album;
                year = currentTrack.year;

                hasArtist = (artistName != null && artistName.length() > 0);
                hasAlbum = (albumName != null && albumName.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // The parenthesised part is added only when at least one detail exists. The first
                // detail present is written without a leading comma and later ones are prefixed
                // with ", ".
                if (hasArtist || hasAlbum || hasYear) {

                    nowPlaying += " (";

                    if (hasArtist) {

                        nowPlaying += artistName;

                        if (hasAlbum) {
                            nowPlaying += ", " + albumName;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }

                    } else if (hasAlbum) {

                        nowPlaying += albumName;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }

                    } else if (hasYear) {

                        nowPlaying += year;

                    }

                    nowPlaying += ")";
                }

                if (currentTrack.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += currentTrack.uri;
                }
            } else if (currentTrack.uri != null && currentTrack.uri.length() > 0) {
                nowPlaying = currentTrack.uri;
            }

        }

        return getString(R.string.listening_to, nowPlaying);

    }

    /**
     * Compares only which playlist the service holds. It is true while paused or stopped on this
     * list, not only while audio is playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Below API 23 no runtime settings permission exists, so the check is always true there.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * When no TelephonyManager is available the device is treated as a phone. It is treated as
     * having no phone service only when the phone type is PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean has = true;
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm) {
            has = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return has;
    }

    /**
     * Stores the pending request first, then asks the user to allow writing system settings. OK
     * opens the system screen with request code 50, and onActivityResult picks up the stored
     * request from there. Cancel, the negative button and dismissal clear it.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI must name this app's package so the settings screen
                                // opens for this app.
                                intent.setData(Uri.parse(
                                        "package:com.ixlerel.dev484806.app739344"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };

        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // The same listener handles both buttons and tells them apart by which.
        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Both buttons share okListener, so callers must switch on the button id. Dismissing through
     * back or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * False for null as well as for the URI that last failed, so only a non-null URI that differs
     * from lastBadHtml leads to a fresh fetch.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. The same numbers serve
     * as permission request codes, so onRequestPermissionsResult maps a grant back to the sound
     * type. The pending fields are set before any asynchronous path, so the prompt result can
     * still find the track.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*

                String message =
                        getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, which this method has just set to
                                // requestCode, so the result arrives under the same sound-type
                                // code.
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1589456901_c905503102.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };

                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, okListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }

        } else {

            // Permission already granted
            switch (requestCode) {

                // With storage permission already granted, the sound is set at once and the
                // pending pair is cleared, because no callback will follow.
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws. Every caller
     * in this class passes one of those three constants.
     */
    private String getSoundTypeName(final int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and, for ringtones only, that the device has phone
     * service. Only then does it hand the item, the playlist folder and the sound type to
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setAsSound(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    // A live stream has no fixed file to install, so the message names the refused
                    // sound type through getSoundTypeName.
                    if (item.source.isLive()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService()
                            && type == RingtoneManager.TYPE_RINGTONE) {

                        String message = getString(
                                R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else {

                        Intent setIntent = new Intent(
                                Audioplayer_1589456901_c905503102.this, SetRingtoneService.class);
                        setIntent.putExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setIntent.putExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setIntent);

                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * The stored name defaults to OFF, so null is returned only when getPrefs itself yields null.
     * A stored string that names no RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * The saved preference wins. Only when it is null are the playlist's mode, the service's mode
     * and finally OFF tried, in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != audioService) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The off state is tinted with inactiveIconColor, which applyThemeColors derives as the inactive
     * colour. Active modes use the full iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        // On every call the icon is reloaded as well as re-tinted, because ONE_TRACK uses a
        // different drawable from the other modes.
        ImageView indi = findViewById(R.id.indicator_repeat);
        if (null != indi) {
            int drawableId;
            switch (mode) {
                case OFF:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    indi.setImageDrawable(getResources().getDrawable(drawableId));
                    indi.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    indi.setImageDrawable(getResources().getDrawable(drawableId));
                    indi.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    indi.setImageDrawable(getResources().getDrawable(drawableId));
                    indi.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    indi.setImageDrawable(getResources().getDrawable(drawableId));
                    indi.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Applies the mode to the service and to the playlist, updates the icon, and persists the mode
     * under REPEAT_MODE using commit, which writes synchronously. The options menu passes a null
     * message, so no toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);

    }


    /**
     * Stored under PLAYLIST_MODE with SEQUENTIAL as the default, so as with repeat mode, null
     * comes back only when getPrefs yields null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current icon and only changes its tint to the full icon colour. The off
     * state uses the dimmer inactiveIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        // SHUFFLE leaves the drawable as it is, while SEQUENTIAL and default reload the shuffle
        // icon before tinting.
        ImageButton indi = findViewById(R.id.indicator_shuffle);
        if (null != indi) {
            switch (mode) {
                case SEQUENTIAL:
                    int drawableId = R.drawable.ic_shuffle_black_24dp;
                    indi.setImageDrawable(getResources().getDrawable(drawableId));
                    indi.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indi.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indi.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indi.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Sets the mode on both lists, shuffling this activity's list first. The service's list is
     * reshuffled only when there is no local list or when its order differs from the one just
     * produced, so a shared or identically ordered list is not shuffled a second time. The mode is
     * then persisted and the icon updated.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String message) {

        if (null != playlist) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);

    }

    /**
     * progressPending stays true only when no refresh menu item exists yet, so onCreateOptionsMenu
     * can start the animation once the item is created.
     */
    private void startRefreshAnimation() {
        // The flag is set first and cleared only when the item is actually expanded.
        progressPending = true;
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    /**
     * The flag is cleared even when no item exists, so a stopped spinner is not restored from the
     * saved state or replayed by onCreateOptionsMenu.
     */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Looks the label up on first use. The lookup is retried later if the layout did not have it
     * yet.
     */
    private void setCurrentTimeText(String time) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    private void setTotalTimeText(String time) {

        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    }


    /**
     * statusText is updated before the view lookup, so the text is kept for saving and re-applying
     * even while the label is absent.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }

    }

    /**
     * Stops the paused blink and makes the label visible again, so a stop or track change never
     * leaves the time hidden. Nothing happens unless both the timer and the label exist.
     */
    private void resetTrackLabel() {
        if (null != blinkTimer && null != currentTimeView) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Null or empty text is ignored. Otherwise the single Toast is created on first use, given the
     * new text and shown again.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }

    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589456901_c905503102_activity_title);
    }

    /**
     * Lower-cases "Audio" and appends "_event", so it always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands a newly loaded list to the playback service while keeping the service's current track
     * when possible. When the service already has a different list that matches the new one, the
     * current index is carried over. When it has a different, non-matching list, the method
     * returns and leaves the service alone. A service with no list simply receives the new one.
     */
    private void setPlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.logState();

                // In both broadcast handlers the playlist field already points to newPlaylist when
                // this runs, so this compares the service list with the new list.
                if (!servicePlaylist.isEqualTo(playlist)) {

                    if (servicePlaylist.matches(newPlaylist)) {

                        int currentIndex = servicePlaylist.getCurrentIndex();

                        // The service's own index is kept only when it points at the item the
                        // service reports as current. Otherwise the current item is searched for
                        // in the new list, first by item and then by URI, and a miss leaves -1.
                        if (currentIndex == -1 ||
                                !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex),
                                        audioService.getCurrentItem())) {

                            AudioItem oldCurrentAudioItem =
                                    audioService.getCurrentItem();

                            if (null != oldCurrentAudioItem) {
                                currentIndex = newPlaylist.indexOf(oldCurrentAudioItem);
                                if (currentIndex == -1) {
                                    currentIndex = newPlaylist.indexOfUri(oldCurrentAudioItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // An index that is still -1 or out of range is not applied, so the new
                        // list keeps its own current index.
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }

                // Copies the service's playback state so the new list shows the same playing or
                // paused state as the old one.
                newPlaylist.playbackState = audioService.getPlaybackState();

            }

            // Reached both when the service had no list at all and after a successful carry-over.
            // In both cases startIndex is reset so playback does not resume mid-track.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;

        }

    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, then scrolls back
     * to the saved row. After that it applies the autoplay rule: the requested track, or track 0
     * when only autoPlayPending is set, plays when the service is stopped, or paused on a
     * different list. For example, a service paused on this same list plays nothing, yet
     * autoPlayTrack is still reset to -1.
     */
    private void refreshPlaylistView() {

        // Without the list view nothing is refreshed and the autoplay flags stay untouched.
        if (null == recyclerView) return;

        boolean playPlaylist = false;
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589456901_c905503102));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != playlistAdapter) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylistPlaying = playlist.matches(servicePlaylist);
                if (audioService.isStopped()) {
                    playPlaylist = true;
                } else if (audioService.isPaused()) {
                    if (!isCurrentPlaylistPlaying) {
                        playPlaylist = true;
                    }
                }
                if (playPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylistPlaying = playlist.matches(servicePlaylist);
                if (audioService.isStopped()) {
                    playPlaylist = true;
                } else if (audioService.isPaused()) {
                    if (!isCurrentPlaylistPlaying) {
                        playPlaylist = true;
                    }
                }
                if (playPlaylist) {
                    playTrack(0);
                }
            } else {
                // Returns here with neither request pending, skipping the reset below, which only
                // matters once a request has been handled.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Marks the track current, hands the list to the service and sends a play intent with
     * TRACK_INDEX. If the service is not bound yet, the same intent is used to bind so the
     * connection callback can finish the setup. recyclerView must exist, because the adapter
     * supplies the item used to check the index.
     */
    private void playTrack(int trackIndex) {
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem song = null;
        if (null != playlistAdapter) {
            song = playlistAdapter.getItem(trackIndex);
        }
        if (song != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev484806.app739344.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next title update looks the view up again and refreshPlaybackState
            // treats the title as unset.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection,
                        BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Sets an empty playlist carrying this activity's name, id and modes as the manager's current
     * playlist, then asks the manager to expand it from the four resource arrays. It also asks the
     * manager to save the result to the JSON file. The spinner started here stops on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1589456901_c905503102_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1589456901_c905503102/playlist_6";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The shell must be stored before startService, because the manager reads its current
        // playlist when it handles the expand action.
        Audioplayer_1589456901_c905503102_PlaylistManager.setCurrentPlaylist(
                builder.build());

        expandIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1589456901_c905503102_track_files);
        expandIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1589456901_c905503102_track_titles);
        expandIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1589456901_c905503102_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1589456901_c905503102_track_types);
        expandIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589456901_c905503102_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshAnimation();

    }

    /**
     * Stores this list as the manager's current playlist before starting the save, because the
     * save action takes its data from there. The file name is the one loads read from.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1589456901_c905503102_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589456901_c905503102_playlist.json");
        Audioplayer_1589456901_c905503102_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);

    }

    /**
     * Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, and NOT_LOADED leads
     * to an expand. Callers pass 0 or one day, which is 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private void startPlaylistLoad(long maxAgeMillis) {

        Intent loadIntent = new Intent("com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1589456901_c905503102_PlaylistManager.class);

        loadIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589456901_c905503102_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadIntent);

    }

    @Override
    public void onClick(View btn) {
        if (btn != null) {
            int id = btn.getId();
            if (id == R.id.play) {

                // Play needs a connected service. The list is handed over first, and the track
                // index is the playlist's current index, or 0 when there is no playlist.
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (null != playlist) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.next) {
                // When the service is on this list, next goes to the service. Otherwise only the
                // local selection moves and the rows are redrawn, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (null != playlist) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows the matching message.
                Playlist.ShuffleMode fMode = getShuffleMode();
                String fText;
                if (fMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    fMode = Playlist.ShuffleMode.SHUFFLE;
                    fText = getString(R.string.audio_shuffle_is_on);
                } else {
                    fMode = Playlist.ShuffleMode.SEQUENTIAL;
                    fText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(fMode, fText);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A mode outside these
                // three changes nothing.
                Playlist.RepeatMode fMode = getRepeatMode();
                String fText;
                switch (fMode) {
                    case ALL_TRACKS:
                        fMode = Playlist.RepeatMode.OFF;
                        fText = getString(R.string.repeat_is_off);
                        setRepeatMode(fMode, fText);
                        break;
                    case OFF:
                        fMode = Playlist.RepeatMode.ONE_TRACK;
                        fText = getString(R.string.repeating_current_song);
                        setRepeatMode(fMode, fText);
                        break;
                    case ONE_TRACK:
                        fMode = Playlist.RepeatMode.ALL_TRACKS;
                        fText = getString(R.string.repeating_all_songs);
                        setRepeatMode(fMode, fText);
                        break;
                }
            }
        }
    }

    /**
     * The group id encodes the action and the item id is the row position, which
     * onContextItemSelected reads back. The header shows the track title when the item exists. The
     * ringtone entry is offered only on devices with phone service, and the info entry only for an
     * existing item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {

        if (null != playlist) {
            if (playlist.isValidIndex(itemPosition)) {

                AudioItem audioItem = playlist.getItem(itemPosition);

                if (null != audioItem) {

                    // create track info item
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);

                } else {

                    // create disabled title
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                }

                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative positions are ignored, and any other position plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item id -1 is passed to the base class. For every handled group, any service intent is
     * collected in intent and started once at the end. Groups 1 to 3 first make sure system
     * settings can be written, then go through the storage permission step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int aid = item.getItemId();
        if (aid != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, aid);
                        } else {
                            requestWriteSettingsPermission(1, aid);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, aid);
                        } else {
                            requestWriteSettingsPermission(2, aid);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, aid);
                        } else {
                            requestWriteSettingsPermission(3, aid);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (null != playlist) {
                            // getItem is given the row position directly. A null result means
                            // nothing is shared and a toast is shown.
                            AudioItem song = playlist.getItem(aid);
                            if (null != song) {
                                String nowPlaying = buildNowPlayingText(song);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog. onPrepareDialog starts the fetch
                // for pendingTrack.
                case 6:
                    if (null != playlist) {
                        AudioItem song = playlist.getItem(aid);
                        if (song != null) {
                            pendingTrack = song;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download-then-play for cacheable, non-live items. The play intent carries the
                // index, playlist id, manager prefix, title and a PendingIntent that reloads the
                // playlist. It is wrapped in a PendingIntent with a fresh IdGenerator request
                // code, so separate requests do not collapse into one PendingIntent.
                case 11:
                    if (null != playlist) {
                        AudioItem song = playlist.getItem(aid);
                        if (song != null && song.isCacheable() && !song.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist fplaylist = playlist;
                            String fsongName = song.title;
                            Intent playIntent = new Intent(
                                    "com.ixlerel.dev484806.app739344.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.TRACK_INDEX", aid);
                            playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYER_TYPE", 0);
                            if (null != fplaylist) {
                                playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_ID",
                                        fplaylist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1589456901_c905503102_PlaylistManager.getPrefix());
                            if (null != fsongName && !fsongName.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.TITLE", fsongName);
                            }
                            Intent loadIntent = Audioplayer_1589456901_c905503102_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1589456901_c905503102_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent playPending =
                                    PendingIntent.getService(this,
                                            requestCode,
                                            playIntent, 0);
                            // When the cache service is bound, the play intent goes to it
                            // directly. Otherwise a DOWNLOAD intent with AUTOPLAY true carries the
                            // same PendingIntent.
                            if (playPending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            song.uri, false, true, playPending);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.ixlerel.dev484806.app739344.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI",
                                            song.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev484806.app739344.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev484806.app739344.extra.AUTOPLAY_INTENT",
                                            playPending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only. When the cache service is unbound, the intent built here is
                // started by the shared startService call after the switch.
                case 12:
                    if (null != playlist) {
                        AudioItem song = playlist.getItem(aid);
                        if (song != null && song.isCacheable() && !song.source.isLive()) {
                            if (null != audioCacheService) {
                                audioCacheService.downloadFile(song.uri);
                            } else {
                                intent = new Intent(
                                        "com.ixlerel.dev484806.app739344.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI",
                                        song.uri);
                                intent.putExtra("com.ixlerel.dev484806.app739344.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service. Without one the selection does nothing.
                case 13:
                    if (null != playlist && audioCacheService != null) {
                        AudioItem song = playlist.getItem(aid);
                        if (null != song) {
                            audioCacheService.cancelDownload(song.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(aid);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the service holds this list and the row is its
                // current index, so tapping another row's entry cannot stop unrelated playback.
                case 16: {
                    if (null != audioService) {
                        if (null != playlist) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean playlistHasItem = playlist.matches(servicePlaylist) &&
                                    playlist.isCurrentIndex(aid);
                            if (playlistHasItem) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (null != audioService) {
                        if (null != playlist) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean playlistHasItem = playlist.matches(servicePlaylist) &&
                                    playlist.isCurrentIndex(aid);
                            if (playlistHasItem) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                            }
                        }
                    }
                    break;
                }
                // Restarts a track from the beginning. For the current item of the list the
                // service is playing, it seeks to 0 and clears the saved progress. For any other
                // row it only clears the cached progress, and only when the cache service is
                // bound. The rows are redrawn whenever something changed.
                case 18: {
                    boolean requestRefresh = false;
                    if (null != audioService) {
                        if (null != playlist) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean isCurrentPlaylistPlaying = playlist.matches(servicePlaylist) &&
                                    playlist.isCurrentIndex(aid);
                            if (isCurrentPlaylistPlaying) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (null != audioCacheService) {
                                    audioCacheService.setItemProgress(playlist.getUri(aid), 0);
                                }
                                requestRefresh = true;
                            } else {
                                if (null != audioCacheService) {
                                    audioCacheService.setItemProgress(playlist.getUri(aid), 0);
                                    requestRefresh = true;
                                }
                            }
                            if (requestRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Removes the cached copy through the bound service, or through a DELETE intent
                // started after the switch.
                case 19: {
                    if (null != playlist) {
                        AudioItem song = playlist.getItem(aid);
                        if (null != song) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteCachedFile(song.uri);
                            } else {
                                intent = new Intent(
                                        "com.ixlerel.dev484806.app739344.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI",
                                        song.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Only the branches that fall back to a service intent set this. The other branches
            // already acted through a bound service or did nothing.
            if (null != intent) {
                startService(intent);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Ids for the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Every playback broadcast is ignored unless the service holds this activity's list, so
     * another screen's playback never changes these controls. After any state change the list rows
     * are redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            } else if ("com.ixlerel.dev484806.app739344.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must name a PlaybackState constant exactly, because valueOf throws for
                // any other string.
                String stateString = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.STATE");
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, the pause button, a zeroed bar and a 0:00
                    // label before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTrackLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        resetTrackLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer) blinkTimer.start();
                        break;
                    case Stopped:
                        // Looked up again here because onStop may have nulled the field while the
                        // service kept running.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTrackLabel();
                        // A real title is blanked when playback stops, but a label already showing
                        // no_track is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev484806.app739344.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar and the label both follow the broadcast position, which defaults to
                    // 0 when the extra is missing.
                    int value = intent.getIntExtra("com.ixlerel.dev484806.app739344.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            } else if ("com.ixlerel.dev484806.app739344.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a real title on screen is replaced
                // by an empty string rather than by the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev484806.app739344.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev484806.app739344.broadcast.ERROR".equals(action)) {

                // The service's error message replaces the title. A missing message leaves the
                // title as it was.
                String error = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }

            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev484806.app739344.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED replace the activity's list, pass it
     * to the service and refresh the views, NOT_LOADED falls back to an expand, and an expand
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, so it asks whether the service
                // held the old list or no list at all.
                boolean isCurrentService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // The modes are read before the swap. The loaded list then takes the user's
                // current repeat and shuffle choices instead of whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audioplayer_1589456901_c905503102_PlaylistManager.getCurrentPlaylist();
                if (null != managerPlaylist) {

                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Refers to the same object as managerPlaylist.
                    Playlist currentPlaylist = playlist;

                    Audioplayer_1589456901_c905503102.this.setPlaylist(
                            managerPlaylist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved straight back to the file. The expanded branch skips
                    // this, because the expand request already asked the manager to save
                    // afterwards.
                    savePlaylist();

                    // A service that was playing the old list, or had none, is switched to the new
                    // list even if setPlaylist above had left it alone.
                    if (isCurrentService) {

                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;

                    }

                    refreshPlaybackState();

                    // Brings back the paused blink for a service still paused on this list.
                    if (null != audioService && isPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (null != blinkTimer) blinkTimer.start();
                        }
                    }

                }

            } else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isCurrentService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audioplayer_1589456901_c905503102_PlaylistManager.getCurrentPlaylist();
                if (null != managerPlaylist) {

                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist currentPlaylist = playlist;

                    Audioplayer_1589456901_c905503102.this.setPlaylist(
                            managerPlaylist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentService) {

                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;

                    }

                }

                // Runs even when the manager returned no playlist, so the spinner never stays on
                // after an expand finishes.
                stopRefreshAnimation();

            } else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list could be loaded, so the list is rebuilt from resources, which also
                // saves it.
                expandPlaylist();

            } else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stat = intent.getStringExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    // The status must name a PlaylistStatus constant, and only ERROR_EXPANDING
                    // leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A colour of -1 means "take the toolbar theme's text colour". If the theme gives none, the
     * previous iconColor is kept. inactiveIconColor is the inactive variant, used for the shuffle
     * and repeat indicators.
     */
    private void applyThemeColors(int bgColor) {

        if (bgColor == -1) {
            int res = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (res != 0) {
                bgColor = ThemeUtils.getActiveColor(ThemeUtils.getStyleTextColor(this, res));
                iconColor = bgColor;
            }
        } else {
            iconColor = bgColor;
        }

        // With no toolbar theme the inactive colour equals the icon colour. For example, -1 with
        // no theme leaves iconColor unchanged, and the indicators then look active.
        inactiveIconColor = iconColor;

        int res = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (res != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyleTextColor(this, res), iconColor);
        }

        // Transport buttons and labels take iconColor, while the shuffle and repeat indicators
        // start with inactiveIconColor. Their update methods re-tint the active modes later.
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(iconColor);
        }

        label = findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(iconColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        label = findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(iconColor);
        }
    }

    @Override
    protected void setContentView() {
        // Every screen of this activity uses the same audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1589456901_c905503102_activity_title);

        // The stub is replaced by the music controls layout. Setting the inflated id to NO_ID lets
        // the inflated view keep the id from its own layout, which is how onToolbarSwatchReady
        // finds the music_controls container.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The lookups and click listeners need the inflated controls, so this must come after the
        // stub is inflated.
        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, because the next lines dereference it. Fixed size
        // lets it skip relayout when only the row contents change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean hasPendingTrack = false;

        // Restores the dialog state, status text and menu flags. A restored pending track marks
        // the load as one that should not use the one-day max age.
        if (savedInstanceState != null) {

            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrack =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            if (null != pendingTrack) {
                hasPendingTrack = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) setTrackTitle(statusText);

            progressPending
                    = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction
                    = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable
                    = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (null != intent) {
            // AutoPlayTrack defaults to -1, meaning none. A fromNotification launch suppresses the
            // generic autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }
        // Only a fresh, non-notification launch asks for autoplay, so rotation or returning from a
        // notification does not restart playback.
        autoPlayPending = savedInstanceState == null &&
                !launchedFromNotification;

        // Unless a load or expand runs, an expandable list is loaded asynchronously; the result arrives
        // as a PlaylistManager broadcast. Otherwise the list is built synchronously from the
        // resource arrays.
        if (!Audioplayer_1589456901_c905503102_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audioplayer_1589456901_c905503102_track_types,
                            R.array.Audioplayer_1589456901_c905503102_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is used when a track info dialog is showing or a fetch was pending. Otherwise
                // the value is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                long maxAge = 0;
                if (!(showingTrackInfo || hasPendingTrack)) {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A fixed list is built synchronously with the saved modes and this class name as
                // its id, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1589456901_c905503102/playlist_6";
                builder = builder.withResources(this,
                        R.array.Audioplayer_1589456901_c905503102_track_files,
                        R.array.Audioplayer_1589456901_c905503102_track_titles,
                        R.array.Audioplayer_1589456901_c905503102_track_descriptions,
                        R.array.Audioplayer_1589456901_c905503102_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes expandability. A restored
            // activity keeps its saved flags.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audioplayer_1589456901_c905503102_track_types,
                                R.array.Audioplayer_1589456901_c905503102_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand still running from earlier shows the spinner again. If the menu
            // does not exist yet, the request is replayed in onCreateOptionsMenu.
            if (Audioplayer_1589456901_c905503102_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this,
                findViewById(R.id.contentAdLayout));

        WindowManager win = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        // The default display can be null, in which case the stored rotation stays -1.
        Display display = win.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the theme's text colour at once. onToolbarSwatchReady may later replace it with
        // a swatch colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same container again when the base activity asks for a delayed
        // load.
        AdManager.load(this,
                findViewById(R.id.contentAdLayout));

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh on restart. EXPANDED leads to another expand, SAVED
        // reloads the file if it is less than a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audioplayer_1589456901_c905503102_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so the dialog is not restored after later
            // recreation.
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                ret = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                ret = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next request
                // builds a new one. Without a task the cancel changes no state.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                ret = super.onCreateDialog(id);
        }
        return ret;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is true. Each section's heading, rule and
                // text are shown together, or all hidden when the value is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (null != tv) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View hv = trackInfoView.findViewById(R.id.artist_heading);
                    View lv = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (hv != null) hv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hv != null) hv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    hv = trackInfoView.findViewById(R.id.album_heading);
                    lv = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hv != null) hv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hv != null) hv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    hv = trackInfoView.findViewById(R.id.year_heading);
                    lv = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hv != null) hv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hv != null) hv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lv = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hv != null) hv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hv != null) hv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    hv = trackInfoView.findViewById(R.id.description_heading);
                    lv = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hv != null) hv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scroll =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (null != scroll) {
                                // Posted so the scroll happens after the text has been laid out,
                                // which would otherwise leave nothing to scroll.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (hv != null) hv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the metadata fetch for pendingTrack. Live streams use HttpInfoTask, bundled
            // assets use AssetInfoTask, and other files use FileMetadataTask. Every result or
            // failure ends by removing this progress dialog.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrack != null) {
                    if (pendingTrack.source.isLive()) {
                        // A stream whose last fetch failed is not fetched again; it shows item
                        // info with empty metadata. A null uri also takes this path, because
                        // isNewHtml returns false for null.
                        if (!isNewHtml(pendingTrack.uri)) {
                            showTrackInfo(pendingTrack, StreamMetadata.empty());
                        } else {
                            final AudioItem track = pendingTrack;
                            final Audioplayer_1589456901_c905503102 activity = this;
                            MetadataTask.Callback result = new MetadataTask.Callback() {
                                @Override
                                public void onMetadataReady(final StreamMetadata meta) {
                                    // Results that arrive after cancel are dropped, because
                                    // pendingTrack is null by then.
                                    if (meta != null && pendingTrack != null) {
                                        showTrackInfo(track, meta);
                                    } else if (meta == null && pendingTrack != null && handler != null) {
                                        // A null result records the URI in lastBadHtml, so the
                                        // next request for this stream skips the network and shows
                                        // empty info.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                lastBadHtml = track.uri;
                                                pendingTrack = null;
                                                pendingTask = null;
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Toast.makeText(activity,
                                                        R.string.could_not_track_info,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            HttpInfoTask task = new HttpInfoTask(result);
                            pendingTask = task;
                            task.execute(new String[]{pendingTrack.uri});
                        }
                    } else {
                        final AudioItem track = pendingTrack;
                        final Audioplayer_1589456901_c905503102 activity = this;
                        MetadataTask.Callback result = new MetadataTask.Callback() {
                            @Override
                            public void onMetadataReady(final StreamMetadata meta) {
                                // Same rule as the live-stream callback, but a failure here is not
                                // remembered. Assets report "no metadata" and other files report
                                // that the info could not be fetched.
                                if (meta != null && pendingTrack != null) {
                                    showTrackInfo(track, meta);
                                } else if (meta == null && pendingTrack != null && handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            pendingTrack = null;
                                            pendingTask = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(activity,
                                                    track.isAsset() ?
                                                            R.string.file_has_no_metadata :
                                                            R.string.could_not_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        if (pendingTrack.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(result);
                            pendingTask = assetTask;
                            AssetFileDescriptor afd = null;
                            try {
                                String fileName = pendingTrack.uri;
                                // A dialog restored after recreation runs this before the playlist is back.
                                String path = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset name.
                                // Folder "music" and URI "a.mp3" become "music/a.mp3".
                                if (path != null && !"".equals(path))
                                    fileName = path + "/" + fileName;
                                afd = getAssets().openFd(fileName);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared at
                                // once and the dialog is removed on a posted runnable with the
                                // same message a failed fetch would show.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audioplayer_1589456901_c905503102.this,
                                                    track.isAsset() ?
                                                            R.string.file_has_no_metadata :
                                                            R.string.could_not_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other local files go to FileMetadataTask, which reads their tags
                            // from the URI.
                            FileMetadataTask fileTask = new FileMetadataTask(result);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{pendingTrack.uri});
                        }
                    }
                } else {
                    // A prepare without a pending track removes the dialog straight away, which
                    // happens for example after a cancel followed by recreation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audioplayer_1589456901_c905503102.this,
                                        R.string.could_not_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the pending fields before posting, so later callbacks for the same fetch are ignored.
     * The dialog swap and text building then run on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audioplayer_1589456901_c905503102.DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference, so the short path runs only for null or the exact
                    // object empty() returns. It shows the item title and no stream details.
                    if (meta == null || meta == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream details are one line each: online or offline, current and
                        // unique listeners, peak, max and bitrate. A non-empty description goes
                        // under the title after a blank line.
                        String ls = System.getProperty("line.separator");
                        if (meta.getDescription().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + meta.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(meta.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + ls
                                + getString(R.string.metadata_current_listeners,
                                meta.currentListeners,
                                meta.uniqueListeners)
                                + ls
                                + getString(R.string.metadata_peak_listeners,
                                meta.peakListeners)
                                + ls
                                + getString(R.string.metadata_max_listeners,
                                meta.maxListeners)
                                + ls
                                + getString(R.string.metadata_bitrate,
                                meta.bitrate);
                    }
                    // Cleared so the artist, album and year sections are hidden, because these
                    // results carry no such fields.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {

        // -1 means the swatch gave no background, and then the controls keep their colour.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The text colour may be -1, and applyThemeColors then falls back to the theme's toolbar
        // text colour.
        applyThemeColors(textColor);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item always shows in the toolbar when enabled, and is removed otherwise.
        if (shareActionEnabled) {
            MenuItem m = menu.findItem(R.id.share);
            if (m != null) {
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                m.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    /**
     * Set from the launch intent in onCreate. The connection callback or refreshPlaylistView
     * resets it to -1 once it is handled.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The player service is bound at most once per start. The START intent with player type 0
        // creates the service if needed, without naming a track.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev484806.app739344.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                    BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unbind on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev484806.app739344.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev484806.app739344.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev484806.app739344.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev484806.app739344.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev484806.app739344.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev484806.app739344.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589456901_c905503102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls at once from whatever service reference is still held. The
        // connection callback refreshes again once the binding arrives.
        refreshPlaybackState();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row, playback state and current index whenever the screen leaves the
        // foreground.
        saveListPosition();

        retainingInstance = false;

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is visible. Otherwise the value
        // already in the field is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (null != scroll) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Named, app-private preferences that hold the repeat and shuffle modes. They are separate
     * from the activity's own preferences, which hold the list position.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences(
                "com.ixlerel.dev484806.app739344.AudioActivity", MODE_PRIVATE);

    }

    private void restoreListPosition() {

        // Defaults to row 0 when nothing has been saved yet.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and row 0 is stored
            // instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playlist's state name and current index are saved along with the
                        // scroll position.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, so two writes to the same file
            // never run together.
            if (!Audioplayer_1589456901_c905503102_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or when a bind is merely pending, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        audioCacheService = null;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }

    @Override
    public void onDestroy() {

        // Cancels a running metadata fetch so its callback does not post dialog work to a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // Saves the scroll position first, then rebuilds the list through an expand, which
            // starts the spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            case R.id.share:

                String shareText = "";
                // The service's current title is used when it has a track and the title is not
                // no_track, with the URI appended for remote items. Otherwise the playlist's
                // current item is described. An empty result falls back to the app name.
                if (null != audioService && audioService.hasTrack()) {
                    String songName = audioService.getCurrentTitle();
                    if (songName != null &&
                            songName.length() > 0 &&
                            !songName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, songName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(playlistItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;

                break;

            // The repeat entries are handled only when a playlist exists. Otherwise the base class
            // also receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;

                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;

                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;

                }
                break;

            // handled stays false for the shuffle entries, so the base class also receives them
            // after the mode is set.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle submenu entry that matches the current mode, with SEQUENTIAL mapped to
        // off.
        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if (m != null) {
            SubMenu sub = m.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int res;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    res = R.id.shuffle_mode_off;
                } else {
                    res = R.id.shuffle_mode_on;
                }
                MenuItem def = sub.findItem(res);
                if (def != null) def.setChecked(true);
            }
        }
        m = menu.findItem(R.id.repeat_mode);
        if (m != null) {
            SubMenu sub = m.getSubMenu();
            if (sub != null) {
                // ALL_TRACKS ticks "all", ONE_TRACK ticks "single", and OFF or anything else ticks
                // "off".
                Playlist.RepeatMode mode = getRepeatMode();
                int res = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        res = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        res = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem def = sub.findItem(res);
                if (def != null) def.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
     * again on every call, so this also recovers after onStop nulled it. A service not on this
     * list leaves everything disabled and zeroed.
     */
    private void refreshPlaybackState() {

        seekBar = findViewById(R.id.seekbar);

        if (null != seekBar) {
            if (null != audioService && isPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none has been set yet, or when no_track is
                    // showing, so error texts and live titles are not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        String time = TimeFormatter.format(value);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(0);
                        String time = "0:00";
                        setCurrentTimeText(time);
                    }

                    value = audioService.getDuration();
                    if (value != -1) {
                        String time = TimeFormatter.format(value);
                        setTotalTimeText(time);
                    } else {
                        String time = "0:00";
                        setTotalTimeText(time);
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second updater. It stops by itself once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    seekBar.setProgress(0);

                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {

                                // Only user drags are handled. The label follows the thumb, but
                                // the service is sought only while it plays this list.
                                if (fromUser && null != audioService) {
                                    if (isPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    String time = TimeFormatter.format(progress);
                                    setCurrentTimeText(time);

                                }

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                        });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // A status text restored after a rotation stays until the service and the playlist
                // are back.
                if (audioService != null && playlist != null || statusText == null) {
                    setTrackTitle(getString(R.string.no_track));
                }

                resetTrackLabel();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            }
        }

    }

    private void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only when audio is playing and the service holds this list, and
        // otherwise the play button shows. Both buttons are looked up lazily.
        boolean playingPlaylist = playing && isPlaylistPlaying();

        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 are the sound types sent by setRingtoneWithPermission. A grant sets the
        // sound for the stored track, and a denial does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared for every code, including ones passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. With the permission
        // now granted, the stored request continues to the storage permission step. Without it,
        // the request is dropped.
        if (requestCode == 50) {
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * the file at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    /**
     * Brings the cache service's item states in line with the playlist and current playback, off
     * the main thread. Pinned items lose the pin unless auto-caching is on and their file exists.
     * Downloaded items gain the pin or are reset to NONE. Queued orphans are downloaded again when
     * queueing is enabled. Stale PLAYING or STREAMING marks become STOPPED. The current track gets
     * PLAYING, STREAMING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1589456901_c905503102 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            if (null != activity.playlist && null != activity.audioCacheService) {

                boolean autoCache = AutoCachePrefs.isEnabled();
                boolean checkForOrphans = AutoCachePrefs.isQueueEnabled();
                String identifier;
                int count;

                if (activity.audioService != null) {

                    boolean isCurrentPlaylistPlaying = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    if (isCurrentPlaylistPlaying) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service is on another list, an empty item stands in as current,
                        // so no row counts as the current track.
                        currentAudioItem = AudioItem.empty();
                    }
                    AudioItem urlOrCacheAudioItem = null;

                    count = activity.playlist.size();
                    // Checks for cancellation before each item, so onStop's cancel ends the loop
                    // at the next item.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        urlOrCacheAudioItem = activity.playlist.getItem(i);

                        if (null == urlOrCacheAudioItem) continue;

                        identifier = urlOrCacheAudioItem.uri;

                        // flag equality for currently playing item
                        boolean isCurrentTrack
                                = urlOrCacheAudioItem.isSameTrack(currentAudioItem);

                        if (activity.audioCacheService.isTracked(identifier)) {
                            CacheItem item = activity.audioCacheService.getItem(identifier);
                            if (item.pinned) {
                                // A pinned item keeps its pin only while auto-caching is on and
                                // its file is still on disk.
                                if (!(autoCache && activity.cachedFileExists(item.fileName))) {
                                    activity.audioCacheService.setItemFlag(identifier, false);
                                    updated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && activity.cachedFileExists(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(identifier, true);
                                } else {
                                    activity.audioCacheService.setItemState(
                                            identifier,
                                            CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // A queued item is downloaded again only when queue checking is
                            // enabled and the item is cacheable and not live.
                            if (checkForOrphans &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (urlOrCacheAudioItem.isCacheable() &&
                                        !urlOrCacheAudioItem.source.isLive()) {
                                    activity.audioCacheService.downloadFile(urlOrCacheAudioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark survives only on the current track
                                // of the playing list, and anything else becomes STOPPED.
                                if (!isCurrentPlaylistPlaying || !isCurrentTrack) {
                                    activity.audioCacheService.setItemState(identifier,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current track's state follows the service: streaming or playing
                        // while audio runs, and paused while paused. A stopped service leaves it
                        // unchanged.
                        if (isCurrentPlaylistPlaying && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(identifier,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(identifier,
                                            CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(identifier,
                                        CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }

                } else {

                    // Without a playback service only the pin and download checks run, because
                    // nothing can be known about play state.
                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem urlOrCacheAudioItem = activity.playlist.getItem(i);

                        if (null == urlOrCacheAudioItem) continue;

                        identifier = urlOrCacheAudioItem.uri;

                        if (activity.audioCacheService.isTracked(identifier)) {
                            CacheItem item = activity.audioCacheService.getItem(identifier);
                            if (item.pinned) {
                                if (!(autoCache && activity.cachedFileExists(item.fileName))) {
                                    activity.audioCacheService.setItemFlag(identifier, false);
                                    updated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && activity.cachedFileExists(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(identifier, true);
                                } else {
                                    activity.audioCacheService.setItemState(identifier,
                                            CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }

                    }
                }

            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws the rows only when an item changed and the task was not cancelled, using the
            // adapter current at that moment.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

}
