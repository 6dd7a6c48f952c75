/*
 * Turns milliseconds into a clock string using integer division, and Locale.US keeps the digits
 * ASCII.
 */
package com.ixlerel.dev16586.app793254;

import java.util.Locale;

/** Play times as the control bar shows them. */
public final class TimeFormat {
    private TimeFormat() { }

    /** m:ss, or h:mm:ss from an hour on; a negative time is 0:00. */
    public static String format(int ms) {
        // For example, 3,725,400 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving
        // 1:02:05; 59,999 ms gives 0:59.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
