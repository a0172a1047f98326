/*
 * Runs each screen's playlist-manager IntentService under Robolectric with the EXPAND, LOAD, SAVE
 * and CANCEL intents the screens send. It then checks two things in order: the local broadcasts
 * the manager sends and the status strings it writes to its SharedPreferences. listen registers
 * one shared receiver and one preference listener per screen, and they collect into broadcasts and
 * statuses. run builds a fresh service for each intent and drains the main looper so queued
 * broadcasts arrive before the asserts. A local HTTP server answers the .pls and .m3u links named
 * in the track arrays. The last test drives Playlist's shuffle and advance directly.
 */
package com.ixlerel.dev484806.app739344;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev484806.app739344.AudioItem.TrackType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Drives the playlist managers by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix on which every action, extra and preferences name in these tests is built.
     */
    private static final String P = "com.ixlerel.dev484806.app739344.";
    /**
     * Extras are keyed under one shared PlaylistManager name for every screen, while actions and
     * broadcasts carry the screen name (see listen), so one screen's arrays can be handed to
     * another screen's manager.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Screen names; each one builds the action prefix, the preferences file, the saved file name
     * and the track-array resource names.
     */
    private static final String A1 = "Audioplayer_1589455134_6c0c1277b0";
    private static final String A4 = "Audioplayer_1589456901_c905503102";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver gets, in delivery order; actions() reads only their action
     * strings.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * New value of each changed key in the manager's preferences, in the order the writes happen,
     * e.g. EXPANDING, EXPANDED, SAVING, SAVED.
     */
    private final List<String> statuses = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly, so a
     * listener nothing else references could be collected and stop recording.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener =
            (prefs, key) -> statuses.add(prefs.getString(key, null));
    private LocalHttpServer server;

    @Before
    public void setUp() throws IOException {
        server = new LocalHttpServer();
        // A two-entry .pls, so one link becomes two tracks, jazz-hi then jazz-lo.
        server.serve("/radio/jazz.pls", "audio/x-scpls",
                "[playlist]\nNumberOfEntries=2\nFile1=http://example.com:8000/jazz-hi\nTitle1=Jazz\nLength1=-1\n"
                        + "File2=http://example.com:8000/jazz-lo\nVersion=2\n");
        // An extended m3u whose single entry becomes one track.
        server.serve("/radio/news.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,News\nhttp://example.com:8000/news\n");
        server.serve("/radio/rock.pls", "audio/x-scpls", "[playlist]\nFile1=http://example.com:8000/rock\n");
        // The screens' playlist links name example.com: every request goes to the local server on
        // 127.0.0.1 as its proxy, which serves the path.
        server.takeAllRequests();
        // Static field, reset so a playlist left pending by one test cannot reach the next.
        AudioService.pendingPlaylist = null;
    }

    @After
    public void tearDown() {
        server.close();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void expandFetchesTheLinksSavesAndLoadsBackFresh() {
        String prefix = listen(A1);
        Playlist template = template(A1, "playlist_0");
        Audioplayer_1589455134_6c0c1277b0_PlaylistManager.setCurrentPlaylist(template);
        run(Audioplayer_1589455134_6c0c1277b0_PlaylistManager.class, expandIntent(prefix, A1));

        assertEquals(List.of(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"), actions());
        assertEquals(List.of("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        Playlist expanded = Audioplayer_1589455134_6c0c1277b0_PlaylistManager.getCurrentPlaylist();
        // Six tracks: three come from the arrays as they are, two come from jazz.pls and one from
        // news.m3u, in place of their links.
        List<String> uris = List.of("chime.wav", "http://example.com/audio/morning-walk.mp3", "http://example.com:8000/live",
                "http://example.com:8000/jazz-hi", "http://example.com:8000/jazz-lo", "http://example.com:8000/news");
        assertEquals(uris, uris(expanded));
        // The last track, taken from news.m3u, is a stream.
        assertEquals(TrackType.STREAM, expanded.getItem(5).source);
        // The broadcast carries the template's id, which is P plus the screen name (see template).
        assertEquals(template.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(expanded.matches(template));

        // Cleared so the load phase is checked on its own.
        broadcasts.clear();
        statuses.clear();
        // A max age of 86400000 ms, one day, so the file written moments ago loads as FRESH.
        run(Audioplayer_1589455134_6c0c1277b0_PlaylistManager.class, loadIntent(prefix, A1, 86400000L));

        assertEquals(List.of(prefix + "broadcast.PLAYLIST_LOADED"), actions());
        assertEquals(List.of("LOADING", "FRESH"), statuses);
        Playlist loaded = Audioplayer_1589455134_6c0c1277b0_PlaylistManager.getCurrentPlaylist();
        assertEquals(uris, uris(loaded));
        // Track types survive the save and load round trip: the first is an asset, the second a
        // file.
        assertEquals(TrackType.ASSET, loaded.getItem(0).source);
        assertEquals(TrackType.FILE, loaded.getItem(1).source);
        // The folder equals the template's name, screen + "/" + "playlist_0".
        assertEquals(A1 + "/playlist_0", loaded.folder);
        assertTrue(loaded.matches(template));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // Nothing earlier in this test writes this screen's file, so LOAD fails with NOT_FOUND
        // rather than reporting an error.
        String prefix = listen("Audioplayer_1589455666_53661d28af");
        run(Audioplayer_1589455666_53661d28af_PlaylistManager.class, loadIntent(prefix, "Audioplayer_1589455666_53661d28af", 86400000L));

        assertEquals(List.of(prefix + "broadcast.PLAYLIST_NOT_LOADED"), actions());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadPastTheMaxAgeIsStale() throws InterruptedException {
        String screen = "Audioplayer_1589456815_6add17b703";
        String prefix = listen(screen);
        Audioplayer_1589456815_6add17b703_PlaylistManager.setCurrentPlaylist(template(screen, "playlist_5"));
        Intent save = new Intent(prefix + "action.SAVE", null, context, Audioplayer_1589456815_6add17b703_PlaylistManager.class);
        run(Audioplayer_1589456815_6add17b703_PlaylistManager.class, save.putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
        // Sleeps so that the file is at least 5 ms old, more than the 1 ms max age below, and the
        // load is judged STALE.
        Thread.sleep(5);
        run(Audioplayer_1589456815_6add17b703_PlaylistManager.class, loadIntent(prefix, screen, 1L));

        // The SAVE intent carries only the file name and saves the current playlist set just above
        // it.
        assertEquals(List.of(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithoutATemplateIsAnError() {
        String prefix = listen(A4);
        // With no template set, EXPAND ends in the ERROR broadcast with ERROR_EXPANDING, not in
        // PLAYLIST_EXPANDED.
        Audioplayer_1589456901_c905503102_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1589456901_c905503102_PlaylistManager.class, expandIntent(prefix, A4));

        assertEquals(List.of(prefix + "broadcast.ERROR"), actions());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAfterACancelIsReportedOnceAsCancelled() {
        // Run for two managers in one test; cancelThenExpand unregisters the receiver at its end,
        // so the second call hears only its own screen.
        cancelThenExpand(Audioplayer_1589455666_53661d28af_PlaylistManager.class, "Audioplayer_1589455666_53661d28af",
                Audioplayer_1589455666_53661d28af_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audioplayer_1589456901_c905503102_PlaylistManager.class, A4,
                Audioplayer_1589456901_c905503102_PlaylistManager::setCurrentPlaylist);
    }

    /** A CANCEL reaches the manager, then an EXPAND is handled by the same instance. */
    private void cancelThenExpand(Class<? extends IntentService> manager, String screen, Consumer<Playlist> setTemplate) {
        String prefix = listen(screen);
        setTemplate.accept(template(screen, "playlist_2"));
        // Drops anything left from the previous call before this manager runs.
        broadcasts.clear();
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager, expandIntent(prefix, screen).setClass(context, manager)).create();
        // The CANCEL is handed to onStartCommand with start id 1 before the controller delivers
        // its EXPAND with start id 2, so the manager sees the cancel first.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, context, manager), 0, 1);
        controller.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast: the expand is reported as cancelled, and neither EXPANDED nor
        // SAVED follows.
        assertEquals(List.of(prefix + "broadcast.ERROR"), actions());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void managerOfScreen6382ExpandsAndLoads() {
        expandAndLoad(AudioplayerPlaylistManager.class, "Audioplayer_1589456382_91e9424e87",
                AudioplayerPlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void managerOfScreen6563ExpandsAndLoads() {
        // This manager's template setter is named setLastPlaylist, not setCurrentPlaylist.
        expandAndLoad(Audioplayer_1589456563_ea9f7c8831_PlaylistManager.class, "Audioplayer_1589456563_ea9f7c8831",
                Audioplayer_1589456563_ea9f7c8831_PlaylistManager::setLastPlaylist);
    }

    @Test
    public void managerOfScreen6702ExpandsAndLoads() {
        expandAndLoad(Audioplayer_1589456702_1e5aaba470_PlaylistManager.class, "Audioplayer_1589456702_1e5aaba470",
                Audioplayer_1589456702_1e5aaba470_PlaylistManager::setCurrentPlaylist);
    }

    /** Expands A4's arrays (asset, file, stream, one .pls link) through the manager, then loads the file. */
    private void expandAndLoad(Class<? extends IntentService> manager, String screen, Consumer<Playlist> setTemplate) {
        String prefix = listen(screen);
        setTemplate.accept(template(screen, "playlist_2"));
        // The arrays are A4's but this manager's action prefix is used; the second FILENAME
        // replaces A4's file name with the screen's own, so the LOAD below finds the saved file.
        run(manager, expandIntent(prefix, A4).putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
        // Max age 0 here is expected to load FRESH, unlike the 1 ms limit that gives STALE in
        // loadPastTheMaxAgeIsStale.
        run(manager, loadIntent(prefix, screen, 0L));

        assertEquals(List.of(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED"), actions());
        assertEquals(List.of("EXPANDING", "EXPANDED", "SAVING", "SAVED", "LOADING", "FRESH"), statuses);
    }

    @Test
    public void sequentialAfterShuffleRestoresTheOrderAndOnlyAllTracksWraps() {
        // Twenty file tracks, indices 0 to 19, with the last one current before shuffling.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        for (int i = 0; i < 20; i++) {
            builder.items.add(new AudioItem("track" + i, null, null, TrackType.FILE));
        }
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(19);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 19; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        // The shuffled order starts at the current track, so the next 19 steps play all the others.
        assertEquals(19, played.stream().distinct().count());
        assertFalse(played.contains(19));

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in sequential order, from 18 the first advance goes to 19 and the second stays
        // there, since the repeat mode is still the builder's default.
        playlist.setCurrentIndex(18);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(19, playlist.getCurrentIndex());
        // Only with ALL_TRACKS does advancing past the last track, 19, wrap to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
    }

    /** The template a screen hands its manager before EXPAND: key, source and owner id, no tracks. */
    private Playlist template(String screen, String playlist) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = screen + "/" + playlist;
        builder.source = Playlist.Source.AUTOMATIC;
        // This id is what the EXPANDED broadcast must carry.
        builder.id = P + screen;
        return builder.build();
    }

    private String listen(String screen) {
        // Actions and broadcasts of a screen's manager are named under P + screen +
        // ".PlaylistManager.", e.g.
        // "...Audioplayer_1589455134_6c0c1277b0.PlaylistManager.broadcast.PLAYLIST_SAVED".
        String prefix = P + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each call adds another filter for the same receiver field, which tearDown unregisters as
        // a whole.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The manager writes its status under this preferences name, and the listener records each
        // write.
        context.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(statusListener);
        return prefix;
    }

    private Intent expandIntent(String prefix, String screen) {
        // Resource ids of the screen's track arrays, the file to write, and the request to save
        // right after expanding.
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String screen, String kind) {
        // Looks the array up by name, e.g. Audioplayer_1589455134_6c0c1277b0_track_files;
        // getIdentifier gives 0 when no such array exists.
        return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
    }

    private Intent loadIntent(String prefix, String screen, long maxAge) {
        return new Intent(prefix + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private void run(Class<? extends IntentService> manager, Intent intent) {
        // A new service instance per intent, so state kept across calls can only live in statics;
        // setClass binds the intent to this manager.
        Robolectric.buildIntentService(manager, intent.setClass(context, manager)).create().startCommand(0, 1);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so it is
        // drained before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }
}
