/*
 * Shows a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and a per-track context menu for sounds, sharing, track info and cache actions.
 * Playback runs in AudioService and cached files in AudioCacheService. Both are bound in onStart
 * and unbound in onStop, and the service's state comes back as local broadcasts that the inner
 * receivers turn into title, seek-bar and button updates. The playlist is either built straight
 * from resource arrays or, when expandable, loaded or expanded by the
 * Audioplayer_1589455666_53661d28af_PlaylistManager service. That service hands the result back
 * through a static current playlist plus a broadcast. Shuffle and repeat modes live in shared
 * preferences and are pushed to both this activity's list and the service's list.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import com.ixlerel.dev484806.app739344.Playlist.PlaylistBuilder;
import com.ixlerel.dev484806.app739344.Playlist.RepeatMode;
import com.ixlerel.dev484806.app739344.Playlist.ShuffleMode;
import com.ixlerel.dev484806.app739344.Playlist.Source;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the item click and context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Audioplayer_1589455666_53661d28af extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener {
    
	/**
	 * Created on the thread that constructs the activity. Metadata callbacks post onto it, so
	 * dialog changes run in the order they were posted.
	 */
	private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra, or -1 for none. It is reset to -1
     * once refreshAdapter or onServiceConnected has acted on it, so it fires at most once.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;
    /**
     * Stays -1 until onCreate resolves it. The share actions use it for the fallback "listening to
     * <app name>" text.
     */
    int appNameId = -1;
    
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) kept while a permission dialog or the
     * system settings screen is open. It is -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index the pending sound request applies to, or -1. onRequestPermissionsResult and
     * onActivityResult read it back after the system returns.
     */
    private int pendingTrackIndex = -1;
    
	private static boolean initialized = true;
	/**
	 * Shared by every instance. isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * The three receivers are non-null only between onStart and onStop. The null checks in onStart
     * keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    
    private LocalBroadcastManager broadcastManager;

    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records a refresh spin requested before the refresh menu item existed.
     * refreshNeeded decides whether that menu item is kept at all. Both are saved across
     * recreation.
     */
    private boolean progressWhenReady, refreshNeeded;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    
    private Playlist playlist;
    
    /**
     * Starting tints only. applyThemeColors replaces defaultTint and derives inactiveTint from the
     * toolbar theme.
     */
    private int defaultTint = 0xDFFFFFFF, inactiveTint = defaultTint;
    
    /**
     * serviceBinding is true from bindService until onStop, so onStart does not bind twice while a
     * connection is still pending. retainingConfig is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean
    	serviceBound = false,
    	serviceBinding = false,
    	
    	ringtoneEnabled = true,
    	notificationSoundEnabled = true,
    	alarmSoundEnabled = true,
    	shareEnabled = true,
    	shareAsAction = true,
    	timeVisible = false,
    	autoPlayPending, retainingConfig,
    	playlistExpandable;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;
    private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

    /**
     * Root of the track-info dialog (id 2). It exists only after onCreateDialog has built that
     * dialog.
     */
    private View trackInfoView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
	 * onSaveInstanceState and compared against the no_track string.
	 */
	private String statusText;
    boolean showingTrackInfo;
    /**
     * Text for the track-info dialog's sections. An empty or null value hides that section in
     * onPrepareDialog. All of them are saved in onSaveInstanceState.
     */
    String
    	trackInfoTitle,
    	trackInfoAlbum,
    	trackInfoArtist,
    	trackInfoYear,
    	trackInfoShoutcast,
    	trackInfoDescription;
    
    int trackInfoScrollY;
    
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. If it was saved,
     * onCreate treats the recreation as a restored dialog and loads the playlist with max age 0.
     */
    AudioItem pendingInfoItem;
    /**
     * Running metadata task, so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask infoTask;
    /**
     * URI of the live stream whose last lookup gave no data. isNewHtml returns false for it, so
     * the dialog opens at once without a new request. It is volatile so a write from the task
     * callback is visible to other threads.
     */
    volatile String lastBadHtml;

    private AudioService audioService;
    /**
     * Adopts the bound AudioService and syncs its playlist, playback UI, autoplay and mode
     * indicators with this activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// The binder carries a reference to the service. The result can be null, so later
			// steps test audioService before using it.
			audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist sync, so the seek bar and buttons first show whatever the
			// service is already doing.
			refreshPlaybackUi();
			// When the service is paused on this activity's list, the elapsed time starts blinking
			// as it does on a Paused broadcast.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this activity's list.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoStartEnabled());
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoStartEnabled());
					PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
					if (pa != null) {
						pa.setPlaylist(servicePlaylist);
					}
				}
				// A track index from the intent plays here without the stopped/paused check that
				// refreshAdapter applies.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// As in refreshAdapter: track 0 starts only when the service is stopped, or
					// paused on some other list.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn last because getShuffleMode and getRepeatMode may fall back
			// to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
    };

    /**
     * Selects the cache service's current file, merges this activity's own cache file into it,
     * then starts a CacheSyncTask to bring row states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder boundService) {
			cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audioplayer_1589455666_53661d28af_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audioplayer_1589455666_53661d28af.this;
			cacheTask.execute();
		}
		@Override
		public void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			// cacheService keeps its last reference here; only cacheBound and cacheApi are reset.
			cacheApi = null;
		}
    };

	/**
	 * Each tick flips the elapsed-time label. timeVisible holds the visibility to apply on the
	 * next tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * Copies the service's position to the seek bar and elapsed-time label, then reposts itself
	 * one second later while the service is playing. A position of -1 leaves the label at "0:00".
	 * Once playback stops the chain ends, and refreshPlaybackUi or a Playing broadcast starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Posting on the seek bar ties the repeat to that view. onStop nulls seekBar,
					// so the next run only returns.
					seekBar.postDelayed(progressUpdater, 1000);
				}
				return;
			}
		}
	};
	
	// Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
    	/**
    	 * Set before execute. doInBackground reads the playlist and both services through it.
    	 */
    	Audioplayer_1589455666_53661d28af activity;
		@Override
		protected Object doInBackground(final Object[] params) {
			boolean changed = false;
			if (activity.playlist != null) {
				if (activity.cacheService != null) {
					// With auto-cache off, fileExists is false for every item. Pinned items are
					// then unpinned and downloaded items are reset to NONE.
					final boolean autoCache = AutoCachePrefs.isEnabled();
					final boolean queueSync = AutoCachePrefs.isQueueEnabled();
					if (activity.audioService != null) {
						final boolean matchingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
						// The service's current item counts only when the two lists match.
						// Otherwise AudioItem.empty() is compared against each row.
						final AudioItem currentItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
						final int count = activity.playlist.size();
						// The loop also ends on cancel, which onStop requests.
						for (int i = 0; i < count && !isCancelled(); ++i) {
							final AudioItem item = activity.playlist.getItem(i);
							if (item == null) {
								continue;
							}
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.cacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// check for missing files/flags
								if (cacheItem.pinned) {
									// unmark if base file is missing
									final boolean fileExists = autoCache && activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									// unmark if file is missing
									final boolean fileExists = autoCache && activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemState(uri, CacheState.NONE);
									}
									changed = true;
								}
								final CacheState state = cacheItem.state;
								// With queue sync on, a QUEUED item starts downloading, but only
								// when it is cacheable and not live.
								if (queueSync && state == CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!matchingPlaylist || !isCurrentItem) {
										activity.cacheService.setItemState(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// check for matching playlists, and the current track
							if (matchingPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									final CacheState newState = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
									activity.cacheService.setItemState(uri, newState);
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
					else {
						// there is no service, so only check the files and flags
						final int count = activity.playlist.size();
						for (int i = 0; i < count && !isCancelled(); ++i) {
							final AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								final String uri = item.uri;
								if (!activity.cacheService.isTracked(uri)) {
									continue;
								}
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									final boolean fileExists = autoCache && activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									final boolean fileExists = autoCache && activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemState(uri, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(final Object result) {
			// Runs on the main thread. The adapter is refreshed only when something changed and
			// the task was not cancelled.
			final Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    }
	
    /**
     * Builds the share text for an item, "title (artist, album, year)" with missing parts left
     * out. A remote item also gets its URI after a space. Example: title "A", artist "B", year
     * "1999", no album gives "A (B, 1999)". An item without a title uses only its URI, or "" when
     * there is none. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
		String msg;
    	if (item != null && item.title != null && item.title.length() > 0) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (!(hasArtist || hasAlbum || hasYear)) {
				msg = title;
			}
			else {
				msg = title + " (";
				if (hasArtist) {
					msg += artist;
					if (hasAlbum) {
						msg += ", " + album;
					}
					if (hasYear) {
						msg += ", " + year;
					}
				}
				else if (hasAlbum) {
					msg += album;
					if (hasYear) {
						msg += ", " + year;
					}
				}
				else if (hasYear) {
					msg += year;
				}
				msg += ")";
			}
			if (item.isRemote()) {
				if (msg.length() > 0) msg += " ";
				msg += item.uri;
			}
		}
		else {
			msg = item != null && item.uri != null && item.uri.length() > 0 ? item.uri : "";
		}
		return getString(R.string.listening_to, msg);
	}
	
	/**
	 * Codes 1, 2 and 3 map to ringtone, notification and alarm. With storage permission already
	 * granted the sound is set at once and the pending values are cleared. Otherwise the
	 * permission is requested, optionally after a rationale dialog. The answer arrives in
	 * onRequestPermissionsResult, which reads pendingTrackIndex.
	 */
	private void setSoundWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case 1: startSetRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
				case 2: startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: startSetRingtone(index, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode equals requestCode here, so
										// onRequestPermissionsResult can tell which sound type was
										// asked for.
										ActivityCompat.requestPermissions(Audioplayer_1589455666_53661d28af.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									// Cancel, any other button and dismissal all drop the pending
									// request.
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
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
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAge is passed on to
	 * it. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent load = new Intent("com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager.action.LOAD", null, this, Audioplayer_1589455666_53661d28af_PlaylistManager.class);
		load.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", "Audioplayer_1589455666_53661d28af_playlist.json");
		load.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}
	
	/**
	 * Called from the metadata task callbacks. It clears the task fields, then on the handler's
	 * thread removes the progress dialog (3) and opens the info dialog (2). Artist, album and year
	 * are always blanked here, so only title, stream info and description can show.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					
					final StreamMetadata data = metadata;
					// empty() is compared by identity, as a shared marker for a failed
					// lookup. In that case only the item's own title is shown and the stream
					// section stays empty.
					if (data == null || data == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						final String nl = System.getProperty("line.separator");
						// Example: title "Song" with stream description "Jazz" becomes "Song", a
						// blank line, then "Jazz". An empty description leaves the title alone.
						trackInfoTitle = data.getDescription().length() > 0 ? item.title + nl + nl + data.getDescription() : item.title;
						
						// Builds one line each for status, listeners, peak, maximum and bitrate,
						// separated by the platform line separator.
						String text = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
						text += getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl;
						text += getString(R.string.metadata_peak_listeners, data.peakListeners) + nl;
						text += getString(R.string.metadata_max_listeners, data.maxListeners) + nl;
						text += getString(R.string.metadata_bitrate, data.bitrate);
						
						trackInfoShoutcast = text;
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;

					showDialog(2);
				}
			});
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and uses the full tint. SEQUENTIAL and anything else
	 * reset the drawable and use the muted tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		final ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this activity's list and then to the service's list, shuffling each when
	 * switching on. It then updates the indicator, stores the mode under PLAYLIST_MODE and shows
	 * feedback when it is not empty.
	 */
	private void setShuffleMode(ShuffleMode mode, String feedback) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when hasSameOrder reports that its order
				// differs from the one just produced here. With no local playlist it is always
				// shuffled.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				// Stored as the enum name so readShufflePref can read it back with valueOf. commit
				// writes synchronously.
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS to the plain repeat drawable.
	 * Both use the full tint, while OFF uses the muted tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		final ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the service and on the local list, then redraws the indicator and stores it
	 * under REPEAT_MODE for readRepeatPref.
	 */
	private void setRepeatMode(RepeatMode mode, String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant. Back or
     * touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    private void updatePlayPauseButtons(boolean playing) {
		// A playing flag counts only when the service is on this activity's list. Otherwise the
		// play button shows even while another list plays.
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
    
	/**
	 * False for a null URI or for the live stream that last gave no metadata.
	 */
	private boolean isNewHtml(final String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	
    /**
     * A single Toast is reused, so quick repeated feedback replaces the shown text instead of
     * queueing new toasts. Null or empty text is ignored.
     */
    private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Used when the app may not write system settings. OK opens the system screen for this package
	 * with request code 50, and onActivityResult resumes from there using the pending values.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlerel.dev484806.app739344"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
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
			});
	}

	// Hands the given playlist to the service, keeping the service's current track and state when it plays the same list
	private void setPlaylistFromService(Playlist playlist) {
		// Does nothing without a service or a list. A null service list skips the index matching
		// and goes straight to setPlaylist.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				// this.playlist is the field, which the parameter shadows. The index matching runs
				// only when the service's list is not equal to the field.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// The service list's own index is kept only while it still points at the
					// service's current item. Otherwise the item is looked up in the new list,
					// first by item and then by URI. Example: the service plays the track at index
					// 4, and the new list has it at 2, so the new list's current index becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = playlist.indexOf(current);
							if (index == -1) {
								index = playlist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves its current index
					// unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it is handed to the
				// service.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}
	
	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * -1 means "use the toolbar theme's text colour". Any other value becomes defaultTint
	 * directly. If -1 is given and there is no toolbar theme, defaultTint keeps its previous
	 * value. The play, pause, prev and next buttons and the time and title labels get defaultTint,
	 * while shuffle and repeat get the muted inactiveTint.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getActiveColor(ThemeUtils.getStyleTextColor(this, toolbarTheme));
				defaultTint = color;
			}
		}
		else {
			defaultTint = color;
		}
		
		inactiveTint = defaultTint;
		int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// inactiveTint is a muted form of defaultTint. It colors the shuffle and repeat
			// indicators in their plain state.
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getStyleTextColor(this, toolbarTheme), defaultTint);
		}
		
		ImageView img = findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(defaultTint);
		}
		txt = findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(defaultTint);
		}
		img = findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		txt = findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(defaultTint);
		}
	}
	
	/**
	 * Checks, in this order, mounted storage, a playlist, a valid index, a non-live item, and a
	 * phone radio when a ringtone is requested. The first failure shows a toast and stops.
	 * Otherwise SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void startSetRingtone(int index, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.source.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_TYPE", type);
		startService(serviceIntent);
	}
	
	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Makes index current on the local list, then hands the list to the service and starts its
	 * play action with that index. Nothing is sent when the adapter has no item at index or no
	 * service is held.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
        	playlist.setCurrentIndex(index);
        }
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.startIndex = 0;
	        // Autoplay is turned off because the explicit play intent already names the track.
	        audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached view makes setTrackTitle look it up again.
			titleView = null;
			// A service that is held but not bound is rebound with the same intent.
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
        }
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}
    
	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager constants.
	 * startSetRingtone passes only those.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}
	
	private void setTrackTitle(final String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds an empty template playlist, publishes it as the manager's current playlist and then
	 * asks the manager to expand it from the four resource arrays and save the result.
	 * PLAYLIST_EXPANDED or an ERROR broadcast later stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1589455666_53661d28af_PlaylistManager.class);
		PlaylistBuilder template = new PlaylistBuilder(this);
		template.name = "Audioplayer_1589455666_53661d28af/playlist_1";
		template.source = Source.AUTOMATIC;
		template.shuffleMode = getShuffleMode();
		template.repeatMode = getRepeatMode();
		template.id = getClass().getName();
		// Must come before startService, since the manager expands whatever playlist is current
		// when it runs.
		Audioplayer_1589455666_53661d28af_PlaylistManager.setCurrentPlaylist(template.build());
		expand.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589455666_53661d28af_track_files);
		expand.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589455666_53661d28af_track_titles);
		expand.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589455666_53661d28af_track_descriptions);
		expand.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589455666_53661d28af_track_types);
		expand.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", "Audioplayer_1589455666_53661d28af_playlist.json");
		expand.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshSpin();
	}
	
	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, so scroll and row
	 * views survive. It then restores the saved scroll position and handles any pending autoplay
	 * once the service is known.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589455666_53661d28af));
		}
		else {
			final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}
		
		restoreScroll();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePl = audioService.getPlaylist();
				boolean same = playlist.matches(servicePl);
				// This reads as isStopped() || (isPaused() && !same), because && binds tighter.
				// Autoplay therefore fires while stopped, or while paused on a different list.
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when nothing was played, e.g. the service was already paused on
				// this same list, so autoplay is tried only once.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				Playlist servicePl = audioService.getPlaylist();
				boolean same = playlist.matches(servicePl);
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
	 * which holds list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlerel.dev484806.app739344.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * readRepeatPref supplies OFF when nothing is stored, so the playlist, service and OFF
	 * fallbacks apply only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = readRepeatPref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = readShufflePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * valueOf throws IllegalArgumentException for a stored string that is not a constant name.
	 * setRepeatMode only writes mode.name().
	 */
	private RepeatMode readRepeatPref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
	}

	private ShuffleMode readShufflePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	/**
	 * Scrolls to the "listIndex" position written by saveListState, or to the top when none was
	 * saved.
	 */
	private void restoreScroll() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int scroll = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scroll);
			}
		}
	}
	
	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", position);
					if (playlist != null) {
						// Playback state and current track are saved with the position, but only
						// when there is a playlist.
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}
	
	/**
	 * True only when a service is held and its list matches this activity's list. It does not
	 * check whether anything is playing.
	 */
	private boolean isPlayingPlaylist() {
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		final boolean sameListAsService = audioService != null && playlist != null && playlist.matches(servicePlaylist);
		return sameListAsService;
	}
	
	private boolean canWriteSettings() {
		// From API 23 on the system settings permission must be granted explicitly. Earlier
		// versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}
	
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, so the ringtone option stays
		// available.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Always false, so handing the list to the service in onServiceConnected never turns autoplay
	 * on.
	 */
	private static boolean isAutoStartEnabled() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * If the refresh menu item does not exist yet, progressWhenReady stays true and
	 * onCreateOptionsMenu starts the spin once it does.
	 */
	private void startRefreshSpin() {
		progressWhenReady = true;
		if (refreshMenuItem != null) {
			progressWhenReady = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	
	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	
	/**
	 * Looks the seek bar up again each time, because onStop nulls it. When the service is on this
	 * activity's list it fills in duration, position, title and total time, starts the
	 * once-a-second updater while playing and installs the seek listener. Otherwise it disables
	 * the seek bar and resets every control.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the label only when nothing useful is shown. An
					// error message set by the ERROR broadcast is therefore kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					// An unknown duration (-1) shows as "0:00".
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek. Programmatic setProgress calls from the updater
						// come in with fromUser false and are ignored. The label follows the drag
						// even if the service has moved to another list.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				// Until the service is connected and the playlist is back, a status text restored
				// after a rotation stays.
				if (audioService != null && playlist != null || statusText == null) {
					setTrackTitle(getString(R.string.no_track));
				}
				stopBlinking();
				// Row states depend on the service, so every row is redrawn when the list is no
				// longer the one playing.
				final RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Publishes the current list to the manager before starting the SAVE action, which writes the
	 * list to the JSON file.
	 */
	private void savePlaylist() {
		final Intent save = new Intent("com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager.action.SAVE", null, this, Audioplayer_1589455666_53661d28af_PlaylistManager.class);
		save.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", "Audioplayer_1589455666_53661d28af_playlist.json");
		Audioplayer_1589455666_53661d28af_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * Leaves the elapsed time visible, so a stop during the hidden half of a blink does not leave
	 * it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) return;
		playTrack(position);
		getAudioEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each menu entry's group id names the action and its item id carries the row position.
	 * onContextItemSelected decodes both. The ringtone entry needs a phone radio, and every entry
	 * needs its enabled flag.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id holds the row position, so -1 belongs to some other menu and goes to super.
        final int position = item.getItemId();
    	if (position == -1) {
    		return super.onContextItemSelected(item);
    	}
		final int gid = item.getGroupId();
		Intent is = null;
		switch (gid) {
			case 1:
				// Each sound type first needs permission to write system settings. Without it the
				// settings screen is shown, and onActivityResult resumes via
				// setSoundWithPermission.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					}
					else {
						requestWriteSettingsThenSet(1, position);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					}
					else {
						requestWriteSettingsThenSet(2, position);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					}
					else {
						requestWriteSettingsThenSet(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						final AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							String feedback = describeTrack(shareItem);
							// Falls back to the app name when the track gives no text.
							if (feedback.length() == 0) {
								feedback = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							is = new Intent(Intent.ACTION_SEND);
							is.setType("text/plain");
							is.putExtra(Intent.EXTRA_TEXT, feedback);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (is != null) {
						startActivity(is);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					final AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						pendingInfoItem = infoItem;
						// The progress dialog's onPrepareDialog starts the metadata lookup for
						// pendingInfoItem.
						showDialog(3);
					}
				}
				break;
			case 12:
				if (playlist != null) {
					final AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						// Downloads only cacheable, non-live items. A bound cache service is
						// called directly. Otherwise a DOWNLOAD intent with autoplay off goes to
						// the service.
						final boolean cacheable = ai != null && (ai.isCacheable() && !ai.source.isLive());
						if (cacheable) {
							if (cacheService != null) {
								cacheService.downloadFile(ai.uri);
							}
							else {
								Intent downloadIntent = new Intent("com.ixlerel.dev484806.app739344.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI", ai.uri);
								downloadIntent.putExtra("com.ixlerel.dev484806.app739344.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					final AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(ai.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.ixlerel.dev484806.app739344.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI", ai.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					final AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						cacheService.cancelDownload(ai.uri);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					final AudioItem ai = playlist.getItem(position);
					if (ai != null && ai.isCacheable() && !ai.source.isLive()) {
						// Downloads the track and then plays it. The play intent is wrapped in a
						// PendingIntent that the cache service fires once the file is ready. A
						// second PendingIntent carries the playlist load intent so the player can
						// reload this list. Each gets its own request code from IdGenerator, so
						// the system does not merge them with other PendingIntents built from
						// equal intents.
						int playRequestCode = IdGenerator.next();
						final Playlist playedList = playlist;
						final String playedName = ai.title;
						Intent playIntent = new Intent("com.ixlerel.dev484806.app739344.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYER_TYPE", 0);
						if (playedList != null) {
							playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_ID", playedList.id);
						}
						playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1589455666_53661d28af_PlaylistManager.getActionPrefix());
						if (playedName != null && !playedName.isEmpty()) {
							playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.TITLE", playedName);
						}
						Intent loadIntent = Audioplayer_1589455666_53661d28af_PlaylistManager.buildLoadIntent(this, "Audioplayer_1589455666_53661d28af_playlist.json");
						playIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(ai.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.ixlerel.dev484806.app739344.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI", ai.uri);
								downloadIntent.putExtra("com.ixlerel.dev484806.app739344.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlerel.dev484806.app739344.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getAudioEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					final boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
					// Stop and pause act only when the row is the current track of the list the
					// service is playing.
					final boolean matchingItem = matchingPlaylist && playlist.isCurrentIndex(position);
					if (matchingPlaylist && matchingItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						is = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(is);
					}
				}
				break;
			case 16:
				if (audioService != null && playlist != null) {
					final boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
					final boolean matchingItem = matchingPlaylist && playlist.isCurrentIndex(position);
					if (matchingPlaylist && matchingItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						is = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(is);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					final boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
					final boolean matchingItem = matchingPlaylist && playlist.isCurrentIndex(position);
					// Rewinds the current track to 0 and clears its stored progress. For any other
					// row only the stored progress is cleared, which needs a bound cache service.
					// The list is redrawn when anything was reset.
					boolean reset = false;
					if (matchingPlaylist && matchingItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						reset = true;
					}
					else if (cacheService != null) { // clear progress even though it's not playing
						cacheService.setItemProgress(playlist.getUri(position), 0);
						reset = true;
					}
					if (reset) {
						final RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
        return true; 
    }
    
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1589455666_53661d28af_activity_title);
	}
    
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Request code 50 is the system write-settings screen. If the permission is now granted and a
	 * sound request is pending, it continues with the storage check. Otherwise the pending request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
	/**
	 * Handles the player bar and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		Intent is = null;
		if (id == R.id.play) {
			if (audioService != null) {
            	// The play button hands the local list to the service and plays its current index,
            	// or 0 when there is no list.
            	audioService.setPlaylist(playlist);
            	audioService.startIndex = 0;
				is = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				is.putExtra("com.ixlerel.dev484806.app739344.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				is.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYER_TYPE", 0);
		        startService(is);
				getAudioEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				is = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(is);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				is = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(is);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next are sent to the service only when it plays this list. Otherwise
			// they just move the local current index and redraw the rows, without starting
			// playback.
			if (isPlayingPlaylist()) {
				is = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(is);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				is = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(is);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			final ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			final RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
    
    /**
     * Inflates the player bar, wires the buttons and the list, then restores saved dialog and
     * status state. It reads the autoplay request and either asks the manager for the playlist or
     * builds it from resources. Colours are applied last, once all controls exist.
     */
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1589455666_53661d28af_activity_title);
        
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of giving it a new one.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
        
		// set up the player buttons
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
		ImageButton ib = findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		
		boolean savedConfig = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				savedConfig = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent is = getIntent();
		boolean openedFromNotification = false;
		if (is != null) {
			autoPlayTrack = is.getIntExtra("AutoPlayTrack", -1);
			openedFromNotification = is.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is only considered on a fresh start that did not come from the notification. A
		// rotation or a tap on the notification never restarts playback.
		autoPlayPending = savedInstanceState == null && !openedFromNotification;
		
		// When the manager is idle, an expandable list is loaded from its saved file and anything
		// else is built at once from the resource arrays. When the manager is still busy, its
		// broadcast will deliver the list later, so only the refresh flags are set.
		if (!Audioplayer_1589455666_53661d28af_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1589455666_53661d28af_track_types,
					R.array.Audioplayer_1589455666_53661d28af_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Example: a recreation that restores the info dialog or a pending info lookup
				// loads with max age 0. A plain start accepts a saved list up to one day old.
				final long maxAge = showingTrackInfo || savedConfig ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.name = "Audioplayer_1589455666_53661d28af/playlist_1";
				PlaylistBuilder resourceBuilder = builder.withResources(this,
						R.array.Audioplayer_1589455666_53661d28af_track_files,
						R.array.Audioplayer_1589455666_53661d28af_track_titles,
						R.array.Audioplayer_1589455666_53661d28af_track_descriptions,
						R.array.Audioplayer_1589455666_53661d28af_track_types);
				resourceBuilder.source = Source.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1589455666_53661d28af_track_types,
						R.array.Audioplayer_1589455666_53661d28af_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audioplayer_1589455666_53661d28af_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}
		
		// Volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, findViewById(R.id.contentAdLayout));
		final Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
		applyThemeColors(-1);
	}
    
	/**
	 * Dialog 3 is an indeterminate progress dialog whose cancel also cancels the running lookup.
	 * Dialog 2 holds the track-info layout, which onPrepareDialog fills in. Closing it clears
	 * showingTrackInfo so it is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}});
				break;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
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
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

    /**
     * Shows share as an action with an icon when shareAsAction is set. The refresh item is kept
     * only when refreshNeeded, and a spin requested earlier is started now that the item exists.
     */
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpin();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this, findViewById(R.id.contentAdLayout));
	}

    @Override
    public void onDestroy() {
    	
    	// Cancels a running lookup so its callback does not open a dialog on a destroyed activity.
    	if (infoTask != null) {
    		infoTask.cancel(true);
    		infoTask = null;
    	}
    	pendingInfoItem = null;
    	
		audioService = null;

		super.onDestroy();
    }

    /**
     * Share prefers the service's current title plus a remote URI, then the local current track,
     * then the app name.
     */
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String feedback = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getCurrentTitle();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						feedback = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isRemote()) {
						if (feedback.length() > 0) {
							feedback += " ";
						}
						feedback += ai.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					feedback = describeTrack(playlist.getCurrentItem());
				}
				if (feedback.length() == 0) {
					feedback = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				final Intent is = new Intent(Intent.ACTION_SEND);
				is.setType("text/plain");
				is.putExtra(Intent.EXTRA_TEXT, feedback);
				startActivity(is);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshAdapter's restoreScroll returns to
				// it after expanding.
				saveListState();
				expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
            // The shuffle entries leave handled false, so super.onOptionsItemSelected still
            // receives them. The repeat entries act only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                	setRepeatMode(RepeatMode.OFF, null);
                	handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                	setRepeatMode(RepeatMode.ONE_TRACK, null);
                	handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                	setRepeatMode(RepeatMode.ALL_TRACKS, null);
                	handled = true;
                }
                break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

    @Override
	public void onPause() {
		super.onPause();
		// Saves the list position on every pause, so restoreScroll can return to it.
		saveListState();
		retainingConfig = false;
    }

	/**
	 * Dialog 2 fills each section and hides its heading, rule and text when the value is empty.
	 * Dialog 3 starts the metadata lookup for pendingInfoItem: HTTP for live streams, asset or
	 * file tasks for the rest. Every path ends in showTrackInfo or in removing the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) { // Customize dialog just prior to being displayed
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				
				// Artist
				View headView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headView != null) {
						headView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headView != null) {
						headView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				// Album
				headView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headView != null) {
						headView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headView != null) {
						headView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				// Year
				headView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headView != null) {
						headView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headView != null) {
						headView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				// Shoutcast
				headView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headView != null) {
						headView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headView != null) {
						headView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				// Description
				headView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headView != null) {
						headView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						
						final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll runs after the dialog has laid out its text.
							// Otherwise the saved offset could exceed the content height.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				}
				else {
					if (headView != null) {
						headView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3) {
			final AudioItem ai = pendingInfoItem;
			if (ai != null) {
				if (ai.source.isLive()) {
					// A live stream that already gave no data is not queried again, and the dialog
					// opens with empty stream info.
					if (isNewHtml(ai.uri)) {
						HttpInfoTask httpTask = new HttpInfoTask(new MetadataTask.Callback() {
							@Override
							public void onMetadataReady(final StreamMetadata metadata) {
								final AudioItem item = ai;
								// A null or empty result records the URI in lastBadHtml before the
								// dialog is shown.
								if (metadata == null || metadata == StreamMetadata.empty()) {
									if (isNewHtml(item.uri)) {
										lastBadHtml = item.uri;
									}
								}
								showTrackInfo(item, metadata);
							}});
						infoTask = httpTask;
						httpTask.execute(new String[] {ai.uri});
					}
					else { // bad HTML, don't bother reconnecting
						showTrackInfo(ai, StreamMetadata.empty());
					}
				}
				else { // audio file
					MetadataTask.Callback callback = new MetadataTask.Callback() {
						@Override
						public void onMetadataReady(final StreamMetadata metadata) {
							// File lookups pass null metadata, so only the item's own title and
							// description appear.
							showTrackInfo(ai, null);
						}
					};
					if (ai.isAsset()) {
						AssetInfoTask local = new AssetInfoTask(callback);
						infoTask = local;
						try {
							String uri = ai.uri;
							// A dialog restored after recreation runs this before the playlist is back.
							final String singleFolder = playlist != null ? playlist.folder : null;
							if (singleFolder != null) {
								if (!"".equals(singleFolder)) {
									// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
									// A null or empty folder uses the uri unchanged.
									uri = singleFolder + "/" + uri;
								}
							}
							local.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}});
							}
						}
					}
					else {
						FileMetadataTask remote = new FileMetadataTask(callback);
						infoTask = remote;
						remote.execute(new String[] {ai.uri});
					}
				}
			}
			else {
				if (handler != null) {
					// Posted so the removal happens after this prepare call returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}});
				}
			}
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu entries that match the modes currently in effect.
	 */
	@Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
		// shuffle mode
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				MenuItem mi2 = sub.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi2 != null) {
					mi2.setChecked(true);
				}
			}
		}
		// repeat mode
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(mode) {
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
				MenuItem mi2 = sub.findItem(id);
				if (mi2 != null) {
					mi2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 set the matching sound type for pendingTrackIndex when the first result is a
	 * grant. The pending values are cleared afterwards in every case, including denial and other
	 * codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * When the user comes back to an expandable list, the manager's saved status decides what
     * happens. An expanded list is expanded again, and a saved one is reloaded if less than a day
     * old.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audioplayer_1589455666_53661d28af_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept for a configuration change. onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, title and refresh state that onCreate reads back. The scroll offset is
	 * read from the open dialog's view only while it is showing, otherwise the last stored value
	 * is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
    
	/**
	 * Binds the audio service once, guarded by serviceBound and serviceBinding. The cache service
	 * is bound on every start to match the unbind in onStop. The three local receivers are
	 * registered, then the playback UI is drawn from whatever state is known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent is = new Intent("com.ixlerel.dev484806.app739344.audio.action.START", null, this, AudioService.class);
			// The START action with player type 0 creates or reaches the service without naming a
			// track.
			is.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYER_TYPE", 0);
			bindService(is, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each connection triggers a new CacheSyncTask via cacheConnection.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
        if (audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.ixlerel.dev484806.app739344.broadcast.STATE_CHANGED");
    		filter.addAction("com.ixlerel.dev484806.app739344.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.ixlerel.dev484806.app739344.broadcast.POSITION_CHANGED");
    		filter.addAction("com.ixlerel.dev484806.app739344.broadcast.TRACK_CHANGED");
    		filter.addAction("com.ixlerel.dev484806.app739344.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver  = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.ixlerel.dev484806.app739344.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver  = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver  = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Runs before the service connects, so the controls first show the stopped state.
		// onServiceConnected fills them in later.
		refreshPlaybackUi();
	}
    
    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync task, unbinds both services and unregisters every receiver. Cached views are dropped so
     * they are found again after a restart.
     */
    @Override
	public void onStop() {
        super.onStop();
		
		if (playlistExpandable && !Audioplayer_1589455666_53661d28af_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Matches the unconditional bind in onStart.
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		titleView = null;
		seekBar = null;

        stopRefreshSpin();
    }
    
	/**
	 * -1 for lightColor means no swatch colour, and the player bar background is left alone. The
	 * dark colour becomes the control tint, with -1 falling back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int lightColor, int darkColor) {
		if (lightColor != -1) {
			this.toolbarColor = lightColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(darkColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    	}
	}
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ixlerel.dev484806.app739344.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
    
    /**
     * Ignores every broadcast while the service plays a list other than this activity's, so
     * another list's events never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.ixlerel.dev484806.app739344.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.STATE");
				// The state extra carries a PlaybackState constant name.
				final PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						// Preparing already shows the pause button and a zeroed position, so the
						// user sees the request take effect before audio starts.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// refreshPlaybackUi restarts the once-a-second progress updater along with
						// duration and title.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows, since their playing and paused marks depend
				// on it.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
			else if ("com.ixlerel.dev484806.app739344.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					final int seekPosition = intent.getIntExtra("com.ixlerel.dev484806.app739344.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ixlerel.dev484806.app739344.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
						(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.ixlerel.dev484806.app739344.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.ixlerel.dev484806.app739344.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
    
    /**
     * Receives the manager's results. A loaded or expanded list replaces the local one, takes the
     * stored modes, syncs with the service and refreshes the adapter and indicators. A failed load
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
				// Computed before the list is replaced, so it compares the service's list with the
				// old local list. A service with no list also counts as the same.
				boolean sameListAsService = audioService != null && (servicePlaylist == null || servicePlaylist.matches(playlist));
				RepeatMode repeatSetting = getRepeatMode();
				ShuffleMode shuffleSetting = getShuffleMode();
				Playlist template = Audioplayer_1589455666_53661d28af_PlaylistManager.getCurrentPlaylist();
				if (template != null) {
					playlist = template;
					playlist.repeatMode = repeatSetting;
					playlist.shuffleMode = shuffleSetting;
					setPlaylistFromService(playlist);
			        refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved straight away. The expanded case skips this
					// because SAVE_AFTER_EXPANDING already asks the manager to save.
					savePlaylist();
					// The service takes the new list only if it was on the old one or had none.
					// Otherwise it keeps playing its own list.
					if (sameListAsService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// Matches onServiceConnected: a service paused on this list makes the elapsed
					// time blink.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
				boolean sameListAsService = audioService != null && (servicePlaylist == null || servicePlaylist.matches(playlist));
				RepeatMode repeatSetting = getRepeatMode();
				ShuffleMode shuffleSetting = getShuffleMode();
				Playlist template = Audioplayer_1589455666_53661d28af_PlaylistManager.getCurrentPlaylist();
				if (template != null) {
					playlist = template;
					playlist.repeatMode = repeatSetting;
					playlist.shuffleMode = shuffleSetting;
					setPlaylistFromService(playlist);
			        refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sameListAsService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpin();
			}
			else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589455666_53661d28af.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING needs handling here: it stops the refresh spin that
					// expandPlaylist started.
					final PlaylistStatus eventStatus = PlaylistStatus.valueOf(status);
					switch (eventStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
