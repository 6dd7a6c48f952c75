/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: downloading, progress, downloaded, error or cancelled.
 * onStartCommand runs on the main thread before a request is queued, so a cancel takes effect at
 * once by setting the volatile flags that the worker and its ProgressListener poll. onHandleIntent
 * reads the request into fromUri and timestamp and calls downloadFile. downloadFile resolves the
 * target file, holds a Wi-Fi lock and hands a ProgressListener to Downloader.download.
 * onHandleIntent then sends the final broadcast.
 */
package com.ixlerel.dev16586.app793254;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.ixlerel.dev16586.app793254.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADING = "com.ixlerel.dev16586.app793254.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.ixlerel.dev16586.app793254.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCELLED = "com.ixlerel.dev16586.app793254.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.ixlerel.dev16586.app793254.FileDownloader.broadcast.ERROR";
    private static final String ACTION_DOWNLOADED = "com.ixlerel.dev16586.app793254.FileDownloader.broadcast.DOWNLOADED";
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev16586.app793254.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixlerel.dev16586.app793254.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev16586.app793254.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev16586.app793254.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev16586.app793254.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.ixlerel.dev16586.app793254.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev16586.app793254.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev16586.app793254.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev16586.app793254.extra.ERROR_MESSAGE";

    /**
     * URI and timestamp of the request the worker is handling; written on the worker thread and
     * read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel request or by onDestroy; checked by onHandleIntent after the
     * download and by ProgressListener on each progress call.
     */
    private volatile boolean cancelled;
    /** Set when onStartCommand has reported the cancel, so the worker does not report it again. */
    private volatile boolean cancelReported;
    /**
     * Listener of the current download; replaced for each download and flagged directly on cancel,
     * so its next onProgress stops it.
     */
    ProgressListener progressListener;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flag both the service and the current listener so a download still running on the worker
        // returns cancelled from its next onProgress call.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel older than the running request does not stop it, and a zero on
                    // either side skips the check. Example: a cancel stamped 100 against a
                    // download stamped 150 gives 100 >= 150, false, so nothing is cancelled;
                    // stamped 200, it matches.
                    boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A cancel with no URI cancels whatever is running; otherwise its URI must be
                    // non-empty and equal to the current one.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                        cancelReported = true;
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        sendCancelledBroadcast(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is queued only so that the service
        // stops after the last request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the result, so a cancelled run reports a cancel even when a file is
            // returned. A cancel request has already been reported by onStartCommand.
            if (cancelled) {
                if (!cancelReported) {
                    sendCancelledBroadcast(fromUri, intent);
                }
                return;
            }

            // Null here means downloadFile already sent an error broadcast.
            if (downloaded != null) {
                sendDownloadedBroadcast(fromUri, downloaded, intent);
            }
        } else {
            // A request missing the source URI or the target path gets an error broadcast and no
            // download.
            String error = getString(R.string.error_invalid_parameters);
            sendErrorBroadcast(fromUri, error, intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File out = new File(toPath);
            // A directory target gets a file name derived from the URI, so a URI ending in
            // /docs/a.pdf is saved into that directory as a.pdf.
            if (out.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    out = new File(out, filename);
                } else {
                    // This exception is not caught in this class, so onHandleIntent ends with no
                    // broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite off, an existing file is returned untouched: no downloading or
            // progress broadcasts are sent, and onHandleIntent reports it as downloaded unless
            // cancelled.
            if (!overwrite && out.exists()) {
                return out;
            }

            Context appContext = getApplicationContext();

            // Request a Wi-Fi lock
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // The lock is not reference counted, so the one release in finally fully frees
                    // it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If the lock cannot be acquired, the download goes ahead without it, and
                        // isHeld in finally keeps release from running.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toPathName = out.getAbsolutePath();
                sendDownloadingBroadcast(fromUri, toPathName, intent);

                // Each download gets a new listener, given a copy of the request so that its
                // progress broadcasts carry the request's extras.
                progressListener = new ProgressListener(fromUri, new Intent(intent));
                // Runs on this worker thread; an IOException from it becomes an error broadcast
                // below.
                Downloader.download(fromUri, out, acceptHeader, unacceptableMimeTypes, progressListener);

                return out;
            } catch (IOException e) {
                e.printStackTrace();
                // The exception message, which may be null, becomes the error text, and the method
                // falls through to return null.
                sendErrorBroadcast(fromUri, e.getMessage(), intent);
            } finally {
                // Release the Wi-Fi lock
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Each send helper copies the request's extras first and then sets its own, so its values win
     * on a clash and a receiver can match the broadcast to its request; LocalBroadcastManager
     * keeps these broadcasts inside the app.
     */
    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendProgressBroadcast(String fromUri, long progress, long total, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMsg, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, File downloaded, Intent intent) {
        String toPath = downloaded.getAbsolutePath();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Callback given to Downloader.download: it is told the total size, supplies a step size, and
     * gets progress reports, and onProgress returns true once the download is cancelled.
     */
    final class ProgressListener implements Downloader.Callback {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final int progressStep() {
            // Returns the larger of 5% of the total and 2 MiB (2,097,152 bytes). For 100 MiB this
            // gives 5,242,880 bytes; for 10 MiB, 5% is 524,288, so 2 MiB is used. Before
            // setTotalBytes the total is 0 and the result is 2 MiB.
            return Math.max((int)(0.05 * (double) totalBytes), 2048*1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // A cancel that came before this listener existed is set on the service only.
            cancelled |= FileDownloader.this.cancelled;
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // No progress broadcast is sent once cancelled; the cancel broadcast comes from
            // onStartCommand or onHandleIntent.
            return cancelled;
        }
    }
}
