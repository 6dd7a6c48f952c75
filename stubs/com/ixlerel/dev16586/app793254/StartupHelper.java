package com.ixlerel.dev16586.app793254;

/**
 * Stand-in for the startup step of the ad layer, which is not rebuilt here: it only records
 * that startup ran.
 */
public final class StartupHelper {
    static boolean started;

    private StartupHelper() { }

    public static void start() {
        started = true;
    }
}
