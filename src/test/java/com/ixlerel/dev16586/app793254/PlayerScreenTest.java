/*
 * Runs each test once for each of three players. Each player comes with its expected screen title
 * and its track titles in playlist order, the last always a live stream. The player is launched
 * before every test, and each test then drives it as a user would, through rows, buttons, the seek
 * bar, and the options and context menus. Results are checked on the AudioService, the screen's
 * views, toasts, dialogs, shared preferences, content-resolver inserts and RingtoneManager. Track
 * info is covered for bundled tracks, live streams with and without a status page, and across a
 * recreation. Setting sounds covers the write-settings and storage-permission steps.
 */
package com.ixlerel.dev16586.app793254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/** Each player's jobs, from its launcher entry, as a user reaches them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest extends ScreenDriver {
    /**
     * Each row gives the player name, its expected title and its track titles. The {0} name shows
     * the player in test reports.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1592507420_e62f2e0c30", "Podcast", new String[] {"Morning", "Episode 1", "Episode 2", "Live Radio"}},
            {"Audioplayer_1592507425_d2fd2ac4df", "Water Songs", new String[] {"River", "Rain", "Live Radio"}},
            {"Audioplayer_1594925157_25f23ce048", "Radio and Web", new String[] {"Downloadable Song", "Evening", "Live Radio"}},
        });
    }

    final String player;
    final String title;
    final String[] tracks;
    public PlayerScreenTest(String player, String title, String[] tracks) {
        this.player = player;
        this.title = title;
        this.tracks = tracks;
    }

    @Before
    public void launch() throws Exception {
        // Runs before every test, so each one starts on a freshly launched player with nothing
        // playing.
        launch(player);
    }

    @Test
    public void opensWithItsPlaylistAndControls() {
        assertEquals(title, screen.getTitle().toString());
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        assertEquals(tracks.length, adapter.getItemCount());
        for (int i = 0; i < tracks.length; i++) {
            // Reads each row's title view, so this checks what is shown rather than the adapter's
            // data.
            assertEquals(tracks[i], ((TextView) row(i).findViewById(R.id.title_text)).getText().toString());
        }
        assertEquals("No track", text(R.id.track_title));
        // Nothing is loaded yet, so the title shows No track and the total time 0:00.
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsAct() throws Exception {
        row(0).performClick();
        settle();
        assertTrue(audio().isPlaying());
        assertEquals(tracks[0], text(R.id.track_title));
        // While a track plays, the pause button takes the play button's place.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(audio().isPaused());
        View time = screen.findViewById(R.id.time_current);
        // The current-time view is read after 500 ms of main-looper time and again after another
        // 500 ms. The two visibilities must differ, so while paused that view changes on a timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());

        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        // next and prev are checked by the service's now-playing text, which must move to the
        // second track and back to the first.
        assertEquals(tracks[1], audio().getNowPlayingText());
        click(R.id.prev);
        assertEquals(tracks[0], audio().getNowPlayingText());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Seeks to 2000 ms. The position must fall in [2000, 3000), and the label shows whole
        // seconds as m:ss, here 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        settle();
        assertTrue(audio().getCurrentPosition() >= 2000 && audio().getCurrentPosition() < 3000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreStoredAndApplied() throws Exception {
        row(0).performClick();
        settle();
        // The first shuffle tap turns shuffle on, and the first repeat tap gives ONE_TRACK. Both
        // confirm with a toast. The menu items then set a mode directly.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio().getPlaylistMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        // The repeat mode is stored by its enum name under REPEAT_MODE, in the preferences file
        // named after the activity class.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.ixlerel.dev16586.app793254.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio().getPlaylistMode());
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToTheTrack() throws Exception {
        // The share item is present before any track plays. After the second track is tapped,
        // sharing starts ACTION_SEND whose text begins with Listening to and the title.
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        row(1).performClick();
        settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + tracks[1]));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        // Stop leaves the service stopped and the title back at No track.
        assertTrue(audio().isStopped());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // The device's part: the tags MediaMetadataRetriever finds in the bundled track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // With the transform in place, the key of any descriptor source is asset, so this one key
        // covers whichever bundled track is opened.
        DataSource asset = DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Light");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        int bundled = 0;
        // Walks the adapter to the first item whose isAsset is true. The loop relies on each
        // player having one.
        while (!((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(bundled)).isAsset()) {
            bundled++;
        }
        contextMenu(bundled, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(tracks[bundled], title(info));
        assertEquals("The Test Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2019", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // A bundled track has no stream status, so that row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoBeingReadComesBackAfterARecreation() throws Exception {
        int bundled = 0;
        while (!((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(bundled)).isAsset()) {
            bundled++;
        }
        pick(bundled, R.string.audio_context_menu_track_info);
        // The activity is recreated right after the info action is picked, before settle, while
        // the track info is still being read.
        controller.recreate();
        screen = controller.get();
        // Android's part: it shows the managed progress dialog (3) again, which Robolectric skips.
        screen.showDialog(3);
        settle();
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog must belong to the new activity, not the destroyed one.
        assertTrue(info.isShowing() && info.getOwnerActivity() == screen);
        assertEquals(tracks[bundled], title(info));
    }

    // Robolectric prepares a managed dialog only when it creates it, so each info dialog is the
    // screen's first.
    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        // In every parameter row the live stream is the last track.
        int live = tracks.length - 1;
        contextMenu(live, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        // Waits up to 100 settles for the status row, fetching the latest dialog each round.
        for (int i = 0; i < 100 && info.findViewById(R.id.shoutcast_text) == null; i++) {
            settle();
            info = ShadowDialog.getLatestDialog();
        }
        assertTrue(info.isShowing());
        String stream = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stream, stream.startsWith("The stream is online"));
        assertTrue(stream, stream.contains("Listeners: 3 (5 unique)"));
        // The title only has to start with the track name, because the stream's current song may
        // follow it, as FourthPlayerTest shows.
        assertTrue(title(info).startsWith(tracks[live]));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        int live = tracks.length - 1;
        AtomicInteger asked = new AtomicInteger();
        // A handler on /7.html answers 404 with no body (length -1) and counts each request it
        // gets.
        try (TestServer radio = new TestServer()) {
            radio.server.createContext("/7.html", exchange -> {
                asked.incrementAndGet();
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
            ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(live)).uri = radio.url("/live");
            contextMenu(live, R.string.audio_context_menu_track_info);
            Dialog info = ShadowDialog.getLatestDialog();
            for (int i = 0; i < 100 && info.findViewById(R.id.title_text) == null; i++) {
                settle();
                info = ShadowDialog.getLatestDialog();
            }
            assertEquals(tracks[live], title(info));
            // Without a status page, the dialog shows the plain track name and hides the status
            // row.
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();
            // Opening the info again must show the same dialog object. The server must have been
            // asked only once, so a missing status page is not requested again.
            contextMenu(live, R.string.audio_context_menu_track_info);
            assertTrue(info.isShowing());
            assertEquals(1, asked.get());
        }
    }

    /** Picks a sound entry and answers the write-settings step as a user allowing it. */
    void setSound(int index, int entry) throws InterruptedException {
        // External storage is reported as mounted before the menu action picks the sound.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        contextMenu(index, entry);
        // Runs only while the app cannot write system settings. It accepts the rationale dialog,
        // checks that the settings screen was requested, grants OP_WRITE_SETTINGS through
        // AppOpsManager so canWrite turns true, and returns RESULT_OK as a user coming back. Once
        // granted, later calls skip this block.
        if (!android.provider.Settings.System.canWrite(host.app)) {
            AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
            rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            shadowOf(host.app.getSystemService(android.app.AppOpsManager.class)).setMode(
                    android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                    host.app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        }
        settle();
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationOrAlarmSound() throws Exception {
        // Listens for both outcomes. await below waits only for RINGTONE_SET.
        host.listen("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Sets the first track as ringtone, notification and alarm sound in turn. Each must become
        // the default for its type.
        for (int i = 0; i < 3; i++) {
            setSound(0, entries[i]);
            // The storage permission is handled only on the first pass, since once granted it
            // stays granted.
            if (i == 0) {
                // The user allows storage; the system asks only for what the package requests.
                ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
                // The requested permission must be one the package declares.
                assertTrue(Arrays.asList(host.app.getPackageManager().getPackageInfo(host.app.getPackageName(),
                        PackageManager.GET_PERMISSIONS).requestedPermissions).contains(request.requestedPermissions[0]));
                shadowOf(host.app).grantPermissions(request.requestedPermissions);
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[] {PackageManager.PERMISSION_GRANTED});
                settle();
            }
            Intent set = host.await("SetRingtoneService.RINGTONE_SET");
            // The URI in the broadcast must equal the default that RingtoneManager now returns for
            // that type.
            assertEquals(set.getParcelableExtra(Host.PREFIX + "SetRingtoneService.RINGTONE_URI"),
                    RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
        }
        // Inserts come one per pass, so the third is the alarm pass. Its values carry the first
        // track's title and IS_ALARM.
        ContentValues stored = shadowOf(host.app.getContentResolver()).getInsertStatements().get(2).getContentValues();
        assertEquals(tracks[0], stored.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(stored.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));

        setSound(tracks.length - 1, R.string.audio_context_menu_notification_sound);
        // A live stream is refused with a toast.
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedStoragePermissionSetsNoSound() throws Exception {
        shadowOf(host.app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setSound(0, R.string.audio_context_menu_alarm_sound);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Answers the storage request with a denial, passing the request code 3 back.
        screen.onRequestPermissionsResult(3, asked, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // A denied permission must leave no default alarm and no inserted row.
        assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void leavingAndComingBackKeepsModesStateAndTrackInfo() throws Exception {
        // Starts playback with shuffle on and the track info open. A recreation must keep playing,
        // the title, the shuffle mode and the info dialog.
        row(0).performClick();
        settle();
        click(R.id.indicator_shuffle);
        contextMenu(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        settle();
        assertTrue(audio().isPlaying());
        assertEquals(tracks[0], text(R.id.track_title));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio().getPlaylistMode());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(tracks[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        info.dismiss();

        // Leaves and returns without a recreation. The playlist and the current title must both
        // survive.
        controller.pause().stop();
        controller.restart().start().resume();
        settle();
        assertEquals(tracks.length, list().getAdapter().getItemCount());
        assertEquals(tracks[0], text(R.id.track_title));
    }
}
