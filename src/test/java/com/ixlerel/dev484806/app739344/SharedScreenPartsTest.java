package com.ixlerel.dev484806.app739344;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The parts the four player screens share: track info (J14), row menu (J2, Appendix A), ringtone (J15). */
@RunWith(RobolectricTestRunner.class)
public class SharedScreenPartsTest {
    private static final String P = "com.ixlerel.dev484806.app739344.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The tests run on SDK 35, where Robolectric's fake MediaStore refuses the file paths that a
     * targetSdk 28 app inserts; without it the resolver records the inserts.
     */
    @BeforeClass
    public static void noScopedMediaStore() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreMediaStore() {
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Test
    public void httpInfoTaskReadsTheStatusPageOfTheStreamHost() throws Exception {
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        List<StreamMetadata> results = new ArrayList<>();
        try (LocalHttpServer radio = new LocalHttpServer(); LocalHttpServer other = new LocalHttpServer()) {
            radio.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song</body></html>");
            new HttpInfoTask(results::add).execute(radio.url("/stream"));
            new HttpInfoTask(results::add).execute(other.url("/stream"));
            executor.runAll();
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(12, results.get(0).currentListeners);
        assertEquals(128, results.get(0).bitrate);
        assertEquals("Song", results.get(0).getDescription());
        // no status page there: the fetch failed
        assertNull(results.get(1));
    }

    /** A screen: its hook adds the track-info entry, and it records what reaches it. */
    public static class Screen extends Activity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
        final List<Integer> chosen = new ArrayList<>();

        @Override
        public void onItemClick(int position) {
            chosen.add(position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            chosen.add(item.getGroupId());
            chosen.add(item.getItemId());
            return true;
        }
    }

    /** Long-presses the row and gives the context menu's list. */
    private static ListView longPress(RecyclerView list, int row) {
        list.getChildAt(row).performLongClick();
        shadowOf(getMainLooper()).idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<Integer> groups(ListView menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            groups.add(((MenuItem) menu.getAdapter().getItem(i)).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowMenuOffersTheEntriesOfTheCacheAndPlaybackState() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.items.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "", AudioItem.TrackType.FILE));
        builder.items.add(new AudioItem("http://127.0.0.1/b.mp3", "B", "", AudioItem.TrackType.FILE));
        builder.items.add(new AudioItem("chime.wav", "C", "", AudioItem.TrackType.ASSET));
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        AudioCacheMap index = new AudioCacheMap();
        index.setItemFlag("http://127.0.0.1/b.mp3", true);
        AudioCacheService.registerMap("audio_cache.dat", index);
        try {
            Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
            RecyclerView list = new RecyclerView(screen);
            list.setLayoutManager(new LinearLayoutManager(screen));
            list.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist, R.layout.audio_list_row));
            screen.setContentView(list);
            shadowOf(getMainLooper()).idle();

            assertEquals(Arrays.asList(6, 16, 17, 18), groups(longPress(list, 2)));
            assertEquals(Arrays.asList(6, 19, 14), groups(longPress(list, 1)));
            ListView menu = longPress(list, 0);
            assertEquals(Arrays.asList(6, 11, 12, 14), groups(menu));
            // choosing "Download" reaches the screen with group 12 and the row's position
            shadowOf(menu).performItemClick(2);
            shadowOf(getMainLooper()).idle();
            list.getChildAt(1).performClick();
            assertEquals(Arrays.asList(12, 0, 1), screen.chosen);
        } finally {
            AudioCacheService.registerMap("audio_cache.dat", null);
        }
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTheDefaultRingtone() throws Exception {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        String folder = "Audioplayer_1589455134_6c0c1277b0/playlist_0";
        for (String file : new String[] {"chime.wav", "missing.wav"}) {
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", new AudioItem(file, "Chime", "", AudioItem.TrackType.ASSET));
            intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", folder);
            intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        }
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"), broadcasts);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.wav");
        try (InputStream asset = app.getAssets().open(folder + "/chime.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri() + "/1",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());
    }
}
