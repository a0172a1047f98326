/*
 * Runs the shared player-screen jobs of PlayerScreenTest on the Audioplayer_1589456815_6add17b703
 * screen; only screen() is given here.
 */
package com.ixlerel.dev484806.app739344;

import android.app.Activity;

/** The jobs of the screen A3 (non-expandable arrays: asset, remote file, live stream). */
public class Audioplayer_1589456815_6add17b703_Test extends PlayerScreenTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audioplayer_1589456815_6add17b703.class;
    }
}
