/*
 * Robolectric tests of AudioService bound through its LocalBinder, with ShadowMediaPlayer making
 * every source a 3-second track. The playlist holds an asset, a URL and a live stream. The tests
 * send play, pause, next, previous and stop as start intents, read the resulting broadcasts
 * through Host, and advance the main looper's clock so that tracks play and end. They cover the
 * foreground notification, position broadcasts, repeat and shuffle modes, and a source that fails
 * to open.
 */
package com.ixlerel.dev16586.app793254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String PREFIX = Host.PREFIX;
    final Host host = new Host().listen("broadcast.STATE_CHANGED", "broadcast.ERROR",
            "broadcast.NOW_PLAYING_TEXT_CHANGED", "broadcast.TRACK_CHANGED", "broadcast.POSITION_CHANGED");
    AudioService service;

    @Before
    public void bind() {
        // The device's part: every source is a playable 3 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        host.services.put(AudioService.class.getName(), controller);
        service = (AudioService) ((LocalBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
        // The builder's first argument is the screen class that the notification tap opens, as the
        // first test checks.
        Playlist.Builder builder = new Playlist.Builder(PREFIX + "Audioplayer_1592507425_d2fd2ac4df", "p.json");
        builder.folder = "Audioplayer_1592507425_d2fd2ac4df/playlist_2";
        // The four arrays run in parallel, one entry per track: uris, titles, descriptions and
        // kinds. The live stream's title is empty.
        service.setPlaylist(builder.addTracks(
                new String[] {"river.mp3", "http://localhost:8642/song.mp3", "http://localhost:8642/live"},
                new String[] {"River", "Song", ""}, new String[] {"", "", ""},
                new String[] {"asset", "url", "live"}).build());
    }

    @After
    public void stop() {
        host.close();
    }

    void send(String action, int index) {
        host.app.startService(new Intent(action).setClass(host.app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index));
        // Pumping runs the service's handling of the intent before the test looks at its state;
        // actions that need no track are sent with index -1.
        host.pump();
    }

    /**
     * Returns the state text of a STATE_CHANGED broadcast, waiting for one if needed.
     */
    String lastState() throws InterruptedException {
        return host.await("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE");
    }

    @Test
    public void playsPausesResumesSkipsAndStops() throws Exception {
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertEquals("Song", service.getNowPlayingText());
        // Track 1 is a URL, so the service reports that it is streaming.
        assertTrue(service.isStreaming());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Song", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PREFIX + "Audioplayer_1592507425_d2fd2ac4df", tap.getComponent().getClassName());

        // Advancing 1.5 s moves the 3 s track past 1000 ms before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 1000);
        // Playing the same index again resumes instead of restarting, so the position does not go
        // back.
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertTrue(service.getCurrentPosition() >= pausedAt);
        // Clearing the list first shows that exactly one POSITION_CHANGED arrives during a second
        // of play.
        host.broadcasts.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, host.count("POSITION_CHANGED"));
        // A seek is broadcast with the new position in SEEK_POSITION.
        service.seekTo(200);
        assertEquals(200, host.await("POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));

        send(service.getNextAction(), -1);
        // Next from track 1 reaches the live stream, and its empty title makes the now-playing
        // text fall back to its uri.
        assertEquals("http://localhost:8642/live", service.getCurrentItem().uri);
        assertEquals("http://localhost:8642/live", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // Stop leaves no current item and takes the service out of the foreground.
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackThatEndsFollowsTheRepeatMode() throws Exception {
        // With ALL_TRACKS, the end of the last track at index 2 wraps to index 0 and playing goes
        // on; 3.5 s is enough for the 3 s track to end.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK replays the track when it ends, so the index stays at 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // With OFF, the end of the last track stops playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceThenEnds() {
        // Works on the playlist directly, without playing anything.
        Playlist playlist = service.getPlaylist();
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 3; i++) {
            // In shuffle, three TRACK_ENDED advances land on each of the three tracks once.
            assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
            seen[playlist.getCurrentIndex()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        // Once every track has been played, an automatic advance fails, but a MANUAL advance still
        // succeeds.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void aFailingSourceIsAnError() throws Exception {
        // Makes setting the song's source throw IOException in the shadow player.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8642/song.mp3"), new IOException("gone"));
        send(service.getPlayAction(), 1);
        // The failure produces a generic message, leaves the service stopped and counts one retry.
        assertEquals("An unexpected error occurred", host.await("broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertEquals(1, service.retryCount);
    }
}
