/*
 * Owns one MediaPlayer at a time and runs each track through its lifecycle. play releases the old
 * player, builds a new one, goes foreground, broadcasts the track and title, then prepares
 * asynchronously; onPrepared starts playback and onCompletion advances. Every state change is
 * copied onto the playlist's playbackState and broadcast. A PLAY that names a playlist the service
 * does not hold starts a handoff: awaitPlaylist registers for the manager's PLAYLIST_LOADED and
 * fires the load intent, the manager thread parks the result through onPlaylistLoaded, and the
 * receiver adopts it and plays.
 */
package com.ixlerel.dev484806.app739344;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. The screens bind it, hand it their playlist and drive it by the PLAY,
 * PAUSE, STOP, NEXT and PREV intents; it plays one track at a time, keeps the current index and
 * state on the shared playlist and reports through local broadcasts. While it plays it is in the
 * foreground with a notification that reopens the owning screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing covers the gap between prepareAsync and onPrepared. Only Playing and Paused mean
     * the player holds a prepared track.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /** The running service, or null; guarded by the class lock. */
    private static AudioService runningService;
    /**
     * The loaded playlist that a self-contained PLAY waits for, for the running service to adopt
     * on its own thread; guarded by the class lock.
     */
    static Playlist pendingPlaylist;

    /** The playlist the service plays. */
    volatile Playlist playlist;
    /** The track to play once the playlist awaited by a self-contained PLAY arrives. */
    public int startIndex;
    /**
     * Set by awaitPlaylist or setAutoPlay. The receiver plays only while it is true and clears it
     * after one use.
     */
    private boolean autoPlay;
    /** The owner id of the playlist a self-contained PLAY waits for, or null. */
    private volatile String awaitedId;

    /**
     * Null between release and the next play. The code that touches it first checks the state.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private String title = "";
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;

    /** Hears the manager's PLAYLIST_LOADED while a self-contained PLAY waits for its playlist. */
    private final BroadcastReceiver playlistLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loaded;
            // The playlist is taken and cleared under the class lock, so it is consumed once;
            // onPlaylistLoaded writes it under the same lock.
            synchronized (AudioService.class) {
                loaded = pendingPlaylist;
                pendingPlaylist = null;
            }
            // A broadcast with no parked playlist, or one whose id no longer matches awaitedId, is
            // ignored, and the receiver stays registered for the next one.
            if (loaded != null && autoPlay && TextUtils.equals(loaded.id, awaitedId)) {
                LocalBroadcastManager.getInstance(AudioService.this).unregisterReceiver(this);
                awaitedId = null;
                autoPlay = false;
                setPlaylist(loaded);
                play(startIndex);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published under the class lock so onPlaylistLoaded, which runs on manager threads, sees
        // this instance.
        synchronized (AudioService.class) {
            runningService = this;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (AudioService.class) {
            runningService = null;
        }
        // Drops any pending wait, so a late PLAYLIST_LOADED cannot reach a destroyed service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // -1 means no index was given, and play then falls back to the current or first track.
            int index = intent.getIntExtra("com.ixlerel.dev484806.app739344.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_ID");
            // Only a PLAY naming a playlist other than the held one waits. With no id, or with the
            // held id, it plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE does nothing unless a track is playing, so it is ignored while Preparing or
            // Stopped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            next(false);
        } else if (getPrevAction().equals(action)) {
            // Whatever index Playlist.previous leaves is played; there is no stop rule here.
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        // With START_NOT_STICKY the system does not restart a killed service with a null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers on their worker threads. Keeps the playlist for the running
     * service if it is the one a self-contained PLAY waits for.
     */
    static synchronized void onPlaylistLoaded(Playlist playlist) {
        // Only the playlist the running service awaits is parked. Others, or any playlist when no
        // service runs, are dropped, and a later call for the same id replaces one not yet read.
        if (runningService != null && TextUtils.equals(playlist.id, runningService.awaitedId)) {
            pendingPlaylist = playlist;
        }
    }

    /**
     * Called by the playlist managers on their worker threads. The service waits only for loaded
     * playlists; the screens hand it expanded ones themselves.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    public String getPlayAction() {
        return "com.ixlerel.dev484806.app739344.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.ixlerel.dev484806.app739344.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.ixlerel.dev484806.app739344.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.ixlerel.dev484806.app739344.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "com.ixlerel.dev484806.app739344.audio.action.PREV";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist to play from; playback goes on until the next PLAY. A playlist given up
     * shows as stopped.
     */
    public void setPlaylist(Playlist playlist) {
        // The playlist given up is marked Stopped so its screen stops showing it as playing.
        // Setting the same playlist again leaves its state alone.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    /** Whether startIndex is played once the playlist a self-contained PLAY waits for arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** @return the track the player holds, or null */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return title;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** True if the player holds a prepared track. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** @return the position in ms, or -1 without a prepared track */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** @return the duration in ms, or -1 without a prepared track */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True if the current track comes from the network rather than an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent("com.ixlerel.dev484806.app739344.broadcast.POSITION_CHANGED")
                    .putExtra("com.ixlerel.dev484806.app739344.extra.SEEK_POSITION", position));
        }
    }

    /** The repeat mode is kept on the playlist, which also wraps by it. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // true lets ONE_TRACK replay the same track; a manual NEXT passes false and always moves
        // on.
        next(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Stops first so the service leaves the foreground. Returning true tells MediaPlayer the
        // error is handled, so onCompletion does not follow.
        stop();
        broadcast(new Intent("com.ixlerel.dev484806.app739344.broadcast.ERROR")
                .putExtra("com.ixlerel.dev484806.app739344.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, title)));
        return true;
    }

    /**
     * A PLAY sent after a download names its playlist: the service asks the screen's manager to
     * load it and plays the track once it arrives.
     */
    private void awaitPlaylist(String playlistId, int index, Intent intent) {
        // These fields are set before the load intent fires, because onPlaylistLoaded reads
        // awaitedId from the manager thread at any time after send.
        awaitedId = playlistId;
        startIndex = index;
        autoPlay = true;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Unregistering first keeps the receiver from being registered twice when an earlier wait
        // is still open.
        broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        // The action is built from the manager prefix; for example, the prefix "x." listens for
        // "x.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(intent.getStringExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        PendingIntent loadIntent = intent.getParcelableExtra("com.ixlerel.dev484806.app739344.extra.PLAYLIST_LOAD_INTENT");
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the track at index (-1: the current or first one); the paused current track resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // For example, a current index of 3 gives 3, and a negative current index gives 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The index is stored before anything starts, so the playlist shows it even if preparing
        // fails later.
        playlist.setCurrentIndex(index);
        // Resuming needs both Paused and the same uri and title. Any other track or state rebuilds
        // the player from scratch.
        if (state == PlaybackState.Paused && item.isSameTrack(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        release();
        currentItem = item;
        title = item.title;
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Goes foreground again on every new track, which also refreshes the notification title.
        startForeground(R.id.audio_playback_notification, buildNotification());
        broadcast(new Intent("com.ixlerel.dev484806.app739344.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.ixlerel.dev484806.app739344.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.ixlerel.dev484806.app739344.extra.NOW_PLAYING_TEXT", title));
        setState(PlaybackState.Preparing);
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException e) {
            // A setup failure takes the same path as a player error: the service stops and sends
            // an ERROR broadcast with the title.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** An asset from the playlist's folder; a remote file from the cache once downloaded. */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            streaming = false;
            // With a folder the path is folder/uri; for example, folder "music" and uri "a.mp3"
            // open music/a.mp3. An empty or null folder uses the uri as it is.
            AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // finally closes the descriptor whether or not setDataSource throws.
                fd.close();
            }
            return;
        }
        AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
        // The local file plays only when the shared cache map is loaded, the item's flag says
        // cached and the file is still on disk. Any miss streams the URL, so a pinned item whose
        // file was deleted is streamed.
        streaming = cache == null || !cache.isCached(item.uri) || !new File(cache.getFilePath(item.uri)).exists();
        player.setDataSource(streaming ? item.uri : cache.getFilePath(item.uri));
    }

    /**
     * Moves on in the playlist's order. On completion ONE_TRACK replays; past the last track only
     * ALL_TRACKS goes on, otherwise playback stops.
     */
    private void next(boolean completed) {
        // On completion under ONE_TRACK the advance is skipped and the current index replays.
        if (!completed || playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            int index = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            // An unchanged index after advancing stops playback unless the mode is ALL_TRACKS. For
            // example, if the index stays at 4 with repeat OFF, the service stops.
            if (playlist.getCurrentIndex() == index && playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
                stop();
                return;
            }
        }
        play(playlist.getCurrentIndex());
    }

    private void stop() {
        // Releases the player and publishes Stopped before it leaves the foreground and ends the
        // service; a screen still bound keeps the service alive past stopSelf.
        release();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // Copying the state onto the playlist lets a screen that holds the same playlist read
            // it without asking the service.
            playlist.playbackState = state;
        }
        broadcast(new Intent("com.ixlerel.dev484806.app739344.broadcast.STATE_CHANGED")
                .putExtra("com.ixlerel.dev484806.app739344.extra.STATE", state.name()));
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT makes every broadcast match filters that add that category, as
        // awaitPlaylist's filter does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The now-playing title; a tap opens the owning screen, whose class name is the playlist id. */
    private Notification buildNotification() {
        // The playlist id is used as the screen's class name, so a playlist must be owned by an
        // activity class of this app.
        Intent screen = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
                .setOngoing(true)
                .build();
    }
}
