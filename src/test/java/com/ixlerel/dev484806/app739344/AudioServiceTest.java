/*
 * Binds AudioService with START, hands it a playlist and sends commands straight to
 * onStartCommand, idling the paused main looper after each. Every media player reports a 1000 ms
 * duration and prepares at once, so idling 1000 ms of looper time completes a track. Each
 * broadcast is recorded as its action suffix followed by any STATE, NOW_PLAYING_TEXT or
 * ERROR_MESSAGE extras, so one entry checks action and payload together.
 */
package com.ixlerel.dev484806.app739344;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Playback, driven by the binder calls and intents of the screens. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.ixlerel.dev484806.app739344.";
    /**
     * A2's resources build the shared playlist, and A1's playlist goes through its playlist
     * manager in the download test.
     */
    private static final String A2 = "Audioplayer_1589455666_53661d28af";
    private static final String A1 = "Audioplayer_1589455134_6c0c1277b0";
    private static final String WALK = "http://example.com/audio/morning-walk.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getAction().substring(P.length() + "broadcast.".length());
            for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                // STATE_CHANGED with STATE Playing is recorded as "STATE_CHANGED Playing".
                text += intent.hasExtra(P + "extra." + extra) ? " " + intent.getStringExtra(P + "extra." + extra) : "";
            }
            broadcasts.add(text);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // Keeps each player's shadow so a test can read its data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Static, so it is reset before each test to keep out a pending playlist left by an
        // earlier test.
        AudioService.pendingPlaylist = null;
        playlist = new Playlist.PlaylistBuilder(app).withResources(app, R.array.Audioplayer_1589455666_53661d28af_track_files,
                R.array.Audioplayer_1589455666_53661d28af_track_titles, R.array.Audioplayer_1589455666_53661d28af_track_descriptions,
                R.array.Audioplayer_1589455666_53661d28af_track_types).build();
        // The notification test expects the reopened screen's class name to equal this id.
        playlist.id = P + A2;
        playlist.name = A2 + "/playlist_1";
        playlist.folder = playlist.name;
        // bound in onStart with START; the screen hands its playlist over without playing
        controller = Robolectric.buildService(AudioService.class).create();
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(new Intent(P + "audio.action.START"))).serviceReference.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    private void handOver() {
        service.setPlaylist(playlist);
        // Autoplay is off, so handing over alone must broadcast nothing, as the first test checks.
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    private void send(Intent intent) {
        // Each command gets the next start id, starting at 1.
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(getMainLooper()).idle();
    }

    private void send(String action, int index) {
        send(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
    }

    /**
     * Playing index 1 must broadcast in this order and run in the foreground. Its notification's
     * content intent must open the screen class with fromNotification set.
     */
    @Test
    public void playStartsTheTrackInTheForegroundAndTheNotificationReopensTheScreen() {
        handOver();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(), broadcasts);

        send(service.getPlayAction(), 1);

        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening Talk", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), broadcasts);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // The shadow player's 1000 ms duration, read back through the service.
        assertEquals(1000, service.getDuration());
        assertTrue(service.isStreaming());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + A2, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    /**
     * Next from index 2, with no repeat mode set, broadcasts only Stopped and leaves the index at
     * 2.
     */
    @Test
    public void nextOnTheLastTrackWithRepeatOffStops() {
        handOver();
        send(service.getPlayAction(), 2);
        broadcasts.clear();

        send(service.getNextAction(), -1);

        assertEquals(List.of("STATE_CHANGED Stopped"), broadcasts);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void completionReplaysWithOneTrackAndWrapsWithAllTracks() {
        handOver();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        broadcasts.clear();
        // Advancing 1000 ms completes the track; ONE_TRACK restarts index 1 with the same four
        // broadcasts as the first play.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening Talk", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), broadcasts);
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // Completing index 2 under ALL_TRACKS wraps to 0 and keeps playing, so the list holds
        // three tracks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    /**
     * PLAY carrying a load PendingIntent must make the service fire it and take the playlist the
     * manager loads. It must then play index 1 from the cached file that the registered map points
     * to.
     */
    @Test
    public void playSentAfterADownloadLoadsItsPlaylistAndPlaysTheCachedFile() throws Exception {
        File cached = new File(app.getFilesDir(), "morning-walk.mp3");
        // createNewFile must create the file afresh; an empty file is enough for the shadow
        // player.
        assertTrue(cached.createNewFile());
        AudioCacheMap cache = new AudioCacheMap();
        cache.setItemFlag(WALK, true);
        cache.setFilePath(WALK, cached.getPath());
        // Registered under audio_cache.dat, which tearDown clears again.
        AudioCacheService.registerMap("audio_cache.dat", cache);
        // screen A1 hands its manager the playlist, which saves it as the screen's playlist file
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = P + A1;
        builder.name = A1 + "/playlist_0";
        Playlist list = builder.withResources(app, R.array.Audioplayer_1589455134_6c0c1277b0_track_files,
                R.array.Audioplayer_1589455134_6c0c1277b0_track_titles, R.array.Audioplayer_1589455134_6c0c1277b0_track_descriptions,
                R.array.Audioplayer_1589455134_6c0c1277b0_track_types).build();
        Audioplayer_1589455134_6c0c1277b0_PlaylistManager.setCurrentPlaylist(list);
        // SAVE writes the current playlist to the screen's playlist file through a real manager
        // run.
        Robolectric.buildIntentService(Audioplayer_1589455134_6c0c1277b0_PlaylistManager.class,
                new Intent(Audioplayer_1589455134_6c0c1277b0_PlaylistManager.getActionPrefix() + "action.SAVE", null, app,
                        Audioplayer_1589455134_6c0c1277b0_PlaylistManager.class)
                        .putExtra(P + "PlaylistManager.extra.FILENAME", A1 + "_playlist.json")).create().startCommand(0, 1);
        // Cleared so the playlist can reach the service only by loading that file.
        Audioplayer_1589455134_6c0c1277b0_PlaylistManager.setCurrentPlaylist(null);
        Intent load = Audioplayer_1589455134_6c0c1277b0_PlaylistManager.createLoadIntent(app, A1 + "_playlist.json");

        send(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", list.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1589455134_6c0c1277b0_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Morning Walk")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        // The service is expected to have sent the PendingIntent, which queues the manager with
        // the load action. Running it and idling delivers the loaded playlist.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        Robolectric.buildIntentService(Audioplayer_1589455134_6c0c1277b0_PlaylistManager.class, sent).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();

        assertEquals(list.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // DataSource.toDataSource builds the same form the shadow stores for a path.
        assertEquals(DataSource.toDataSource(cached.getPath()), players.get(0).getDataSource());
    }
}
