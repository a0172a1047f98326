/*
 * Gives the app label's string id, always R.string.app_name, and resolves a string id to text
 * through a context.
 */
package com.ixlerel.dev484806.app739344;

import android.content.Context;

public class AppInfo {

    /**
     * The string resource id of the application label.
     */
    public static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
