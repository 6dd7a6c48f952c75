/*
 * Streams an HTTP response into a file in 16 KB chunks. download() checks the status code and MIME
 * type before it touches the disk. It then reports the length and the progress through Callback,
 * whose onProgress can stop the copy. An inner finally deletes the partial file after a stop or an
 * error, and an outer finally always disconnects.
 */
package com.ixlerel.dev16586.app793254;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting its progress to a callback that can stop it.
 */
public final class Downloader {
    private static final int TIMEOUT_MS = 30000;

    private Downloader() { }

    public interface Callback {
        /** How many bytes pass between two progress reports; asked once the total is known. */
        int progressStep();

        /** The response's length, or -1 when the server does not tell it. */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Writes the response body to out. A failed, refused or stopped download leaves no file.
     */
    public static void download(String uri, File out, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails here, before the directory or the file is
            // created.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and the rest is lower-cased, so "Audio/MPEG;
                // charset=x" is checked as "audio/mpeg". Entries in the collection must be
                // lower-case to match.
                String mimeType = type.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            callback.setTotalBytes(connection.getContentLength());
            long step = callback.progressStep();
            File dir = out.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                    done += n;
                    // A report comes once at least step bytes have arrived since the last one.
                    // With a step of 50000 and full 16384-byte reads, the first report comes at
                    // 65536 and the next at 131072. A step of zero or less reports after every
                    // read.
                    if (done - reported >= step) {
                        reported = done;
                        if (callback.onProgress(done)) {
                            // complete is still false here, so the finally below deletes the
                            // partial file.
                            return;
                        }
                    }
                }
                // One last report covers the bytes read since the previous report, and a stop
                // there still deletes the file. An empty body (0 == 0) needs no report and keeps
                // an empty file.
                complete = reported == done || !callback.onProgress(done);
            } finally {
                if (!complete) {
                    out.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
