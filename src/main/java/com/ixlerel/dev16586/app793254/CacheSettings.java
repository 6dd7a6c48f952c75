/*
 * Reads three audio cache switches from boolean resources through the application context. Each
 * call reads the resource again and the class holds nothing, so a changed resource shows on the
 * next call.
 */
package com.ixlerel.dev16586.app793254;

/** The audio cache's settings, kept as resources. */
public final class CacheSettings {
    private CacheSettings() { }

    /** Whether remote tracks may be downloaded into the audio cache. */
    public static boolean isEnabled() {
        return AndromoApplication.getAppContext().getResources().getBoolean(R.bool.audio_cache_enabled);
    }

    /** Whether a finished download is played from the cache from then on. */
    public static boolean isAutoCacheEnabled() {
        return AndromoApplication.getAppContext().getResources().getBoolean(R.bool.audio_auto_cache);
    }

    /** Whether downloads left queued are started again. */
    public static boolean isAutoDownloadEnabled() {
        return AndromoApplication.getAppContext().getResources().getBoolean(R.bool.audio_auto_download);
    }
}
