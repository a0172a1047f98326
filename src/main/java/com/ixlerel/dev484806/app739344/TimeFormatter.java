/*
 * Minutes are not wrapped into hours and fractions of a second are dropped, so 3,725,000 ms gives
 * 62:05.
 */
package com.ixlerel.dev484806.app739344;

public class TimeFormatter {

    /**
     * Milliseconds as m:ss. A negative value (-1 means unknown) gives 0:00.
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int rest = seconds % 60;
        return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
    }
}
