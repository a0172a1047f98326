/*
 * Checks the context menu that PlaylistAdapter builds when a playlist row is long-pressed. The
 * menu's entries depend on the track's cache flag and on the playback state. A second test checks
 * that SetRingtoneService broadcasts an error for a track it cannot read. The Screen activity acts
 * as click listener, menu hook and menu handler, and records what reaches it in chosen. Rows live
 * in a RecyclerView set as the screen's content, and each long press opens the menu as an
 * AlertDialog whose list is read back.
 */
package com.ixlerel.dev484806.app739344;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The row context menu of the player screens, and the ringtone service's error path. */
@RunWith(RobolectricTestRunner.class)
public class SharedScreenPartsTest {
    private static final String P = "com.ixlerel.dev484806.app739344.";
    private final Application app = RuntimeEnvironment.getApplication();



    /** A screen: its hook adds the track-info entry, and it records what reaches it. */
    public static class Screen extends Activity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
        /**
         * Clicked positions, plus the group id and then the item id of each chosen menu entry, in
         * the order they arrive.
         */
        final List<Integer> chosen = new ArrayList<>();

        @Override
        public void onItemClick(int position) {
            chosen.add(position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            // Group 6 with the row's position as item id, so a choice tells which row it came
            // from; it is the first entry of every menu below.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            chosen.add(item.getGroupId());
            chosen.add(item.getItemId());
            // Returning true marks the choice as handled.
            return true;
        }
    }

    /** Long-presses the row and gives the context menu's list. */
    private static ListView longPress(RecyclerView list, int row) {
        list.getChildAt(row).performLongClick();
        shadowOf(getMainLooper()).idle();
        // The menu is shown as an AlertDialog, so its entries are read from the newest dialog's
        // list.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<Integer> groups(ListView menu) {
        // One group id per entry, in menu order; the group tells which kind of entry it is.
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            groups.add(((MenuItem) menu.getAdapter().getItem(i)).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowMenuOffersTheEntriesOfTheCacheAndPlaybackState() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // Two http file tracks and one asset track; only b is flagged in the cache map, and the
        // asset is the current, playing track.
        builder.items.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "", AudioItem.TrackType.FILE));
        builder.items.add(new AudioItem("http://127.0.0.1/b.mp3", "B", "", AudioItem.TrackType.FILE));
        builder.items.add(new AudioItem("chime.wav", "C", "", AudioItem.TrackType.ASSET));
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        AudioCacheMap index = new AudioCacheMap();
        index.setItemFlag("http://127.0.0.1/b.mp3", true);
        // The map is registered statically under this file name, so the finally block clears it to
        // keep it from other tests.
        AudioCacheService.registerMap("audio_cache.dat", index);
        try {
            Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
            RecyclerView list = new RecyclerView(screen);
            list.setLayoutManager(new LinearLayoutManager(screen));
            list.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist, R.layout.audio_list_row));
            screen.setContentView(list);
            shadowOf(getMainLooper()).idle();

            // The current, playing row gets 16, 17 and 18; the cached row gets 19 and 14; the
            // uncached row gets 11, 12 and 14.
            assertEquals(Arrays.asList(6, 16, 17, 18), groups(longPress(list, 2)));
            assertEquals(Arrays.asList(6, 19, 14), groups(longPress(list, 1)));
            ListView menu = longPress(list, 0);
            assertEquals(Arrays.asList(6, 11, 12, 14), groups(menu));
            // choosing "Download" reaches the screen with group 12 and the row's position
            shadowOf(menu).performItemClick(2);
            shadowOf(getMainLooper()).idle();
            list.getChildAt(1).performClick();
            // Trace: the Download entry adds group 12, then item id 0 for row 0; the click on row
            // 1 adds position 1.
            assertEquals(Arrays.asList(12, 0, 1), screen.chosen);
        } finally {
            AudioCacheService.registerMap("audio_cache.dat", null);
        }
    }

    @Test
    public void setRingtoneServiceReportsAnErrorForATrackItCannotRead() {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the package prefix, so the list holds names like
                // "SetRingtoneService.ERROR".
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        // An asset name that the service cannot read, inside the folder given next.
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", new AudioItem("missing.wav", "Chime", "", AudioItem.TrackType.ASSET));
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audioplayer_1589455134_6c0c1277b0/playlist_0");
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // Only ERROR is sent, never RINGTONE_SET.
        assertEquals(Arrays.asList("SetRingtoneService.ERROR"), broadcasts);
        // The failed attempt leaves no default ringtone set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
