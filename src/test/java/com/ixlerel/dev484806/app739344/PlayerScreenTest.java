/*
 * Drives one player screen end to end in Robolectric; a subclass names the screen through
 * screen(), and the screen's resources are found by its simple name. setUp() serves the screen's
 * remote files, list links and a status page from a LocalHttpServer that proxies all requests,
 * binds AudioService and AudioCacheService through Keepers, and holds AsyncTasks on a paused
 * executor. Each job opens the screen with launch() or open() and acts through tap, click, menu or
 * select. settleUntil() then runs looper work, background tasks and started-service intents until
 * nothing is left or a named service is next. Assertions read the bound services, the adapter's
 * rows and the views, and tearDown() takes everything down again.
 */
package com.ixlerel.dev484806.app739344;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixlerel.dev484806.app739344.AudioItem.TrackType;
import com.ixlerel.dev484806.app739344.AudioService.PlaybackState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The jobs of a player screen, one test each, each driven as a user does: open from the
 * home tile, tap rows and buttons, pick menu and row context-menu items. The screen's services run
 * for real: AudioService and AudioCacheService are bound (Robolectric binds the manifest's
 * services) and get the intents the screen starts; the IntentServices (playlist manager,
 * downloader, cache loader/saver, SetRingtoneService) run each intent. The shipped links name
 * example.com: a proxy sends them to a local server. A subclass names the screen; everything
 * else (arrays, manager, title) is found by the screen's name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerScreenTest.ShadowManagedDialogs.class)
public abstract class PlayerScreenTest {
    /**
     * The prefix of the app's package; job 7 uses it to name the shared preferences file it
     * checks.
     */
    static final String P = "com.ixlerel.dev484806.app739344.";
    /**
     * The length in milliseconds that the fake player reports for every source, so the seek bar's
     * maximum is 60000 and the total time reads 1:00.
     */
    static final int DURATION = 60000;
    /**
     * The body text of the status page at /7.html. Job 11 expects 12 and 10 in the listeners line,
     * 128 as the bitrate, and a title that ends with the last field.
     */
    static final String STATUS_PAGE = "12,1,20,100,10,128,Late Night Talk";

    /** The screen under test. */
    protected abstract Class<? extends Activity> screen();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks are sent here and wait until settleUntil() calls runAll(), so background work
     * runs only at points the test chooses.
     */
    final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Started-service intents waiting their turn, oldest first; settleUntil() can leave one at the
     * head when it is the one it was told to stop before.
     */
    final Deque<Intent> queued = new ArrayDeque<>();
    /**
     * Bound in setUp() and unbound in tearDown(), the Keepers keep both services alive while
     * screens are destroyed and rebuilt within a job, and they hand out the service objects.
     */
    final Keeper audioKeeper = new Keeper(), cacheKeeper = new Keeper();
    LocalHttpServer server;
    ActivityController<? extends Activity> controller;
    Activity activity;
    /**
     * The live FileDownloader, or null once its queue has finished and it was destroyed.
     */
    FileDownloader downloader;
    /**
     * Grows by one for each onStartCommand or startCommand call, so every delivered intent gets
     * its own start id.
     */
    int startId;

    /** Holds a service bound, as a start would keep it running while screens come and go. */
    static class Keeper implements ServiceConnection {
        /**
         * Stays null until the main looper has been idled after the bind.
         */
        Object service;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The app's ServiceBinder holds a reference to its service, so the jobs call the
            // service's methods directly.
            service = ((ServiceBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Robolectric keeps managed dialogs apart from the activity: it prepares one only when it
     * creates it and neither saves nor restores it across a rotation. Android's own managed
     * dialogs do both, as the track info dialog needs.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        @RealObject
        Activity real;

        /**
         * direct = true makes the reflector run Activity's own code rather than this shadow's, so
         * the overrides below do not call themselves.
         */
        @ForType(value = Activity.class, direct = true)
        interface ManagedDialogs {
            boolean showDialog(int id, Bundle args);

            void dismissDialog(int id);

            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Activity's own code creates, prepares and tracks the dialog in its managed set, and
            // that set is saved and restored with the activity.
            return reflector(ManagedDialogs.class, real).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, real).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, real).removeDialog(id);
        }
    }

