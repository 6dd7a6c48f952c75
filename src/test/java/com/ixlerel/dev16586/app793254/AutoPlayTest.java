/*
 * Runs one check for each listed player. The player is launched with the AutoPlayTrack extra set
 * to 1, so it should already be playing the second playlist entry. After the activity is recreated
 * it should still be playing from at least the position reached before, and not start the track
 * again.
 */
package com.ixlerel.dev16586.app793254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/** A player launched to play a track plays it once: turning the screen does not start it again. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AutoPlayTest extends ScreenDriver {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][] {{"Audioplayer_1592507420_e62f2e0c30"},
            {"Audioplayer_1592507425_d2fd2ac4df"}, {"Audioplayer_1594925157_25f23ce048"}});
    }

    final String player;
    public AutoPlayTest(String player) {
        this.player = player;
    }

    @Test
    public void theRequestedTrackPlaysOnceAcrossARecreation() throws Exception {
        // Index 1 picks the second playlist entry, which the current-index assertion below checks.
        extras.putExtra("AutoPlayTrack", 1);
        launch(player);
        assertTrue(audio().isPlaying());
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        audio().seekTo(2000);
        controller.recreate();
        screen = controller.get();
        settle();
        assertTrue(audio().isPlaying());
        // A fresh start of the track would report a position under 2000 ms, so this catches a
        // second start.
        assertTrue(audio().getCurrentPosition() >= 2000);
    }
}
