/*
 * Runs every player-screen job of PlayerScreenTest on the Audioplayer_1589455134_6c0c1277b0
 * screen, which this subclass names through screen().
 */
package com.ixlerel.dev484806.app739344;

import android.app.Activity;

/** The jobs of the screen A1 (expandable arrays: asset, remote file, live stream, a .pls and an .m3u link). */
public class Audioplayer_1589455134_6c0c1277b0_Test extends PlayerScreenTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audioplayer_1589455134_6c0c1277b0.class;
    }
}
