/*
 * Runs the shared player-screen jobs on the Audioplayer_1589456901_c905503102 screen and changes
 * only how a stream with a failing status page is checked. The override first checks the toast and
 * then hands over to the base check.
 */
package com.ixlerel.dev484806.app739344;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.robolectric.shadows.ShadowToast;

/** The jobs of the screen A4 (expandable arrays: asset, remote file, live stream, a .pls link). */
public class Audioplayer_1589456901_c905503102_Test extends PlayerScreenTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audioplayer_1589456901_c905503102.class;
    }

    /** A4 only toasts a failed status page; it then shows that stream's own fields without fetching again. */
    @Override
    protected void trackInfoOfAFailingStatusPage(int stream) {
        // The status page was replaced just before, so picking group 6 yields the toast; the base
        // method then picks group 6 again and reads the dialog.
        select(stream, 6);
        assertEquals(app.getString(R.string.could_not_track_info), ShadowToast.getTextOfLatestToast());
        super.trackInfoOfAFailingStatusPage(stream);
    }
}
