/*
 * Tests one more player, launched before each test, through its screen. A tapped track plays, and
 * the pause, next, seek bar and stop controls act on it. The track-info dialog, shown as managed
 * dialog 3, lists tags for a bundled track, the server status for a live stream, and only title
 * and description for a track that cannot be read. Without a track it gives a toast instead.
 * Shadow data sources and shadow metadata supply the tags the device would read.
 */
package com.ixlerel.dev16586.app793254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player written for its track-info callbacks and its PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class FourthPlayerTest extends ScreenDriver {
    /**
     * Titles in playlist order. Index 3 is the live stream that the status test opens.
     */
    static final String[] TRACKS = {"Sunrise", "Episode 1", "Episode 2", "Live Radio"};

    @Before
    public void start() throws Exception {
        launch("Audioplayer_1592507422_339026e16c");
    }

    /**
     * Reads the adapter's item rather than the row view, so a test sees, and can change, the
     * AudioItem the player itself uses.
     */
    AudioItem item(int index) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(index);
    }

    /**
     * The info may not be built when the menu action returns. This retries settle up to 100 times
     * until the latest dialog has a title_text view, fetching the latest dialog each round since a
     * new one may have replaced it. It then asserts that dialog is showing.
     */
    Dialog awaitInfo() throws InterruptedException {
        Dialog info = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && info.findViewById(R.id.title_text) == null; i++) {
            settle();
            info = ShadowDialog.getLatestDialog();
        }
        assertTrue(info.isShowing());
        return info;
    }

    @Test
    public void opensWithItsPlaylistAndPlaysATappedTrack() throws Exception {
        assertEquals("Sunrise Mix", screen.getTitle().toString());
        assertEquals(TRACKS.length, list().getAdapter().getItemCount());
        for (int i = 0; i < TRACKS.length; i++) {
            assertEquals(TRACKS[i], item(i).title);
        }
        row(0).performClick();
        settle();
        assertTrue(audio().isPlaying());
        assertEquals("Sunrise", text(R.id.track_title));
        click(R.id.pause);
        // Pausing swaps the controls, so the play button must be visible again.
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Episode 1", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. The position should
        // then land between 1000 and 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        settle();
        assertTrue(audio().getCurrentPosition() >= 1000 && audio().getCurrentPosition() < 2000);
        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsABundledTracksTags() throws Exception {
        // Every file-descriptor source maps to the key asset, so the artist added below is
        // returned for any track opened by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Duo");
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = awaitInfo();
        assertEquals("Sunrise", PlayerScreenTest.title(info));
        assertEquals("Dawn Duo", ((android.widget.TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // No year was added, so the year row is expected hidden.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        contextMenu(3, R.string.audio_context_menu_track_info);
        Dialog info = awaitInfo();
        // A live stream's title ends with the song the stream reports, and the status row is
        // shown.
        assertTrue(PlayerScreenTest.title(info).endsWith("Live Song - Radio Band"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anUnreadableTrackShowsItsTitleAndDescription() throws Exception {
        // Points the first item at a file that is not there, so the dialog must show only the
        // title and description.
        item(0).uri = "missing.mp3";
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = awaitInfo();
        assertEquals("Sunrise", PlayerScreenTest.title(info));
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoWithoutATrackIsAnError() throws Exception {
        // Asks for the info dialog directly before any track is chosen. The expected answer is an
        // error toast.
        screen.showDialog(3);
        settle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
