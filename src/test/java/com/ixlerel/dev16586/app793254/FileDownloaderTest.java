/*
 * Drives the FileDownloader service with start intents that carry a source URI and a target path,
 * served by a local TestServer. Outcomes are read from the local broadcasts that Host keeps. The
 * cases are a full download with progress, an error for missing parameters, a refused MIME type,
 * and a cancel in mid-download. The Host listens to all five downloader broadcasts from
 * construction. stop closes it after each test, which destroys the services it started and
 * unregisters its receiver.
 */
package com.ixlerel.dev16586.app793254;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String PREFIX = Host.PREFIX;
    final Context context = RuntimeEnvironment.getApplication();
    final Host host = new Host().listen("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR");

    @After
    public void stop() {
        host.close();
    }

    /**
     * Builds the start intent with both extras keyed under the package prefix. missingUriIsAnError
     * passes null for from.
     */
    static Intent request(Context context, String from, String to) {
        return new Intent(context, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", from).putExtra(PREFIX + "extra.TO_PATH", to);
    }

    @Test
    public void downloadsIntoADirectoryWithProgress() throws Exception {
        // 6 MiB plus 100 bytes, large enough that more than one PROGRESS broadcast is expected.
        // The seeded Random gives the same content on every run.
        byte[] body = new byte[6 * 1024 * 1024 + 100];
        new Random(1).nextBytes(body);
        try (TestServer server = new TestServer().serve("/audio/song.mp3", "audio/mpeg", body, false)) {
            File dir = context.getCacheDir();
            // The target is a directory, so the file name comes from the URI's last segment:
            // song.mp3 in the cache dir, as the DOWNLOADED extra and the file contents confirm.
            context.startService(request(context, server.url("/audio/song.mp3"), dir.getPath()));
            Intent done = host.await(".DOWNLOADED");
            File file = new File(dir, "song.mp3");
            assertEquals(file.getAbsolutePath(), done.getStringExtra(PREFIX + "extra.TO_PATH"));
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            assertTrue(host.count(".PROGRESS") > 1);
            // Exactly one DOWNLOADING means the download is announced once, however many progress
            // steps follow.
            assertEquals(1, host.count(".DOWNLOADING"));
        }
    }

    @Test
    public void missingUriIsAnError() throws Exception {
        context.startService(request(context, null, "/tmp/x"));
        assertEquals("Invalid parameters", host.await(".ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void unacceptableTypeIsRefused() throws Exception {
        // The served content type carries a charset parameter while the refused list holds only
        // text/html, and refusal is still expected.
        try (TestServer server = new TestServer().serve("/page", "text/html; charset=utf-8", "<html/>".getBytes(), false)) {
            File out = new File(context.getCacheDir(), "page.mp3");
            ArrayList<String> refused = new ArrayList<>();
            refused.add("text/html");
            context.startService(request(context, server.url("/page"), out.getPath())
                    .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", refused));
            host.await(".ERROR");
            // A refused download must leave no file behind and send no DOWNLOADED.
            assertFalse(out.exists());
            assertEquals(0, host.count(".DOWNLOADED"));
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        byte[] body = new byte[8 * 1024 * 1024];
        try (TestServer server = new TestServer().serve("/big.mp3", "audio/mpeg", body, true)) {
            String uri = server.url("/big.mp3");
            File out = new File(context.getCacheDir(), "big.mp3");
            context.startService(request(context, uri, out.getPath()));
            // Waiting for the first PROGRESS makes sure the transfer is running when CANCEL is
            // sent.
            host.await(".PROGRESS");
            context.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL").setClass(context, FileDownloader.class)
                    .putExtra(PREFIX + "extra.FROM_URI", uri));
            // await removes the broadcast it returns, so the counts below start from what follows
            // the cancel.
            assertEquals(uri, host.await(".CANCELLED").getStringExtra(PREFIX + "extra.FROM_URI"));
            // Queued behind the download and the cancel: its error shows that both have ended.
            context.startService(request(context, null, out.getPath()));
            server.release.countDown();
            host.await(".ERROR");
            // await has removed the one CANCELLED and the queued ERROR. A zero sum therefore means
            // no second CANCELLED, no extra ERROR and no DOWNLOADED for the cancelled transfer.
            assertEquals(0, host.count(".CANCELLED") + host.count(".ERROR") + host.count(".DOWNLOADED"));
            assertFalse(out.exists());
        }
    }
}
