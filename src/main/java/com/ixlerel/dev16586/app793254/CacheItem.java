/*
 * Plain holder for one cached URI: fixed uri, file name and path, plus a temp path, a cached flag,
 * a CacheState and a progress value that callers update.
 */
package com.ixlerel.dev16586.app793254;

/** One URI that the audio cache tracks: where its file goes, whether it is cached, its state. */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public final String uri;
    public final String fileName;
    public final String filePath;
    /**
     * Starts as an empty string, not null.
     */
    public String tempPath = "";
    /** Whether the file at filePath holds the whole download. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** Download progress, or the saved playback position. */
    public int progress;

    public CacheItem(String uri, String fileName, String filePath) {
        this.uri = uri;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    /** The item of an untracked URI. */
    public static CacheItem empty() {
        // All three strings are empty, cached is false, state is NONE and progress is 0.
        return new CacheItem("", "", "");
    }
}
