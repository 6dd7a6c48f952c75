/*
 * Robolectric tests that drive AudioCacheService through start intents and its bound instance,
 * against a local TestServer, waiting on broadcasts that Host collects. The served files are a 3
 * MiB track, a small one, a 6 MiB one that the tests let finish through server.release, and one
 * served as text/html. The tests check cache states, files on disk and the download notification.
 * They also check that cache maps are saved to and loaded from named files, and where a download
 * is recorded when the current cache file changes while it runs.
 */
package com.ixlerel.dev16586.app793254;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra and broadcast name starts with Host.PREFIX.
     */
    static final String PREFIX = Host.PREFIX;
    /**
     * The broadcast names these tests wait for; await and count are given fragments, such as
     * .DOWNLOADED, that appear in them.
     */
    final Host host = new Host().listen("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
            "AudioCache.broadcast.ERROR", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            "AudioCache.broadcast.STATUS_CHANGE", "FileDownloader.broadcast.PROGRESS");
    final TestServer server;
    /**
     * 3 MiB of data with byte 7 set, so a stored file of the right size but with wrong content
     * still fails the comparison.
     */
    final byte[] first = new byte[3 * 1024 * 1024];
    final byte[] second = "second track".getBytes();

    public AudioCacheServiceTest() throws Exception {
        first[7] = 7;
        server = new TestServer().serve("/one.mp3", "audio/mpeg", first, false)
                .serve("/two.mp3", "audio/mpeg", second, false)
                .serve("/slow.mp3", "audio/mpeg", new byte[6 * 1024 * 1024], true)
                .serve("/page.mp3", "text/html", second, false);
    }

    @After
    public void stop() {
        host.close();
        server.close();
    }

    /**
     * Builds and starts the service with the START action, registers its controller in Host so it
     * can be torn down, and takes the service out of its LocalBinder.
     */
    AudioCacheService start() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(PREFIX + "AudioCache.action.START")).create().startCommand(0, 1);
        host.services.put(AudioCacheService.class.getName(), controller);
        return (AudioCacheService) ((LocalBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    /**
     * Sends a cache action for a uri as a start intent, the way a client would.
     */
    void send(String action, String uri) {
        host.app.startService(new Intent(PREFIX + "AudioCache.action." + action)
                .setClass(host.app, AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", uri));
    }

    @Test
    public void downloadsIntoTheCacheThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService cache = start();
        String one = server.url("/one.mp3");
        String two = server.url("/two.mp3");
        send("DOWNLOAD", one);
        // One pump lets the request be recorded, so the first download is seen as QUEUED before it
        // runs.
        host.pump();
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(one).state);
        host.await(".DOWNLOADED");
        send("DOWNLOAD", two);
        host.await(".DOWNLOADED");
        assertArrayEquals(first, Files.readAllBytes(new File(cache.getFilePath(one)).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(cache.getFilePath(two)).toPath()));
        assertTrue(cache.isCached(one) && cache.isCached(two));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(two).state);
        // Two downloads each pass through several states, so at least four STATUS_CHANGE
        // broadcasts are expected.
        assertTrue(host.count("STATUS_CHANGE") >= 4);
        // Once no download remains, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A repeat request for a cached uri is answered with ALREADY_IN_CACHE and the cached path,
        // and no new download starts.
        send("DOWNLOAD", one);
        assertEquals(cache.getFilePath(one), host.await(".ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A forced download replaces the cached file.
        Files.write(new File(cache.getFilePath(two)).toPath(), "stale".getBytes());
        // Only a new fetch can turn the stale bytes back into the served content, which shows that
        // OVERWRITE made the service download a cached uri again.
        host.app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", two).putExtra(PREFIX + "extra.OVERWRITE", true));
        host.await(".DOWNLOADED");
        assertArrayEquals(second, Files.readAllBytes(new File(cache.getFilePath(two)).toPath()));

        // No cache file was current yet: the first one keeps what is cached.
        cache.setCurrentFile("first-file.dat");
        assertTrue(cache.isCached(one) && cache.isCached(two));
    }

    @Test
    public void refusedAndCancelledDownloadsAreNotCached() throws Exception {
        AudioCacheService cache = start();
        String page = server.url("/page.mp3");
        send("DOWNLOAD", page);
        // page.mp3 is served as text/html and is refused, which gives an ERROR broadcast and the
        // ERROR state.
        host.await("AudioCache.broadcast.ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);

        String slow = server.url("/slow.mp3");
        send("DOWNLOAD", slow);
        // Waiting for progress makes sure the slow download is under way before its notification
        // is read.
        host.await("FileDownloader.broadcast.PROGRESS");
        Notification shown = shadowOf((NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The notification's maximum equals the slow file's 6 MiB size.
        assertEquals(6 * 1024 * 1024, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Cancellation completes asynchronously, so the state is polled up to 500 times at 10 ms
        // intervals, about 5 s, with the main looper pumped each time.
        cache.cancelDownload(slow);
        for (int i = 0; i < 500 && cache.getCacheItem(slow).state != CacheItem.CacheState.CANCELLED; i++) {
            host.pump();
            Thread.sleep(10);
        }
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(slow).state);
        // Neither the refused uri nor the cancelled uri may count as cached.
        assertFalse(cache.isCached(slow) || cache.isCached(page));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        AudioCacheService cache = start();
        String two = server.url("/two.mp3");
        send("DOWNLOAD", two);
        host.await(".DOWNLOADED");
        String path = cache.getFilePath(two);
        // DELETE answers with the deleted path and removes both the file and the cache record.
        send("DELETE", two);
        assertEquals(path, host.await(".DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(two));
    }

    @Test
    public void savedMapLoadsBackInANewService() throws Exception {
        AudioCacheService cache = start();
        // Making a cache file current makes the service try to load it.
        cache.setCurrentFile("saved.dat");
        host.await(".ERROR"); // no saved file yet
        String two = server.url("/two.mp3");
        send("DOWNLOAD", two);
        host.await(".DOWNLOADED");
        // The map is saved to the current file after the download, so SAVED follows DOWNLOADED.
        host.await(".SAVED");
        // Destroying the first service and clearing the putCache entry for saved.dat makes the
        // next service read the file from disk.
        host.services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.putCache("saved.dat", null);

        AudioCacheService again = start();
        // A new service does not know the uri until the saved file is made current.
        assertFalse(again.isTracked(two));
        again.setCurrentFile("saved.dat");
        host.await(".LOADED");
        assertTrue(again.isCached(two));
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getCacheItem(two).state);
    }

    @Test
    public void mergeAndDeleteTakesAnOldFilesItems() throws Exception {
        AudioCacheService cache = start();
        // A map with one uri flagged as cached is written straight to old.dat, apart from the
        // service.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFlag("http://old/track.mp3", true);
        AudioCacheSaver.write(host.app, "old.dat", old);
        cache.setCurrentFile("current.dat");
        host.await(".ERROR");
        // Merging makes the current map report the old uri as cached. old.dat is removed
        // afterwards, possibly later than the LOADED broadcast, so its removal is polled for about
        // a second.
        cache.mergeAndDelete("old.dat");
        host.await(".LOADED");
        assertTrue(cache.isCached("http://old/track.mp3"));
        host.pump();
        for (int i = 0; i < 100 && host.app.getFileStreamPath("old.dat").exists(); i++) {
            Thread.sleep(10);
            host.pump();
        }
        assertFalse(host.app.getFileStreamPath("old.dat").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // Adds this broadcast for this test only, alongside the names given at construction.
        host.listen("AudioCacheUpdater.broadcast.SAVED");
        AudioCacheService cache = start();
        cache.setCurrentFile("first.dat");
        host.await(".ERROR");
        String slow = server.url("/slow.mp3");
        send("DOWNLOAD", slow);
        host.await("FileDownloader.broadcast.PROGRESS");
        // The current file changes while slow.mp3 is still downloading, and then the server lets
        // it finish.
        cache.setCurrentFile("second.dat");
        server.release.countDown();
        // The finished download is recorded in first.dat, the file that was current when it
        // started, and not in the map that is current now.
        assertEquals(slow, host.await("AudioCacheUpdater.broadcast.SAVED").getStringExtra(PREFIX + "extra.KEY"));
        assertTrue(AudioCacheLoader.read(host.app.getFileStreamPath("first.dat")).isCached(slow));
        assertFalse(cache.isTracked(slow));
    }

    @Test
    public void loadingAMissingFileAnswersFileNotFound() throws Exception {
        start();
        // LOAD_CACHE for a missing file gives FILE_NOT_FOUND with the file's name, followed by a
        // general ERROR.
        host.app.startService(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
                .setClass(host.app, AudioCacheService.class).putExtra(PREFIX + "extra.FILENAME", "none.dat"));
        assertEquals("none.dat", host.await("FILE_NOT_FOUND").getStringExtra(PREFIX + "extra.FILENAME"));
        host.await("AudioCache.broadcast.ERROR");
    }
}
