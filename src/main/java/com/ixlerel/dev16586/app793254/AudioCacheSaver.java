/*
 * Persists a published cache map on an IntentService worker thread. write serialises the map with
 * toJson into a temporary file and renames it over the target. broadcast and startForeground are
 * shared with the loader and updater, which also reuse PREFIX for their extra keys.
 */
package com.ixlerel.dev16586.app793254;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map published under extra.FILENAME (AudioCacheService.putCache) to that file in
 * the app's files dir, as a JSON array of its items, and broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String PREFIX = "com.ixlerel.dev16586.app793254.";
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The map must have been published under this file name beforehand; if none was, the
        // result stays ERROR.
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // Cancellation is checked once, before writing; once a write has started, it always runs
        // to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, "AudioCacheSaver", result, intent);
    }

    /** Replaces the file whole, so a failed write leaves the last saved map. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The .tmp sibling sits next to the target in the files dir, so the rename stays within
        // one directory.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /** Sends sender's broadcast of the result with the request's extras. */
    static void broadcast(Context context, String sender, String result, Intent request) {
        // For sender AudioCacheSaver and result SAVED, the action is PREFIX followed by
        // AudioCacheSaver.broadcast.SAVED. Because of the default category, a receiver's filter
        // must list CATEGORY_DEFAULT to match.
        Intent broadcast = new Intent(PREFIX + sender + ".broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /** Services started with startForegroundService must enter the foreground at once. */
    static void startForeground(Service service) {
        // Below Android O no foreground notification is posted; from O on, the service shows one
        // under the shared id with the download icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .build());
        }
    }
}
