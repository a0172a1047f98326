/*
 * Always answers PlayerType.STREAM; the context argument is never read.
 */
package com.ixlerel.dev484806.app739344;

import android.content.Context;

public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
