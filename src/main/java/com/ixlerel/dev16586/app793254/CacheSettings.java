package com.ixlerel.dev16586.app793254;

/** The audio cache's settings, kept as resources. */
public final class CacheSettings {
    private CacheSettings() { }

    /** Whether remote tracks may be downloaded into the audio cache. */
    public static boolean isEnabled() {
        return AndromoApplication.getAppContext().getResources().getBoolean(R.bool.audio_cache_enabled);
    }
}
