package com.ixlerel.dev16586.app793254;

import android.content.Context;

/**
 * Stand-in for the ad layer's lifecycle hooks, which are not rebuilt here: no ads are shown, it
 * only keeps whether the app is in the foreground.
 */
public final class AdLifecycleManager {
    static boolean appInForeground;

    private AdLifecycleManager() { }

    public static void onAppForeground() {
        appInForeground = true;
    }

    public static void onAppBackground(Context context) {
        appInForeground = false;
    }
}
