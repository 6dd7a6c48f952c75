/*
 * An IntentService that handles one intent at a time on its worker thread. onHandleIntent reads
 * the track, its asset folder and the sound type from prefixed extras, and turns away a missing
 * item or a live stream. Otherwise it calls store, which opens the source through open, copies it
 * with copy and returns a media store Uri that becomes the default for the type. The outcome goes
 * out as a local broadcast that always carries the type, so receivers can tell which setting it
 * concerns.
 */
package com.ixlerel.dev16586.app793254;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset of
 * the playlist's folder, a local file, or a remote file downloaded first) into the shared audio
 * collection of that kind, registers it with the media store and sets it with RingtoneManager.
 * Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every action and extra name starts with this prefix, so senders and receivers must use the
     * same string.
     */
    private static final String PREFIX = "com.ixlerel.dev16586.app793254.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is the phone ringtone, and any type that is neither alarm nor
        // notification is treated as a ringtone here and in store.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // The type is attached before the outcome is known, so both the success broadcast and the
        // error broadcast carry it.
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "RINGTONE_TYPE", type);
        // A missing item and a live stream both get the live-stream message, and nothing is opened
        // or written.
        if (item == null || item.streamType.isLiveStream()) {
            result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
                    getString(R.string.unable_to_set_live_stream, label));
        } else {
            try {
                Uri sound = store(item, folder, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result.setAction(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", sound);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
                        getString(R.string.unable_to_set_sound, label));
            }
        }
        // The broadcast stays inside the app's process and reaches only receivers registered with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path is the folder joined to the item's uri, or the uri alone when there
            // is no folder. For example, folder a/b and uri x.mp3 open a/b/x.mp3.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        if (item.isWebUrl()) {
            // One fixed cache file is reused, so each download replaces the previous one. The
            // service's single worker keeps two of them from overlapping.
            File download = new File(getCacheDir(), "ringtone.download");
            // No progress is shown anywhere: the total is dropped and the step is the largest int.
            Downloader.download(item.uri, download, "audio/*", null, new Downloader.Callback() {
                @Override public int progressStep() { return Integer.MAX_VALUE; }
                @Override public void setTotalBytes(long totalBytes) { }
                @Override public boolean onProgress(long progressBytes) { return false; }
            });
            return new FileInputStream(download);
        }
        // Anything that is neither an asset nor a web URL is opened as a plain file path.
        return new FileInputStream(item.uri);
    }

    /** Copies the track into the collection of its kind and returns its media store entry. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // The flag that matches the type is set and IS_MUSIC is cleared, so the copy is listed
        // among sounds of that kind and not among music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The source is opened before any entry or file is created, so a failed open leaves
        // nothing behind, and try-with-resources closes it on every path.
        try (InputStream in = open(item, folder)) {
            // From API 29 the media store places the file by RELATIVE_PATH and hands out a stream
            // to write. Earlier versions write the file into public storage directly and register
            // its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null from insert becomes an IOException, so the caller sends the error
                // broadcast.
                if (sound == null) {
                    throw new IOException("The media store refused " + name);
                }
                try (OutputStream out = resolver.openOutputStream(sound)) {
                    copy(in, out);
                }
                return sound;
            }
            // Before API 29 the copy goes into the public folder for the type under the uri's last
            // segment and replaces any file with that name.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            // DATA holds the absolute path that links the media store entry to the written file.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks until read returns -1. Neither stream is closed here; the try
        // blocks in store close them.
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
