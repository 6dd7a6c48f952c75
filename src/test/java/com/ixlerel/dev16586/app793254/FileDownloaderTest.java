package com.ixlerel.dev16586.app793254;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String PREFIX = "com.ixlerel.dev16586.app793254.";
    final Context context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + a);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
        }, filter);
    }

    static Intent request(Context context, String from, String to) {
        return new Intent(context, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", from).putExtra(PREFIX + "extra.TO_PATH", to);
    }

    /** Runs the main looper until a broadcast ending in the given action arrives. */
    static Intent await(List<Intent> broadcasts, String action) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent b : broadcasts) {
                if (b.getAction().endsWith(action)) {
                    return b;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + broadcasts);
    }

    int count(String action) {
        int n = 0;
        for (Intent b : broadcasts) {
            n += b.getAction().endsWith(action) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void downloadsIntoADirectoryWithProgress() throws Exception {
        byte[] body = new byte[6 * 1024 * 1024 + 100];
        new Random(1).nextBytes(body);
        try (TestServer server = new TestServer().serve("/audio/song.mp3", "audio/mpeg", body, false)) {
            File dir = context.getCacheDir();
            Robolectric.buildService(FileDownloader.class, request(context, server.url("/audio/song.mp3"),
                    dir.getPath())).create().startCommand(0, 1);
            Intent done = await(broadcasts, ".DOWNLOADED");
            File file = new File(dir, "song.mp3");
            assertEquals(file.getAbsolutePath(), done.getStringExtra(PREFIX + "extra.TO_PATH"));
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            assertTrue(count(".PROGRESS") > 1);
            assertEquals(1, count(".DOWNLOADING"));
        }
    }

    @Test
    public void missingUriIsAnError() throws Exception {
        Robolectric.buildService(FileDownloader.class, request(context, null, "/tmp/x"))
                .create().startCommand(0, 1);
        assertEquals("Invalid parameters", await(broadcasts, ".ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void unacceptableTypeIsRefused() throws Exception {
        try (TestServer server = new TestServer().serve("/page", "text/html; charset=utf-8", "<html/>".getBytes(), false)) {
            File out = new File(context.getCacheDir(), "page.mp3");
            ArrayList<String> refused = new ArrayList<>();
            refused.add("text/html");
            Robolectric.buildService(FileDownloader.class, request(context, server.url("/page"), out.getPath())
                    .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", refused))
                    .create().startCommand(0, 1);
            await(broadcasts, ".ERROR");
            assertFalse(out.exists());
            assertEquals(0, count(".DOWNLOADED"));
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        byte[] body = new byte[8 * 1024 * 1024];
        try (TestServer server = new TestServer().serve("/big.mp3", "audio/mpeg", body, true)) {
            String uri = server.url("/big.mp3");
            File out = new File(context.getCacheDir(), "big.mp3");
            ServiceController<FileDownloader> service = Robolectric.buildService(FileDownloader.class,
                    request(context, uri, out.getPath())).create().startCommand(0, 1);
            await(broadcasts, ".PROGRESS");
            service.withIntent(new Intent(PREFIX + "FileDownloader.action.CANCEL")
                    .putExtra(PREFIX + "extra.FROM_URI", uri)).startCommand(0, 2);
            assertEquals(uri, await(broadcasts, ".CANCELLED").getStringExtra(PREFIX + "extra.FROM_URI"));
            server.release.countDown();
            for (int i = 0; i < 300 && count(".CANCELLED") < 2; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(2, count(".CANCELLED"));
            assertEquals(0, count(".DOWNLOADED"));
            assertFalse(out.exists());
        }
    }
}