    /** As in SharedScreenPartsTest: without the fake MediaStore of SDK 35 the resolver records the ringtone rows. */
    @BeforeClass
    public static void noScopedMediaStore() {
        // Set once for the whole class; restoreMediaStore() clears it afterwards, so other classes
        // see the default.
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreMediaStore() {
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void setUp() throws IOException {
        // With this property, bindService creates the real service and calls its onBind; the
        // Keepers depend on that.
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Every source reports DURATION and a preparation delay of 0, so preparing completes at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        // The field is static, so without this a playlist left by an earlier job in the same JVM
        // could be picked up.
        AudioService.pendingPlaylist = null;
        server = new LocalHttpServer();
        server.serve("/7.html", "text/html", "<html><body>" + STATUS_PAGE + "</body></html>");
        for (String file : array("files")) {
            // Only direct remote files get audio bodies, 3000 zero bytes each. List links are
            // served by serveLinks(), and entries that are not http, such as assets, need no
            // server.
            if (file.startsWith("http") && !file.endsWith(".pls") && !file.endsWith(".m3u")) {
                server.serve(URI.create(file).getPath(), "audio/mpeg", new byte[3000]);
            }
        }
        // Two streams per list link, so job 1 expects exactly one extra row per link.
        serveLinks(2);
        // From here on, every request the screen makes reaches this server; server.close() in
        // tearDown() restores the previous selector.
        server.takeAllRequests();
        app.bindService(new Intent(app, AudioService.class), audioKeeper, Context.BIND_AUTO_CREATE);
        app.bindService(new Intent(app, AudioCacheService.class), cacheKeeper, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected, which fills both Keepers.
        shadowOf(getMainLooper()).idle();
        // Robolectric recorded the two binds as starts; clearing them keeps them out of the first
        // settle.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // A job may already have destroyed the screen itself; only a live one is taken down here.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        app.unbindService(audioKeeper);
        app.unbindService(cacheKeeper);
        shadowOf(getMainLooper()).idle();
        // Closing restores the default ProxySelector, so the next job's takeAllRequests() saves
        // the system's selector and not this server's.
        server.close();
        System.clearProperty("robolectric.bindRealServices");
    }

    // ---- the jobs

    /** Job 1: the title and the tracks; an expandable playlist shows the refresh spinner until it is expanded. */
    @Test
    public void opensFromItsHomeTileWithTitleAndTracks() {
        // launch() does not settle, so the playlist work is still pending and the spinner can be
        // seen part-way.
        launch();
        assertEquals(app.getString(resource(name() + "_activity_title", "string")), activity.getTitle().toString());
        if (expandable()) {
            // Runs everything up to the intent whose action ends in action.EXPAND; that intent
            // stays queued, and the spinner is expanded meanwhile.
            settleUntil("action.EXPAND");
            assertTrue(refreshItem().isActionViewExpanded());
            // Running the expand intent and everything it starts collapses the spinner.
            settle();
            assertFalse(refreshItem().isActionViewExpanded());
        } else {
            settle();
        }
        // Example: a screen with five files, a .pls and an .m3u link among them, gets 5 + 2 = 7
        // rows, since each link's one row becomes two streams.
        int links = 0;
        for (String type : array("types")) {
            links += type.equals("playlist") ? 1 : 0;
        }
        // each link is replaced by the two streams of its list
        assertEquals(array("files").length + links, adapter().getItemCount());
        assertEquals(item(0).title, ((TextView) rowView(0).findViewById(R.id.title)).getText().toString());
    }

    /** Job 2: a fresh open plays the first track; tapping a row plays that row; opening again while it plays keeps it. */
    @Test
    public void aFreshOpenAutoPlaysAndTappingARowPlaysIt() {
        open();
        // The open alone set row 0 playing.
        assertPlaying(0);
        int file = row(TrackType.FILE);
        tap(file);
        assertPlaying(file);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(DURATION, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // Destroying the screen leaves AudioService running, because audioKeeper still binds it.
        controller.pause().stop().destroy();
        open();
        // The new screen shows the track that is already playing instead of restarting at row 0.
        assertPlaying(file);
    }

    /** Job 3: pause keeps the position; play resumes from it. */
    @Test
    public void pauseAndPlayButtonsPauseAndResume() {
        open();
        // Advances the looper clock by 3 s, so the fake player's position moves on.
        playFor(3000);
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertPlaying(0);
        // Resuming continues from the paused position, which is at least 3000 ms.
        assertTrue(audio().getPosition() >= 3000);
    }

    /** Job 4. */
    @Test
    public void stopFromTheMenuStops() {
        open();
        playFor(3000);
        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, audio().getPlaybackState());
        // Besides stopping playback, the service has also left the foreground.
        assertTrue(shadowOf(audio()).isForegroundStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Job 5. */
    @Test
    public void nextAndPreviousButtonsChangeTheTrack() {
        open();
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
    }

    /** Job 6: a drag of the seek bar seeks the player; the time texts follow it and the playback. */
    @Test
    public void seekBarSeeksAndTheTimeFollows() {
        open();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calling setProgressInternal with fromUser true and animate false makes the seek bar
        // report the change as coming from the user, as a drag would.
        ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, seekBar, "setProgressInternal",
                ClassParameter.from(int.class, 30000), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        settle();
        assertEquals("0:30", text(R.id.time_current));
        // The seek lands within the same second: from 30000 up to, but not including, 31000 ms.
        assertTrue(audio().getPosition() >= 30000 && audio().getPosition() < 31000);
        playFor(2000);
        // Two more seconds of playback move the time text from 0:30 to 0:32.
        assertEquals("0:32", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));
    }

    /** Job 7. */
    @Test
    public void shuffleFromTheIndicatorAndFromTheMenu() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        // The chosen mode is also saved under PLAYLIST_MODE in the AudioActivity preferences file.
        assertEquals("SEQUENTIAL", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }

    /** Job 8: OFF, ONE_TRACK, ALL_TRACKS and back, each with its toast; the menu sets a mode directly. */
    @Test
    public void repeatCyclesFromTheIndicatorAndIsSetFromTheMenu() {
        open();
        // toasts and modes are matched by index; starting from OFF, three taps give ONE_TRACK,
        // then ALL_TRACKS, then OFF again.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio().getRepeatMode());
        }
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    }

    /** Job 9: refresh fetches the links of an expandable playlist again; a screen without links has no refresh item. */
    @Test
    public void refreshExpandsAnExpandablePlaylistAgain() {
        open();
        if (!expandable()) {
            assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
            return;
        }
        // The row count before the refresh, with two streams per link.
        int rows = adapter().getItemCount();
        // each link now lists three streams instead of two
        int links = serveLinks(3);
        // Clicking the item without settling leaves the expand pending, so the spinner can be
        // checked first.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        settleUntil("action.EXPAND");
        assertTrue(refreshItem().isActionViewExpanded());
        settle();
        assertFalse(refreshItem().isActionViewExpanded());
        // Example: 7 rows with 2 links become 7 + 2 = 9, since each link now adds one more stream.
        assertEquals(rows + links, adapter().getItemCount());
    }

    /** Job 10, as written: the item only says that there is no current track. */
    @Test
    public void goToCurrentTrackToastsAsWritten() {
        open();
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Job 11: asset and remote file show their own fields; a live stream adds its status page, unless that fails. */
    @Test
    public void trackInfoForAnAssetAFileAStreamAndAFailingStatusPage() {
        open();
        for (TrackType type : new TrackType[] {TrackType.ASSET, TrackType.FILE}) {
            Dialog info = trackInfo(row(type));
            assertEquals(item(row(type)).title, dialogText(info, R.id.title_text));
            assertEquals(item(row(type)).description, dialogText(info, R.id.description_text));
            // Null means the status-page view is hidden for sources that are not live streams.
            assertNull(dialogText(info, R.id.shoutcast_text));
            ok(info);
        }
        int stream = row(TrackType.STREAM);
        Dialog info = trackInfo(stream);
        // The stream's title comes from the last field of the status page.
        assertTrue(dialogText(info, R.id.title_text).endsWith("Late Night Talk"));
        assertTrue(dialogText(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 10)));
        assertTrue(dialogText(info, R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));
        ok(info);
        // Serving the path again replaces the page with one that has no status line, so the next
        // lookup fails.
        server.serve("/7.html", "text/html", "<html><body>Not a status line</body></html>");
        // A subclass can change how this case is checked by overriding the method.
        trackInfoOfAFailingStatusPage(stream);
    }

    /** The track info of a stream whose status page fails: the stream's own fields alone. */
    protected void trackInfoOfAFailingStatusPage(int stream) {
        Dialog info = trackInfo(stream);
        assertEquals(item(stream).title, dialogText(info, R.id.title_text));
        assertNull(dialogText(info, R.id.shoutcast_text));
    }

    /** Job 12: the first sound asks for the write-settings and the storage permissions; then each type is set. */
    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        open();
        // The app starts without the write-settings permission, so the first pick of group 1 shows
        // a dialog before anything is set.
        writeSettings(AppOpsManager.MODE_ERRORED);
        int asset = row(TrackType.ASSET);
        select(asset, 1);
        ok(ShadowDialog.getLatestDialog());
        // Confirming that dialog starts the system's write-settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The switch is turned on before the result arrives, so the screen finds it allowed and
        // goes on to ask for the storage permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests by itself, so the grant and its result
        // are delivered by hand.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Settling runs the started services, which write the default ringtone.
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // With both permissions in place, groups 2 and 3 set the notification and alarm sounds
        // with no further steps.
        select(asset, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        select(asset, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** Job 13: the menu shares the playing track, a row its own track with its link. */
    @Test
    public void sharesFromTheMenuAndFromARow() {
        open();
        menu(R.id.share);
        // The menu shares row 0, which started playing on open.
        assertEquals(app.getString(R.string.listening_to, item(0).title), sharedText());
        int file = row(TrackType.FILE);
        select(file, 4);
        String text = sharedText();
        // A row's share carries both its title and its uri.
        assertTrue(text.contains(item(file).title) && text.contains(item(file).uri));
    }

    /**
     * Job 14, on a remote file's row: download, delete the download, cancel a queued download,
     * download and then play it from the cache; on the playing row: reset progress, pause, stop.
     */
    @Test
    public void rowMenuDownloadsDeletesCancelsPlaysResetsPausesAndStops() {
        open();
        int file = row(TrackType.FILE);
        String uri = item(file).uri;
        // Each group picked below is followed by the assert that shows its effect on the cache or
        // the player.
        select(file, 12);
        assertTrue(cache().isCached(uri));
        // The download must exist as a file on disk as well as be listed in the cache.
        File download = new File(cache().getFilePath(uri));
        assertTrue(download.exists());
        select(file, 19);
        assertFalse(cache().isCached(uri) || download.exists());

        // Stopping before the FileDownloader intent runs keeps the download queued, so the next
        // pick meets it still waiting; settleUntil() delivers the CANCEL ahead of it.
        select(file, 12, "FileDownloader");
        select(file, 13);
        assertFalse(cache().isCached(uri));
        // The cache keeps the item, now in state CANCELLED.
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(uri).state);

        select(file, 11);
        assertTrue(cache().isCached(uri));
        assertPlaying(file);
        // Playback comes from the cached file, not from a stream.
        assertFalse(audio().isStreaming());
        playFor(5000);
        select(file, 18);
        // After five seconds of play, the position is back near the start.
        assertTrue(audio().getPosition() < 1000);
        select(file, 16);
        assertEquals(PlaybackState.Paused, audio().getPlaybackState());
        select(file, 17);
        assertEquals(PlaybackState.Stopped, audio().getPlaybackState());
    }

    /** Job 15. */
    @Test
    public void upGoesToTheHomeScreen() {
        open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Job 16, with a player error as the status text: the service does not tell it again. */
    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheStatusText() {
        open();
        // The new provider applies to sources set from now on, so the tapped file fails 1000 ms
        // into play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        int file = row(TrackType.FILE);
        tap(file);
        // The two seconds pass the error point, which stops the player and puts the error text in
        // the title view.
        playFor(2000);
        String status = text(R.id.track_title);
        assertEquals(app.getString(R.string.error_unable_to_play, item(file).title), status);
        assertEquals(PlaybackState.Stopped, audio().getPlaybackState());
        int asset = row(TrackType.ASSET);
        trackInfo(asset);
        // Switching to landscape and recreating the activity is how the test rotates the screen.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        settle();
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog showing now is the restored one, owned by the new activity; this relies on
        // ShadowManagedDialogs.
        assertTrue(info.isShowing() && info.getOwnerActivity() == activity);
        assertEquals(item(asset).title, dialogText(info, R.id.title_text));
        // The error text is still there even though the service does not send it again.
        assertEquals(status, text(R.id.track_title));

        // rotated again while the asset's info is still being fetched
        ok(info);
        int rows = adapter().getItemCount();
        // Group 6 is picked without settling, so the asset's lookup is still pending when the
        // activity is recreated.
        activity.onContextItemSelected(contextItem(asset, 6));
        shadowOf(getMainLooper()).idle();
        controller.recreate();
        activity = controller.get();
        settle();
        // A rotation in the middle of the lookup neither adds nor drops rows.
        assertEquals(rows, adapter().getItemCount());
    }

    // ---- the steps

    /** Serves each playlist link of the screen as a list of that many streams; returns how many links there are. */
    int serveLinks(int streams) {
        // Example: with 2 streams and a .pls link at /x.pls, the body is "[playlist]" followed by
        // File1= and File2= lines whose URLs end in /x.pls-1 and /x.pls-2. An .m3u gets "#EXTM3U"
        // and bare URLs instead.
        int links = 0;
        for (String file : array("files")) {
            String path = URI.create(file).getPath(), list = "";
            for (int i = 1; i <= streams; i++) {
                list += (file.endsWith(".pls") ? "File" + i + "=" : "") + "http://example.com:8000" + path + "-" + i + "\n";
            }
            if (file.endsWith(".pls")) {
                server.serve(path, "audio/x-scpls", "[playlist]\n" + list);
            } else if (file.endsWith(".m3u")) {
                server.serve(path, "audio/x-mpegurl", "#EXTM3U\n" + list);
            } else {
                // Files that are not links are neither served here nor counted.
                continue;
            }
            links++;
        }
        return links;
    }

    /** Opens the screen from its home tile; its services and the requests it starts wait for {@link #settle()}. */
    void launch() {
        // HomeActivityTest.launch() also asserts that HomeActivity is the app's only launcher
        // entry.
        HomeActivity home = HomeActivityTest.launch();
        List<String> classes = Arrays.asList(home.getResources().getStringArray(R.array.home_tile_classes));
        ((RecyclerView) home.findViewById(R.id.recycler)).getChildAt(classes.indexOf(screen().getName())).performClick();
        Intent tile = shadowOf(home).getNextStartedActivity();
        // setup() brings the activity to resumed; the services and tasks it started stay pending.
        controller = Robolectric.buildActivity(screen(), tile).setup();
        activity = controller.get();
    }

    void open() {
        launch();
        settle();
    }

    void settle() {
        settleUntil(null);
    }

    /**
     * Runs what the screen set going (posted work, background tasks, started services) until
     * nothing is left or the next service to run is the one named (its class or action ends so).
     * A downloader's CANCEL reaches the downloader at once, as its onStartCommand would, ahead of
     * the downloads waiting in its queue.
     */
    void settleUntil(String stop) {
        // The cap of 200 rounds makes a screen that keeps starting services fail instead of
        // looping forever.
        for (int round = 0; round < 200; round++) {
            shadowOf(getMainLooper()).idle();
            // Tasks that ran may have posted to the looper, so the round starts over before any
            // service runs.
            if (tasks.runAll() > 0) {
                continue;
            }
            // Moves every start that Robolectric recorded into queued, apart from the two cases
            // below.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (String.valueOf(intent.getAction()).endsWith("FileDownloader.action.CANCEL")) {
                    // A CANCEL goes straight to the current downloader instead of joining the
                    // queue.
                    downloader().onStartCommand(intent, 0, ++startId);
                } else if (!bindOnly(intent)) {
                    queued.add(intent);
                }
            }
            Intent next = queued.peek();
            // When the head is the named service, it stays queued and control returns with it
            // still pending.
            if (next == null || stop != null && (next.getComponent().getClassName().endsWith(stop) || String.valueOf(next.getAction()).endsWith(stop))) {
                return;
            }
            // Only one intent runs per round, since it can post work or start more services.
            run(queued.poll());
        }
        throw new AssertionError("the screen keeps starting services");
    }

    /** Runs one started service intent: on the bound service itself, or on a new IntentService. */
    @SuppressWarnings("unchecked")
    void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // The bound service handles the intent itself, so its state is what audio() reads.
            audio().onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache().onStartCommand(intent, 0, ++startId);
        } else if (name.equals(FileDownloader.class.getName())) {
            downloader().onHandleIntent(intent);
            // While another FileDownloader intent is queued, the same instance keeps working;
            // otherwise it is destroyed and the next one is built fresh.
            if (!queued.stream().anyMatch(next -> next.getComponent().getClassName().equals(name))) {
                // its queue is done: the service stops
                downloader.onDestroy();
                downloader = null;
            }
        } else {
            try {
                // Every other IntentService is built, created and started anew for each intent.
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Robolectric records each bind as a start too; the binds without an action start nothing. */
    static boolean bindOnly(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Only AudioService and AudioCacheService are bound, and their binds carry no action.
        return intent.getAction() == null && (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName()));
    }

    /** The one downloader, whose queue a CANCEL reaches. */
    FileDownloader downloader() {
        if (downloader == null) {
            downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        }
        return downloader;
    }

    AudioService audio() {
        return (AudioService) audioKeeper.service;
    }

    AudioCacheService cache() {
        return (AudioCacheService) cacheKeeper.service;
    }

    /** What the system's "modify system settings" switch for the app says. */
    void writeSettings(int mode) {
        // Sets the write-settings app-op for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    void tap(int row) {
        rowView(row).performClick();
        settle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** Lets the player run for a while. */
    void playFor(int millis) {
        // Advancing the main looper's clock runs everything scheduled within that time, and
        // settle() then handles what that started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Long-presses a row and picks the context-menu item of a group; settles until {@code stop}. */
    void select(int row, int group, String stop) {
        activity.onContextItemSelected(contextItem(row, group));
        settleUntil(stop);
    }

    /** The row's context-menu item of a group. */
    MenuItem contextItem(int row, int group) {
        // Builds the context menu from the row's view, as a long-press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rowView(row).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // If a group has several items, the last one is kept.
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no item of group " + group + " for row " + row, chosen);
        return chosen;
    }

    void select(int row, int group) {
        select(row, group, null);
    }

    /** Opens the track info of a row: group 6, then the info dialog once its lookup is done. */
    Dialog trackInfo(int row) {
        select(row, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog must already be showing once settling has finished.
        assertTrue(info.isShowing());
        return info;
    }

    void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The text of a dialog's view, or null while that view is hidden. */
    static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Any visibility other than VISIBLE counts as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String sharedText() {
        // The next started activity must be the share intent, and its text is returned.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    void assertPlaying(int row) {
        assertEquals(PlaybackState.Playing, audio().getPlaybackState());
        // Both the player's current uri and the screen's title text must match the row.
        assertEquals(item(row).uri, audio().getCurrentItem().uri);
        assertEquals(item(row).title, text(R.id.track_title));
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    AudioItem item(int row) {
        return adapter().getItem(row);
    }

    /** The first row of a track type. */
    int row(TrackType type) {
        for (int row = 0; row < adapter().getItemCount(); row++) {
            // Rows are searched in order, so the lowest index of that type is returned.
            if (item(row).source == type) {
                return row;
            }
        }
        throw new AssertionError("no " + type + " track");
    }

    View rowView(int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The row must be laid out, because findViewHolderForAdapterPosition gives null for a row
        // that is not.
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    MenuItem refreshItem() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    boolean expandable() {
        // A screen is expandable when any entry of its types array is "playlist".
        return Arrays.asList(array("types")).contains("playlist");
    }

    String name() {
        return screen().getSimpleName();
    }

    String[] array(String kind) {
        // For example, array("files") reads the array named name() + "_track_files".
        return app.getResources().getStringArray(resource(name() + "_track_" + kind, "array"));
    }

    int resource(String name, String type) {
        // getIdentifier returns 0 when no resource has that name.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }
}
