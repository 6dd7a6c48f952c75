/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is handled at once on the main thread through flags and the active loader
 * or builder. Each step records a PlaylistStatus both in memory and in SharedPreferences, so other
 * components can query progress through readStatus and its helpers without binding to the service.
 * Results are sent as local broadcasts. The static currentPlaylist links the steps: a successful
 * load or expand replaces it, and expand and save read from it.
 */
package com.ixlerel.dev16586.app793254;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594925157_25f23ce048_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev16586.app793254.PlaylistManager.";

	private static final String ACTION_LOAD        = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND      = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE        = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL      = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME                       = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID                    = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                         = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS              = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID                   = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID                  = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID             = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING           = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file name is ACTION_PREFIX with its trailing dot dropped.
	 */
	private static final String SHARED_PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String KEY_STATUS = "STATUS";


	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load and each save replaces this loader, so cancel and onDestroy act on whichever
	 * operation ran most recently.
	 */
	private volatile Playlist.Loader fileStore;
	private volatile Playlist.Builder expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives each service instance.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	public Audioplayer_1594925157_25f23ce048_PlaylistManager() {
		super(Audioplayer_1594925157_25f23ce048_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone. Only a pending or running load is marked
		// stale-cancelled.
		if (this.status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.Loader.LoadState.STALE_CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches a load or
		// expand that is still running on the worker. The CANCEL intent is still passed to super
		// and queued, and onHandleIntent then ignores it.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			this.cancelled = true;
			if ( fileStore != null ) {
				fileStore.state = Playlist.Loader.LoadState.STALE_CANCELLED;
			}
			if ( this.expander != null )  {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day counts as stale.
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that loaded before
					// the cancel arrived is thrown away and reported as CANCELLED_LOADING.
					if(this.cancelled || (fileStore != null && fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()) ) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1594925157_25f23ce048_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached with the status that loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING, which the receiver gets as EXTRA_STATUS.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename fails without ever creating a loader.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = currentPlaylist;
				String playlistId;
				Playlist playlist;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					final int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it, reporting
					// ERROR_SAVING after the expansion succeeds.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The builder keeps the original id and name and copies the other
							// metadata below, then appends tracks from four parallel string
							// arrays. Storing it in the field lets onStartCommand and onDestroy
							// cancel it.
							this.expander = new Playlist.Builder(originalPlaylist.id, originalPlaylist.name);
							if(this.expander != null) {
								final String[] files = resources.getStringArray(resId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descResId);
								final String[] types = resources.getStringArray(typesResId);
								final Playlist.Builder builder = this.expander;
								builder.folder = originalPlaylist.folder;
								builder.source = originalPlaylist.source;
								builder.playlistMode = originalPlaylist.playlistMode;
								builder.repeatMode = originalPlaylist.repeatMode;
								builder.title = originalPlaylist.title;
								builder.author = originalPlaylist.author;
								builder.image = originalPlaylist.image;
								builder.description = originalPlaylist.description;
								builder.link = originalPlaylist.link;
								playlist = builder
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// Checked after build so that a cancel arriving during addTracks wins over a
					// built playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1594925157_25f23ce048_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs on this same worker thread, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand left. If it is null, the result
				// is ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the loaded playlist only when it is fresh, and otherwise returns null with the
	 * reason in status. The age is measured from the time just before the load. For example, with
	 * a one-day limit of 86,400,000 ms, a file saved 2 hours ago has an age of 7,200,000, so it is
	 * FRESH. A saved timestamp in the future gives a negative age, which counts as STALE unless
	 * the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileStore = new Playlist.Loader();
		if (fileStore != null) {
			try {
				final long timestamp = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					final long playlistAge = timestamp - fileStore.timestamp;
					if (maxAgeMillisecs <= 0L
					 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)
					) {
						playlist = fileStore.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent sets
						// currentPlaylist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (fileStore.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success returns early. Every other path, whether a null playlist, a missing filename or an
	 * IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing fileStore here means onDestroy sees a saving loader together with SAVING
			// status and does not mark it cancelled.
			fileStore = new Playlist.Loader(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the stored value always matches the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = Audioplayer_1594925157_25f23ce048_PlaylistManager.this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor prefsEditor = sharedPref.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step of
				// the request runs.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains(KEY_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 makes loadPlaylist accept a playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594925157_25f23ce048_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status always goes with the error. The filename and playlist id are added only
	 * when known, and each error path passes at most one of them.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)   broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
