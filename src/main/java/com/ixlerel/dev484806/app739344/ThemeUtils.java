/*
 * Stateless helpers; the two colour derivations need no Context and work on packed ARGB ints
 * alone.
 */
package com.ixlerel.dev484806.app739344;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Static helpers for the screen size and the theme colours of the player controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device from 600dp counts as a
        // tablet in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource id a theme attribute points at, or 0 when the theme does not set it. */
    public static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // Also 0 when the attribute holds an inline value rather than a resource reference.
        return value.resourceId;
    }

    /** The primary text colour that the given style sets. */
    public static int getStyleTextColor(Context context, int style) {
        TypedArray array = context.obtainStyledAttributes(style, new int[] {android.R.attr.textColorPrimary});
        try {
            // White when the style does not set textColorPrimary.
            return array.getColor(0, Color.WHITE);
        } finally {
            array.recycle();
        }
    }

    /** The colour for active controls drawn in a style's text colour: the same colour, opaque. */
    public static int getActiveColor(int themeColor) {
        // Only the alpha byte is forced to FF, so 0x40336699 becomes 0xFF336699.
        return themeColor | 0xFF000000;
    }

    /** The colour for inactive controls: the theme colour half-way towards the active one, half transparent. */
    public static int getInactiveColor(int themeColor, int activeColor) {
        int red = (Color.red(themeColor) + Color.red(activeColor)) / 2;
        int green = (Color.green(themeColor) + Color.green(activeColor)) / 2;
        int blue = (Color.blue(themeColor) + Color.blue(activeColor)) / 2;
        // Each channel is the integer mean: red 0x00 and 0xFF give 0x7F (255 / 2 = 127). Alpha is
        // fixed at 0x80 whatever either input holds.
        return Color.argb(0x80, red, green, blue);
    }

    /** The colour a theme attribute resolves to. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A reference is looked up in resources; otherwise data holds the literal colour. An
        // attribute the theme lacks leaves both at 0, which gives 0.
        if (value.resourceId != 0) {
            return context.getResources().getColor(value.resourceId);
        }
        return value.data;
    }
}
