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

/**
 * IntentService that loads, expands and saves the playlist one intent at a time on its worker
 * thread. It reports results by local broadcast and keeps its status in shared preferences for
 * getStatus.
 */
public class Audioplayer_1592507420_e62f2e0c30_PlaylistManager extends IntentService {


	/**
	 * Broadcast actions are built on this prefix too. getActionPrefix exposes it.
	 */
	final static String ACTION_PREFIX = "com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30"
	+ ".PlaylistManager.";

	// Extras use a shorter prefix than the actions and broadcasts
	private final static String EXTRA_PREFIX = "com.ixlerel.dev16586.app793254.PlaylistManager.extra.";


	// The action to load a playlist from a file
	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// The action to expand the current playlist with the tracks listed in string-array resources
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// The action to save a playlist to a file
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// The action to cancel the "loading" or "expanding" action
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Extra: the ID of a resource containing the list of file paths of the expanded playlist
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	// Extra: the ID of a resource containing the list of file titles of the expanded playlist
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	// Extra: the ID of a resource containing the list of file descriptions of the expanded playlist
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	// Extra: the ID of a resource containing the list of file track types of the expanded playlist
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	// Extra: the filename of the playlist to load or to save
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// Optional extra: the max age of the playlist file; if the playlist is older than the max age, the playlist is marked as "stale"
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// Optional extra: a boolean value telling if the expanded playlist should be saved to a file
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	// The broadcast to notify the completion of the load operation
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	// The broadcast to notify the completion of the expansion operation
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	// The broadcast to notify the completion of the save operation
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	// The broadcast to notify an error
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
        
        
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private final static String PREFS = "com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager";
	/**
	 * This key holds the status enum name, not a file name.
	 */
	private final static String PREF_FILENAME = "STATUS";
	// Optional extra: used to pass the ID of a playlist
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.Loader loader;
	// Builds the expanded playlist
	private volatile Playlist.Builder expander;


	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, this stays true for the rest of this instance. Any later LOAD or EXPAND handled by
	 * the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	// Local Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// The current playlist
	private static Playlist playlist;


	public Audioplayer_1592507420_e62f2e0c30_PlaylistManager() {
		super(Audioplayer_1592507420_e62f2e0c30_PlaylistManager.class.getSimpleName());
	}


	static void setPlaylist(final Playlist playlist) {
		Audioplayer_1592507420_e62f2e0c30_PlaylistManager.playlist = playlist;
	}
	static Playlist getPlaylist() {
		return playlist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader wraps the playlist being saved, so only a running or pending
		// load is marked cancelled.
		if(status!=PlaylistStatus.SAVING && (loader!=null && (loader.isRunning() || loader.isPending()))) {
			loader.state = Playlist.Loader.LoadState.STALE_CANCELLED;
		}
		if(expander!=null && (expander.isRunning() || expander.isFinished())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at
		// once instead of waiting behind the running job.
		if(intent!=null) { 
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader!=null) {
					loader.state = Playlist.Loader.LoadState.STALE_CANCELLED;
				}
				if(expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent!=null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The age limit defaults to one day when the extra is absent. A value of 0 or less
				// disables the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing filename gives ERROR_LOADING, and the broadcast carries no filename.
				if(filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked only after the load returns, so a cancel during loading
				// ends as CANCELLED_LOADING.
				if(this.cancelled==false && ((loader==null || loader.isCancelled()==false) 
						&& (expander==null || expander.isCancelled()==false))) {
					if(playlist!=null) {
						broadcastLoaded(filename, playlist);
					}
					else {
						// A null result covers not found, stale and failed loads. Receivers tell
						// them apart by EXTRA_STATUS.
						broadcastNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Work from a snapshot so a later reassignment of the static playlist does not
				// change the base mid-expansion.
				Playlist startPlaylist = playlist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if(startPlaylist!=null) {
					playlistId = startPlaylist.id;
					// Resource IDs default to 0. Resources.getStringArray throws for 0, so all
					// four extras must be set.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Save only if the filename is not empty and saving was requested
					final boolean saveAfterExpanding = "".equals(filename)==false && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startPlaylist.id);
						return;
					}
					else if(startPlaylist!=null) {
						final Resources resources = getResources();
						if(resources!=null) {
							// The expanded playlist keeps the base playlist's ID, file name,
							// rootDir, sourceName, basePath and extra.
							expander = new Playlist.Builder(startPlaylist.id, startPlaylist.name);
							if(expander!=null) {
								final String[] filePaths = resources.getStringArray(filesResId);
								final String[] fileTitles = resources.getStringArray(titlesResId);
								final String[] fileDescriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.folder = startPlaylist.folder;
								expander.source = startPlaylist.source;
								expander.playlistMode = startPlaylist.playlistMode;
								expander.repeatMode = startPlaylist.repeatMode;
								expander.title = startPlaylist.title;
								expander.author = startPlaylist.author;
								expander.image = startPlaylist.image;
								expander.description = startPlaylist.description;
								expander.link = startPlaylist.link;
								expandedPlaylist = expander.addTracks(
										filePaths, fileTitles, fileDescriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during the build wins over a successfully built
					// playlist.
					if(expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist!=null) {
							broadcastExpanded(expandedPlaylist);
						}
						// Saving runs after the EXPANDED broadcast, so status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				// There's no active playlist to expand
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves the static current playlist. If there is none, the result is
				// ERROR_SAVING.
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


	// This is running in the background thread
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMillis) {
		loader = new Playlist.Loader();
		Playlist playlist = null;
		if(loader!=null) {
			// Age is measured from before the load starts. For example, with the one-day limit of
			// 86400000 ms, a timestamp 2 h old gives 7200000 ms and counts as FRESH. A timestamp
			// in the future gives a negative age and counts as STALE.
			long now = System.currentTimeMillis();
			try {
				loader.load(this, filename);
				// This returns null; a failed load ends as ERROR_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					final long ageMillis = now - loader.timestamp;
					if(maxAgeMillis<=0 || (ageMillis>=0 && ageMillis<=maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e1) {
				// No file: there is no saved playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	private void savePlaylist(final Playlist playlist, 
			final String filename) {
		// Set the status early on
		if(playlist!=null && filename!=null && "".equals(filename)==false) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. onDestroy skips it because the status is SAVING.
			loader = new Playlist.Loader(playlist);
			if(loader==null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}


	private void broadcastLoaded(final String filename, 
			final Playlist playlist) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is set before sending, so receivers calling getPlaylist see the new
		// one.
		Audioplayer_1592507420_e62f2e0c30_PlaylistManager.playlist = playlist;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastNotLoaded(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastExpanded(final Playlist playlist) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		Audioplayer_1592507420_e62f2e0c30_PlaylistManager.playlist = playlist;
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included. The filename and playlist ID are added only when
		// non-null.
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId!=null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}


	/**
	 * The volatile field and the stored preference are updated together, so getStatus from other
	 * components matches this instance's status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_FILENAME, status);
	}


	private void persistStatus(final String key, 
			final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if(prefs!=null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null) {
				editor.putString(key, status.name());
				// commit writes synchronously. The callers here run on the worker thread.
				editor.commit();
			}
		}
	}


	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if(prefs!=null) {
			if(prefs.contains(PREF_FILENAME)) {
				// valueOf throws IllegalArgumentException for a stored name that is no longer a
				// constant, so renaming a PlaylistStatus constant breaks reading an older stored
				// value.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_FILENAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}


	static Intent createLoadIntent(final Context context, 
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592507420_e62f2e0c30_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 disables the staleness check, so any saved playlist counts as FRESH.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
