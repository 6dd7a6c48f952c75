/*
 * Runs once for each feed-backed player. It launches the screen, taps row 2 to play that episode
 * and presses the refresh menu item. It then settles until the refresh ends and the player holds a
 * new list, and checks that the same episode still plays and that next moves on past it.
 */
package com.ixlerel.dev16586.app793254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/** Refresh, in the players whose lists come from a feed, while a feed episode plays. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RefreshTest extends ScreenDriver {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        // Each row is one run's constructor argument, and the run is named after the player.
        return Arrays.asList(new Object[][] {{"Audioplayer_1592507420_e62f2e0c30"}, {"Audioplayer_1592507422_339026e16c"}});
    }

    final String player;
    public RefreshTest(String player) {
        this.player = player;
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingEpisode() throws Exception {
        launch(player);
        row(2).performClick();
        settle();
        Playlist before = audio().getPlaylist();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Stops once the refresh action view has collapsed and the service holds a different list,
        // or after 100 rounds; each settle sleeps 30 × 10 ms, so the cap is at least 30 s.
        for (int i = 0; i < 100 && (refresh.isActionViewExpanded() || audio().getPlaylist() == before); i++) {
            settle();
        }
        assertTrue(host.app.getFileStreamPath(player + "_playlist.json").exists());
        // In the new list, row 2 shows as activated, marking it as the one playing.
        assertTrue(audio().getPlaylist() != before && row(2).isActivated());
        assertTrue(audio().isPlaying());
        assertEquals("Episode 2", audio().getCurrentItem().title);
        click(R.id.next);
        assertEquals("Live Radio", audio().getCurrentItem().title);
    }
}
