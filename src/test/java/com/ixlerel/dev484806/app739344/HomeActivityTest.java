/*
 * Checks the home screen through Robolectric. launch() resolves the app's launcher entry, starts
 * HomeActivity from it and idles the main looper, and PlayerScreenTest reuses it to reach each
 * player screen. One test compares the grid's tiles with the home_tile_classes and
 * home_tile_titles arrays and follows a tap to the activity it starts. The other measures a
 * RecyclerView under a tablet configuration and reads the span count that ColumnGridLayoutManager
 * chose.
 */
package com.ixlerel.dev484806.app739344;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Starts the app as the launcher does. */
    static HomeActivity launch() {
        // Limiting the query to the app's own package means only this app's launcher entries
        // count; the asserts below require exactly one, HomeActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals(HomeActivity.class.getName(), found.get(0).activityInfo.name);
        // Making the intent explicit lets Robolectric build the activity from the very intent a
        // launcher would send.
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        // Idling runs the posted work, so the grid has laid out its tiles before callers read
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void showsOneTilePerPlayerScreenAndATapOpensIt() {
        HomeActivity home = launch();
        RecyclerView grid = home.findViewById(R.id.recycler);
        String[] classes = home.getResources().getStringArray(R.array.home_tile_classes);
        String[] titles = home.getResources().getStringArray(R.array.home_tile_titles);
        // Every tile must be laid out as a child at the same time, so a tile list long enough to
        // scroll off screen would fail this count.
        assertEquals(classes.length, grid.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) grid.getChildAt(i)).getText().toString());
        }
        // Tile index 2 belongs to Audioplayer_1589456815_6add17b703, so the tap below must start
        // that class.
        assertEquals(home.getString(R.string.Audioplayer_1589456815_6add17b703_activity_title), titles[2]);

        grid.getChildAt(2).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(classes[2], started.getComponent().getClassName());
    }

    /** The example of calculateSpanCount's comment, scaled: screen 1200, 3 columns asked, a view 1600 wide gets 4. */
    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
    public void tabletSpanCountKeepsTheColumnWidthNearScreenWidthOverSpans() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView wide = new RecyclerView(home);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(home, 3);
        wide.setLayoutManager(manager);
        // The view is measured and laid out at exactly 1600 by 400 pixels; at mdpi one dp is one
        // pixel, so the screen is 1200 pixels wide.
        wide.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        wide.layout(0, 0, 1600, 400);
        ((android.view.ViewGroup) home.findViewById(R.id.recycler).getParent()).addView(wide);
        shadowOf(Looper.getMainLooper()).idle();
        // 1200 / 3 gives a 400-pixel column, and 1600 / 400 gives 4.
        assertEquals(4, manager.getSpanCount());
    }
}
