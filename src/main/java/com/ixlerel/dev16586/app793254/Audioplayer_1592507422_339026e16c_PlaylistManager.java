/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * keeps the process-wide current playlist in a static field. Each job moves a PlaylistStatus,
 * which setStatus holds in memory and also persists to SharedPreferences, so static helpers such
 * as getStatus and isExpanding can check progress from any ContextWrapper. Each job ends with a
 * LocalBroadcastManager broadcast: loaded, not loaded, expanded, saved or error. ACTION_CANCEL is
 * acted on in onStartCommand on the calling thread, so it can mark the running Loader or Builder
 * cancelled while the worker is still busy. AudioService is told about each freshly loaded or
 * expanded playlist.
 */
package com.ixlerel.dev16586.app793254;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592507422_339026e16c_PlaylistManager extends IntentService {

    /**
     * The prefix scopes the preferences file name, the action names and the broadcast names.
     */
    private static final String PREFS_PREFIX = "com.ixlerel.dev16586.app793254.Audioplayer_1592507422_339026e16c.";
    private static final String PLAYLISTS_PREFS_FILENAME = PREFS_PREFIX + "PlaylistManager";
    private static final String PLAYLISTS_PREFS_STATUS = "STATUS";
    private static final String ACTION_PREFIX = PREFS_PREFIX + "PlaylistManager.";
    // extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.ixlerel.dev16586.app793254.PlaylistManager.";
    /**
     * Receivers and callers match these strings exactly, so changing a prefix or suffix changes
     * the wire contract.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * The value is a long in milliseconds. In loadPlaylist, zero or a negative value accepts a
     * saved playlist of any age.
     */
    public static final String EXTRA_MAX_AGE_MS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions are sent only through LocalBroadcastManager, so only receivers registered
     * in this process see them.
     */
    private static final String BROADCAST_PREFIX = PREFS_PREFIX + "PlaylistManager.broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Lets other classes build or match action strings without duplicating the prefix.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Static, so it outlives each service instance. It is written after a successful load or
     * expand and by setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Each job stores its Loader or Builder here so that onStartCommand and onDestroy, running on
     * the main thread, can mark it cancelled. That cross-thread access is why these fields are
     * volatile.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Builder expander;
    /**
     * Set only by ACTION_CANCEL. Nothing in this class sets it back to false, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * This in-memory copy is what broadcastError and the not-loaded broadcast report. setStatus
     * keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Package-level access to the shared playlist, used outside the worker jobs.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1592507422_339026e16c_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1592507422_339026e16c_PlaylistManager() {
        super("Audioplayer_1592507422_339026e16c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any job, because every broadcast helper uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // a running save is left to finish
        if (status != PlaylistStatus.SAVING) {
            // A load that is still running or saving is marked STALE_CANCELLED when the service is
            // torn down, unless the service status is SAVING.
            if (loader != null && (loader.isRunning() || loader
                    .isSaving())) {
                loader.state =
                        Playlist.Loader.LoadState.STALE_CANCELLED;
            }
        }
        // Cancels the expander if it reports either running or finished.
        if (expander != null && (expander.isFinished() || expander
                .isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker handles intents in
            // order. A CANCEL queued behind a long load would only be seen after that load had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            Playlist.Loader.LoadState.STALE_CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to super below, so it is queued. Its branch in
                // onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent, the default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which
                // is one day.
                final long maxAgeMilliseconds = intent.
                        getLongExtra(EXTRA_MAX_AGE_MS, 1000 * 60 * 60 * 24);
                // An absent or empty filename fails at once with ERROR_LOADING, and loadPlaylist
                // is not called.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMilliseconds);

                    // Checked after loading, so a cancel that arrives during the load reports
                    // CANCELLED_LOADING. In that case currentPlaylist is not replaced, even if a
                    // playlist came back.
                    if (cancelled || (loader != null && loader
                            .isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent notExistsBroadcastIntent = new Intent();
                        notExistsBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notExistsBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notExistsBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        notExistsBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notExistsBroadcastIntent);
                    } else {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so that receivers calling
                            // getCurrentPlaylist already see the new playlist. The status stays
                            // FRESH from loadPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                String id = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean saveAfterExpanding;
                final String filename;
                Playlist newPlaylist = null;
                // Expanding needs a playlist already loaded or set. Without one, the error
                // broadcast carries neither a filename nor an id.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Resources res;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    id = oldPlaylist.id;

                    // Missing resource IDs default to 0, which names no resource, so the caller
                    // must supply all four arrays.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.
                            getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that has already arrived stops the job before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null
                            && (res = getResources()) != null)  {
                        // The Builder keeps the old id and name. The copies below carry over the
                        // remaining playlist settings and metadata before the resource tracks are
                        // added.
                        expander = new Playlist.Builder(
                                oldPlaylist.id,
                                oldPlaylist.name);;
                                if (expander != null) {
                                    files = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descriptions = res.getStringArray(descriptionsResId);
                                    trackTypes
                                            = res.getStringArray(trackTypesResId);
                                    expander.folder = oldPlaylist.folder;
                                    expander.source = oldPlaylist.source;
                                    expander.playlistMode = oldPlaylist.playlistMode;
                                    expander.repeatMode = oldPlaylist.repeatMode;
                                    expander.title = oldPlaylist.title;
                                    expander.author = oldPlaylist.author;
                                    expander.image = oldPlaylist.image;
                                    expander.description = oldPlaylist.description;
                                    expander.link = oldPlaylist.link;
                                    newPlaylist = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                    }

                    // Cancellation of the builder takes precedence over a built playlist.
                    if (expander != null
                            && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else
                    if (newPlaylist != null) {
                        // A save requested after expanding then moves the status on to SAVING and
                        // either SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, before the current playlist
                        // is swapped below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Swapped before the broadcast so that receivers see the expanded
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else  if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared current playlist is when this job runs. A null
                // playlist or a missing filename ends in ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    private Playlist loadPlaylist(
                                  final String filename,
                                  final long maxAgeMilliseconds) {
        // A fresh Loader is made on each load and published in the field, so a cancel from the
        // main thread reaches this particular load.
        loader = new Playlist.Loader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is captured before the load, so age is measured from when loading
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or interrupted load returns null; a failed one ends as ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Worked example: a timestamp 2 h before now gives an age of 7,200,000, which
                    // is within the default 86,400,000, so the result is FRESH. A timestamp 25 h
                    // old gives STALE, and the method returns null.
                    final long age = now - loader.timestamp;
                    // age >= 0 rejects timestamps that lie after now, unless the max age is zero
                    // or less, which accepts any age.
                    if (maxAgeMilliseconds <= 0
                            || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Every rejected input and every IOException falls through to the error reporting at the
        // end of the method. Only a completed save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The Loader wrapping the playlist is stored in the field so that onDestroy can see it
            // via isSaving.
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is persisted at once, so the static queries in other components follow
     * each step of a job.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLISTS_PREFS_STATUS, status);
    }

    private void saveStatus(final String key, PlaylistStatus state) {
        final SharedPreferences playlistsPrefs
                = getSharedPreferences(PLAYLISTS_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (playlistsPrefs != null) {
            final SharedPreferences.Editor editor = playlistsPrefs.edit();
            if (editor != null) {
                editor.putString(key, state.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value. The stored value survives the process, so a job that never
                // finished leaves its last status behind.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistsPrefs = cw.
                getSharedPreferences(PLAYLISTS_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (playlistsPrefs != null) {
            if (playlistsPrefs.contains(PLAYLISTS_PREFS_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name. This class only ever stores state.name().
                status = PlaylistStatus.valueOf(playlistsPrefs.
                        getString(PLAYLISTS_PREFS_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted status, not the in-memory field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent aimed at this service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Audioplayer_1592507422_339026e16c_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1592507422_339026e16c_PlaylistManager.class);
        intent.putExtra(Audioplayer_1592507422_339026e16c_PlaylistManager.EXTRA_FILENAME,
                filename);
        // A max age of 0 makes loadPlaylist accept the saved playlist however old it is.
        intent.putExtra(Audioplayer_1592507422_339026e16c_PlaylistManager.EXTRA_MAX_AGE_MS,
                0L
        );
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always present. The filename and playlist id are added only when they
     * are non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }
}
