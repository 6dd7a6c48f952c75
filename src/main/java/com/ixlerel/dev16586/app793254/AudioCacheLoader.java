/*
 * Runs on the IntentService worker thread, one request at a time. It parses the named JSON cache
 * file into a fresh map and publishes it for the saver and updater to find. It broadcasts the
 * outcome with the request's extras, so the receiver can tell which file was meant.
 */
package com.ixlerel.dev16586.app793254;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the cache file extra.FILENAME that AudioCacheSaver wrote, publishes its map with
 * AudioCacheService.putCache and broadcasts LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Set when the service is torn down; it is checked after parsing, so a map read during
        // shutdown is not published.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheMap map = read(file);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCache(filename, map);
                    result = "LOADED";
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, "AudioCacheLoader", result, intent);
    }

    static AudioCacheMap read(File file) throws Exception {
        // The map gets the default capacity and no delete listener. If the file holds more items
        // than that, put evicts the oldest ones and deletes their cached files without any
        // callback.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        map.put(new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        return map;
    }
}
