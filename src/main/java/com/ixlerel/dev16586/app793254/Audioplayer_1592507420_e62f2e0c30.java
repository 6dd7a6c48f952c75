/*
 * An activity that shows a playlist of audio tracks, drives playback through a bound AudioService
 * and keeps each track's cache state in step through a bound AudioCacheService. On creation it
 * either builds the playlist straight from resource arrays or asks the playlist manager service to
 * load or expand a saved JSON playlist, whose result returns as a local broadcast handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes each of those steps. State, position and title broadcasts from the audio service
 * are mirrored onto the seek bar, time labels and play/pause buttons. Context menu actions set
 * tracks as system sounds after permission checks, show a track info dialog, share, and manage
 * downloads, while shuffle and repeat modes are stored in shared preferences and pushed to both
 * the local and the service playlist.
 */
package com.ixlerel.dev16586.app793254;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so taps on the list and the controls all come
 * back to methods in this class.
 */
public class Audioplayer_1592507420_e62f2e0c30 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuCreateListener {

    private static boolean verboseLogging = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable passes it this
     * activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /* initialized to -1 so that it will force a refresh */
    int appLabelRes = -1;

    /**
     * Starts as STREAM and is replaced from PodcastPreferences on each onStart; the intents and
     * the playerType field sent to the service in this class carry 0 rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**** Play/pause helper variables ****/
    // playlist for this audio player
    private Playlist playlist;
    // audio service client
    private AudioService audioService;
    // cache helper implementation
    private CacheController cacheHelper;
    // cache service
    private AudioCacheService cacheService;
    // flag to know if we should request to auto-play the first item in the playlist
    private boolean playFirstOnLoad;
    // flag to find out if there is an ongoing activity configuration change
    private boolean configChanging;
    // index of track to autoplay
    private int autoPlayIndex = -1;

    /**** UI Variables ****/
    // player UI detail views
    private SeekBar seekBar;
    /**
     * The time, title and button views are looked up lazily by the setter helpers and cached;
     * onStop clears trackTitleView and seekBar so they are found again afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // track info dialog helpers
    private View trackInfoView;
    /**
     * The trackInfo fields are filled by applyTrackInfo, written to and read back from the saved
     * instance state, and read by onPrepareDialog when dialog 2 is shown, so the track info dialog
     * can be rebuilt after a recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched for the progress dialog; non-null means a fetch is
     * pending or about to start, and it is cleared when the info dialog is posted, when the fetch
     * is cancelled, when the asset cannot be opened, or in onDestroy.
     */
    AudioItem pendingItem;

    // AsyncTask to get the track metadata
    TrackInfoTask trackInfoTask;
    // position of playlist items
    protected LinearLayoutManager layoutManager;
    // playlist grid/list
    protected RecyclerView playlistView;
    /**
     * Holds the string the metadata task's error callback passes for ERROR_NO_PAGE or
     * ERROR_BAD_HTML; when a live stream's URI equals it, onPrepareDialog skips the fetch and
     * shows the dialog with empty metadata. Declared volatile so a write from any thread is seen
     * by the next read.
     */
    volatile String lastBadHtml;

    // whether the playlist is refreshable (expandable)
    private boolean playlistExpandable;
    // menu item for refreshing the list
    private MenuItem refreshMenuItem;

    // track info dialog flags
    boolean showingTrackInfo;
    /**
     * Last text handed to setTrackTitle, kept even when no title view exists; it is saved in the
     * instance state and compared with the no_track string to decide whether service text may
     * overwrite the title.
     */
    private String statusText;
    // fields for remembering when to start the ActionBar progress
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be refreshed; onCreateOptionsMenu keeps the refresh item only
     * while it is set, and startProgressWhenReady records that a spinner was requested before that
     * menu item existed.
     */
    private boolean needRefreshAction;

    /**
     * Background color for the control box, taken from the toolbar swatch when one is available.
     */
    private int swatchColor;
    /**
     * Both default to a mostly opaque white in ARGB until applyThemeColors replaces them; primary
     * tints the play controls and active mode icons, secondary tints inactive shuffle and repeat
     * icons.
     */
    private int primaryColorValue = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;

    /**** Player activity options ****/
    private boolean ringtoneEnabled = true;
    /**
     * These option flags are not reassigned in this class; each one gates whether its entry is
     * added in onCreateItemContextMenu and whether its action runs in onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**** Audio service binding state ****/
    private boolean serviceBinding = false;
    /**
     * serviceBinding is set before bindService and serviceBound once the connection callback runs;
     * onStop unbinds when either is true, so a bind that has not yet connected is released too.
     */
    private boolean serviceBound = false;

    /**
     * Set only in the cache connection callback and cleared on disconnect or in onStop.
     */
    private boolean cacheServiceBound;

    /**** Blinking time helpers ****/
    private boolean titleBlinkOn = false; // flag for blinking
    // blink scheduler, toggles the current time view while paused
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each run flips titleBlinkOn and applies it: starting from false, the first run hides
            // the current time, the second shows it, and so on, which makes the time blink while
            // paused.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Created when the activity is constructed, so posted runnables run on the thread that built
     * the activity; it is used to move dialog work out of task callbacks and out of
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and the track index carried across
     * the rationale dialog, the system settings screen and the permission result; -1 in either
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * One toast is reused, so a new mode message replaces the previous one instead of queuing
     * behind it.
     */
    private Toast toast = null;

    private int displayRotation = -1;

