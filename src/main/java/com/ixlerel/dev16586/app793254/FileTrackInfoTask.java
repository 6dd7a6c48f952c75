/*
 * Opens the first source in a MediaMetadataRetriever on a background thread and reads artist,
 * album and year into a TrackInfo. onPostExecute hands that TrackInfo, or null, to the callback.
 * The retriever and any asset descriptor are freed in every case once reading ends.
 */
package com.ixlerel.dev16586.app793254;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's tags with MediaMetadataRetriever from an asset (its AssetFileDescriptor), a
 * file path or a web address, and hands them to the callback, or null when they cannot be read.
 */
public class FileTrackInfoTask extends TrackInfoTask<Object, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any other source type fails the String cast below with ClassCastException, which the
            // RuntimeException catch turns into a null result.
            if (sources[0] instanceof AssetFileDescriptor) {
                AssetFileDescriptor fd = (AssetFileDescriptor) sources[0];
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else {
                String source = (String) sources[0];
                if (source.startsWith("http://") || source.startsWith("https://")) {
                    // Web addresses go through the overload that takes request headers, here an
                    // empty map.
                    retriever.setDataSource(source, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(source);
                }
            }
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                // The descriptor is closed here after reading, so a caller must not reuse it; a
                // failure while freeing is ignored.
                if (sources[0] instanceof AssetFileDescriptor) {
                    ((AssetFileDescriptor) sources[0]).close();
                }
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    /**
     * A missing tag reads as an empty string, so this method never returns null.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
