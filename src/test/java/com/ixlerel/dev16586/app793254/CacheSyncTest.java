/*
 * Downloads one playlist track through AudioCacheService, then takes the player through leaving
 * and coming back twice. After the first return the cached file must still count as cached. After
 * the file is deleted behind the cache's back, the next return must drop it. Each parameter pair
 * names a player and the playlist index of a track it can download.
 */
package com.ixlerel.dev16586.app793254;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/** A player's cache sync, run each time the player comes back, keeps what the cache holds. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheSyncTest extends ScreenDriver {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1592507420_e62f2e0c30", 1},
            {"Audioplayer_1594925157_25f23ce048", 0},
        });
    }

    final String player;
    final int downloadable;
    public CacheSyncTest(String player, int downloadable) {
        this.player = player;
        this.downloadable = downloadable;
    }

    /**
     * Runs the activity through pause, stop, restart, start and resume, the lifecycle of leaving
     * and returning, so the player's return path runs before settle.
     */
    void comeBack() throws InterruptedException {
        controller.pause().stop();
        controller.restart().start().resume();
        settle();
    }

    @Test
    public void aDownloadedTrackStaysCachedWhenThePlayerComesBack() throws Exception {
        launch(player);
        // Registered before the download starts, so the DOWNLOADED broadcast is kept when it
        // arrives.
        host.listen("AudioCache.broadcast.DOWNLOADED");
        String uri = ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(downloadable)).uri;
        host.app.startService(new Intent(Host.PREFIX + "AudioCache.action.DOWNLOAD")
                .setClass(host.app, AudioCacheService.class).putExtra(Host.PREFIX + "extra.FROM_URI", uri));
        host.await(".DOWNLOADED");
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The path is taken before the first return so the same file can be deleted later.
        File file = new File(cache.getFilePath(uri));
        comeBack();
        assertTrue(cache.isCached(uri) && file.exists());

        // Deleting the file without telling the cache leaves only the return path to notice it is
        // gone.
        assertTrue(file.delete());
        comeBack();
        assertFalse(cache.isCached(uri));
    }
}
