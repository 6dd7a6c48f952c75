/*
 * Fetches and parses a live stream's status page off the main thread, then reports the result on
 * the main thread. doInBackground keeps the stream address and sets errorCode whenever it returns
 * null. onPostExecute reads both to tell the listener of the failure, then calls onLoaded exactly
 * once in every case.
 */
package com.ixlerel.dev16586.app793254;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's server status from the 7.html page of the stream's server. On failure
 * the listener hears onError with the stream's address and a code, then onLoaded with the empty
 * result, so the screen shows what it knows of the track.
 */
public class MetadataTask extends TrackInfoTask<String, LoadResult> {
    /** The page is not a status page. */
    public static final int ERROR_BAD_HTML = -1;
    /** The server could not be reached. */
    public static final int ERROR_NETWORK = -2;
    /** The server has no status page. */
    public static final int ERROR_NO_PAGE = -3;

    public interface LoadListener {
        void onLoaded(LoadResult result);

        void onError(String html, int errorCode);
    }

    private final LoadListener listener;
    private String streamUri;
    private int errorCode;

    public MetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        streamUri = uris[0];
        Uri stream = Uri.parse(streamUri);
        try {
            // Only the scheme and the authority (host and port) are kept, so /7.html is requested
            // from the server root and the stream's path and query are dropped. A stream address
            // without a scheme makes a malformed URL, which is an IOException and so gives
            // ERROR_NETWORK.
            URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Status pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 counts as no status page, and the body is not read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NO_PAGE;
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                // The body is decoded as UTF-8 whatever the server declares. Parse failures, bad
                // numbers included, land in the IllegalArgumentException catch.
                return LoadResult.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (IllegalArgumentException e) {
            errorCode = ERROR_BAD_HTML;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
        }
        return null;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            // The stream address, not page HTML, goes in the html argument.
            listener.onError(streamUri, errorCode);
            result = LoadResult.empty();
        }
        listener.onLoaded(result);
    }
}
