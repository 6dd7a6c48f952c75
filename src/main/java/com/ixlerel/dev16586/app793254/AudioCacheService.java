/*
 * Runs a background service that tracks the download state of audio URIs in an AudioCacheMap,
 * starts FileDownloader jobs for them, and persists the map to named files through separate saver,
 * loader and updater services. Commands arrive as intent actions in onStartCommand or as direct
 * calls through the binder. The helper services answer with local broadcasts, which four inner
 * receivers turn into cache state changes and AudioCache.broadcast.* events for the rest of the
 * app. A foreground notification is held while activeDownloads is above zero, and changed state is
 * saved when that count falls back to zero. savingFileName and loadingFileName keep a second save
 * or load of the same file from starting while one is running.
 */
package com.ixlerel.dev16586.app793254;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** @noinspection WeakerAccess, unused */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Static table from cache file name to map, shared by every instance in the process. It is
     * created lazily as a ConcurrentHashMap by putCache, so it stays null until the first put with
     * a non-empty name; getCache checks for that null.
     */
    private static Map<String, AudioCacheMap> sharedCaches;

    /**
     * Count of downloads holding the foreground notification. Each startDownload raises it once; a
     * finish, cancel, error or early exit lowers it. It is clamped back to zero, so an extra
     * decrement cannot drive it negative.
     */
    private int activeDownloads;

    /**
     * Set in onCreate and used for every receiver registration and every outgoing event, so all
     * traffic stays inside this process.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;

    /**
     * Time of the last SAVED reply for the file being saved; hasPendingChanges compares it with
     * lastLoadTime.
     */
    private long lastSaveTime;

    /**
     * Set on each completed load and also on every status change from the cache, so it acts as the
     * time of the latest modification.
     */
    private long lastLoadTime;

    /**
     * Name of the file the active cache belongs to, empty until setCurrentFile runs. It is the
     * default target for SAVE_CACHE and LOAD_CACHE and the tag put on download jobs, which tells
     * receivers whether a reply belongs to the live cache.
     */
    private String currentFileName = "";

    /**
     * URIs whose download was started or reported as downloading. The set is created on first add
     * and reset to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional outside listener, told of each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private StatusListener statusListener;

    /**
     * Creates the notification channel, makes sure a usable cache exists, and registers one
     * receiver per helper service. Each receiver is created only while its field is null, so a
     * receiver is registered at most once until onDestroy unregisters it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The id "audio_cache" must match the one in
        // createNotificationBuilder. Low importance, a secret lock-screen visibility, and no
        // badge, lights or vibration keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer already builds a map. This guard also replaces a null cache or the
        // shared EMPTY instance with a fresh map of DEFAULT_CAPACITY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, cacheDeleteListener);
        }

        // Attaching the status listener routes every state change through cacheStatusListener,
        // which marks pending changes and broadcasts STATUS_CHANGE.
        cache.statusListener = cacheStatusListener;

        // Listens for all five FileDownloader results. CATEGORY_DEFAULT is added so that
        // broadcasts carrying that category, as this class's own outgoing ones do, still match the
        // filter.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev16586.app793254.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev16586.app793254.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFileName is cleared whenever the saver receiver is registered, so no stale
                // name blocks the first save.
                savingFileName = "";
            }
        }

        // Listens for the loader's results, including FILE_NOT_FOUND, which drives the
        // merge-and-delete bookkeeping.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev16586.app793254.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // Listens for the updater's results, which report downloads that finished for a cache file
        // other than the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev16586.app793254.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the exact action string. Unknown actions, START and SET_ITEM do nothing beyond
     * keeping the service started. START_NOT_STICKY means the system does not restart the service
     * by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.ixlerel.dev16586.app793254.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev16586.app793254.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFileName. If both are empty,
            // the name stays empty and startSaverService ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change or load has happened
            // since the last completed save. Without the extra, the save always runs.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev16586.app793254.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                startSave(filename);
            }
        } else if (action.equals("com.ixlerel.dev16586.app793254.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Uses the same fallback to currentFileName. An empty result or a file already loading
            // is ignored by startLoaderService.
            startLoaderService(filename);
        } else if (action.equals("com.ixlerel.dev16586.app793254.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev16586.app793254.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev16586.app793254.extra.OVERWRITE", false);
            // Missing boolean extras default to false, so a plain DOWNLOAD intent neither
            // overwrites nor autoplays.
            final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev16586.app793254.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI");
            // Removes the downloaded file for the URI. The boolean result is dropped here, and the
            // outcome is reported later by a DELETED or ERROR broadcast.
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Re-posts the same notification id on every call, so overlapping downloads share one
     * foreground notification while the count tracks how many are running.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /** Ends a download foreground that found nothing to download. */
    private void endDownloadForeground() {
        // Balances a startDownloadForeground that ended without a running download. When the last
        // slot is released, changed state is saved and the notification is removed. The same
        // sequence is repeated inline in the receivers.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves to currentFileName only. Because startSaverService rejects an empty name, nothing is
     * written before a current file has been set.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            startSaverService(currentFileName, cache);
        }
    }

    /**
     * Saves the active cache under an explicit name, which may differ from currentFileName.
     */
    private void startSave(String filename) {
        startSaverService(filename, cache);
    }

    /**
     * Name of the file whose save is running, or empty when idle. The saver receiver clears it on
     * SAVED, CANCELLED or ERROR, and onDestroy clears it too.
     */
    private String savingFileName;

    /**
     * Skips an empty name, a null map, or a name already being saved. Example: a save of "b" while
     * "a" is saving starts and sets savingFileName to "b", so a later reply for "a" is ignored by
     * the saver receiver. The map is registered in the static table before the intent, which
     * carries only the filename, is sent.
     */
    private void startSaverService(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cacheMap);
            intent.putExtra("com.ixlerel.dev16586.app793254.extra.FILENAME", filename);
            savingFileName = filename;
            // Started through ContextCompat as a foreground service, which is the required start
            // method on Android O and later when the app may be in the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Name of the file whose load is running, or empty when idle. Replies for any other name are
     * ignored by the loader receiver.
     */
    private String loadingFileName;

    /**
     * Ignores an empty name or a repeat of the running load. A successful start also clears
     * queuedFileName if it named this file, so the saver receiver will not start the same load a
     * second time.
     */
    final void startLoaderService(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev16586.app793254.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * File to load once the running save ends. The saver receiver starts it after any save outcome
     * and then clears it.
     */
    private String queuedFileName = "";

    /**
     * An empty or null name is ignored, and a null map removes the entry. These guards matter
     * because ConcurrentHashMap rejects null keys and values.
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (sharedCaches == null) {
                sharedCaches = new ConcurrentHashMap<>();
            }
            if (sharedCaches != null) {
                if (cacheMap != null) {
                    sharedCaches.put(filename, cacheMap);
                } else {
                    sharedCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before the table exists.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && sharedCaches != null) {
            cacheMap = sharedCaches.get(filename);
        }
        return cacheMap;
    }

    /**
     * Turns an AudioCacheMap delete result into a DELETED broadcast or into an ERROR broadcast
     * with a localized message that names the path. The listener must be declared above the cache
     * field, because that field's initializer reads it in textual order and would otherwise get
     * null.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = (uri, path, success) -> {
        if (success) {
            broadcastDeleted(uri, path);
        } else {
            final String message = getString(R.string.unable_to_delete_file, path);
            broadcastErrorMessage(uri, message);
        }
    };

    /**
     * Records "notfound_" plus the filename as true in the private "AudioCacheService"
     * preferences. mergeAndDelete reads this flag to skip files already merged or missing. apply()
     * writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Runs only when all three values are non-empty. The source intent's extras are copied first,
     * so the explicit filename, key and path override any extras of the same name. The updater is
     * started as a foreground service under the SET_DOWNLOADED action.
     */
    private void startUpdater(String audioCacheFilename, String key, String path, Intent sourceIntent) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    final Intent intent = new Intent("com.ixlerel.dev16586.app793254.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (sourceIntent != null) {
                        intent.putExtras(sourceIntent.getExtras());
                    }
                    intent.putExtra("com.ixlerel.dev16586.app793254.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    intent.putExtra("com.ixlerel.dev16586.app793254.extra.KEY", key);
                    intent.putExtra("com.ixlerel.dev16586.app793254.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads in a cache file that was not
     * current when they finished. SAVED fires the autoplay intent if one was requested and
     * rebroadcasts DOWNLOADED. For a key still pending, every outcome also gives back its
     * foreground slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev16586.app793254.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, leaving only the
                                // DOWNLOADED broadcast.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The key is removed from pendingDownloads before the count is lowered. A
                    // second SAVED for the same key therefore only rebroadcasts and does not
                    // decrement again.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Same release sequence as endDownloadForeground. The last finished
                        // download triggers saveIfChanged and removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixlerel.dev16586.app793254.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancel sends no broadcast of its own; it only frees the pending key and
                    // its foreground slot.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev16586.app793254.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Errors are handled like cancels, with no broadcast, because the download
                    // itself already finished.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra. Merge mode
     * absorbs another file's entries into the live cache and removes that file. Normal mode
     * applies a load only to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev16586.app793254.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev16586.app793254.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean ok = false;
                        // In merge mode, the file must differ from currentFileName. The map
                        // registered under the loaded name takes in the current entries, becomes
                        // the active cache, and is re-registered under currentFileName so the next
                        // save writes it there.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = cacheDeleteListener;
                                    cacheMap.statusListener = cacheStatusListener;
                                    if (cacheMap != cache && cache != null) {
                                        cacheMap.mergeFrom(cache);
                                    }
                                    cache = cacheMap;
                                    putCache(currentFileName, cache);
                                    ok = true;
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background with its
                                // result ignored. It is then marked not found and dropped from the
                                // table, so mergeAndDelete will not pick it up again.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteTask(result -> {
                                    }).execute(path);
                                }
                                ok = true;
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && sharedCaches != null) {
                                    sharedCaches.remove(filename);
                                }
                            }
                        }
                        // ok stays false when no map was registered under the loaded name, and
                        // then no LOADED event is sent.
                        if (ok) {
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED reply for a file that is no longer current changes nothing
                        // here.
                        if (filename.equals(currentFileName)) {
                            // setCurrentCache merges the current entries into the map registered
                            // under this name. loadingFileName is cleared only after this call, so
                            // if no map is registered, the load that setCurrentCache would start
                            // is skipped as still running.
                            setCurrentCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev16586.app793254.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FILENAME");
                // A cancel is reported only for the load this service is tracking.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev16586.app793254.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev16586.app793254.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is marked so that mergeAndDelete stops retrying
                // it. Otherwise it is reported as an error, but only for the tracked load.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev16586.app793254.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev16586.app793254.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped; only a tracked normal load reports
                // ERROR.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts a merge-mode load unless the file is marked not found or is the current file.
     * loadingFileName is not touched, so a merge can run while a normal load is in progress, and
     * its replies are told apart by the MERGE_AND_DELETE extra.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.FILENAME", filename);
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service builds, also readable through
     * getDefaultCapacity.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Active map of cache items. It is replaced by setCurrentCache and by merge loads, and set to
     * null in onDestroy, which is why every accessor below checks it.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, cacheDeleteListener);

    /**
     * Counts any status change as a modification by moving lastLoadTime to now. Example: a save
     * completes at 1000 and a status changes at 1500, so hasPendingChanges is true until the next
     * SAVED. The listener then broadcasts STATUS_CHANGE and forwards the change to statusListener.
     * Because it is declared after cache, it is attached in onCreate and setCurrentCache rather
     * than in the initializer.
     */
    private StatusListener cacheStatusListener = (uri, status) -> {
        lastLoadTime = System.currentTimeMillis();
        broadcastStatusChanged(uri, status);
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    };

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Acts only on replies naming savingFileName. Every outcome clears that name and starts a
     * queued load, so a queued load always waits for the save to end, whether the save succeeded
     * or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev16586.app793254.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamping lastSaveTime on SAVED makes hasPendingChanges false until a later
                    // status change or load moves lastLoadTime past it.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoaderService(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev16586.app793254.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoaderService(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev16586.app793254.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoaderService(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * If no map is registered for the file, a new one, holding the current entries when merging,
     * is registered and a load is started. The loaded entries arrive later through LOADED. With
     * merge false the previous cache is replaced without merging. currentFileName is set last.
     */
    private void setCurrentCache(String filename, boolean merge) {
        // The table is consulted first, so a file that already has a registered map switches to
        // that map without starting a new load.
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            final AudioCacheMap previous = cache;
            cache = new AudioCacheMap(DEFAULT_CAPACITY, cacheDeleteListener);
            if (merge && previous != null) {
                cache.mergeFrom(previous);
            }
            cache.statusListener = cacheStatusListener;
            putCache(filename, cache);
            startLoaderService(filename);
        } else {
            // Listeners are attached to the registered map so its deletes and status changes reach
            // this service once it becomes the active cache.
            cacheMap.deleteListener = cacheDeleteListener;
            cacheMap.statusListener = cacheStatusListener;
            if (merge && cache != null) {
                // Merging is skipped when the registered map is already the active cache, so a map
                // is never merged into itself.
                if (cacheMap != cache) {
                    cacheMap.mergeFrom(cache);
                }
            }
            cache = cacheMap;
        }
        currentFileName = filename;
    }

    /**
     * Returns at once for the current name. The first file set, when currentFileName is empty,
     * merges the entries gathered so far into it. Example: the current file is "a" and "b" is set,
     * so the cache is registered and saved under "a", and then "b" becomes current without a's
     * entries. With a null cache, control falls through to a switch without merging.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCache(currentFileName, cache);
                    startSave(currentFileName);
                } else {
                    setCurrentCache(filename, true);
                    return;
                }
            }
            setCurrentCache(filename, false);
        }
    }

    /**
     * True when a load or status change is newer than the last completed save. Both stamps start
     * at zero, so a fresh instance reports no changes.
     */
    private boolean hasPendingChanges() {
        return lastLoadTime > lastSaveTime;
    }

    /**
     * A null receiver field means it is not registered. onCreate checks these fields and onDestroy
     * clears them after unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * ArraySet ignores duplicates, so a DOWNLOADING report after startDownload has already added
     * the URI leaves a single entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Binder-facing shortcut for a download with no overwrite, no autoplay and no callback intent.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * One builder is shared by the start notification and every progress update, so all of them
     * use the same channel and ongoing settings.
     */
    private NotificationCompat.Builder downloadNotification;

    /**
     * Built once and then mutated by callers. startDownload resets the text to empty but leaves
     * any progress bar set by an earlier PROGRESS update.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (downloadNotification == null) {
            downloadNotification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotification;
    }

    /**
     * Returns true for a URI that is already pending, without taking a new slot. It also returns
     * true for a cached file that still exists, after releasing its slot at once, and after
     * starting the downloader. It returns false for a null cache, an empty URI, or caching turned
     * off. Foreground starts before the checks, and every early exit calls endDownloadForeground
     * to balance the count.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        final Notification notification = createNotificationBuilder().setContentText("").build();
        startDownloadForeground(notification);
        if (cache != null && uri != null && uri.length() > 0) {
            // A cached entry whose file has disappeared from disk falls through and is downloaded
            // again.
            if (!overwrite && cache.isCached(uri)) {
                final String path = cache.getFilePath(uri);
                if (new File(path).exists()) {
                    cache.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    endDownloadForeground();
                    return true;
                }
            }
            // When caching is turned off, no download starts and the method returns false.
            if (CacheSettings.isEnabled()) {
                cache.setState(uri, CacheItem.CacheState.QUEUED);
                //noinspection ResultOfMethodCallIgnored
                new File(cache.getDirectory()).mkdirs();
                // The temp path is recorded in the map before the downloader starts. TO_PATH
                // carries the final file path.
                final String tempPath = cache.createTempPath(uri);
                cache.setTempPath(uri, tempPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY", autoplay);
                // Tags the job with the file that is current now. Replies compare this tag with
                // currentFileName when they arrive, and pick between updating the live cache and
                // handing off to the updater.
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.OVERWRITE", overwrite);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev16586.app793254.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The URI is marked pending only after the downloader has been started. A repeat
                // call for the same URI then returns early at the top of this method.
                addPendingDownload(uri);
                return true;
            }
        }
        endDownloadForeground();
        return false;
    }

    /**
     * Sends CANCEL only for QUEUED or DOWNLOADING items. The state and the foreground slot change
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState state = cache.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.ixlerel.dev16586.app793254.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is on and the URI is cached, even if the path is empty or the
     * deletion later fails. The real outcome arrives as a DELETED or ERROR broadcast. A file
     * already missing from disk just has its flag cleared and its state set to READY, with no
     * broadcast.
     */
    public final boolean deleteCache(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (CacheSettings.isEnabled() && cache.isCached(uri)) {
                final String path = cache.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        DeleteTask task = new DeleteTask(result -> {
                            if (result) {
                                // Clears the flag that DOWNLOADED sets and returns the item to
                                // READY, so it stays tracked while no longer reported as cached.
                                cache.setFlag(uri, false);
                                cache.setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                final String message = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(uri, message);
                            }
                        });
                        task.execute(path);
                    } else {
                        cache.setFlag(uri, false);
                        cache.setState(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This accessor and the ones below forward to the active cache and fall back to "", false or
     * CacheItem.empty() once onDestroy has set cache to null.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        if (cache != null) {
            return cache.isTracked(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public final void setFlag(final String uri, final boolean value) {
        if (cache != null) {
            cache.setFlag(uri, value);
        }
    }

    public final void setProgress(final String uri, final int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setStatus(final String uri, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    public final void setProgressStatus(final String uri, final int progress, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressState(uri, progress, state);
        }
    }

    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    public final String getTempPath(String uri) {
        if (cache != null) {
            return cache.getTempPath(uri);
        }
        return "";
    }

    /**
     * Unregisters receivers first so no replies arrive during teardown. savingFileName is cleared
     * before saveIfChanged, so a save still running for the current file does not block this final
     * save. The save must run while cache is still set, because startSaverService rejects a null
     * map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Listeners are detached so the map, which may still sit in the static table, no longer
        // calls back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Each bind returns a new LocalBinder wrapping this instance, so bound clients call the public
     * methods directly. Returning true from onUnbind asks the system to call onRebind for later
     * clients.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * isCurrent compares the job's tag with the file that is current now. Each event acts when the
     * job is current or the URI is tracked by the active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
            if ("com.ixlerel.dev16586.app793254.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isTracked(uri)) {
                        String path = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.TO_PATH");
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URI here also covers downloads that were started outside
                        // startDownload.
                        addPendingDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            // Marks the item flagged and DOWNLOADED, fires autoplay, and broadcasts the path.
            if ("com.ixlerel.dev16586.app793254.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isTracked(uri)) {
                        String path = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.TO_PATH");
                        cache.setFlag(uri, true);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // A current job counts as pending even if its URI is missing from the set,
                        // so its slot is still given back.
                        boolean wasPending = isCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A job started for another file is also handed to the updater so that file
                    // records the result. Example: a download starts while "a" is current and the
                    // user switches to "b"; the result is written to "a", and to b's map as well
                    // if the URI is tracked there.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.TO_PATH");
                        startUpdater(audioCacheFilename, uri, path, intent);
                    }
                }
            }
            if ("com.ixlerel.dev16586.app793254.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isTracked(uri)) {
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev16586.app793254.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev16586.app793254.extra.TOTAL_BYTES", 0L);
                        String filename = "";
                        final String path = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.TO_PATH");
                        if (path != null) {
                            // Shows only the last path segment, split on '/' or else '\\'.
                            // Example: "/data/cache/track.mp3" shows "track.mp3", and a path with
                            // neither separator is shown whole.
                            int startIndex = path.lastIndexOf('/');
                            if (startIndex < 0) {
                                startIndex = path.lastIndexOf('\\');
                            }
                            if (startIndex >= 0) {
                                filename = path.substring(startIndex + 1);
                            } else {
                                filename = path;
                            }
                        }
                        // Byte counts are cast to int, so values above Integer.MAX_VALUE (about 2
                        // GiB) wrap. A missing TOTAL_BYTES gives a maximum of 0.
                        final Notification notification = createNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.ixlerel.dev16586.app793254.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isTracked(uri)) {
                        // Records the cancel in the map and releases the slot, but sends no
                        // broadcast of its own. Listeners see the change through STATUS_CHANGE.
                        cache.setState(uri, CacheItem.CacheState.CANCELLED);
                        boolean wasPending = isCurrent || isPending(uri);
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.ixlerel.dev16586.app793254.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isTracked(uri)) {
                        cache.setState(uri, CacheItem.CacheState.ERROR);
                        // The downloader's message travels in the FILE extra here, while
                        // broadcastErrorMessage uses ERROR_MESSAGE.
                        String message = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlerel.dev16586.app793254.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlerel.dev16586.app793254.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean wasPending = isCurrent || isPending(uri);
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every outgoing event goes through the local broadcast manager with CATEGORY_DEFAULT. URI
     * events carry FROM_URI and TO_PATH, and file events carry FILENAME.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app793254.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app793254.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk, so listeners
     * can tell no download took place.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app793254.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app793254.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app793254.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app793254.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app793254.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra, so receivers get no detail about which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app793254.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass the item's URI as filename, so FILE holds a URI and ERROR_MESSAGE holds the
     * localized text.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app793254.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name, so receivers can rebuild it with CacheState.valueOf.
     * FILE holds the item's URI.
     */
    private void broadcastStatusChanged(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app793254.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev16586.app793254.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
