/*
 * Repeats a given Runnable on the main looper with a 500 ms gap between runs, until stopped.
 */
package com.ixlerel.dev484806.app739344;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every 500 ms between start() and stop().
 */
public class BlinkTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first means a second start() restarts the delay instead of running two loops.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, 500);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
