/*
 * Runs the same playlist scenarios against four per-player playlist managers. Each is wrapped in a
 * Manager that holds its service class, its action prefix and its static setter, getter and status
 * reader, whatever names that class gives them. Before every test the local media server is
 * started and the host listens for each manager's five broadcasts. A test sets the manager's
 * static playlist, starts its service with an explicit intent, waits for a broadcast, and then
 * reads the outcome back through the getter or the status reader.
 */
package com.ixlerel.dev16586.app793254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras go to every manager under this one key prefix, while action and broadcast names are
     * built from each manager's own prefix.
     */
    static final String EXTRA = "com.ixlerel.dev16586.app793254.PlaylistManager.extra.";
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own Host, which
     * stop closes.
     */
    final Host host = new Host();

    /** One manager's entry points, as its player calls them. */
    static final class Manager {
        /**
         * The service class that intent() targets, so an intent reaches this manager and no other.
         */
        final Class<?> type;
        /**
         * Action prefix as the class reports it; it must begin with Host.PREFIX, because
         * broadcast() drops that many leading characters.
         */
        final String prefix;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        /**
         * Reads the manager's saved-playlist status from a context; the tests pass host.app.
         */
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<?> type, String prefix, Consumer<Playlist> set, Supplier<Playlist> get,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.prefix = prefix;
            this.set = set;
            this.get = get;
            this.status = status;
        }

        /**
         * A broadcast name is the action prefix minus Host.PREFIX, then "broadcast.", then the
         * name: a prefix of Host.PREFIX followed by "P." gives "P.broadcast.ERROR". Only the
         * length of Host.PREFIX is used, so a prefix that does not start with it yields a wrong
         * name, or an exception if it is shorter.
         */
        String broadcast(String name) {
            return prefix.substring(Host.PREFIX.length()) + "broadcast." + name;
        }
    }

    /**
     * The four classes name the same entry points differently (setPlaylist or setCurrentPlaylist;
     * getStatus, loadStatus or readStatus), so method references give them one shape and the tests
     * can loop over this array; the stale-file test uses only the first entry.
     */
    static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1592507420_e62f2e0c30_PlaylistManager.class,
                Audioplayer_1592507420_e62f2e0c30_PlaylistManager.getActionPrefix(),
                Audioplayer_1592507420_e62f2e0c30_PlaylistManager::setPlaylist,
                Audioplayer_1592507420_e62f2e0c30_PlaylistManager::getPlaylist,
                Audioplayer_1592507420_e62f2e0c30_PlaylistManager::getStatus),
        new Manager(Audioplayer_1592507422_339026e16c_PlaylistManager.class,
                Audioplayer_1592507422_339026e16c_PlaylistManager.getActionPrefix(),
                Audioplayer_1592507422_339026e16c_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1592507422_339026e16c_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1592507422_339026e16c_PlaylistManager::getStatus),
        new Manager(Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.class,
                Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.getActionPrefix(),
                Audioplayer_1592507425_d2fd2ac4df_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1592507425_d2fd2ac4df_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1592507425_d2fd2ac4df_PlaylistManager::loadStatus),
        new Manager(Audioplayer_1594925157_25f23ce048_PlaylistManager.class,
                Audioplayer_1594925157_25f23ce048_PlaylistManager.getActionPrefix(),
                Audioplayer_1594925157_25f23ce048_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1594925157_25f23ce048_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1594925157_25f23ce048_PlaylistManager::readStatus),
    };

    @Before
    public void serve() throws Exception {
        // Only the first call starts the server, so running this before every test costs nothing;
        // the remote URIs asserted below point at it.
        LocalMediaServer.start(new File("stubs/www"));
        // Listening is registered for every broadcast the tests later await or count, before any
        // intent is sent.
        for (Manager m : MANAGERS) {
            host.listen(m.broadcast("PLAYLIST_LOADED"), m.broadcast("PLAYLIST_NOT_LOADED"),
                    m.broadcast("PLAYLIST_EXPANDED"), m.broadcast("PLAYLIST_SAVED"), m.broadcast("ERROR"));
        }
    }

    @After
    public void stop() {
        host.close();
    }

    Intent intent(Manager m, String action) {
        // setClass sends the intent to this manager's service, and the action is the prefix plus
        // "action." plus a name such as LOAD, SAVE, EXPAND or CANCEL.
        return new Intent(m.prefix + "action." + action).setClass(host.app, m.type);
    }

    Intent expand(Manager m, String filename) {
        // Every manager gets the first player's four track arrays, so the same tracks come back
        // each time and one set of assertions covers all four. SAVE_AFTER_EXPANDING is why the
        // tests await PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return intent(m, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1592507420_e62f2e0c30_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1592507420_e62f2e0c30_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592507420_e62f2e0c30_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1592507420_e62f2e0c30_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    static Playlist base() {
        // Builds a new playlist on each call, so no scenario shares an instance; the folder and
        // the SHUFFLE and ALL_TRACKS modes are what the expanded and loaded lists are checked to
        // keep.
        Playlist.Builder builder = new Playlist.Builder("player", "player.json");
        builder.folder = "Audioplayer_1592507420_e62f2e0c30/playlist_0";
        builder.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsBack() throws Exception {
        AudioService audio = host.service(AudioService.class);
        for (Manager m : MANAGERS) {
            m.set.accept(base());
            // The player service must start with no list, so that the assertSame below shows the
            // expanded list was handed to it.
            audio.setPlaylist(null);
            host.app.startService(expand(m, "expanded.json"));
            host.await(m.broadcast("PLAYLIST_EXPANDED"));
            Playlist expanded = m.get.get();
            // A running player service with no list takes the expanded one.
            assertSame(expanded, audio.getPlaylist());
            // Index 0 stays a plain file name, while index 2 is a remote episode served by the
            // local media server, with its own title alongside the list's title, author and image.
            assertEquals(4, expanded.size());
            assertEquals("morning.mp3", expanded.getUri(0));
            assertEquals("http://localhost:8642/episode2.mp3", expanded.getUri(2));
            assertEquals("Episode 2", expanded.getItem(2).title);
            assertEquals("The Test Podcast", expanded.title);
            assertEquals("Podcast Host", expanded.author);
            assertEquals("http://localhost:8642/cover.png", expanded.image);
            assertEquals("Audioplayer_1592507420_e62f2e0c30/playlist_0", expanded.folder);
            host.await(m.broadcast("PLAYLIST_SAVED"));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));

            // Moving the current index to 2 before saving lets the load check that the position
            // survives the file, not only the tracks.
            expanded.setCurrentIndex(2);
            host.app.startService(intent(m, "SAVE").putExtra(EXTRA + "FILENAME", "current.json"));
            host.await(m.broadcast("PLAYLIST_SAVED"));
            // With the static list cleared, the list that comes back can only have been read from
            // current.json.
            m.set.accept(null);
            host.app.startService(intent(m, "LOAD").putExtra(EXTRA + "FILENAME", "current.json"));
            host.await(m.broadcast("PLAYLIST_LOADED"));
            Playlist loaded = m.get.get();
            // The tracks and their shuffled order must both come back as they were saved.
            assertTrue(loaded.isSameList(expanded) && loaded.hasSameOrder(expanded));
            assertEquals(2, loaded.getCurrentIndex());
            assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));

            // A missing file answers with PLAYLIST_NOT_LOADED; host.await hands back that
            // broadcast intent, so its STATUS extra can be read.
            host.app.startService(intent(m, "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
            assertEquals("NOT_FOUND", host.await(m.broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void anOldFileIsStaleAndABrokenOneAnError() throws Exception {
        Manager m = MANAGERS[0];
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("old.json"))) {
            // The playlist's JSON is wrapped with a timestamp two days back: 2 × 86400000 ms =
            // 172800000 ms before now.
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)
                    + ",\"playlist\":" + base().toJson() + "}").getBytes());
        }
        // The maximum age is one day, 86400000 ms, so the two-day-old file is expected to be
        // rejected as STALE.
        host.app.startService(intent(m, "LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("STALE", host.await(m.broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("broken.json"))) {
            out.write("not json".getBytes());
        }
        // No maximum age is sent here, so the failure can only come from content that is not JSON.
        host.app.startService(intent(m, "LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        host.await(m.broadcast("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(host.app));
    }

    @Test
    public void cancelEndsTheNextExpansion() throws Exception {
        for (Manager m : MANAGERS) {
            m.set.accept(base());
            // CANCEL goes out before EXPAND; the test expects it to end the expansion that
            // follows.
            host.app.startService(intent(m, "CANCEL"));
            host.app.startService(expand(m, "cancelled.json"));
            // Queued behind the expansion: its answer shows that the expansion has ended.
            host.app.startService(intent(m, "SAVE").putExtra(EXTRA + "FILENAME", "after.json"));
            host.await(m.broadcast("PLAYLIST_SAVED"));
            // Broadcast names differ per manager, so this count of exactly one ERROR covers only
            // the current manager.
            assertEquals(1, host.count(m.broadcast("ERROR")));
            assertEquals("CANCELLED_EXPANDING", host.await(m.broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(0, host.count("PLAYLIST_EXPANDED"));
        // The save that SAVE_AFTER_EXPANDING would have made never happened.
        assertFalse(host.app.getFileStreamPath("cancelled.json").exists());
    }
}
