/*
 * Shows one playlist of audio tracks in a RecyclerView with transport, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. onStart binds the audio service and
 * an AudioCacheService and registers local broadcast receivers; onStop saves the playlist when it
 * is expandable, cancels the cache sync task, unbinds both services and unregisters the receivers.
 * The playlist is either built straight from resource arrays or, when expandable, loaded or
 * expanded by the playlist manager service, which answers through the PLAYLIST_* broadcasts
 * handled by PlaylistManagerReceiver. Shuffle and repeat modes persist in shared preferences.
 * Playback state arrives through AudioServiceReceiver and a one-second progress runnable, and row
 * context menus lead to track info dialogs, ringtone setting, sharing and cache actions.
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

import com.ixlerel.dev484806.app739344.Playlist.RepeatMode;
import com.ixlerel.dev484806.app739344.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport button and mode indicator, and the
 * adapter calls back into it for row taps and row context menus, so onClick, onItemClick and
 * onCreateItemContextMenu all run on the main thread against the same fields.
 */
public class Audioplayer_1589455134_6c0c1277b0 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean firstRun = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager broadcastManager;

	private int toolbarColor;
	/**
	 * Both colours start equal and are overwritten by applyToolbarTheme, which onCreate calls with
	 * -1 and onToolbarSwatchReady calls again with the swatch colour.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Created afresh each time the cache service connects, and cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * True while the track info dialog (id 2) is up; it is saved with the instance state so a
	 * recreated activity refills the dialog, and it makes onCreate load the playlist with a max
	 * age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Mirrors whatever setTrackTitle last wrote, even when the title view was missing, so other
	 * code can compare it against the no-track string and it can be restored after recreation.
	 */
	private String statusText;
	/**
	 * Set when a refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	/**
	 * The playlist shown in the list. When the service already holds a matching playlist, this
	 * field is switched to the service's instance so both sides share the current index.
	 */
	private Playlist playlist;
	private boolean playlistExpandable;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AudioCacheApi cacheApi;
	private AudioService audioService;
	/**
	 * serviceBound and bindingInProgress together stop onStart from binding twice; both are reset
	 * in onStop, and playTrackAt sets bindingInProgress when it binds on its own.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Toast toast = null;
	private MenuItem refreshMenuItem;

	/**
	 * True only on a fresh launch that did not come from a notification; whichever of
	 * onServiceConnected or refreshList runs first with a bound service consumes it, so track 0 is
	 * started at most once.
	 */
	private boolean autoStartPending;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean timeBlinkVisible = false;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo and the share paths use it for the
	 * fallback text.
	 */
	int appNameId = -1;

	/**
	 * Hold the ringtone kind (1 ringtone, 2 notification, 3 alarm) and the row index across the
	 * permission dialogs and the system settings screen. -1 means nothing is pending; every
	 * outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Created with the activity, so posted runnables run on the main thread; metadata callbacks
	 * use it to show or remove dialogs from whatever thread they arrive on.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Row index from the "AutoPlayTrack" intent extra, -1 when absent. It takes precedence over
	 * autoStartPending and is reset to -1 once used.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Runs after bindService from onStart or playTrackAt; it is where the local playlist and the
	 * service's playlist are reconciled.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder must be a ServiceBinder; the referenced service can come back null, which
			// every later use below checks for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// The UI is refreshed first so seek bar, times and title show the service's state
			// before any auto-play decision.
			updatePlaybackUi();

			if (audioService != null && isPlayingOurPlaylist())
			{
				// A service paused on this playlist restarts the blinking of the current time
				// after the connection, just as a Paused broadcast would.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				// A service already holding a non-empty playlist that matches ours wins: the
				// activity adopts that instance and repoints the adapter, so current index and
				// playback state stay shared. A non-empty non-matching service playlist falls
				// through both branches and is left untouched.
				Playlist albumPlaylist = audioService.getPlaylist();
				if (albumPlaylist != null && albumPlaylist.size() != 0)
				{
					if (playlist.matches(albumPlaylist) == true)
					{
						playlist = albumPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(albumPlaylist);
						}
					}
				}
				else
				{
					// An absent or empty service playlist is replaced by the local one, without
					// auto-play.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the intent beats autoStartPending; both are cleared so a
				// later refreshList does not start playback again.
				if (autoPlayIndex >= 0)
				{
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoStartPending = false;
				}
				else if (autoStartPending == true)
				{
					// As in refreshList: track 0 starts only when the service is stopped, or
					// paused on some other playlist.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))
					{
						playTrackAt(0);
					}
					autoStartPending = false;
				}
			}

			// Indicators are redrawn now because the mode getters can fall back to the service's
			// modes when no preferences are available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is pointed at its data file and a CacheSyncTask is started
	 * to reconcile cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// The shared cache file is set first, then mergeAndDelete is given this activity's own
			// cache file name, so the sync task below reads entries after both calls.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audioplayer_1589455134_6c0c1277b0_cache.dat");
			cacheTask = new CacheSyncTask();
			// The task reads the activity's playlist and services in doInBackground, so the
			// reference must be set before execute.
			cacheTask.activity = Audioplayer_1589455134_6c0c1277b0.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	/**
	 * The track* fields hold the text for dialog 2; they are filled by showTrackInfo or the
	 * file/asset callbacks and saved with the instance state so onPrepareDialog can refill a
	 * recreated dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched for dialog 3; a non-null value in the saved state marks
	 * the fetch as in progress and makes onCreate reload the playlist with max age 0.
	 */
	AudioItem gettingTrackItem;
	private View trackInfoView;
	MetadataTask infoTask;

	/**
	 * URI of the last live stream whose metadata came back empty; written from a metadata callback
	 * and read by isNewHtml, so repeated requests for that stream skip the HTTP fetch.
	 */
	volatile String lastBadHtml;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixlerel.dev484806.app739344.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the results of LOAD, EXPAND and SAVE requests sent to the playlist manager service;
	 * the new playlist itself is read from the manager's static getCurrentPlaylist, not from the
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local playlist is replaced: true when the service has no
				// playlist or holds one matching the old local one, so only a service on this
				// screen's playlist is moved to the new instance.
				boolean reloadServicePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Modes are read before the swap and written onto the new playlist, so a loaded
				// file cannot override the user's current shuffle and repeat settings.
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				Playlist pendingPlaylist = Audioplayer_1589455134_6c0c1277b0_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null)
				{
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// mergeIntoService carries the service's current track and state into the new
					// playlist before the list is redrawn.
					mergeIntoService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// mergeIntoService returns early when the service's playlist does not match
					// the new one; this branch still points the service at the new instance when
					// it was on the old one.
					if (reloadServicePlaylist == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// Restarts the blinking time when the service is paused on the newly loaded
					// playlist.
					if (audioService != null && isPlayingOurPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, so the playlist is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED except that no save request is sent here
				// (expandPlaylist already asks the manager to save after expanding), and the
				// refresh animation stops even when no playlist came back.
				boolean reloadServicePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				Playlist pendingPlaylist = Audioplayer_1589455134_6c0c1277b0_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null)
				{
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeIntoService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (reloadServicePlaylist == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra carries a PlaylistStatus constant name; only ERROR_EXPANDING
				// has an effect, ending the refresh animation.
				String playlistStatus = intent.getStringExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.STATUS");
				if (playlistStatus != null)
				{
					switch (PlaylistStatus.valueOf(playlistStatus))
					{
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
	 * Turns the audio service's broadcasts into UI updates: transport buttons, seek bar, time
	 * texts, title and row states.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays a playlist that does not match ours,
			// so this screen never mirrors another player's progress.
			if (!isPlayingOurPlaylist())
			{
				return;
			}
			if ("com.ixlerel.dev484806.app739344.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.STATE");

				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the pause button at once and resets progress to 0:00 before
					// any position arrives.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
					{
						// onStop drops the cached seek bar, so a Stopped broadcast looks it up
						// again.
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// A stopped service blanks the title, unless it already shows the no-track
						// string.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows, which show per-track play state.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlerel.dev484806.app739344.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is passed unchanged to the seek bar and to TimeFormatter, so
					// both use the service's position units.
					int position = intent.getIntExtra("com.ixlerel.dev484806.app739344.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ixlerel.dev484806.app739344.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.NOW_PLAYING_TEXT");

				// Empty or missing text becomes the no-track string; otherwise a stopped service
				// blanks the title unless it already reads no-track, matching the Stopped case
				// above.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.ixlerel.dev484806.app739344.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ixlerel.dev484806.app739344.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a null message leaves it as it was.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Inflates the control bar, wires listeners, restores saved state and then picks one of three
	 * ways to get a playlist, depending on whether the manager is busy and whether the resources
	 * are expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1589455134_6c0c1277b0_activity_title);

		// Swaps in the music_controls layout; with NO_ID the inflated root keeps the id from its
		// own layout.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Each control is looked up and null-checked, because the inflated layout may lack any of
		// them.
		if (playButton == null)
		{
			playButton = this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton img = this.findViewById(R.id.prev);
		if (img != null)
		{
			img.setOnClickListener(this);
		}

		img = this.findViewById(R.id.next);
		if (img != null)
		{
			img.setOnClickListener(this);
		}

		ImageButton indicator = this.findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			indicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		// True only when a track info fetch was in progress at save time; it and showingTrackInfo
		// force a fresh playlist load.
		boolean savedStateValid = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
			{
				savedStateValid = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown right away; updatePlaybackUi keeps it until both the
			// service and the playlist are back.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		boolean startedFromNotification = false;
		if (startIntent != null)
		{
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// A rotation or a tap on the notification does not restart playback; only a fresh normal
		// launch does.
		autoStartPending = savedInstanceState == null && !startedFromNotification;

		// When the manager is idle, an expandable playlist is loaded from its JSON file and any
		// other is built directly; when it is busy, its pending broadcast will deliver the
		// playlist.
		if (Audioplayer_1589455134_6c0c1277b0_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589455134_6c0c1277b0_track_types, R.array.Audioplayer_1589455134_6c0c1277b0_track_files);
			if (playlistExpandable == true)
			{
				needRefreshAction = true;
				// 86400 * 1000 = 86,400,000 ms, one day; 0 is passed instead when recreating with
				// the info dialog showing or a fetch pending.
				loadPlaylist(showingTrackInfo || savedStateValid ? 0 : 86400 * 1000L);
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audioplayer_1589455134_6c0c1277b0/playlist_0";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audioplayer_1589455134_6c0c1277b0_track_files, R.array.Audioplayer_1589455134_6c0c1277b0_track_titles, R.array.Audioplayer_1589455134_6c0c1277b0_track_descriptions, R.array.Audioplayer_1589455134_6c0c1277b0_track_types);
				resourceBuilder.source = Playlist.Source.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// The same name, source and id (the activity's class name) are used by
				// expandPlaylist, so playlists from either path match each other.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// On recreation the saved flags are kept; only a fresh launch recomputes them while
			// the manager is busy.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589455134_6c0c1277b0_track_types, R.array.Audioplayer_1589455134_6c0c1277b0_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audioplayer_1589455134_6c0c1277b0_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to derive the active colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while the info is
	 * fetched; their contents are filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				// The view is kept so onPrepareDialog can fill its fields and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// Closing the dialog either way clears showingTrackInfo so a later save
						// does not bring it back.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress cancels the fetch and removes the dialog, so the
						// next showDialog(3) builds it anew; without a running task nothing
						// happens.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audioplayer_1589455134_6c0c1277b0_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Clears the fetch state and then, on the main thread, removes the progress dialog, fills the
	 * track* fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		infoTask = null;
		gettingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					trackInfoShoutcast = "";
					// StreamMetadata.empty() is compared by identity, so only a real result adds
					// the description and the listener figures.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						final String separator = System.getProperty("line.separator");
						String description = metadata.getDescription();
						if (description.length() > 0)
						{
							// Worked case: title "Radio" and description "Jazz" give "Radio", two
							// platform line separators, then "Jazz".
							trackInfoTitle = item.title + separator + separator + description;
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// online is an int; any non-zero value picks the online string. Five lines
						// follow: status, current and unique listeners, peak, max and bitrate.
						trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
							separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
							separator + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					// Artist, album and year are blanked so onPrepareDialog hides their rows.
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
	 * Request codes 1, 2 and 3 map to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM. With permission granted the ringtone is set at once; otherwise a rationale
	 * dialog or the system prompt follows, and onRequestPermissionsResult finishes the job with
	 * the same code.
	 */
	private void checkStoragePermissionAndSet(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The dialog fires later, so it reads the request code from the
								// pending field rather than the parameter.
								ActivityCompat.requestPermissions(Audioplayer_1589455134_6c0c1277b0.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Reached only with permission already granted; the pending fields are cleared afterwards
		// because no callback will follow.
		switch (requestCode)
		{
			case 1:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains why, then opens the system write-settings screen for this app with request code 50;
	 * onActivityResult continues with the storage check on return.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev484806.app739344"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 50 is the code used by requestWriteSettingsPermission. The chain goes on only if the
		// user granted the setting and both pending values survived; otherwise they are reset.
		if (requestCode == 50)
		{
			if (canWriteSettings() == true)
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; back or an
	 * outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause only while playing this screen's playlist and play otherwise, so exactly one of
	 * the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean show = isPlaying && isPlayingOurPlaylist();
		if (playButton == null)
		{
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (show == true)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (show == true)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise it checks the
	 * file at the path the service reports.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for a null URL, so a live item without a URI is never fetched.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Codes 1 to 3 come from checkStoragePermissionAndSet; an empty or denied result sets nothing.
	 * The pending fields are cleared for every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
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
	 * Carries the service's current track into localPlaylist and then gives localPlaylist to the
	 * service. When the service's playlist is the same as the activity's, only the playback state
	 * is copied; a non-matching one makes the method return without touching the service.
	 */
	private void mergeIntoService(Playlist localPlaylist)
	{
		if (audioService != null && localPlaylist != null)
		{
			Playlist albumPlaylist = audioService.getPlaylist();
			if (albumPlaylist != null)
			{
				Playlist.logState();
				if (!albumPlaylist.isEqualTo(playlist))
				{
					if (!albumPlaylist.matches(localPlaylist))
					{
						return;
					}
					// The service playlist's index is trusted only when its item is the service's
					// current item; otherwise the current item is searched in the local list,
					// first as an item and then by URI. Example: service at index 3 but its item
					// now sits at local row 5, so the local index becomes 5.
					int trackIndex = albumPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.sameTrack(albumPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = localPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								// fall back to matching by URL
								trackIndex = localPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the local current index unchanged.
					if (localPlaylist.isValidIndex(trackIndex))
					{
						localPlaylist.setCurrentIndex(trackIndex);
					}
				}
				localPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service has no playlist yet.
			audioService.setPlaylist(localPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Asks the manager service to load the named JSON playlist no older than maxAge; the answer
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAge)
	{
		Intent intent = new Intent("com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager.action.LOAD", null, this, Audioplayer_1589455134_6c0c1277b0_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", "Audioplayer_1589455134_6c0c1277b0_playlist.json");
		intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of queuing several;
	 * null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
	 * stores the mode and optionally toasts.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist existingPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (existingPlaylist != null)
		{
			existingPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled only when there is no local playlist or its
				// order differs from the local one.
				if (playlist != null ? !existingPlaylist.hasSameOrder(playlist) : true)
				{
					existingPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so getShuffleMode right after sees the new value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The stored preference wins; with nothing stored it reads as SEQUENTIAL, so the playlist and
	 * service fallbacks are reached only when getPrefs returns null.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode: preference first, defaulting to OFF when unset.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void setRepeatMode(final RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Reads the stored constant name and converts it with valueOf; with no stored value the name
	 * of OFF is used.
	 */
	private RepeatMode loadRepeatModePref()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private ShuffleMode loadShuffleModePref()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(name);
		}
		return shuffleMode;
	}

	/**
	 * A named preferences file, unlike saveListPosition's per-activity getPreferences, so any
	 * activity opening this name sees the same modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.ixlerel.dev484806.app739344.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Share is pinned to the toolbar with its own icon; refresh is kept only when
	 * needRefreshAction holds, and a refresh animation requested before the menu existed starts
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled == false)
		{
			menu.removeItem(R.id.share);
		}
		else
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		if (needRefreshAction == false)
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady == true)
			{
				startRefreshAnimation();
			}
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the current modes; any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.load(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch and drops the service reference, so callbacks arriving after
	 * destruction find null and skip their work.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		boolean handled = false;
		switch (itemId)
		{
			// The scroll position is saved first so the rebuilt list can scroll back after
			// expansion.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Shuffle entries leave handled false, so after applying the mode the item is also
			// passed to super.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.share:
			{
				// Text precedence: the service's title plus the URI of a remote item, else the
				// local current item, else the app name.
				String sharedText = "";
				if (audioService != null && audioService.hasTrack() == true)
				{
					String currentTitle = audioService.getCurrentTitle();
					if (currentTitle != null && currentTitle.length() > 0 &&
						!currentTitle.equals(getString(R.string.no_track)))
					{
						sharedText = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isRemote())
						{
							if (sharedText.length() > 0)
							{
								sharedText += " ";
							}
							sharedText += currentItem.uri;
						}
					}
				}
				else if (playlist != null &&
					playlist.getCurrentIndex() != -1)
				{
					sharedText = buildListeningText(playlist.getCurrentItem());
				}

				if (sharedText.length() == 0)
				{
					sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);

				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop is sent as a start command carrying the service's stop action.
					Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default:
				break;
		}
		if (handled == true)
		{
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row (0 when there is none) in the activity's private
	 * preferences, plus the playlist's state and current index; restoreListPosition reads
	 * listIndex back.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static slot, which must be set before startService.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager.action.SAVE", null, this, Audioplayer_1589455134_6c0c1277b0_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", "Audioplayer_1589455134_6c0c1277b0_playlist.json");
		Audioplayer_1589455134_6c0c1277b0_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each optional section (artist, album, year, stream figures, description) shows its
		// heading, divider and text only when its text is non-empty.
		if (id == 2)
		{
			if (showingTrackInfo == true && trackInfoView != null)
			{
				TextView text = trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					// An empty title falls back to the no-title string.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					text.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (text != null) { text.setVisibility(View.GONE); }
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (text != null) { text.setVisibility(View.GONE); }
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (text != null) { text.setVisibility(View.GONE); }
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (text != null) { text.setVisibility(View.GONE); }
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
					}
					else
					{
						// Both branches that return here skip the scroll restore below, so the
						// saved scroll position is applied only when the description is shown.
						return;
					}
				}
				else
				{
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (text != null) { text.setVisibility(View.GONE); }
					return;
				}
				final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null)
				{
					// Posted so the scroll happens after the dialog is laid out; before that
					// scrollTo has no content height to move within.
					scroll.post(new Runnable()
					{
						@Override
						public void run()
						{
							scroll.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else if (id == 3)
		{
			// Chooses a fetcher for dialog 3: live streams go to HTTP metadata unless that URI
			// failed last time, assets get an asset file descriptor, other items go to
			// FileMetadataTask. With no item the dialog is just removed.
			final AudioItem item = gettingTrackItem;
			if (item != null)
			{
				if (item.source.isLive())
				{
					if (isNewHtml(item.uri) == true)
					{
						gettingTrackItem = item;
						MetadataTask.Callback listener = new MetadataTask.Callback()
						{
							@Override
							public void onMetadataReady(StreamMetadata metadata)
							{
								if (metadata != null && metadata != StreamMetadata.empty())
								{
									showTrackInfo(item, metadata);
									return;
								}

								showTrackInfo(item, StreamMetadata.empty());
								// The failing URI is remembered so reopening info for that stream
								// shows the dialog without fetching again.
								lastBadHtml = item.uri;
							}
						};
						HttpInfoTask httpTask = new HttpInfoTask(listener);
						infoTask = httpTask;
						httpTask.execute(item.uri);
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				gettingTrackItem = item;
				MetadataTask.Callback listener = new MetadataTask.Callback()
				{
					@Override
					public void onMetadataReady(StreamMetadata metadata)
					{
						// For non-live items the metadata result is not used: the dialog shows
						// only title and description.
						infoTask = null;
						gettingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				if (item.isAsset() == true)
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try
					{
						String assetUrl = item.uri;
						// A dialog restored after recreation runs this before the playlist is back.
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses the URI as it is.
						String assetName = folder != null && !"".equals(folder) ? folder + "/" + assetUrl : assetUrl;
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor; the catch then clears the fetch state and removes the
						// progress dialog.
						assetTask.execute(getAssets().openFd(assetName));
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						gettingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
					}
					return;
				}

				FileMetadataTask fileTask = new FileMetadataTask(listener);
				infoTask = fileTask;
				fileTask.execute(item.uri);
				return;
			}

			// A dialog 3 prepared without an item, as after recreation with none saved, is removed
			// again on the next main-thread turn.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Only for expandable playlists: a manager status of EXPANDED re-runs the expansion, SAVED
	 * reloads the file with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable == true)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audioplayer_1589455134_6c0c1277b0_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate. The scroll offset is taken from the live dialog
	 * view, so it is current only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo == true && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Without the menu item the request is remembered in startProgressWhenReady and honoured by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Seeds the manager's static slot with an empty playlist carrying the same name, id and modes
	 * as the resource-built one, passes the four resource array ids, and asks for a save after
	 * expanding; the reply is PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1589455134_6c0c1277b0_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audioplayer_1589455134_6c0c1277b0/playlist_0";
		playlistBuilder.source = Playlist.Source.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();

		Audioplayer_1589455134_6c0c1277b0_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589455134_6c0c1277b0_track_files);
		intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589455134_6c0c1277b0_track_titles);
		intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589455134_6c0c1277b0_track_descriptions);
		intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589455134_6c0c1277b0_track_types);
		intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.FILENAME", "Audioplayer_1589455134_6c0c1277b0_playlist.json");
		intent.putExtra("com.ixlerel.dev484806.app739344.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Binds the audio service once per start cycle, always binds the cache service, and registers
	 * each receiver only if it is not already registered; onStop undoes each of these.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent streamIntent = new Intent("com.ixlerel.dev484806.app739344.audio.action.START", null, this, AudioService.class);
			// PLAYER_TYPE 0 is sent on every play and start intent in this activity.
			streamIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYER_TYPE", 0);
			bindService(streamIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter mediaFilter = new IntentFilter("com.ixlerel.dev484806.app739344.broadcast.STATE_CHANGED");
			mediaFilter.addAction("com.ixlerel.dev484806.app739344.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mediaFilter.addAction("com.ixlerel.dev484806.app739344.broadcast.POSITION_CHANGED");
			mediaFilter.addAction("com.ixlerel.dev484806.app739344.broadcast.TRACK_CHANGED");
			mediaFilter.addAction("com.ixlerel.dev484806.app739344.broadcast.ERROR");
			mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, mediaFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlerel.dev484806.app739344.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixlerel.dev484806.app739344.Audioplayer_1589455134_6c0c1277b0.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Runs before the connection completes, so it reflects whatever service reference the
		// activity still holds.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable == true &&
			Audioplayer_1589455134_6c0c1277b0_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when the connection has not arrived yet, since bindService was already
		// called.
		if (serviceBound || bindingInProgress)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		unbindService(cacheConnection);

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views cached by lookups are dropped so the next lookups find them again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * backgroundColor -1 means no swatch, leaving the control bar colour alone. The toolbarColor
	 * parameter shadows the field, so the theme call below receives the parameter.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor)
	{
		if (backgroundColor != -1)
		{
			this.toolbarColor = backgroundColor;
			LinearLayout buttonLayout = this.findViewById(R.id.music_controls);
			if (buttonLayout != null)
			{
				buttonLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(toolbarColor);
	}

	/**
	 * With -1 the active colour comes from the toolbar theme's text colour, otherwise the given
	 * colour is forced. The inactive colour equals the active one unless the theme yields a text
	 * colour to derive it from.
	 */
	private void applyToolbarTheme(int forceActiveColor)
	{
		if (forceActiveColor == -1)
		{
			int playerStyle = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (playerStyle != 0)
			{
				forceActiveColor = ThemeUtils.getActiveColor(ThemeUtils.getStyleTextColor(this, playerStyle));
				activeColor = forceActiveColor;
			}
		}
		else
		{
			activeColor = forceActiveColor;
		}
		inactiveColor = activeColor;
		int playerStyle = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (playerStyle != 0)
		{
			int color = ThemeUtils.getStyleTextColor(this, playerStyle);
			inactiveColor = ThemeUtils.getInactiveColor(color, activeColor);
		}

		{
			ImageView control = findViewById(R.id.play);
			if (control != null)
			{
				control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView control = findViewById(R.id.pause);
			if (control != null)
			{
				control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			TextView control = findViewById(R.id.track_title);
			if (control != null)
			{
				control.setTextColor(activeColor);
			}
		}

		{
			TextView control = findViewById(R.id.time_current);
			if (control != null)
			{
				control.setTextColor(activeColor);
			}
		}

		{
			ImageView control = findViewById(R.id.prev);
			if (control != null)
			{
				control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView control = findViewById(R.id.next);
			if (control != null)
			{
				control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			// Indicators get the inactive colour here; updateShuffleIndicator and
			// updateRepeatIndicator recolour them by mode.
			ImageView control = findViewById(R.id.indicator_shuffle);
			if (control != null)
			{
				control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView control = findViewById(R.id.indicator_repeat);
			if (control != null)
			{
				control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			TextView control = findViewById(R.id.time_total);
			if (control != null)
			{
				control.setTextColor(activeColor);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * SHUFFLE gets the active colour and SEQUENTIAL the inactive one; only SEQUENTIAL and the
	 * default branch reset the icon.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int color;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, and
	 * only OFF is drawn in the inactive colour.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int viewId = view.getId();
		Intent actionIntent = null;
		if (viewId == R.id.play)
		{
			// Play always hands the local playlist to the service first and sends its current
			// index, or 0 without a playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				actionIntent.putExtra("com.ixlerel.dev484806.app739344.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				actionIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYER_TYPE", 0);
				startService(actionIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(actionIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(actionIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// While the service plays this playlist, prev and next go to the service; otherwise
			// they only move the local selection and redraw the rows without starting playback.
			if (isPlayingOurPlaylist())
			{
				actionIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(actionIntent);
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(Audioplayer_1589455134_6c0c1277b0.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingOurPlaylist())
			{
				actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(actionIntent);
				return;
			}
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(Audioplayer_1589455134_6c0c1277b0.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
			// step.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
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
	 * With the service on our playlist it syncs the seek bar range, position, both time texts and
	 * the buttons, and starts the progress ticks while playing; otherwise it resets everything to
	 * a stopped display.
	 */
	private void updatePlaybackUi()
	{
		seekBar = this.findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingOurPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when nothing or the no-track string is shown,
					// so error or now-playing text survives.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getCurrentTitle());
					}
					int position = audioService.getPosition();
					String text;
					// A position of -1 shows 0:00 and progress 0; the same -1 rule applies to the
					// duration text.
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					int duration = audioService.getDuration();
					text = "0:00";
					if (duration != -1)
					{
						text = TimeFormatter.format(duration);
					}
					setTotalTimeText(text);

					if (audioService.isPlaying())
					{
						// First progress tick one second from now; progressRunnable keeps
						// reposting itself while playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call; only user drags seek, and only while
				// the service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingOurPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				// A status text restored after a rotation stays until the service and the playlist
				// are back.
				if (audioService != null && playlist != null || statusText == null)
				{
					setTrackTitle(getString(R.string.no_track));
				}
				stopTimeBlink();
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The view is looked up once and then reused.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Toggles the current-time text between visible and invisible on each tick.
	 */
	private void blinkTime()
	{
		// Each tick shows the text if timeBlinkVisible is set and then flips the flag, so with the
		// flag starting false the first tick hides the text.
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
			timeBlinkVisible = !timeBlinkVisible;
		}
	}

	private void stopTimeBlink()
	{
		// The text is forced visible so stopping between ticks never leaves the time hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(final int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the scroll
	 * position, then consumes autoPlayIndex or autoStartPending when the service is bound.
	 * Playback starts only if the service is stopped or paused on another playlist; with no
	 * service bound the flags stay for onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589455134_6c0c1277b0));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean newPlaylist = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && newPlaylist)
				{
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else if (autoStartPending == true)
			{
				boolean newPlaylist = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && newPlaylist)
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}
			autoStartPending = false;
		}
	}

	/**
	 * Scrolls to the row saved under listIndex, or to row 0 if none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and a non-live item; a plain
	 * ringtone is also refused on devices without telephony. The item, folder and type go to
	 * SetRingtoneService.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (!item.source.isLive())
					{
						if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeName;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(typeName);
	}

	/**
	 * Sets the local current index, then asks the service to play that index; the item is taken
	 * from the adapter, so with no adapter or no service nothing is sent.
	 */
	private void playTrackAt(final int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			actionIntent.putExtra("com.ixlerel.dev484806.app739344.extra.TRACK_INDEX", index);
			startService(actionIntent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// Without a connection the same play intent is used to bind, and the UI update waits
			// for onServiceConnected.
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(actionIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Compares with matches() rather than identity, so an equivalent copy held by the service
	 * still counts as ours.
	 */
	private boolean isPlayingOurPlaylist()
	{
		return audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Below API 23 there is no per-app write-settings grant, so the check is always true
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// false.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Ticks once a second while the service plays, updating the seek bar and time text; it stops
	 * reposting once playback pauses or stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						// A position of -1 is passed to the seek bar as it is, while the text
						// shows 0:00.
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Started on Paused states and stopped by stopTimeBlink; each tick calls blinkTime on the
	 * timer's schedule.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			blinkTime();
		}
	});

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote
	 * item appends a space and its URI. With no title only the URI is used. The result is always
	 * wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String listeningText = "";
		if (item != null)
		{
			listeningText = item.title;
			if (listeningText != null && listeningText.length() > 0)
			{
				String sharedArtist = item.artist;
				String sharedAlbum = item.album;
				String sharedYear = item.year;
				boolean hasArtist = sharedArtist != null && sharedArtist.length() > 0;
				boolean hasAlbum = sharedAlbum != null && sharedAlbum.length() > 0;
				boolean hasYear = sharedYear != null && sharedYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					listeningText += " (";
					if (hasArtist)
					{
						listeningText += sharedArtist;
						if (hasAlbum)
						{
							listeningText += ", " + sharedAlbum;
						}
						if (hasYear)
						{
							listeningText += ", " + sharedYear;
						}
					}
					else if (hasAlbum)
					{
						listeningText += sharedAlbum;
						if (hasYear)
						{
							listeningText += ", " + sharedYear;
						}
					}
					else if (hasYear)
					{
						listeningText += sharedYear;
					}
					listeningText += ")";
				}
				if (item.isRemote())
				{
					if (listeningText.length() > 0)
					{
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			}
			else
			{
				listeningText = "";
				if (item.uri != null && item.uri.length() > 0)
				{
					listeningText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * The group id encodes the action and the item id carries the row index; onContextItemSelected
	 * decodes both. The info entry appears only for a real item, and the ringtone entry only with
	 * telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		if (playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// A menu item id of -1 carries no row, so the item is passed to super.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		if (groupId == 6)
		{
			// track info
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					// The item is stored before showDialog(3), whose onPrepareDialog starts the
					// fetch for it.
					gettingTrackItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId)
		{
			case 1:
			{
				if (ringtoneMenuEnabled)
				{
					// The write-settings grant is checked first; the storage permission and the
					// ringtone itself follow in checkStoragePermissionAndSet.
					if (canWriteSettings() == true)
					{
						checkStoragePermissionAndSet(1, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings() == true)
					{
						checkStoragePermissionAndSet(2, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings() == true)
					{
						checkStoragePermissionAndSet(3, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			}
			case 4:
			{
				if (shareMenuEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem albumItem = playlist.getItem(trackIndex);
						if (albumItem != null)
						{
							String sharedText = buildListeningText(albumItem);
							if (sharedText.length() == 0)
							{
								sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
						}
						else
						{
							Toast.makeText(Audioplayer_1589455134_6c0c1277b0.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audioplayer_1589455134_6c0c1277b0.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}
			case 11:
			{
				// download with autoplay
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isCacheable() == true && !item.source.isLive())
					{
						// A fresh request code from IdGenerator keeps each PendingIntent distinct,
						// since PendingIntents differing only in extras would otherwise be reused.
						// The play intent is handed to the cache download so playback can follow
						// it.
						int streamRequest = IdGenerator.next();
						Playlist streamPlaylist = playlist;
						String trackTitle = item.title;
						Intent streamIntent = new Intent("com.ixlerel.dev484806.app739344.audio.action.PLAY", null, this, AudioService.class);
						streamIntent.putExtra("com.ixlerel.dev484806.app739344.extra.TRACK_INDEX", trackIndex);
						streamIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYER_TYPE", 0);
						if (streamPlaylist != null)
						{
							streamIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_ID", streamPlaylist.id);
						}
						streamIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1589455134_6c0c1277b0_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							streamIntent.putExtra("com.ixlerel.dev484806.app739344.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audioplayer_1589455134_6c0c1277b0_PlaylistManager.createLoadIntent(this, "Audioplayer_1589455134_6c0c1277b0_playlist.json");
						// The load intent lets the service reload this playlist from its JSON file
						// when it plays.
						streamIntent.putExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingStreamIntent = PendingIntent.getService(this, streamRequest, streamIntent, 0);
						if (pendingStreamIntent != null)
						{
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD start command carries the URI and the autoplay intent.
							if (cacheService != null)
							{
								cacheService.startDownload(item.uri, false, true, pendingStreamIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.ixlerel.dev484806.app739344.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.ixlerel.dev484806.app739344.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlerel.dev484806.app739344.extra.AUTOPLAY_INTENT", pendingStreamIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// download
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isCacheable() == true && !item.source.isLive())
					{
						if (cacheService == null)
						{
							Intent intent = new Intent("com.ixlerel.dev484806.app739344.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI", item.uri);
							intent.putExtra("com.ixlerel.dev484806.app739344.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							cacheService.downloadFile(item.uri);
						}
					}
				}
				break;
			}
			case 13:
			{
				// cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// pause
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17:
			{
				// stop
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18:
			{
				// reset progress
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					// The current track is also rewound in the service; for any other row only the
					// cache's stored progress is reset, which needs the cache service.
					if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						reset = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						reset = true;
					}
					if (reset == true)
					{
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				// delete cached file
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// Without a bound cache service the delete is sent as a DELETE start
						// command.
						if (cacheService == null)
						{
							Intent intent = new Intent("com.ixlerel.dev484806.app739344.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI", item.uri);
							startService(intent);
						}
						else
						{
							cacheService.deleteCachedFile(item.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Reconciles cache entries with the playlist and playback in the background. With the audio
	 * service bound it also resumes queued downloads, stops stale playing or streaming entries and
	 * marks the current song; without it only the flag and downloaded-state rules run. It returns
	 * whether anything changed, and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audioplayer_1589455134_6c0c1277b0 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean itemChanged = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean deleteEnabled = AutoCachePrefs.isEnabled();
				boolean queueEnabled = AutoCachePrefs.isQueueEnabled();
				if (activity.audioService != null)
				{
					boolean sameAlbum = activity.playlist.matches(activity.audioService.getPlaylist());
					// On another playlist AudioItem.empty() stands as current, so no row is
					// treated as the current song.
					AudioItem currentItem = sameAlbum == true ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked each pass, so onStop's cancel ends the loop early.
					for (int n = 0; n < count && !isCancelled(); ++n)
					{
						AudioItem item = activity.playlist.getItem(n);
						if (item != null)
						{
							String url = item.uri;
							boolean currentSong = item.isSameTrack(currentItem);
							if (activity.cacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Flagged entries lose the flag unless auto-cache is enabled and
								// the file exists; downloaded entries gain the flag under those
								// conditions and otherwise drop to NONE.
								if (cacheItem.pinned)
								{
									if (!(deleteEnabled && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(url, false);
										itemChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (deleteEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									itemChanged = true;
								}

								// The state is read from the CacheItem fetched before the updates
								// above.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLive())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!sameAlbum || !currentSong))
								{
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							}

							// The current song's state is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, unchanged when stopped.
							if (sameAlbum && currentSong)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									itemChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int n = 0; n < count && !isCancelled(); ++n)
					{
						AudioItem item = activity.playlist.getItem(n);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Same rules as above, with continue skipping the change flag for
								// untouched entries.
								if (cacheItem.pinned)
								{
									if (deleteEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (deleteEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
								itemChanged = true;
							}
						}
					}
				}
			}

			return itemChanged;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is the boxed itemChanged from doInBackground; a cancelled task never
			// redraws.
			boolean itemChanged = (Boolean) result;
			if (!isCancelled() && itemChanged == true)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