    /**
     * Runs when the AudioService bind completes; it records the service, updates the player views,
     * then reconciles the service's playlist with this activity's playlist before any autoplay
     * request is acted on.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cast the IBinder and get the service object
            LocalBinder binder = (LocalBinder) service;
            // The reference obtained through the binder can be null, which the later checks on
            // audioService cover.
            audioService = (AudioService) binder.serviceRef.get();

            // Marked bound before refreshPlayerUi so the views reflect the service right away.
            serviceBound = true;

            // refresh this activity's UI
            refreshPlayerUi();

            // Paused playback of this list resumes the blinking current time, since no state
            // broadcast arrives for a pause that happened before the bind.
            if (audioService != null && isPlayingThisPlaylist()) {
                // start blinking if the service is paused
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service without tracks simply takes this playlist, with restore-position
                    // turned off.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setRestorePosition(false);
                    } else if (playlist.isSameList(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // An explicit track from the launching intent wins over play-first. Both
                    // requests are cleared once used, so a later rebind from onStart does not
                    // restart playback. Without a service they stay pending. As in
                    // refreshPlaylistView, a service already playing, or paused on this list, is
                    // left alone.
                    if (autoPlayIndex >= 0) {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()))) {
                            playTrackAt(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        playFirstOnLoad = false;
                    } else if (playFirstOnLoad) {
                        playTrackAt(0);
                        playFirstOnLoad = false;
                    }
                }
            }

            // The icons are refreshed with the modes read from preferences first, so they match
            // what the menu and buttons will report.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    ////// Section: Audio Caching \\\\\\\
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the service object
            LocalBinder binder = (LocalBinder) service;
            // The cache service is told which cache file to use, then given the per-activity cache
            // file name to merge and delete, and only then is the sync task started against it.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1592507420_e62f2e0c30_cache.dat");
            // The task receives this activity through its player field before execute, because
            // doInBackground reads the playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.player = Audioplayer_1592507420_e62f2e0c30.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the helper on disconnect means nothing keeps using a cache that is gone.
            cacheHelper = null;
        }
    };

    /**
     * A toolbarColor of -1 means use the primary color of the toolbar theme style; any other value
     * is used as is. The secondary color starts equal to the primary and is replaced by the
     * theme's secondary when the style resolves, so with no style both are the same. Play, pause,
     * previous, next and the time and title texts get the primary color; shuffle and repeat start
     * with the secondary, and the icon updaters later retint them by mode.
     */
    private void applyThemeColors(int toolbarColor) {
        // If the style cannot be resolved here, the primary color keeps its previous value, which
        // on first call is the field default.
        if (toolbarColor == -1) {
            int style = ThemeUtils.resolveStyleRes(this, R.attr.toolbar_theme);
            if (style != 0) {
                primaryColorValue = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleAttributes(this, style));
            }
        } else {
            primaryColorValue = toolbarColor;
        }
        secondaryColor = primaryColorValue;
        int style = ThemeUtils.resolveStyleRes(this, R.attr.toolbar_theme);
        if (style != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyleAttributes(this, style), primaryColorValue);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColorValue);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColorValue);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColorValue);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The base activity uses this to decide whether a parent screen can be navigated to.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of candidate parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1592507420_e62f2e0c30_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub and the recycler used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1592507420_e62f2e0c30_activity_title);

        // The controls layout is inflated into the stub at runtime; with NO_ID as the inflated id
        // the inflated root keeps the id from its own layout, which onToolbarSwatchReady later
        // looks up.
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            playerControlsStub.setInflatedId(View.NO_ID);
            // A null result from inflate hides the stub so an empty area is not left on screen.
            boolean inflated = playerControlsStub.inflate() != null;
            if (!inflated) {
                // Hide ViewStub on inflation error...
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 forces one lookup per instance; the label is used when share text falls back to the
        // app name.
        if (appLabelRes == -1) {
            appLabelRes = AppUtils.getAppLabelRes(this);
        }

        // Restores the track info dialog state, the title text and the refresh flags; without this
        // a recreation would lose an open dialog or a pending metadata fetch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects and possibly
            // replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track; a value of 0 or more is played once the
            // service and the playlist are both ready.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here, so on creation only an explicit AutoPlayTrack index can start playback.
        playFirstOnLoad = false;
        // When the playlist manager is idle, an expandable playlist is loaded from its JSON file
        // and anything else is built straight from resources; when the manager is already busy, no
        // new request is sent and the list arrives through the manager's broadcast.
        if (!Audioplayer_1592507420_e62f2e0c30_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1592507420_e62f2e0c30_track_types, R.array.Audioplayer_1592507420_e62f2e0c30_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the playlist on a background thread
                long maxAge = 0; // immediately expands playlist
                if (showingTrackInfo || pendingItem != null) {
                    // track info is being restored, so keep the immediate expand
                } else {
                    // 1000 * 60 * 60 * 24 is 86,400,000 milliseconds, one day; it fits in an int
                    // before being widened to the long.
                    maxAge = 1000 * 60 * 60 * 24; // 1 day max
                }
                loadPlaylistFile(maxAge);
            } else {
                // A non-expandable playlist is built synchronously, so the view can be filled
                // straight away.
                createSingleItemPlaylist();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags; after a recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1592507420_e62f2e0c30_track_types, R.array.Audioplayer_1592507420_e62f2e0c30_track_files);
                needRefreshAction = playlistExpandable;
            }
            // start the spinner for the expanding operation
            if (Audioplayer_1592507420_e62f2e0c30_PlaylistManager.isExpanding(this)) {
                // The spinner is restarted because the expansion begun earlier is still running.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then control media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the Ad based on it's banner ID
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // store the display rotation
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is read once here, on creation.
            displayRotation = display.getRotation();
        }

        // -1 selects the theme colors until onToolbarSwatchReady provides a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorValue) {
        // -1 means no swatch was found; the control box background is then left as it is, but the
        // theme colors are still applied with the given value.
        if (primaryColor != -1) {
            swatchColor = primaryColor;

            final LinearLayout controlBox = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBox != null) {
                controlBox.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(primaryColorValue);
    }

    private static String getAnalyticsEventName() {
        // "Audio" lowercased gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read every time the activity becomes visible, so a preference change made elsewhere
        // is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // start the AudioService as a bound service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so a second onStart before the connection
            // arrives does not bind twice.
            serviceBinding = true;
            final Intent intent = new Intent(
                    "com.ixlerel.dev16586.app793254.audio.action.START", null,
                    this, AudioService.class);

            // specify the player type
            intent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound whenever the connection has not been recorded yet.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // setup the local broadcast receivers for the LocalBroadcastManager
        if (audioServiceReceiver == null) {
            // setup an intent filter for the audio service receiver
            final IntentFilter audioFilter = new IntentFilter(
                    "com.ixlerel.dev16586.app793254.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlerel.dev16586.app793254.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlerel.dev16586.app793254.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlerel.dev16586.app793254.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlerel.dev16586.app793254.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // setup an intent filter for the service
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.ixlerel.dev16586.app793254.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev16586.app793254.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Ringtone results are routed to SetRingtoneReceiver, which receives both the success
            // and the error action.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // setup an intent filter for the service
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Before the service connects this shows the disabled, no-track state.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded; a manager status of EXPANDED triggers a new
        // expansion, SAVED reloads the file with the one-day limit, and any other status leaves
        // the list as it is.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audioplayer_1592507420_e62f2e0c30_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24; // 1 day max
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving the scroll position and player state here means they survive even if the activity
        // is killed after pausing.
        saveListState();
        // Set back to false whenever the activity pauses; onRetainCustomNonConfigurationInstance
        // sets it to true.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // load the Ad based on it's banner ID
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is reloaded into the same layout used in onCreate.
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // save an expandable playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Audioplayer_1592507420_e62f2e0c30_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // stop the cache sync task
        if (cacheSyncTask != null) {
            // Cancelling with interrupt lets doInBackground's loop stop at its next isCancelled
            // check and keeps onPostExecute from redrawing the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind the AudioService if it is bound or still binding
        if (serviceBound || serviceBinding) {
            // Both binding flags are cleared so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // undo the registered local broadcast receivers for the LocalBroadcastManager
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // null out views
        trackTitleView = null;
        seekBar = null;
        // Also clears a pending spinner request, so a restarted menu does not spin without a
        // running expansion.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancelling the metadata task keeps its callback from posting a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        // The service reference is dropped here rather than in onServiceDisconnected.
        audioService = null;

        // call superclass onDestroy
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // flag that we are going to be changing configuration
        configChanging = true;
        // The flag is set before delegating, and the base class's retained object is returned
        // unchanged.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only when set, so its absence after restore means no fetch was
        // running.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is open; otherwise nothing is
        // stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hands a playlist built only from settings (folder, source, modes, id) to the manager through
     * its static setter, then asks it by intent to expand the tracks from the four resource
     * arrays. The flag on the last extra makes the manager save the result to the JSON file, and
     * the result returns as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        // intent to call the playlist manager
        final Intent pmIntent = new Intent(
                "com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audioplayer_1592507420_e62f2e0c30_PlaylistManager.class);
        // hand the playlist settings to the playlist manager
        Playlist.Builder builder = new Playlist.Builder(this);
        // The same asset folder is used by createSingleItemPlaylist and, as a fallback, by the
        // asset path in onPrepareDialog.
        builder.folder = "Audioplayer_1592507420_e62f2e0c30/playlist_0";
        builder.source = Playlist.PlaybackSource.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, so lists built by this activity carry the same
        // id.
        builder.id = getClass().getName();
        Audioplayer_1592507420_e62f2e0c30_PlaylistManager.setPlaylist(builder.build());

        pmIntent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1592507420_e62f2e0c30_track_files);
        pmIntent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1592507420_e62f2e0c30_track_titles);
        pmIntent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592507420_e62f2e0c30_track_descriptions);
        pmIntent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1592507420_e62f2e0c30_track_types);
        pmIntent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILENAME",
                "Audioplayer_1592507420_e62f2e0c30_playlist.json");
        pmIntent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // pass flag so the expanded list is saved after expansion
        // start the playlist manager service
        startService(pmIntent);
        // start the spinner for the expanding operation
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, otherwise swaps
     * in the current playlist, then scrolls to the saved position. Autoplay happens only when the
     * service is stopped, or paused on a different list: for example, a service paused on this
     * list with autoPlayIndex 2 leaves playback paused but still clears the index.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once per view; later calls only replace its playlist.
        if (playlistView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1592507420_e62f2e0c30);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    final boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    // Both autoplay requests are cleared whether or not playback started, so they
                    // fire at most once.
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    final boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    playFirstOnLoad = false;
                }
            }
        }
    }

    /**
     * Builds the playlist in memory from the files, titles, descriptions and types resource
     * arrays, with shuffle and repeat modes taken from preferences, so no manager service is
     * involved.
     */
    private void createSingleItemPlaylist() {
        final String folder = "Audioplayer_1592507420_e62f2e0c30/playlist_0";
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = folder;

        final Playlist.Builder resourceBuilder = builder
                .fromResources(this, R.array.Audioplayer_1592507420_e62f2e0c30_track_files,
                        R.array.Audioplayer_1592507420_e62f2e0c30_track_titles,
                        R.array.Audioplayer_1592507420_e62f2e0c30_track_descriptions,
                        R.array.Audioplayer_1592507420_e62f2e0c30_track_types);
        resourceBuilder.source = Playlist.PlaybackSource.AUTOMATIC;
        resourceBuilder.playlistMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as an unresolved adapter position, are ignored.
        if (pos < 0) {
            return;
        }

        playTrackAt(pos);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, so the list highlights the track even when no
     * service is available; the item is fetched from the adapter at the same index. With a
     * service, the playlist is handed over and a play intent with the track index is started, then
     * the service is bound if needed or the views are refreshed.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setRestorePosition(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view forces refreshPlayerUi to take the new track's
                // title from the service.
                trackTitleView = null;
                // bind the audio service if it is not bound yet
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
        // A fixed preference file name, so the shuffle and repeat modes are read and written in
        // the same file for any activity using that name.
        return getSharedPreferences("com.ixlerel.dev16586.app793254.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores the
     * mode's enum name; commit writes synchronously before the toast. A null or empty message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the local order on every call.
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the local list
                // or there is no local list, so a service list that already has the local order is
                // not shuffled again.
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences come first; because the stored value defaults to OFF, the playlist and service
     * fallbacks are only reached when no preferences object is returned. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loaded = loadRepeatModePref();
        if (loaded == null) {
            if (playlist != null) {
                loaded = playlist.repeatMode;
            } else if (audioService != null) {
                loaded = audioService.getRepeatMode();
            } else {
                loaded = Playlist.RepeatMode.OFF;
            }
        }
        return loaded;
    }

    /**
     * Same order as getRepeatMode: preferences (defaulting to SEQUENTIAL), then the local
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode loaded = loadShuffleModePref();
        if (loaded == null) {
            if (playlist != null) {
                loaded = playlist.playlistMode;
            } else if (audioService != null) {
                loaded = audioService.getPlaylistMode();
            } else {
                loaded = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return loaded;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored string is the enum's name, matching what setRepeatMode writes.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.PlaylistMode loadShuffleModePref() {
        Playlist.PlaylistMode mode = null;
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            // The stored string is the enum's name, matching what setShuffleMode writes.
            mode = Playlist.PlaylistMode.valueOf(modeName);
        }
        return mode;
    }

    // will restore the list index to the last used list index
    private void restoreListIndex() {
        // These are the activity's own preferences, separate from the audio preferences file; a
        // missing index gives 0, the top of the list.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // get the last list index that was used
            final int listIndex = prefs.getInt("listIndex", 0);
            // scroll to the last position in the list
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // will save the list index and player state in a shared preference
    private void saveListState() {
        // Nothing is saved before the list has a layout manager.
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is stored; NO_POSITION, for example with an empty list, is
        // saved as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // put the index in a shared preference
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    // set the player state name
                    final AudioService.PlaybackState playbackState = playlist.state;
                    // The playback state is stored by enum name next to the current track index.
                    editor.putString("playerState", playbackState.name());
                    // get the index of the track where we currently are in the playlist
                    final int trackNum = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", trackNum);
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu; this adds items to the ActionBar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is always shown on the action bar when enabled and removed from the
        // menu otherwise.
        if (shareMenuEnabled) {
            // setup share action
            final android.view.MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // if the playlist is capable of being refreshed
        if (needRefreshAction) {
            // find the refresh action item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is started now that its item is
            // available.
            if (startProgressWhenReady) {
                // start the progress spinner
                startRefreshSpinner();
            }
        } else {
            // the playlist does not support Refresh/Reload
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update checked shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the off item; any other mode checks the on item.
                final Playlist.PlaylistMode mode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        // update checked repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any mode other than ONE_TRACK and ALL_TRACKS fall back to the off item.
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list contents.
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle cases leave handled false, so the item is also passed on to the
                // superclass.
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat changes take effect only once a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // With a prepared service, the share text is the now-playing title wrapped in
                // listening_to, unless it is empty or the no_track text, followed by the current
                // item's URI when it is a web URL. Otherwise the local current item's share text
                // is used, and an empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null
                            && nowPlaying.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlaying.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem clicked = playlist.getCurrentItem();
                        shareText = buildShareText(clicked);
                    }
                }
                if (shareText.length() == 0) {
                    String appName = AppUtils.getAppName(this, appLabelRes);
                    shareText = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both sides exist and the service holds this same list; controls and
        // broadcasts use it to tell this list's playback from another list's.
        return audioService != null
                && playlist != null
                && playlist.isSameList(audioService.getPlaylist());
    }

    ////// Section: Context menu click handling \\\\\\\
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes produce no menu at all.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id encodes the action and the item id the track index, which is how
            // onContextItemSelected recovers both.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices that report a phone radio.
        if (ringtoneEnabled && hasCellularRadio()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        final int pos = item.getItemId();
        // -1 is not a track index, so such items go to the superclass.
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // set as ringtone
                if (ringtoneEnabled) {
                    // Without write-settings access the user is sent to the system screen first;
                    // onActivityResult then continues with the storage check.
                    if (canWriteSystemSettings()) {
                        ensureStoragePermission(1, pos);
                    } else {
                        ensureWriteSettingsPermission(1, pos);
                    }
                }
                break;
            case 2: // set as notification sound
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        ensureStoragePermission(2, pos);
                    } else {
                        ensureWriteSettingsPermission(2, pos);
                    }
                }
                break;
            case 3: // set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        ensureStoragePermission(3, pos);
                    } else {
                        ensureWriteSettingsPermission(3, pos);
                    }
                }
                break;
            case 6: // show track info
                // show progress dialog
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        // Setting pendingItem before showDialog matters because onPrepareDialog
                        // for dialog 3 reads it to start the fetch.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    // setup an intent for share action
                    shareIntent = null;
                    if (this.playlist != null) {
                        // get the item that was long clicked (or long pressed)
                        final AudioItem selected = this.playlist.getItem(pos);
                        if (selected != null) {
                            String shareText = buildShareText(selected);
                            if (shareText.length() == 0) {
                                String appName = AppUtils.getAppName(this, appLabelRes);
                                shareText = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a play intent for the service carrying the track index, the playlist id, the
            // manager's action prefix and the title, plus a load intent for the manager, and wraps
            // it as a PendingIntent that the cache service fires once the download starts. Each
            // PendingIntent gets a fresh request code from IdGenerator so two requests do not
            // resolve to the same PendingIntent.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(pos);
                    if (clicked != null
                            && clicked.isDownloadable()
                            && !clicked.streamType.isLiveStream()) {
                        final int requestId = IdGenerator.nextId();
                        final Playlist plist = playlist;
                        final String customName = clicked.title;
                        final Intent serviceIntent = new Intent(
                                "com.ixlerel.dev16586.app793254.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.ixlerel.dev16586.app793254.extra.TRACK_INDEX", pos);
                        serviceIntent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            serviceIntent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYLIST_ID",
                                    plist.id);
                        }
                        serviceIntent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1592507420_e62f2e0c30_PlaylistManager.getActionPrefix());
                        if (customName != null && !customName.isEmpty()) {
                            serviceIntent.putExtra("com.ixlerel.dev16586.app793254.extra.TITLE", customName);
                        }
                        // create a load intent for the playlist manager
                        Intent loadAction = Audioplayer_1592507420_e62f2e0c30_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1592507420_e62f2e0c30_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadAction, 0);
                        serviceIntent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // download and start playback when the download has started
                            if (cacheService != null) {
                                // The bound service is called directly; without it the same
                                // request goes out as a DOWNLOAD intent with the autoplay extras.
                                cacheService.startDownload(clicked.uri, false, true, pendingIntent);
                            } else {
                                // use AudioCacheService through an Intent
                                final Intent intent = new Intent("com.ixlerel.dev16586.app793254.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI", clicked.uri);
                                intent.putExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY", true); // autoplay after downloading
                                intent.putExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download without playing
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(pos);
                    // Live streams and items that are not downloadable are skipped silently.
                    if (clicked != null
                            && clicked.isDownloadable()
                            && !clicked.streamType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(clicked.uri);
                        } else {
                            // use AudioCacheService through an Intent
                            final Intent intent = new Intent("com.ixlerel.dev16586.app793254.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI", clicked.uri);
                            intent.putExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY", false); // no autoplay after downloading
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null) {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (cacheService != null) {
                        final int index = pos;
                        AudioItem clicked = playlist.getItem(index);
                        if (clicked != null) {
                            cacheService.cancelDownload(clicked.uri);
                        }
                    }
                }
                break;
            case 14: {
                playTrackAt(pos);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrackAt(pos);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: // pause
                if (audioService != null && playlist != null) {
                    final Playlist plist = audioService.getPlaylist();
                    // Pause and stop act only when the service holds this list and the clicked
                    // track is its current one.
                    if (playlist.isSameList(plist)) {
                        if (playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 0;
                            audioService.setRestorePosition(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    final Playlist plist = audioService.getPlaylist();
                    if (playlist.isSameList(plist)) {
                        if (playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 0;
                            audioService.setRestorePosition(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            case 18: // reset the playback position
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    final Playlist plist = audioService.getPlaylist();
                    // For the current track the service seeks to 0 and the stored cache progress
                    // is zeroed; for any other track only the stored progress is reset, which
                    // needs the cache service. The list is redrawn only if something changed.
                    if (playlist.isSameList(plist) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete the cached file
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(pos);
                    if (clicked != null) {
                        // Deletion goes through the bound service when available, otherwise
                        // through a DELETE intent to the cache service.
                        if (cacheService != null) {
                            cacheService.deleteCache(clicked.uri);
                        } else {
                            // use AudioCacheService through an Intent
                            final Intent intent = new Intent("com.ixlerel.dev16586.app793254.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI", clicked.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the request so the result callbacks can finish it, then either asks for storage
     * permission, after a rationale dialog when the platform suggests one, or, when already
     * granted, saves the sound at once and clears the pending values.
     */
    private void ensureStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If we do not have permission to write to external storage, then...
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Show a message for rationale (if necessary)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale's OK button requests the permission with pendingRequestCode; any
                // other button or cancelling clears the pending request.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesNoClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for the specific permission if we got the OK from user
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1592507420_e62f2e0c30.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // reset the pending request code if we have no permission from user
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // reset the pending request code when no permission given
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(message, yesNoClickListener, cancelListener);
            } else {
                // do not show a message, just ask for the permission again
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // else we already had permission before calling this method
            switch (requestCode) {
                case 1:
                    // try to set sound as ringtone
                    saveItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    // try to set sound as notification ringtone
                    saveItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // try to set sound as alarm ringtone
                    saveItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // reset help variables
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; an empty result array, as when
        // the request is interrupted, leaves the sound unchanged.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User permission was granted
                    saveItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User permission was granted
                    saveItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User permission was granted
                    saveItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // reset pending action info
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void ensureWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Explains the write-settings request and, on OK, opens the system screen for this package
        // with request code 50, which onActivityResult handles.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesNoClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev16586.app793254"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // reset the pending request code if we have no permission from user
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // reset the pending request code when no permission given
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(message, yesNoClickListener, cancelListener);
    }

    private boolean canWriteSystemSettings() {
        // Before API level 23 the write-settings permission is granted at install time, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    ////// Section: Track Info \\\\\\\
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo metadata) {

        // Clearing the task and pending item first allows a new fetch to start once this dialog is
        // gone.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted to the handler so the dialog swap runs there, after the callback returns: the
            // progress dialog is removed, the fields filled, the scroll reset, and the info dialog
            // shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, TrackInfo info) {
        // The empty result is compared by reference. Title example: title Song with current song
        // Intro gives Song, a blank line, then Intro. A file's or an asset's tags carry no status.
        final LoadResult result = info instanceof LoadResult ? (LoadResult) info : null;
        if (result != null && result != LoadResult.empty()) {
            // system line separator
            final String newLine = System.getProperty("line.separator");
            if (result.getCurrentSong().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getCurrentSong();
            } else {
                trackInfoTitle = item.title;
            }
            // The status text is the online or offline line from result.status (non-zero means
            // online), then current and unique listeners, peak listeners, maximum listeners and
            // bitrate, each on its own line.
            trackInfoShoutcast = getString(result.status
                    != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Missing tags are blank, so onPrepareDialog hides those sections.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(final String html) {
        // A null URI returns false, so no fetch is started for it.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while
        // metadata loads.
        final Context context = this;
        Dialog dialog;
        switch (id) {
            case 2: // track info dialog
                final LayoutInflater factory = LayoutInflater.from(context);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // track info progress dialog
                String message = getString(R.string.getting_track_info);
                boolean indeterminate = true;
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(message);
                trackInfoDialog.setIndeterminate(indeterminate);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // dismiss this task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            // null out the metadata task so we can try to start another one if the
                            // dialog is shown again
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = trackInfoDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                final View dialogLayout = trackInfoView;

                TextView textView;

                // title
                textView = (TextView) dialogLayout.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // artist
                final View artistLabel = dialogLayout.findViewById(R.id.artist_heading);
                final View artistLine = dialogLayout.findViewById(R.id.artist_line);
                textView = (TextView) dialogLayout.findViewById(R.id.artist_text);
                // The artist section, with its heading and divider line, is visible only when the
                // artist text is non-empty; album, year, stream status and description below
                // follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // album
                final View albumLabel = dialogLayout.findViewById(R.id.album_heading);
                final View albumLine = dialogLayout.findViewById(R.id.album_line);
                textView = (TextView) dialogLayout.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // year
                final View yearLabel = dialogLayout.findViewById(R.id.year_heading);
                final View yearLine = dialogLayout.findViewById(R.id.year_line);
                textView = (TextView) dialogLayout.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // shoutcast info
                final View shoutcastLabel = dialogLayout.findViewById(R.id.shoutcast_heading);
                final View scCastLine = dialogLayout.findViewById(R.id.shoutcast_line);
                textView = (TextView) dialogLayout.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (scCastLine != null) {
                        scCastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (scCastLine != null) {
                        scCastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // description
                final View descriptionLabel = dialogLayout.findViewById(R.id.description_heading);
                final View descriptionLine = dialogLayout.findViewById(R.id.description_line);
                textView = (TextView) dialogLayout.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through post so it runs after the
                        // text has been laid out; it is restored only when a description is shown.
                        final ScrollView scroll = (ScrollView) dialogLayout.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                // Without a pending item there is nothing to load; removal of the progress dialog
                // is posted so it runs after the dialog is shown.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                // Live streams load server metadata through MetadataTask unless their URI matched
                // the last failed page, in which case the dialog opens with empty metadata. Other
                // items read tags from a file or asset.
                if (item.streamType.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        // load the stream metadata on a background thread
                        final MetadataTask.LoadListener listener = new MetadataTask.LoadListener() {
                            @Override
                            public void onLoaded(LoadResult metadata) {
                                showTrackInfoDialog(item, metadata);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only the no-page and bad-HTML errors are remembered; other
                                // errors store nothing.
                                if (errorCode == MetadataTask.ERROR_NO_PAGE || errorCode == MetadataTask.ERROR_BAD_HTML) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        final MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // metadata parsing was not supported, so show the basic info
                        showTrackInfoDialog(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    // load the metadata on a background thread
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            showTrackInfoDialog(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        // item is an asset
                        AssetManager assetManager = getAssets();

                        // An expandable playlist may still be loading, as after a recreation.
                        final String folder = playlist != null ? playlist.folder : "Audioplayer_1592507420_e62f2e0c30/playlist_0";
                        final boolean hasSubDirectories = folder != null && !"".equals(folder);

                        // get the item path
                        String itemPath = item.uri;
                        if (hasSubDirectories) {
                            itemPath = folder + "/" + item.uri;
                        }

                        final FileTrackInfoTask observer = new FileTrackInfoTask(listener);
                        // set the task
                        trackInfoTask = observer;

                        AssetFileDescriptor fd;
                        try {
                            // If the asset cannot be opened, the dialog is still posted, with only
                            // the title and description.
                            fd = assetManager.openFd(itemPath);
                            observer.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // nulls out the task
                            trackInfoTask = null;
                            pendingItem = null;
                            // show the info without metadata
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // start the task to load the metadata
                        final FileTrackInfoTask observer = new FileTrackInfoTask(listener);
                        trackInfoTask = observer;
                        // get metadata from the file (if any) using a background task
                        observer.execute(item.uri);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* Re-perform the pending permission action on the external storage if we have the
            WRITE_SETTINGS permission. */
        switch (requestCode) {
            // 50 is the request code used when the write-settings screen is opened; after
            // returning, the storage step is replayed only if access was granted and a request is
            // still pending.
            case 50:
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        // re-perform the permission request block
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // we were not able to obtain the WRITE_SETTINGS permission from user
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    ////// Section End: Track Info \\\\\\\

    ////// Section: Context menu helper methods \\\\\\\
    private boolean hasCellularRadio() {
        // Defaults to true when no TelephonyManager is available; otherwise only PHONE_TYPE_NONE
        // counts as no radio.
        boolean has = true;
        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            has = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return has;
    }

    /**
     * Requires mounted external storage, a playlist, a valid index, a track that is not a live
     * stream and, for ringtones, a phone radio; each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type, and reports
     * back through broadcasts to SetRingtoneReceiver.
     */
    private void saveItemAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // create the intent for the service
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev16586.app793254.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev16586.app793254.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev16586.app793254.SetRingtoneService.RINGTONE_TYPE", type);
                        // start the service
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeLabel(int type) {
        String label;
        // Only the three RingtoneManager types used in this class are valid; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
        }
        return label;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only media and other states return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With a title, details in parentheses follow it: title "T" with genre "G" and artist "A" but
     * no album gives "T (G, A)", and a web URL item adds a space and its URI. Without a title the
     * URI alone is used. The result is then wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String genre = item.genre;
                final String album = item.album;
                final String artist = item.artist;
                final boolean hasGenre = genre != null && genre.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                if (hasGenre || hasAlbum || hasArtist) {
                    title += " (";
                    if (hasGenre) {
                        title += genre;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasArtist) {
                        title += artist;
                    }
                    title += ")";
                }
                if (item.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                shareText = title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }
    ////// Section End: Context menu click handling \\\\\\\

    ////// Section: Controller View Methods \\\\\\\
    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts the current index, or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev16586.app793254.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (v.getId() == R.id.prev) {
                // Previous and next go to the service only while it holds this list; otherwise
                // they just move the local current index and redraw the list.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a confirmation toast.
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    ////// Section: View Updating Methods \\\\\\\
    private void startRefreshSpinner() {
        // if we have a reference to the progress item in the ActionBar
        if (refreshMenuItem != null) {
            // start the progress spinner
            MenuItemCompat.expandActionView(refreshMenuItem);
            // not waiting for playlist to finish refreshing before starting progress spinner
            startProgressWhenReady = false;
        } else {
            // waiting for the menu before starting progress spinner
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapsing the refresh item stops the spinner; the flag is cleared even when the menu item
     * does not exist.
     */
    private void stopRefreshSpinner() {
        // if we have a reference to the progress item in the ActionBar
        if (refreshMenuItem != null) {
            // stop the progress spinner
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // set this to false, in case we were waiting to start the spinner
        startProgressWhenReady = false;
    }

    /**
     * Nothing is updated when the layout has no seek bar.
     */
    private void refreshPlayerUi() {
        // update player progress view and text views based on current player state
        // and position
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With this list loaded in the service, the bar is enabled; once the player is
            // prepared, the bar's maximum is the duration, -1 positions show as 0:00, and the
            // title is taken from the service only when the title view is not cached or the
            // current status is empty or no_track.
            if (audioService != null && isPlayingThisPlaylist()) {
                // this playlist is loaded in the service, so enable the SeekBar
                seekBar.setEnabled(true);
                final boolean isPrepared = audioService.isPrepared();
                if (isPrepared) {
                    // the media player has been prepared, so the length is available
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // update player seekbar title view
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // update the progress, current time, and total time
                    int tempPosition = audioService.getCurrentPosition();
                    if (tempPosition != -1) {
                        seekBar.setProgress(tempPosition);
                        setCurrentTimeText(TimeFormat.format(tempPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    tempPosition = audioService.getDuration();
                    if (tempPosition != -1) {
                        setTotalTimeText(TimeFormat.format(tempPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // start a repeating timer that updates the SeekBar play position
                    if (audioService.isPlaying()) {
                        // The position is then polled once a second by progressUpdater while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; dragging always updates the time text,
                // but seeks the service only while it plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                // this change was user-induced
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                // the audio is not playing, so disable the progress bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // method to load the playlist file in a background operation
    private void loadPlaylistFile(long expiration) {
        // create the intent to start the playlist manager service
        final Intent intent = new Intent(
                "com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager.action.LOAD", null, this, Audioplayer_1592507420_e62f2e0c30_PlaylistManager.class);
        // indicate the file with the playlist we want to load/generate
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILENAME",
                "Audioplayer_1592507420_e62f2e0c30_playlist.json");
        // The age limit in milliseconds; the callers in this class pass 0 or 86,400,000.
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        // start the playlist manager service
        startService(intent);
    }

    // method to save the playlist file through the playlist manager service
    private void savePlaylistFile() {
        // create the intent to start the playlist manager service
        final Intent intent = new Intent(
                "com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager.action.SAVE", null, this, Audioplayer_1592507420_e62f2e0c30_PlaylistManager.class);
        // indicate the file to save the playlist to
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILENAME",
                "Audioplayer_1592507420_e62f2e0c30_playlist.json");
        // The playlist is handed over through the manager's static setter before the SAVE intent,
        // which carries only the file name.
        Audioplayer_1592507420_e62f2e0c30_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisibility(boolean visible) {
        // Pause is shown only when playback is requested and this list is the one in the service;
        // exactly one of the two buttons is visible at a time.
        final boolean isPlaying = visible && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.PlaylistMode viewMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE tints the current drawable with the primary color; SEQUENTIAL and any other
            // mode reset the drawable and use the secondary color.
            switch (viewMode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            Drawable drawable;
            // OFF and unknown modes use the plain repeat drawable in the secondary color,
            // ONE_TRACK the repeat-one drawable, and ALL_TRACKS the plain drawable; the last
            // filter set on both active modes uses the primary color.
            switch (repeatMode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // The status text is recorded even when no title view is found, so it can still be saved
        // and compared later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Updates the SeekBar every second while media is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service reports playing; it stops once
            // playback stops, the service reference is gone, or onStop clears the seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    final int tempPosition = audioService.getCurrentPosition();
                    if (tempPosition != -1) {
                        // set the SeekBar progress
                        seekBar.setProgress(tempPosition);
                        // set the current time text
                        setCurrentTimeText(TimeFormat.format(tempPosition));
                    } else {
                        // set the SeekBar progress
                        seekBar.setProgress(tempPosition);
                        // set the current time text
                        setCurrentTimeText("0:00");
                    }

                    // check if the media player is still playing
                    if (audioService.isPlaying()) {
                        // if it is, then call this method again in
                        // 1000ms (1 second) to update the player views
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    ////// Section: Blink Methods \\\\\\\
    // starts blinking the current time
    private void startTitleBlink() {
        // Starting the blinker makes its runnable alternate the current time's visibility.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // stops blinking the current time and leaves it visible
    private void stopTitleBlink() {
        // The time is left visible when blinking stops, whatever phase it was in.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    ////// Section End: View Updating Methods \\\\\\\

    private boolean isCacheFileReady(String trackUri) {
        boolean isReady = false;
        // False without the cache service or with an empty URI; otherwise true only when the
        // service's cache path for the URI exists on disk.
        if (cacheService != null) {
            if (trackUri != null && trackUri.length() > 0) {
                String cacheFile = cacheService.getFilePath(trackUri);
                isReady = new File(cacheFile).exists();
            }
        }
        return isReady;
    }

    private void resetSeekBar() {
        // set the SeekBar progress
        if (seekBar == null) {
            // The seek bar is looked up again if onStop cleared it.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // set the current time text
        setCurrentTimeText("0:00");
    }

    /**
     * Runs once per cache service connection and reconciles each playlist item's cache record with
     * the auto-cache settings and the files on disk, queues automatic downloads, and marks the
     * item the service is playing. It reports whether any record changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audioplayer_1592507420_e62f2e0c30 player;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean listChanged = false;
            if (player.playlist != null && player.cacheService != null) {
                final boolean useAutoCache = CacheSettings.isAutoCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (player.audioService != null) {
                    final Playlist serviceList = player.audioService.getPlaylist();
                    final boolean isSamePlaylist = player.playlist.isSameList(serviceList);
                    // When the service plays another list, the empty item is used, so no playlist
                    // item counts as playing.
                    final AudioItem nowPlaying = isSamePlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = player.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = player.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isPlayingItem = item.isSameAs(nowPlaying);
                            if (player.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = player.cacheService.getCacheItem(uri);
                                // A cached flag is cleared when auto-caching is off or its file is
                                // missing; a DOWNLOADED item that is not flagged becomes cached
                                // when auto-caching is on and the file exists, and NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!useAutoCache || !player.isCacheFileReady(uri)) {
                                        // item is marked cached, but caching is disabled or the file is missing
                                        player.cacheService.setFlag(uri, false);
                                        listChanged = true; // refresh the list
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // if we should autocache and file is available
                                        if (useAutoCache && player.isCacheFileReady(uri)) {
                                            player.cacheService.setFlag(uri, true);
                                        } else {
                                            // autocache disabled or file does not exist
                                            player.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        listChanged = true; // refresh the list
                                    }
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on, and
                                // only when they are downloadable and not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLiveStream()) {
                                        player.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // if we are not playing, or this is a different item, mark it as stopped
                                    if (!isSamePlaylist || !isPlayingItem) {
                                        player.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true; // refresh the list
                                    }
                                }
                            }

                            // handle the update for currently playing item
                            if (isSamePlaylist && isPlayingItem) {
                                if (player.audioService.isPlaying()) {
                                    if (player.audioService.isStreaming()) {
                                        player.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        listChanged = true; // refresh the list
                                    } else {
                                        player.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        listChanged = true; // refresh the list
                                    }
                                } else if (player.audioService.isPaused()) {
                                    player.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true; // refresh the list
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file and flag checks run; no item is
                    // marked playing or stopped.
                    final int count = player.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = player.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (player.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = player.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!useAutoCache ||
                                            !player.isCacheFileReady(uri)) {
                                        // item is marked cached, but caching is disabled or the file is missing
                                        player.cacheService.setFlag(uri, false);
                                        listChanged = true; // refresh the list
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // if we should autocache and file is available
                                        if (useAutoCache &&
                                                player.isCacheFileReady(uri)) {
                                            player.cacheService.setFlag(uri, true);
                                        } else {
                                            // autocache disabled or file does not exist
                                            player.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        listChanged = true; // refresh the list
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (player.playlist != null) {
                final AudioCacheService service = player.cacheService;
            }
            return listChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean listChanged) {
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && listChanged) {
                if (player.playlistView != null) {
                    final RecyclerView.Adapter adapter = player.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    ////// Section End: Caching Methods \\\\\\\

    ////// Section: Utility Methods \\\\\\\
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        // The loaded list is reconciled with the service's list and then handed to the service.
        // When the service list does not match it and is a different list, the method returns
        // without handing anything over. When it is the same list, the current index is taken from
        // the service if it still points at the service's current item, otherwise found in the
        // loaded list by item and then by URI: for example, a service index of -1 with the current
        // track's URI at position 5 selects 5.
        if (audioService != null && loadedPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.getActive();
                if (!serviceList.matches(playlist)) {
                    final boolean isSamePlaylist = serviceList
                            .isSameList(loadedPlaylist);
                    if (!isSamePlaylist) {
                        return;
                    }
                    // find the item the service is playing in the loaded playlist
                    int clickedIndex = serviceList.getCurrentIndex();
                    if (clickedIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(clickedIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            clickedIndex = loadedPlaylist.indexOf(item);
                            if (clickedIndex == -1) {
                                clickedIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            clickedIndex = -1;
                        }
                    }
                    // only select the position if it is in range
                    if (loadedPlaylist.isValidIndex(clickedIndex)) {
                        loadedPlaylist.setCurrentIndex(clickedIndex);
                    }
                }
                // The loaded list takes over the service's playback state before being handed to
                // it.
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }
    ////// Section End: Utility Methods \\\\\\\

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // ignore broadcasts for other playlists
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev16586.app793254.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev16586.app793254.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        // refresh player UI
                        refreshPlayerUi();
                        // switch to the pause icon
                        setPlayPauseVisibility(true);
                        // stop the blinking
                        stopTitleBlink();
                        break;
                    case Preparing:
                        // set the track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // switch to the pause icon
                        setPlayPauseVisibility(true);
                        // stop the blinking
                        stopTitleBlink();
                        // set the SeekBar progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // set the current time text
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        // set the play icon
                        setPlayPauseVisibility(false);
                        // start the blinking
                        startTitleBlink();
                        break;
                    case Stopped:
                        // set the SeekBar progress
                        resetSeekBar();
                        // set the play icon
                        setPlayPauseVisibility(false);
                        // stop the blinking
                        stopTitleBlink();
                        // clear the title unless it shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // refresh the adapter to update cache state and icons
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev16586.app793254.broadcast.POSITION_CHANGED".equals(action)) {
                // update the SeekBar if we have one.
                // then update the time played text
                if (seekBar != null) {
                    // A missing position extra defaults to 0.
                    int position = intent.getIntExtra("com.ixlerel.dev16586.app793254.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.ixlerel.dev16586.app793254.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // get the text representing what is playing
                String titleText = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.NOW_PLAYING_TEXT");

                // check if the text is empty
                if (titleText == null ||
                        titleText.length() == 0) {
                    // Empty text shows no_track; non-empty text is blanked while the service is
                    // stopped, unless the title already shows no_track.
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }

                // change the title text based on the intent
                setTrackTitle(titleText);
            } else if ("com.ixlerel.dev16586.app793254.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev16586.app793254.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one leaves it
                // unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    ////// Section End: Controller View Methods \\\\\\\

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The loaded list takes the modes stored in preferences, is reconciled with the
            // service, fills the view (which may autoplay), updates the icons and is saved back.
            // isNewList is computed before the playlist field is replaced: it is true when the
            // service has no list or holds the previous one, and then the service is given the
            // loaded list.
            if ("com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isNewList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameList(playlist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.PlaylistMode shuffle = getShuffleMode();
                final Playlist loadedList = Audioplayer_1592507420_e62f2e0c30_PlaylistManager.getPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();
                    if (isNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerUi();

                    // As in onServiceConnected, paused playback of this list starts the blinking.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // start blinking if the service is paused
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded triggers a full expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handles the expanded list like a loaded one, but without saving or refreshing
                // the controls, and stops the spinner even when no list was returned.
                boolean isNewList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameList(playlist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.PlaylistMode shuffle = getShuffleMode();
                final Playlist loadedList = Audioplayer_1592507420_e62f2e0c30_PlaylistManager.getPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing for now
            } else if ("com.ixlerel.dev16586.app793254.Audioplayer_1592507420_e62f2e0c30.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status; only an expansion error stops the
                    // spinner, and load and save errors are passed over.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlerel.dev16586.app793254.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev16586.app793254.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
