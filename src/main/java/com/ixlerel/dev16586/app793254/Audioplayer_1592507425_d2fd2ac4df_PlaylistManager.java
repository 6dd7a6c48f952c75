/*
 * Runs playlist load, expand and save jobs as an IntentService, with each request's action
 * choosing a branch in onHandleIntent on the worker thread, one intent at a time. Results go out
 * as local broadcasts that carry a filename, a playlist id or a status name. Loaded and expanded
 * playlists are passed to AudioService and stored in the static currentPlaylist, which later
 * expand and save requests read. Progress is recorded through setStatus, both in a volatile field
 * and in private SharedPreferences, so the static helpers can check it from other components.
 * Cancellation arrives through onStartCommand on the main thread and reaches the running loader or
 * builder through shared volatile fields.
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

public class Audioplayer_1592507425_d2fd2ac4df_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names are built on this prefix, which getActionPrefix returns; the
	 * extras use a separate prefix without the class segment.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev16586.app793254.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev16586.app793254.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev16586.app793254.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev16586.app793254.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev16586.app793254.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev16586.app793254.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixlerel.dev16586.app793254.PlaylistManager.extra.STATUS";

    /**
     * These go through LocalBroadcastManager, so only receivers in this process get them, and each
     * one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private LocalBroadcastManager broadcaster;

	private static final String PREF_STATUS = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy mark or cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Builder builder;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this service
	 * instance, and later load or expand intents handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, whose name the broadcast helpers put in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reference to the current playlist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1592507425_d2fd2ac4df_PlaylistManager() {
		super(Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Set current playlist reference.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Get current playlist reference.
	 * 
	 * @return current playlist reference.
	 */
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so only a load that is running or
		// saving under another status is marked stale.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
				&& (loader.isRunning()
					|| loader.isSaving())) {
				loader.state = Playlist.Loader.LoadState.STALE_CANCELLED;
			}
		}

		// The builder is cancelled whatever the status, including during a save that follows an
		// expand.
		if (builder != null
			&& (builder.isRunning()
				|| builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier intent is still in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

			    if (loader != null) {
			        loader.state = Playlist.Loader.LoadState.STALE_CANCELLED;
			    }

			    if (builder != null) {
			        builder.cancel();
                }

				// stopSelf ends the service, so onDestroy repeats the cleanup for anything still
				// running.
				this.stopSelf();
			}
		}

		// The cancel intent is still passed on and queued; when it reaches onHandleIntent, nothing
		// is done.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives 86400000 ms, which is 24 hours; a value of 0 or less turns
				// the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (filename == null
					|| ""
						.equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					return;
				}

				final Playlist freshPlaylist = loadFromFile(filename, maxAgeMillisecs);

				// Checked after loadFromFile returns, because a cancel can land at any point
				// during the load. AudioService.onPlaylistLoaded may already have run, yet this
				// still reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
				if (cancelled
					|| (loader != null
						&& loader.isCancelled())
					|| (builder != null
						&& builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
					return;
				}

				if (freshPlaylist != null) {
					onPlaylistLoaded(freshPlaylist, filename);
					return;
				}

				// Stale, missing and failed loads all end here; the status name in the broadcast
				// lets receivers tell them apart.
				onPlaylistNotLoaded(filename);
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so a setCurrentPlaylist call during the build cannot
				// swap the source.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
					return;
				}

				final String playlistId = sourcePlaylist.id;
				// A missing id extra becomes 0, which is not a valid resource id, so
				// getStringArray would throw Resources.NotFoundException; all four must be
				// supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off here. For example, a null filename with
				// the flag true passes, and savePlaylist then ends with ERROR_SAVING.
				final boolean saveAfterExpanding = (!("".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that onStartCommand or onDestroy can cancel
							// it mid-build; metadata comes from the source playlist and tracks
							// come from the four resource arrays.
							builder = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.name);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.folder = sourcePlaylist.folder;
								builder.source = sourcePlaylist.source;
								builder.playlistMode = sourcePlaylist.playlistMode;
								builder.repeatMode = sourcePlaylist.repeatMode;
								builder.title = sourcePlaylist.title;
								builder.author = sourcePlaylist.author;
								builder.image = sourcePlaylist.image;
								builder.description = sourcePlaylist.description;
								builder.link = sourcePlaylist.link;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
				}

				// Checked after the build, because a cancel from the main thread can arrive during
				// addTracks or build.
				if (builder != null
					&& builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);
					return;
				}

				// AudioService is notified with the expanded playlist before onPlaylistExpanded
				// makes it currentPlaylist.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

                    onPlaylistExpanded(expandedPlaylist);

					// The save runs after the EXPANDED broadcast, so status moves on from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}

					return;
				}

				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, playlistId);
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				// Set before the arguments are checked, so savePlaylist may replace it with
				// ERROR_SAVING; SAVING also keeps onDestroy from marking the loader stale.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}

		}
	}

	/**
	 * Returns null on cancellation, loader error, stale file, missing file or IOException. For
	 * cancellation the status stays LOADING; a loader error ends as ERROR_LOADING.
	 */
	private Playlist loadFromFile(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		// Replaces the field so that a cancel reaches this loader rather than an earlier one.
		loader = new Playlist.Loader();
		if (loader == null) {
			return null;
		}

		try {
			// Taken before the load, so age is measured from this call. For example, with maxAge
			// 86400000 and a timestamp 90000000 ms older, the result is STALE; a timestamp in the
			// future gives a negative age and is also STALE.
			final long currentMsecs = System.currentTimeMillis();

			loader.load(this, filename);

			// A cancel returns null with the status still LOADING, and onHandleIntent then turns
			// that into CANCELLED_LOADING.
			if (loader.isCancelled()
				|| loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			final long ageMillisecs = (currentMsecs - loader.timestamp);
			if (maxAgeMillisecs > 0
				&& (ageMillisecs < 0
					|| ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);

				return null;
			}

			// Only the fresh path notifies AudioService, and it does so before onPlaylistLoaded
			// stores currentPlaylist.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void onPlaylistLoaded(final Playlist playlist, final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before the broadcast is sent, so receivers that call getCurrentPlaylist get the
		// new playlist.
		currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void onPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename sends the error broadcast, and a null
		// filename is left out of it.
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// A loader that wraps the given playlist performs the write and replaces the field, so
		// onStartCommand can still mark it.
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

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
			return;
		}
	}

    private void onPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Same order as onPlaylistLoaded, but only the playlist id is sent, with no filename.
		currentPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(final PlaylistStatus state) {
		// The field is written first, then preferences; commit writes synchronously on this
		// thread, so a loadStatus call right after sees the value, and its result is ignored.
		status = state;
		saveStatus(PREF_STATUS, state);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		// This preferences name must match the one in loadStatus, or the static helpers will read
		// nothing.
		final SharedPreferences preferences = this.getSharedPreferences("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}

		final SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}

		editor.putString(key, status.name());
		editor.commit();
	}

	/**
	 * Provides access to playlist status read from persistent storage.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences == null
				|| preferences.contains(PREF_STATUS) == false) {
			return defaultStatus;
		}

		final String stateAsString = preferences.getString(PREF_STATUS, defaultStatus.name());

		return PlaylistStatus.valueOf(stateAsString);
	}

	static boolean isExpanding(final ContextWrapper context) {
		// These read the persisted status, not the field, so they work from any component with a
		// context even when no service instance exists.
		final PlaylistStatus status = Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.loadStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.loadStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.loadStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an intent that loads the playlist from the given file, without a
	 * maximum age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 makes the maxAgeMillisecs > 0 test false, so loadFromFile skips the age
		// check; leaving the extra out would apply the 24-hour default instead.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return serviceIntent;
	}

    /** Broadcast event upon playlist saved. */
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is whatever setStatus stored just before; filename and id are added only when
        // they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

	/**
	 * Provide easy access to internal action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
