/*
 * AsyncTasks wait on a PausedExecutorService and the main looper is paused, so no cache work
 * happens until settle() drains both and runs every service started meanwhile. A receiver records
 * each broadcast action minus the package prefix, and tests compare those lists. Each test starts
 * with no map registered under audio_cache.dat, and each service kept in the list is destroyed
 * afterwards.
 */
package com.ixlerel.dev484806.app739344;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The offline-cache jobs, driven by the intents and calls of the screens. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.ixlerel.dev484806.app739344.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService executor = new PausedExecutorService();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Entries read like AudioCache.broadcast.SAVED; the prefix P is cut by length, so
            // every recorded action must start with it.
            broadcasts.add(intent.getAction().substring(P.length()));
        }
    };
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        // Routes AsyncTask work into executor so settle() decides when it runs.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter lists every category the intent carries, so
        // broadcasts with CATEGORY_DEFAULT need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.ERROR");
        filter.addAction(P + "AudioCacheUpdater.broadcast.CANCELLED");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Clears the shared registration so no map from an earlier test leaks in.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.close();
    }

    /** Binds the cache service as a screen's cacheConnection does and lets it load its index. */
    private AudioCacheService bind() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        // onBind returns a ServiceBinder, and its weak reference still resolves because controller
        // keeps the service reachable.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(null)).serviceReference.get();
        service.setCurrentFile("audio_cache.dat");
        settle();
        broadcasts.clear();
        return service;
    }

    private Intent intent(String action, String url) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI", url);
        intent.putExtra("com.ixlerel.dev484806.app739344.extra.AUTOPLAY", false);
        return intent;
    }

    private void send(AudioCacheService service, String action, String url) throws Exception {
        // Called directly rather than through startService, so the cache service itself is never
        // queued among the started services that settle() runs.
        service.onStartCommand(intent(action, url), 0, 1);
        settle();
    }

    /** Runs the delete tasks, the broadcasts and every service started meanwhile, until all is quiet. */
    private void settle() throws Exception {
        // Repeats because each service run can broadcast or start more services; it stops on the
        // first pass that finds no started service queued.
        while (true) {
            executor.runAll();
            shadowOf(getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            // A started service that is not an IntentService throws ClassCastException here; each
            // one gets a fresh instance built from its intent.
            Class<? extends IntentService> type = Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(type, next).create().startCommand(0, 1);
        }
    }

    /**
     * One download is expected to yield DOWNLOADING, DOWNLOADED, SAVED and a 3000-byte file. A
     * fresh service must then find the url in the index saved to audio_cache.dat and answer a
     * second DOWNLOAD with ALREADY_IN_CACHE alone.
     */
    @Test
    public void downloadIsKeptInTheIndexAndAnsweredFromItAfterAReload() throws Exception {
        String url = server.serve("/track.mp3", "audio/mpeg", new byte[3000]);
        AudioCacheService service = bind();
        send(service, "DOWNLOAD", url);
        assertEquals(3000, new File(service.getFilePath(url)).length());
        assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.SAVED"), broadcasts);

        // remove(0) keeps tearDown from destroying this service a second time.
        services.remove(0).destroy();
        // With the registration cleared, the cached state checked next has to come from the saved
        // index.
        AudioCacheService.registerMap("audio_cache.dat", null);
        service = bind();
        assertTrue(service.isCached(url));
        send(service, "DOWNLOAD", url);
        assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE"), broadcasts);
        // no "Downloading" notification is left up for it
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * DOWNLOAD arrives before any setCurrentFile, and the download finishes inside send's settle.
     * The url must still be in the index once the file is named.
     */
    @Test
    public void downloadStartedBeforeAScreenSetsTheCacheFileIsKeptInIt() throws Exception {
        String url = server.serve("/early.mp3", "audio/mpeg", new byte[1000]);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        AudioCacheService service = controller.get();
        send(service, "DOWNLOAD", url);
        service.setCurrentFile("audio_cache.dat");
        settle();
        assertTrue(service.isCached(url));
    }

    /**
     * A text/html answer for an mp3 path must end in ERROR, with no file at the cache path and no
     * DOWNLOADED broadcast.
     */
    @Test
    public void htmlAnswerEndsInErrorWithoutAFile() throws Exception {
        String url = server.serve("/track.mp3", "text/html", "<html>login</html>");
        AudioCacheService service = bind();
        send(service, "DOWNLOAD", url);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
        assertFalse(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = server.serve("/long.mp3", "audio/mpeg", new byte[40 * 1024]);
        // Slows this path so the 40 KB transfer is still running when the cancel arrives.
        server.slowDown("/long.mp3", 25);
        AudioCacheService service = bind();
        // No settle here, so the fetch and the cancel stay queued and the test can run them on
        // separate threads.
        service.onStartCommand(intent("DOWNLOAD", url), 0, 1);
        // The first queued intent is the FileDownloader fetch; cancelDownload queues the second,
        // which goes to the same downloader.
        Intent fetch = shadowOf(app).getNextStartedService();
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, fetch).create();
        File file = new File(fetch.getStringExtra("com.ixlerel.dev484806.app739344.extra.TO_PATH"));
        // the cancel reaches the downloader while its worker is inside the fetch
        Thread canceller = new Thread(() -> {
            // Polls every 5 ms (5,000,000 ns) up to 2000 times, about 10 s, before cancelling
            // anyway.
            for (int i = 0; i < 2000 && !file.exists(); i++) {
                LockSupport.parkNanos(5_000_000L);
            }
            // Delivered to the running instance, not a new one, so the cancel reaches the fetch in
            // progress.
            downloader.get().onStartCommand(cancel, 0, 2);
        });
        canceller.start();
        // Runs the fetch on the test thread, and it is expected to return once the cancel stops
        // it.
        downloader.startCommand(0, 1);
        canceller.join();
        settle();
        // The partial file must be gone and the item marked CANCELLED.
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertTrue(broadcasts.contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    /**
     * A per-screen index saved under its own name must be folded into the bound service's index
     * with its path kept, and its file then deleted.
     */
    @Test
    public void mergeAndDeleteFoldsAScreensOldIndexIntoTheCurrentOne() throws Exception {
        String url = server.url("/old.mp3");
        AudioCacheMap old = new AudioCacheMap();
        old.setFilePath(url, "/cache/old.mp3");
        old.setItemFlag(url, true);
        old.save(app, "Audioplayer_1589455134_6c0c1277b0_cache.dat", new SimpleCancelSignal());
        AudioCacheService service = bind();
        service.mergeAndDelete("Audioplayer_1589455134_6c0c1277b0_cache.dat");
        settle();
        assertTrue(service.isCached(url));
        assertEquals("/cache/old.mp3", service.getFilePath(url));
        assertFalse(app.getFileStreamPath("Audioplayer_1589455134_6c0c1277b0_cache.dat").exists());
    }

    /**
     * A FileDownloader DOWNLOADED broadcast naming other_cache.dat must be written into that file,
     * not the bound service's index. The updater's SAVED must be sent before the cache's
     * DOWNLOADED.
     */
    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // Bound only so that a service is running to receive the broadcast.
        bind();
        String url = server.url("/other.mp3");
        Intent reply = new Intent("com.ixlerel.dev484806.app739344.FileDownloader.broadcast.DOWNLOADED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixlerel.dev484806.app739344.extra.FROM_URI", url);
        reply.putExtra("com.ixlerel.dev484806.app739344.extra.TO_PATH", "/cache/other.mp3");
        reply.putExtra("com.ixlerel.dev484806.app739344.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        // Sent through LocalBroadcastManager like the downloader's own; settle() delivers it and
        // runs the updater it starts.
        LocalBroadcastManager.getInstance(app).sendBroadcast(reply);
        settle();
        assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.SAVED", "AudioCache.broadcast.DOWNLOADED"), broadcasts);
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "other_cache.dat", new SimpleCancelSignal());
        assertTrue(saved.isCached(url));
        assertEquals("/cache/other.mp3", saved.getFilePath(url));
    }

    /** An updater that is sent CANCEL, and destroyed, once it opens the cache file to load or to save. */
    public static class CancelledUpdater extends AudioCacheUpdater {
        /**
         * False cancels when the updater opens the file to read it, and true when it opens the
         * file to write.
         */
        boolean cancelOnSave;

        /**
         * Sends CANCEL to this same instance and then destroys it, before the real open goes
         * ahead.
         */
        private void cancel() {
            onStartCommand(new Intent("com.ixlerel.dev484806.app739344.AudioCacheUpdater.action.CANCEL"), 0, 2);
            onDestroy();
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            if (!cancelOnSave) {
                cancel();
            }
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if (cancelOnSave) {
                cancel();
            }
            return super.openFileOutput(name, mode);
        }
    }

    /**
     * The updater is cancelled once during the load and once during the save. Each time it must
     * leave the kept entry in other_cache.dat and send CANCELLED.
     */
    @Test
    public void cancelWhileTheUpdaterLoadsOrSavesIsReportedAndKeepsTheIndex() throws Exception {
        AudioCacheMap index = new AudioCacheMap();
        // Only a path is set here, so the check below uses isTracked rather than isCached.
        index.setFilePath("kept", "/cache/kept.mp3");
        index.save(app, "other_cache.dat", new SimpleCancelSignal());
        for (boolean cancelOnSave : new boolean[] {false, true}) {
            Intent update = new Intent("com.ixlerel.dev484806.app739344.AudioCacheUpdater.action.SET_DOWNLOADED");
            update.putExtra("com.ixlerel.dev484806.app739344.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
            update.putExtra("com.ixlerel.dev484806.app739344.extra.KEY", "new");
            update.putExtra("com.ixlerel.dev484806.app739344.extra.PATH", "/cache/new.mp3");
            IntentServiceController<CancelledUpdater> updater = Robolectric.buildIntentService(CancelledUpdater.class, update).create();
            updater.get().cancelOnSave = cancelOnSave;
            updater.startCommand(0, 1);
            AudioCacheMap saved = new AudioCacheMap();
            saved.load(app, "other_cache.dat", new SimpleCancelSignal());
            assertTrue(saved.isTracked("kept"));
        }
        assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.CANCELLED"), broadcasts);
    }

    /**
     * An empty KEY must be refused with ERROR before other_cache.dat is ever created.
     */
    @Test
    public void setDownloadedWithAnEmptyKeyIsAnError() {
        Intent update = new Intent("com.ixlerel.dev484806.app739344.AudioCacheUpdater.action.SET_DOWNLOADED", null, app,
                AudioCacheUpdater.class);
        update.putExtra("com.ixlerel.dev484806.app739344.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        update.putExtra("com.ixlerel.dev484806.app739344.extra.KEY", "");
        update.putExtra("com.ixlerel.dev484806.app739344.extra.PATH", "/cache/other.mp3");
        Robolectric.buildIntentService(AudioCacheUpdater.class, update).create().startCommand(0, 1);
        assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.ERROR"), broadcasts);
        assertFalse(app.getFileStreamPath("other_cache.dat").exists());
    }
}
