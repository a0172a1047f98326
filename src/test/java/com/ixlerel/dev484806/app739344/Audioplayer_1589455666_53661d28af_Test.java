/*
 * Runs the shared player-screen jobs of PlayerScreenTest on the Audioplayer_1589455666_53661d28af
 * screen; only screen() is given here.
 */
package com.ixlerel.dev484806.app739344;

import android.app.Activity;

/** The jobs of the screen A2 (non-expandable arrays: asset, remote file, live stream). */
public class Audioplayer_1589455666_53661d28af_Test extends PlayerScreenTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audioplayer_1589455666_53661d28af.class;
    }
}
