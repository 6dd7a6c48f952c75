package com.ixlerel.dev16586.app793254;

import android.Manifest;
import android.app.AlertDialog;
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
import android.graphics.PorterDuff;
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for every transport button, as PlaylistAdapter's row click listener
 * and as the builder of each row's context menu, so all user input arrives in methods of this
 * class.
 */
public class Audioplayer_1594925157_25f23ce048 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuCreateListener {
    /**
     * AUTOPLAY_TRACK is an int extra of the launch intent, REPEAT_MODE a key in the playlist
     * preferences file and LIST_INDEX_KEY a key in the activity's own preferences; the other keys
     * here name entries of the saved-instance Bundle written by onSaveInstanceState and read back
     * in onCreate.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PLAYLIST_PREFERENCES = "com.ixlerel.dev16586.app793254.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    /**
     * Asset folder of the tracks, used as the playlist folder when the playlist is built here and
     * as the fallback prefix for asset uris when track info is read.
     */
    private static final String FOLDER = "Audioplayer_1594925157_25f23ce048/playlist_3";
    private static boolean sLoaded = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int swatchColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
     * can still point at the service from the last binding; uses are guarded by null checks or by
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Track info dialog content, filled by setTrackInfo or clearTrackViews, drawn by
     * updateTrackViews and written to the Bundle so a dialog open during recreation shows the same
     * text; trackInfoScrollY is the dialog's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null from a track info request until showTrackInfo or
     * a cancel, and saved so that after recreation onCreate treats the playlist load as a track
     * info restore.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it gets an empty result instead of
     * a metadata fetch. Being volatile, a value written on another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports the resource playlist must go through the
     * PlaylistManager; it switches onCreate, onRestart and onStop to the load, expand and save
     * path instead of building the list directly.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressOnReady remembers a request to show refresh progress made before the options
     * menu existed, which onCreateOptionsMenu replays; needRefreshAction keeps the refresh item in
     * the menu and is set for expandable playlists. Both survive recreation through the Bundle.
     */
    private boolean startProgressOnReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling, and
     * saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppUtils.getAppLabelRes, and the value
     * is later passed to AppUtils.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Ringtone request held across the write-settings screen and the permission dialog: media type
     * 1, 2 or 3 and a track index, each -1 when nothing is pending.
     */
    private int pendingMediaType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls; applyToolbarColors replaces both, with primary for transport
     * buttons, texts and active mode icons and secondary for inactive shuffle and repeat icons.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and keeps onStart from binding a second
     * time before the first bind connects; onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the pause blink: each run of the blink runnable shows the time label when true,
     * hides it when false, then flips the flag.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index asked for by the launch intent, -1 when none; used once by whichever of
     * onServiceConnected or updateAdapter first has both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection to AudioService: on connect it redraws the controls, reconciles the activity's
     * playlist with the service's and performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a LocalBinder whose serviceRef yields the service object; the checks
            // below allow for a null result.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The controls are redrawn before the playlist is reconciled, using whichever list the
            // activity holds at that moment.
            refreshPlaybackUi();
            // A service already paused on this list restarts the blinking time label that marks
            // the paused state.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Reconciliation: a service playlist holding the same list is adopted as the
            // activity's own, so both sides share one index and state; an empty or missing service
            // playlist receives the activity's list; a service busy with a different non-empty
            // list keeps it, and the activity keeps showing its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // retryCount = 0 and setRestorePosition(false) accompany every hand-over
                        // of a list or start of a track, as in playTrackAt and the context menu
                        // actions.
                        audioService.retryCount = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setRestorePosition(false);
                }
                // An explicit track index from the launch intent wins over autoPlayFirst. Both are
                // cleared so a later rebind does not play again. As in updateAdapter, a service
                // already playing, or paused on this playlist, is left alone.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped()
                            || audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Icons are refreshed after binding because getRepeatMode and getShuffleMode can fall
            // back to the service's modes when no preferences are available.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService: each connect prepares the service's cache file and then
     * starts a fresh CacheSyncTask, which needs the bound service to query cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            // Both calls complete before the sync task is created, so the task reads cache state
            // only after the service has been pointed at "audio_cache.dat" and handed the
            // screen-specific file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1594925157_25f23ce048_cache.dat");
            // A new task is created per connection, and a connection follows each onStart; onStop
            // cancels the task.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1594925157_25f23ce048.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Example: blinkVisible starts false, so the first run hides the label, the second
                // shows it, and so on; stopBlink makes it visible again whichever phase it stopped
                // in.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: each run updates the bar and time label and
     * posts itself again only if isPlaying is still true, so pausing or stopping ends the loop on
     * the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // seekBar is null after onStop, so a run that fires then does nothing and is not
                // rescheduled.
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00"; the bar itself receives -1, which ProgressBar
                    // clamps to zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audioplayer_1594925157_25f23ce048.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1594925157_25f23ce048_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views and list, restores saved dialog and progress state, reads the autoplay index
     * from the launch intent, and then either builds the playlist from resources or starts or
     * waits for a PlaylistManager request; the services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1594925157_25f23ce048_activity_title);
        // The controls layout is inflated into a stub; passing -1 to setInflatedId leaves the
        // inflated root with the id its own layout gives it, and a null result from inflate hides
        // the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // A button may already be cached and may be absent from the layout, so each is looked up
        // only when null and wired only when found.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never resize the RecyclerView itself, so item changes
        // don't force a full layout of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getAppLabelRes(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the dialog was open or a fetch was pending at save
        // time; it makes the expandable playlist load below use a maximum age of 0 instead of one
        // day.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString(LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = bundle.getString(TRACK_INFO_TITLE);
            trackAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackYear = bundle.getString(TRACK_INFO_YEAR);
            trackShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressOnReady = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AUTOPLAY_TRACK defaults to -1, meaning no autoplay request.
            autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the PlaylistManager is idle, an expandable playlist is requested with a maximum age
        // of TimeUnit.DAYS.toMillis(1) = 86,400,000 ms, or 0 while restoring track info, and
        // arrives later by broadcast; otherwise it is built at once from the four parallel
        // resource arrays of files, titles, descriptions and track types and shown through
        // updateAdapter.
        if (!Audioplayer_1594925157_25f23ce048_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1594925157_25f23ce048_track_types,
                    R.array.Audioplayer_1594925157_25f23ce048_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? TimeUnit.DAYS.toMillis(1L) : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = FOLDER;
                builder = builder.fromResources(this,
                        R.array.Audioplayer_1594925157_25f23ce048_track_files,
                        R.array.Audioplayer_1594925157_25f23ce048_track_titles,
                        R.array.Audioplayer_1594925157_25f23ce048_track_descriptions,
                        R.array.Audioplayer_1594925157_25f23ce048_track_types);
                builder.source = Playlist.PlaybackSource.AUTOMATIC;
                // Shuffle and repeat come from the preferences file, so a rebuilt playlist keeps
                // the user's modes; the class name becomes the playlist id.
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // The manager is already loading or expanding, as after a recreation mid-request: no
            // new request is sent and the result is taken from PlaylistManagerReceiver's
            // broadcast. Without a saved Bundle the expandable flags are recomputed, since there
            // is nothing to restore them from.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1594925157_25f23ce048_track_types,
                        R.array.Audioplayer_1594925157_25f23ce048_track_files);
            }
            // An expansion in progress shows the refresh progress, or queues it in
            // startProgressOnReady until the menu exists.
            if (Audioplayer_1594925157_25f23ce048_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Resolves the two tints and paints every control: primary is the given color, or the toolbar
     * theme's primary for -1; secondary starts equal to primary and is replaced by
     * ThemeUtils.getSecondaryColor when the theme resolves. Shuffle and repeat always get the
     * secondary tint here until updateShuffleIcon or updateRepeatIcon repaints an active mode.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveStyleRes(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, so primary keeps its previous
            // value, initially the field default.
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleAttributes(this, themeResId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveStyleRes(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyleAttributes(this, themeResId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    /**
     * swatchColor is the controls background and toolbarColor the foreground colour; -1 leaves
     * the background unchanged and makes applyToolbarColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    /**
     * Returns "audio_event": the lowercased "Audio" with an "_event" suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each only when
     * not already bound or registered, then redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; flag 1 is
            // BIND_AUTO_CREATE, so binding creates the service if it is not already running.
            Intent intent = new Intent("com.ixlerel.dev16586.app793254.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
        }
        // Receivers are null after onStop, so each start registers exactly one of each; all three
        // go through LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev16586.app793254.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev16586.app793254.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // audioService still holds the reference from an earlier binding until onDestroy, so after
        // a restart this can show the service's state before the new connection arrives; on a
        // first start it shows the no-track state.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists react: a manager status of EXPANDED starts a fresh expansion,
     * SAVED reloads the saved playlist accepting a copy up to one day old, and any other status
     * leaves the playlist alone. Ads are refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus playlistStatus = Audioplayer_1594925157_25f23ce048_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1L));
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

    /**
     * Every pause stores the scroll position and the current track, so restoreListPosition can
     * scroll back on the next updateAdapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager for saving unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audioplayer_1594925157_25f23ce048_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding drops the screen's hold on the service, but playback started with startService
        // keeps running. A bind still pending is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached title and seek bar views makes setStatusText and refreshPlaybackUi
        // look them up again and turns a pending progressUpdater run into a no-op;
        // refreshPlaybackUi also reads a null titleView as a reason to replace the status text.
        titleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears a queued progress request.
        hideRefreshAction();
    }

    /**
     * The track info fetch is cancelled and its item dropped here, not in onStop, so a fetch
     * survives a stop and restart of the same instance.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, refresh progress flags, expandable flag and status text
     * for onCreate. The scroll offset is captured only while the dialog is showing; otherwise no
     * key is written and onCreate's getInt falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        // lastBadHtml is written even when null; getString then returns null on restore.
        bundle.putString(LAST_BAD7_HTML, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, trackTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackArtist);
        bundle.putString(TRACK_INFO_YEAR, trackYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressOnReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the resource arrays and save it to the
     * JSON file afterwards. An empty playlist carrying folder, modes and id is published through
     * setCurrentPlaylist before the service is started, and the finished list comes back with the
     * PLAYLIST_EXPANDED broadcast, where PlaylistManagerReceiver reads getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1594925157_25f23ce048_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = FOLDER;
        builder.source = Playlist.PlaybackSource.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audioplayer_1594925157_25f23ce048_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1594925157_25f23ce048_track_files);
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1594925157_25f23ce048_track_titles);
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1594925157_25f23ce048_track_descriptions);
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1594925157_25f23ce048_track_types);
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILENAME",
                "Audioplayer_1594925157_25f23ce048_playlist.json");
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it, or
        // onStop collapses it.
        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter with this activity as its three listeners
     * on the first call and swapping the list into it on later calls, then restores the scroll
     * position and performs any pending autoplay.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1594925157_25f23ce048));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Example: launched with AUTOPLAY_TRACK 2 while the service is paused on another list,
        // track 2 starts; with the service paused on this list nothing starts. The index is
        // cleared either way, so a later call does not try again.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without autoPlayFirst there is nothing to do, and returning here also skips the
                // final clear.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first, then starts the track only when the adapter has an item
     * at that index and a service is known; otherwise only the local index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setRestorePosition(false);
            // The play action goes through startService, with TRACK_INDEX selecting the track
            // within the playlist just handed over.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev16586.app793254.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the following refreshPlaybackUi replace the status text with
            // the new now-playing text.
            titleView = null;
            // If the binding was lost, the play intent itself is used to bind again, and
            // onServiceConnected redraws once connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private SharedPreferences getPrefs() {
        // This file holds the shuffle and repeat modes; list position lives in
        // getPreferences(MODE_PRIVATE).
        return getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the icon, then stores its name
     * with a synchronous commit so getRepeatMode returns it at once; a non-empty message is
     * toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when switching to SHUFFLE, and to the
     * service's playlist, then updates the icon and stores the mode name under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            // The service's list is reshuffled only when hasSameOrder reports it differs from the
            // local list, or when there is no local list; switching to SEQUENTIAL changes the mode
            // only and reorders nothing.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored mode comes first; the fallbacks to the local playlist, the service and OFF apply
     * only when getPrefs returns null, because loadRepeatMode supplies OFF for a missing key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = loadShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Example: nothing stored yields "OFF" and so RepeatMode.OFF. A stored string that is not a
     * RepeatMode constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = getPrefs();
        return sharedPreferences != null
                ? Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.PlaylistMode loadShuffleMode() {
        SharedPreferences sharedPreferences = getPrefs();
        return sharedPreferences != null
                ? Playlist.PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                Playlist.PlaylistMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the first fully visible row saved by savePlaybackState, or to row 0 when nothing
     * is stored.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as with an
     * empty list, and that is stored as 0. The playlist's state name and current index are written
     * alongside under "playerState" and "currentTrack".
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the share item as an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) or removes it,
     * and keeps the refresh item only for playlists that need it, remembering it in
     * refreshMenuItem for showRefreshAction and hideRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is replayed now that the item is
            // known.
            if (startProgressOnReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio items matching the stored modes each time the menu opens; ONE_TRACK maps to
     * repeat_mode_single, ALL_TRACKS to repeat_mode_all and anything else to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices; any choice not marked handled is passed on to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // updateAdapter can scroll back afterwards.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices do nothing here, and go on to the parent class, while no playlist
            // exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service when it has a prepared track: its now-playing text
            // in the listening_to string, plus the uri for web items. Otherwise the local current
            // item is described by buildListeningText, and an empty text falls back to
            // listening_to with the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a track name.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, themeColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes through startService with the service's stop action; without a service the
            // choice is still consumed.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when both exist and the service's playlist is the same list as the activity's;
     * most service calls depend on this guard.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Builds a row's menu only for a valid index. Each entry's item id is the track index and its
     * group id the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4
     * share, which onContextItemSelected switches on. The ringtone entry also needs a device with
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id; an item id of -1
     * and unknown groups go to the parent class. Every handled group returns true, even when a
     * precondition fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                switch (groupId) {
                    // Ringtone, notification and alarm first need write-settings access: when it
                    // is missing, requestWriteSettings keeps the pair and resumes through
                    // onActivityResult; otherwise requestPermissionAndSet moves on to the storage
                    // permission.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionAndSet(1, itemId);
                                break;
                            }
                            requestWriteSettings(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionAndSet(2, itemId);
                                break;
                            }
                            requestWriteSettings(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionAndSet(3, itemId);
                                break;
                            }
                            requestWriteSettings(3, itemId);
                        }
                        break;
                    // Share describes the chosen row, not the track that is playing.
                    case 4:
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = buildListeningText(audioItem);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppUtils.getAppName(this, themeColor))
                                            : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Group 11 downloads a non-live downloadable track and then plays it: the play
                    // intent, wrapped in a PendingIntent, names the track index, playlist id,
                    // manager action prefix and title, and carries a second PendingIntent that
                    // reloads the playlist JSON. Each PendingIntent gets a fresh IdGenerator
                    // request code, so neither replaces an existing one with an equal intent.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                                int requestCode = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.ixlerel.dev16586.app793254.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.ixlerel.dev16586.app793254.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1594925157_25f23ce048_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.ixlerel.dev16586.app793254.extra.TITLE", title);
                                }
                                Intent loadIntent = Audioplayer_1594925157_25f23ce048_PlaylistManager.createLoadIntent(this,
                                        "Audioplayer_1594925157_25f23ce048_playlist.json");
                                playIntent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // The bound cache service is called directly; when unbound,
                                    // the same request is sent as a DOWNLOAD intent with AUTOPLAY
                                    // true and the play PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.ixlerel.dev16586.app793254.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Group 12 downloads without playing afterwards, through the bound service or
                    // a DOWNLOAD intent with AUTOPLAY false.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev16586.app793254.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    // Group 13 cancels a download, and only while the cache service is bound.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both start the chosen track.
                    case 14:
                        playTrackAt(itemId);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 15:
                        playTrackAt(itemId);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setRestorePosition(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setRestorePosition(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Restart from the beginning: the service's current track is sought to 0 and
                    // its saved cache progress reset; for any other row only the saved progress is
                    // reset, which needs the cache service. Rows are redrawn only when something
                    // changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setRestorePosition(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached copy, by direct call or by a DELETE intent when
                    // the cache service is unbound.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.ixlerel.dev16586.app793254.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * The pending pair survives the permission round trip. mediaType 1 to 3 doubles as the
     * permission request code, which onRequestPermissionsResult maps back.
     */
    private void requestPermissionAndSet(int mediaType, int trackIndex) {
        this.pendingMediaType = mediaType;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission, a rationale dialog appears when the system advises one and
        // its OK makes the request; otherwise the request is made at once. Either way the outcome
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; declining, or any other
                        // button, clears the pending pair.
                        switch (which) {
                            case -2:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audioplayer_1594925157_25f23ce048.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingMediaType);
                                return;
                            default:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mediaType);
            return;
        }
        // With the permission held, media types map to ringtone types: 1 to 1, 2 to 2 and 3 to 4.
        // Example: an alarm choice arrives as 3 and calls setRingtoneOrSound(index, 4), which
        // getRingtoneTypeName names as the alarm sound. The pair is cleared afterwards.
        switch (mediaType) {
            case 1:
                setRingtoneOrSound(trackIndex, 1);
                break;
            case 2:
                setRingtoneOrSound(trackIndex, 2);
                break;
            case 3:
                setRingtoneOrSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingMediaType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The grant check is grantResults[0] == 0, PERMISSION_GRANTED; an empty result array, as when
     * the request is interrupted, sets nothing. The pending pair is cleared for every request
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingMediaType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Keeps the pending pair and asks the user to allow modifying system settings; OK opens the
     * system's write-settings screen for this package with request code 50, which onActivityResult
     * handles.
     */
    private void requestWriteSettings(int mediaType, int trackIndex) {
        this.pendingMediaType = mediaType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev16586.app793254"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingMediaType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 (M) there is no runtime write-settings access to ask for, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when a fetch finishes. The task and item are cleared at once, and the dialog work is
     * posted to the handler, which belongs to the main thread: the progress dialog is removed so a
     * later showDialog(3) builds and prepares it again, the fields are filled, the scroll offset
     * is zeroed and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs: 2, the track info view with an OK button, and 3, an
     * indeterminate progress dialog. Closing dialog 2 either way clears showingTrackInfo so the
     * saved state no longer claims it is open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress stops the fetch and removes dialog 3 so it is
                        // rebuilt next time; with no task running, nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each display of a managed dialog: dialog 2 gets its texts filled, and dialog 3
     * starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackViews();
        } else if (id == 3) {
            prepareTrackInfoProgress();
        }
    }

    /**
     * Empty strings make updateTrackViews hide every optional section and show the no-title text.
     */
    void clearTrackViews() {
        trackTitle = trackArtist = trackAlbum = trackYear = trackShoutcast = trackDescription = "";
    }

    /** A new track info opens scrolled to the top. */
    void refreshTrackInfoLayout() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the inflated track info view, and only while the dialog is marked showing. The title
     * falls back to the track_has_no_title string; each optional section of heading, divider and
     * text is visible only when its string is non-empty and GONE otherwise.
     */
    void updateTrackViews() {
        {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // layout, when the ScrollView knows its content height; it is restored
                        // only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
    }

    /**
     * Starts the fetch matching the item kind: live streams get a MetadataTask on their uri,
     * assets are opened from the playlist folder and read by FileTrackInfoTask, and other items
     * pass their uri to FileTrackInfoTask. With no item an error task is posted. Each task reports
     * through a listener that holds this activity and the item.
     */
    private void prepareTrackInfoProgress() {
        {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataTask.LoadListener metadataListener = new TrackInfoLoadListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A live stream whose uri equals lastBadHtml, or is null, skips the network
                    // and shows the dialog with LoadResult.empty(), which setTrackInfo treats as
                    // no metadata.
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback infoListener = new TrackInfoResultCallback(this, item);
                if (item.isAsset()) {
                    FileTrackInfoTask assetInfoTask = new FileTrackInfoTask(infoListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        // An expandable playlist may still be loading, as after a recreation.
                        String folder = playlist != null ? playlist.folder : FOLDER;
                        // Example: folder "Audioplayer_1594925157_25f23ce048/playlist_3" and uri
                        // "a.mp3" give "Audioplayer_1594925157_25f23ce048/playlist_3/a.mp3"; a
                        // null or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException iOException) {
                        iOException.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(infoListener);
                trackInfoTask = fileTrackInfoTask;
                fileTrackInfoTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen: if access is now granted and a pair is
     * pending, the flow continues to the storage permission step; otherwise the pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingMediaType != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSet(pendingMediaType, pendingTrackIndex);
                }
            } else {
                pendingMediaType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing manager counts as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live stream
     * and, for ringtones only, telephony, toasting the first failure; then hands item, folder and
     * type to SetRingtoneService, whose RINGTONE_SET and ERROR actions SetRingtoneReceiver is
     * registered for.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev16586.app793254.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev16586.app793254.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev16586.app793254.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Maps ringtone types to display names: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value, including media type 3, throws IllegalArgumentException, so callers convert
     * first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Environment.getExternalStorageState returns "mounted", MEDIA_MOUNTED, only when storage is
     * present with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Wraps "title (artist, album, year)" in the listening_to string, listing only the non-empty
     * details and dropping the parentheses when there are none; web items get a space and the uri
     * appended. With no title the uri alone is used, and a null item gives listening_to around an
     * empty string. Example: title "Song", artist "Band", album "Live", no year gives "Song (Band,
     * Live)".
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = audioItem.isWebUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches the control buttons by view id. Play hands the local playlist to the service and
     * starts its current index, or 0 without a playlist, with player type 0; pause and stop send
     * the matching service actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev16586.app793254.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go through the service when it plays this list; otherwise they
                // only move the local current index and redraw rows, and without a playlist they
                // show an error toast.
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF. Example: OFF tapped once becomes
                // ONE_TRACK, tapped twice ALL_TRACKS.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view; before the menu exists the
     * request is kept in startProgressOnReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
            return;
        }
        startProgressOnReady = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Redraws seek bar, times, status and play/pause from the service. Only while the service
     * plays this list is the bar enabled and wired for user seeks; otherwise everything returns to
     * the no-track state, the blink stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Status text is replaced only when it is unset, shows the no_track
                    // placeholder, or titleView was dropped by playTrackAt or onStop; otherwise a
                    // text set by a broadcast or an error stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Polling starts only while playing; progressUpdater then keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every redraw. Only user drags act: they seek the
                // service if it still plays this list and update the time label whenever a service
                // is known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the PlaylistManager to load the saved JSON playlist no older than the given age; the
     * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
     * receiver start an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1594925157_25f23ce048_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILENAME",
                "Audioplayer_1594925157_25f23ce048_playlist.json");
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes the current playlist through setCurrentPlaylist before starting the SAVE action,
     * the same order expandPlaylist uses for EXPAND.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1594925157_25f23ce048_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILENAME",
                "Audioplayer_1594925157_25f23ce048_playlist.json");
        Audioplayer_1594925157_25f23ce048_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of the two buttons: pause only when playing is true and the service is on
     * this list, play otherwise.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Inactive modes get the plain icon in the secondary tint; SHUFFLE keeps the current drawable
     * and switches to the primary tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created lazily and reused for every message; a null or empty message shows
     * nothing.
     */
    private void showToast(String message) {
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

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState and
     * refreshPlaybackUi see the latest status.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The label is forced visible because the blink may stop in its hidden phase.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * cache service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the dialog fields from the item and, for live streams, the fetched metadata;
     * LoadResult.empty() is compared by reference and treated like null. With metadata the title
     * gets two line separators and the current song appended when one is known, and the stream
     * block lists online or offline (status 0 means offline), current and unique listeners, peak,
     * maximum and bitrate on five lines. Artist, album and year are always emptied, and the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, LoadResult loadResult) {
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (loadResult.getCurrentSong().length() > 0) {
                trackTitle = audioItem.title + lineSeparator + lineSeparator + loadResult.getCurrentSong();
            } else {
                trackTitle = audioItem.title;
            }
            trackShoutcast = new StringBuilder()
                    .append(getString(loadResult.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            loadResult.currentListeners,
                            loadResult.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            loadResult.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            loadResult.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            loadResult.bitrate)).toString();
        } else {
            trackTitle = audioItem.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    /**
     * Puts the bar and time label back at the start, looking the bar up again when onStop dropped
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Hands the new playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens, and a service without a playlist simply
        // receives the new one. Otherwise, if the service's list matches the activity's current
        // one only the state is copied; if it is the same list, the service's track is located in
        // the new list; a different list returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getActive();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept when its item is the one the
                    // service reports as current; otherwise the current item is searched for in
                    // the new list, first as an item and then by uri. Example: the service plays
                    // an item at index 4 that sits at index 6 in the new list, so the new list's
                    // current index becomes 6; if it is not found, the index stays -1 and the
                    // current index is left alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev16586.app793254.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev16586.app793254.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles PlaylistManager results: a loaded or expanded playlist replaces the activity's list,
     * NOT_LOADED starts an expansion, and an ERROR broadcast with ERROR_EXPANDING status hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether to hand the new list to the service is decided before playlist is
                // replaced: not when there is no service, or when the service holds a different
                // list from the one being replaced. A null service always yields false, so the
                // setPlaylist call below never runs on null.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameList(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1594925157_25f23ce048_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat modes are applied over the loaded list's own.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // No usable saved playlist, so it is rebuilt by expansion.
            if ("com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The expanded list is handled like a loaded one but not saved here, since
                // expandPlaylist asked the manager to save after expanding; the refresh progress
                // is hidden afterwards.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameList(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1594925157_25f23ce048_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only the ERROR action passes this test, since PLAYLIST_SAVED is excluded first. Its
            // STATUS extra must name a PlaylistStatus constant, or valueOf throws; only
            // ERROR_EXPANDING has a visible effect, hiding the progress.
            if (!"com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev16586.app793254.Audioplayer_1594925157_25f23ce048.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring all of them while the service
     * plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev16586.app793254.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev16586.app793254.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, as valueOf throws on
                // anything else. Preparing shows the new title and the pause button with the bar
                // at zero; Stopped resets the bar and blanks the status unless it shows no_track;
                // Playing redraws everything; Paused shows play and blinks the time. Rows are
                // redrawn after any state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A seek position sent by the service moves the bar and the time label; a missing
            // extra counts as 0.
            if ("com.ixlerel.dev16586.app793254.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev16586.app793254.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            // An empty or missing now-playing text shows no_track. A non-empty one is blanked
            // instead when the service is stopped and the status already shows something other
            // than no_track.
            if ("com.ixlerel.dev16586.app793254.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            // An ERROR broadcast shows its message as the status; TRACK_CHANGED changes nothing
            // here.
            if (!"com.ixlerel.dev16586.app793254.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev16586.app793254.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the activity's playlist and
         * services through it from its background thread.
         */
        Audioplayer_1594925157_25f23ce048 activity;

        /**
         * Redraws rows only when the background pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every playlist item the cache service tracks and sets its cache flag and state
         * from the files on disk, the cache settings and the player; the loop stops early once the
         * task is cancelled, as onStop does. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isAutoCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // With the service on another list, samePlaylist is false, so every check
                    // below that needs the playing item fails.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged item loses the flag when caching is off or its file is
                                // gone; a DOWNLOADED but unflagged item gains the flag if its file
                                // exists, otherwise falls back to NONE. Example: a flagged track
                                // whose file was deleted is marked not cached and the rows are
                                // redrawn.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable non-live item
                                // starts downloading; a PLAYING or STREAMING item that is not the
                                // service's current one is marked STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other service state it is
                            // left as is.
                            if (samePlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cache flags are set, by the same file and
                    // setting rules as above.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
