/*
 * Marks one URI as downloaded in a cache file. It prefers the published in-memory map, then the
 * file on disk, then an empty map, and writes the result back through AudioCacheSaver.write.
 */
package com.ixlerel.dev16586.app793254;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * SET_DOWNLOADED records a finished download (extra.KEY, its URI) in the cache file
 * extra.AUDIO_CACHE_FILENAME, which need not be the current one, and broadcasts SAVED, CANCELLED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.KEY");
        String result = "ERROR";
        try {
            // A published map is changed in place, so whoever holds it, and its statusListener,
            // see DOWNLOADED before the file is written.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                File file = getFileStreamPath(filename);
                map = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The flag and state are set before this check, so a cancelled request still leaves a
            // published map changed but the file unwritten.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            }
        } catch (Exception e) {
            // Any failure, whether from reading, parsing or writing, keeps the result ERROR.
            e.printStackTrace();
        }
        AudioCacheSaver.broadcast(this, "AudioCacheUpdater", result, intent);
    }
}
