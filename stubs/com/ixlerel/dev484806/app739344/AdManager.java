package com.ixlerel.dev484806.app739344;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. No ad is loaded: the ad layout stays empty.
 */
public class AdManager {

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
