/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and controls playback through a bound AudioService instead of playing audio itself.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop undoes all of these, so they exist only between those two calls. The playlist is built
 * straight from resource arrays, or, when it is expandable, is loaded, expanded and saved by a
 * separate playlist manager service that reports back by broadcast. Service callbacks, broadcasts
 * and user actions all write to the shared playlist, audioService and view fields, which the
 * seek-bar and track-info helpers then read. Long-press menus add track info, setting a sound
 * (with permission round trips), sharing and cache actions.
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
import android.graphics.PorterDuff;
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
 * Implements its own click, row-click and row context-menu listeners, which is why refreshAdapter
 * passes this activity to PlaylistAdapter three times.
 */
public class Audioplayer_1592507425_d2fd2ac4df extends AndromoActivity implements
                                    View.OnClickListener,
                                    PlaylistAdapter.OnItemClickListener,
                                    PlaylistAdapter.OnContextMenuCreateListener {

    private static boolean featureEnabled = true;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so onCreate must run before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    // parent checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Lower-cases the fixed word and appends a suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, so the list can change without
        // touching this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1592507425_d2fd2ac4df_activity_title);
    }

    /**
     * Called by the base class; onCreate then looks up views in audio_main by id, and uses the
     * recycler without a null check, so that view must exist in the layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Overridden with an empty body and no super call, so nothing runs here when the user leaves
     * the screen through Home.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first so the toolbar and content view exist before any findViewById
        // below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1592507425_d2fd2ac4df_activity_title);

        // The control bar is inflated from a stub at runtime; setInflatedId(View.NO_ID) lets the
        // inflated layout keep its own id, and if nothing is inflated the stub is hidden so it
        // takes no space.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are kept in fields because updatePlayPauseButtons toggles
        // their visibility later; the other buttons only need this activity as click listener, so
        // they stay local.
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);


        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is used here and in several other methods without a null check, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor starts at -1 and is resolved from the theme once; it is later passed to
        // AppUtils.getAppName when building fallback share text.
        if(accentColor == -1)
            accentColor = ThemeUtils.resolveColor(this, R.attr.colorAccent);

        // True when the saved state shows the track-info dialog was open or its lookup was still
        // pending; below it makes the playlist load use a max age of 0 instead of one day.
        boolean isRestoring = false;

        // Reads back what onSaveInstanceState wrote; the keys must match exactly, including
        // "LastBad7Html" and "GettingTrackInfo".
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            isRestoring = showingTrackInfo || pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again right away, so the bar is not blank before any
            // service update arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText!=null)
                setTrackTitle(statusText);

            // These flags drive the refresh progress and whether a refresh menu item exists, so
            // they must survive recreation with the menu rebuilt from them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack asks for a track to start once both the playlist and the service are
        // ready; -1 means none. It is consumed in refreshAdapter or in onServiceConnected,
        // whichever finds both ready first.
        Intent intent = getIntent();

        if(intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; when true, refreshAdapter and onServiceConnected would start
        // track 0.
        startPending = false;

        // If the playlist manager is not already loading or expanding for this screen, the
        // playlist is obtained now: expandable lists go through the manager, others are built
        // directly from the resource arrays.
        if (!Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1592507425_d2fd2ac4df_track_types,
                    R.array.Audioplayer_1592507425_d2fd2ac4df_track_files);

            if (playlistExpandable) {
                // An expandable list can be refreshed, so the refresh action is added to the
                // options menu.
                needRefreshAction = true;

                // Normal start accepts a saved playlist up to one day old (86,400,000 ms = 24 × 60
                // × 60 × 1000); after recreation with a track-info dialog open or pending, 0 is
                // passed instead.
                long timeout = !showingTrackInfo && !isRestoring ? 86400000L : 0L;
                loadPlaylist(timeout);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays; the
                // folder set here is later used to resolve asset paths for track info and ringtone
                // setting.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audioplayer_1592507425_d2fd2ac4df/playlist_2";
                Playlist.Builder tracksBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1592507425_d2fd2ac4df_track_files,
                        R.array.Audioplayer_1592507425_d2fd2ac4df_track_titles,
                        R.array.Audioplayer_1592507425_d2fd2ac4df_track_descriptions,
                        R.array.Audioplayer_1592507425_d2fd2ac4df_track_types);
                // The builder gets the stored shuffle and repeat modes, so a rebuilt list keeps
                // the user's choices.
                tracksBuilder.source = Playlist.PlaybackSource.AUTOMATIC;
                tracksBuilder.playlistMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The id is this class name, so the playlists built here and in expandPlaylist
                // carry the same id.
                tracksBuilder.id = this.getClass().getName();
                playlist = tracksBuilder.build();
                // With a playlist now present, the adapter is attached and any auto-play request
                // is tried.
                refreshAdapter();
            }
        } else {

            // The manager is already busy, so no second load is started; after a fresh start the
            // flags are recomputed from resources, otherwise the restored values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1592507425_d2fd2ac4df_track_types,
                        R.array.Audioplayer_1592507425_d2fd2ac4df_track_files);
            }

            // While an expansion is running the refresh action shows progress; if the menu does
            // not exist yet, showRefreshAction only records the request.
            if (Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 means no toolbar color is known yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Picks primaryColor from the argument or, when it is -1, from the toolbar theme, then derives
     * secondaryColor from the theme and tints the control bar: play, pause, prev, next, title and
     * times get primary; shuffle and repeat get secondary. If no toolbar theme resolves,
     * primaryColor keeps its previous value, at first 0xDFFFFFFF.
     */
    private void applyToolbarColors(int toolbarColor) {

        if (toolbarColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveStyleRes(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleAttributes(this, toolbarThemeResId));
            }
        } else {
            primaryColor = toolbarColor;
        }

        // secondaryColor starts as primaryColor so it has a value even when the theme lookup below
        // finds no toolbar style.
        secondaryColor = primaryColor;

        int toolbarThemeResId = ThemeUtils.resolveStyleRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyleAttributes(this, toolbarThemeResId), primaryColor);
        }

        // Each view is looked up by id and skipped when absent, since the control bar may not have
        // been inflated.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in secondary; updateShuffleButton and updateRepeatButton switch
        // them to primary when their mode is active.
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
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Base-class callback with extracted toolbar colors; a swatchColor of -1 leaves the control
     * bar background unchanged, and toolbarColor goes on to applyToolbarColors, where -1 again
     * means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    // Called when the activity is about to become visible.
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a player type changed in preferences while this screen was
        // stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart or a playTrack before
            // onServiceConnected does not bind again; onServiceConnected then sets serviceBound.
            serviceBinding = true;

            // The START action and player type 0 ride on the binding intent; with BIND_AUTO_CREATE
            // the service is created if it is not already running.
            Intent intent = new Intent("com.ixlerel.dev16586.app793254.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no in-flight flag, so only cacheBound, set in its
        // onServiceConnected, prevents a second bind.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only while null and set back to null in onStop, so each is
        // registered at most once per start/stop cycle.
        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver: state changes, now-playing text,
            // seek position, track change and errors.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app793254.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev16586.app793254.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev16586.app793254.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev16586.app793254.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev16586.app793254.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Results from SetRingtoneService, success or error, are delivered to SetRingtoneReceiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app793254.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev16586.app793254.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Playlist manager results (loaded, not loaded, saved, expanded, error) are handled in
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the seek bar and times from whatever service is bound; on a first start
        // audioService is still null, so this shows the stopped state until the service connects.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists need work after a stop: one the manager left expanded is
        // expanded again, and a saved one is reloaded with a one-day age limit.
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refreshAds();

            PlaylistStatus status = Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.loadStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // Called when the activity will start interacting with the user.
    @Override
    public void onResume() {
        super.onResume();
    }

    // Called when the activity has detected the user's press of the back key.
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Called when the system is about to start resuming another activity.
    @Override
    public void onPause() {
        // Saves scroll position and playback state on every pause so restoreScroll can return to
        // the same row; retainingConfigFlag is cleared here and set again by
        // onRetainCustomNonConfigurationInstance, which runs later during a configuration change.
        super.onPause();
        savePlaybackState();
        retainingConfigFlag = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load from the base class reloads the banner into the same container used in
        // onCreate.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Called when the activity is no longer visible to the user.
    @Override
    public void onStop() {
        super.onStop();

        // Save the expandable playlist unless the manager is already saving it.
        if (playlistExpandable && !Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // A cache sync still running is cancelled; its background loop checks isCancelled per item
        // and onPostExecute skips the redraw once cancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again. A bind still pending is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones; broadcasts sent
        // while the screen is stopped are not received.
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

        // View references are dropped so the next setTrackTitle looks the view up again;
        // updateSeekBar reassigns seekBar itself.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears startProgressWhenReady, so a stopped screen
        // does not replay it.
        hideRefreshAction();
    }

    // Called before the activity is destroyed.
    @Override
    public void onDestroy() {
        // A track-info lookup still running is cancelled so it does not report into a destroyed
        // activity; the service itself was already unbound in onStop, so only the reference is
        // dropped here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance's non-configuration data is being kept across a configuration
        // change; onPause clears the flag again.
        retainingConfigFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes every key that onCreate reads back; pendingItem is written only while a lookup is
        // pending, so a missing key restores as null.
        super.onSaveInstanceState(savedInstanceState);

        if(pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view so it reopens at the same place;
        // when the dialog is not showing the key is left out and restores as 0.
        if(showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if(v != null) {
                trackInfoScrollY = v.getScrollY();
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

        // statusText is saved so the control bar title can be restored before the service reports
        // anything.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // State is read back in onCreate; this override only calls the base class.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to expand the resource-defined tracks into a full playlist
     * and save it as JSON. A playlist carrying the folder, modes and id is handed over first
     * through setCurrentPlaylist, together with the resource ids in the intent; the result comes
     * back as a PLAYLIST_EXPANDED broadcast while the refresh action shows progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audioplayer_1592507425_d2fd2ac4df/playlist_2";
        builder.source = Playlist.PlaybackSource.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1592507425_d2fd2ac4df_track_files);
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1592507425_d2fd2ac4df_track_titles);
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592507425_d2fd2ac4df_track_descriptions);
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1592507425_d2fd2ac4df_track_types);
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILENAME", "Audioplayer_1592507425_d2fd2ac4df_playlist.json");
        // The expanded list is also written to the same JSON file name that loadPlaylist and
        // savePlaylist use.
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, then serves an auto-play
     * request once both playlist and audioService exist. onServiceConnected has matching logic for
     * when the service connects after the playlist was built.
     */
    private void refreshAdapter() {
        if(recyclerView == null) {
            return;
        }

        // The first call creates the adapter, passing this activity as context, row-click listener
        // and context-menu listener; later calls just swap in the new playlist.
        if(recyclerView.getAdapter() == null) {
            int itemLayoutId = R.layout.audio_list_row_audioplayer_1592507425_d2fd2ac4df;

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, itemLayoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        // Without a playlist or a bound service auto-play waits; autoPlayIndex stays set so
        // onServiceConnected can serve it.
        if (playlist == null || audioService == null) {
            return;
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist;
        // for example AutoPlayTrack=3 while the service plays this list leaves playback alone.
        // Either way the request is consumed by resetting it to -1.
        if (autoPlayIndex >= 0) {
            boolean isPlayingThisPlaylist = playlist.isSameList(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else if (!startPending) {
            return;
        } else {
            boolean isPlayingThisPlaylist = playlist.isSameList(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                playTrack(0);
            }
        }

        startPending = false;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices from the adapter are ignored so playTrack never receives one from a row
        // tap.
        if(index < 0)
            return;
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves this playlist's current index, hands the whole playlist to the service and sends a
     * play intent with the index. Nothing is sent if the adapter has no item at index or no
     * service is bound. If the service is not bound yet the same intent is used to bind; otherwise
     * the seek bar is refreshed at once.
     */
    private void playTrack(int index) {
        if(playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
            item = (AudioItem) adapter.getItem(index);

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Each user-started play resets the service's retryCount and turns position restore
            // off.
            audioService.retryCount = 0;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev16586.app793254.extra.TRACK_INDEX", index);
            startService(intent);

            // trackTitleView is cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Named preferences for the shuffle and repeat modes; scroll position and player state go
     * instead to this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev16586.app793254.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, this playlist, the indicator icon and preferences,
     * then shows the optional toast. commit writes synchronously, so getRepeatMode reads the new
     * value right after.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode on this playlist and reshuffles it when turning shuffle on, then does the same
     * for the service's playlist so the change applies without restarting playback.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;

            if(playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // Here we will set shuffle mode on service playlist immediately.
            servicePlaylist.playlistMode = playlistMode;

            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from this one, so
                // a list the two already share in the same order is not shuffled a second time;
                // with no local playlist it is always shuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator and the stored value follow the mode even when neither playlist exists
        // yet.
        updateShuffleButton(playlistMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The stored value wins; the fallbacks run only if loadRepeatMode returns null, which happens
     * only if getPrefs returns null, because a missing key already reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: stored value, then this playlist, then the service, then
     * SEQUENTIAL; a missing key already reads as SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.playlistMode;
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * The stored name is parsed with valueOf, so it must be a RepeatMode constant name as written
     * by setRepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    /**
     * The stored name is parsed with valueOf, so it must be a PlaylistMode constant name as
     * written by setShuffleMode.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(name);
        }

        return playlistMode;
    }

    /**
     * Scrolls to the row saved by savePlaybackState, or to row 0 if none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION), plus
     * the playlist's state name and current index when a playlist exists; nothing is saved without
     * a layout manager.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", idx);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is placed in the action bar; on Honeycomb and later it also gets its
        // icon.
        if (showShareAction) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the playlist can be refreshed; a progress request made
        // before the menu existed (startProgressWhenReady) is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;
        MenuItem smi;
        SubMenu submenu;

        mi = menu.findItem(R.id.shuffle_mode);
        if(mi != null) {
            submenu = mi.getSubMenu();
            if(submenu != null) {
                int selectedId = R.id.shuffle_mode_off;
                if(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                } else {
                    selectedId = R.id.shuffle_mode_on;
                }

                smi = submenu.findItem(selectedId);
                if(smi != null) {
                    smi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if(mi != null) {
            submenu = mi.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                int selectedId = R.id.repeat_mode_off;
                // For example ONE_TRACK checks repeat_mode_single; OFF and any unmatched value
                // leave repeat_mode_off checked.
                switch(currentRepeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }

                smi = submenu.findItem(selectedId);
                if(smi != null)
                    smi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AudioItem audioItem;

        boolean handled = false;
        switch(item.getItemId()) {
            // Repeat choices need a playlist; the shuffle choices below work without one and leave
            // handled false, so they also reach the base class.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            // This entry always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stop goes to the service as an intent; handled is set even when no service is
                // bound.
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Share text prefers the service's now-playing text, unless it is the no-track
            // placeholder, plus the current item's uri for web items; with nothing prepared it
            // uses the playlist's current item, and finally the app name.
            case R.id.share:
                String shareText = "";
                if(audioService != null && audioService.isPrepared()) {
                    String t = audioService.getNowPlayingText();
                    if(t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, t);
                    }

                    audioItem = audioService.getCurrentItem();
                    if(audioItem != null) {
                        if(audioItem.isWebUrl()) {
                            if(shareText.length() > 0)
                                shareText += " ";
                            shareText += audioItem.uri;
                        }
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getShareText(playlist.getCurrentItem());
                    }
                }

                // Empty text after both sources falls back to the listening_to string with the app
                // name.
                if(shareText.length() == 0)
                    shareText = getString( R.string.listening_to, AppUtils.getAppName(this, accentColor));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            // Refresh saves the scroll position, then restarts expansion; the result arrives as
            // PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            default:
                break;
        }

        // Items this switch did not handle go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound and its playlist is the same list as this screen's;
     * receivers and seek-bar code use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Set the context menu header, based on the item's title, and create the context menu
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_MENU_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, the same check
            // startSetRingtone makes.
            if(ringtoneEnabled && hasPhoneService())
                menu.add(GROUP_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(GROUP_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(GROUP_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(GROUP_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    // Keep record of user requests so we can complete the requested action after having got
    // required permission.
    private int pendingRingtoneType = -1;
    /**
     * Both fields hold -1 when no request is waiting; they are set before a permission prompt and
     * reset on every outcome.
     */
    private int pendingItemIndex = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index set in onCreateItemContextMenu; -1 means the item is
        // not a row action and goes to the base class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
            // Stores the item and opens the progress dialog; onPrepareDialog then starts the
            // lookup through prepareTrackInfoProgress.
            case GROUP_MENU_INFO:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Setting a sound needs two permissions in turn: write-settings access first, through
            // the system screen and request code 50, then storage; both paths end in
            // startSetRingtone.
            case GROUP_MENU_RINGTONE:
                if(ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(GROUP_MENU_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_MENU_RINGTONE, index);
                    }
                }
                break;

            case GROUP_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(GROUP_MENU_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_MENU_NOTIFICATION, index);
                    }
                }
                break;

            case GROUP_MENU_ALARM:
                if(alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(GROUP_MENU_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_MENU_ALARM, index);
                    }
                }
                break;

            case GROUP_MENU_SHARE:
                if(shareEnabled) {
                    // sendIntent stays null on any failure, so the chooser is started only when an
                    // item was found.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = getShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString( R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            // Only downloadable, non-live items are cached; live streams are skipped without a
            // message.
            case GROUP_MENU_ADD_TO_OFFLINE:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        if(audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                            // Download the track and play it automatically when done.
                            int requestCode = IdGenerator.nextId();

                            // The playlist id is taken from the current playlist object and
                            // attached to the play intent when present.
                            Playlist playlistCopy = playlist;

                            String itemTitle = audioItem.title;

                            // Construct intent for automatic play of newly downloaded file.
                            Intent intent = new Intent("com.ixlerel.dev16586.app793254.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ixlerel.dev16586.app793254.extra.TRACK_INDEX", index);
                            intent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYER_TYPE", 0);
                            if(playlistCopy != null)
                                intent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYLIST_ID", playlistCopy.id);
                            intent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.getActionPrefix());
                            if(itemTitle != null && itemTitle.isEmpty() == false)
                                intent.putExtra("com.ixlerel.dev16586.app793254.extra.TITLE", itemTitle);

                            // A PendingIntent that loads the saved JSON playlist is attached to
                            // the play intent as an extra.
                            Intent loadIntent = Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.createLoadIntent(this, "Audioplayer_1592507425_d2fd2ac4df_playlist.json");

                            // Each PendingIntent gets a new request code from IdGenerator, so with
                            // flags 0 an earlier PendingIntent with the same intent is not reused
                            // with its old extras.
                            intent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent with
                                // autoplay on.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent service = new Intent("com.ixlerel.dev16586.app793254.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    service.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI", audioItem.uri);
                                    service.putExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY", true);
                                    service.putExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(service);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Plain download: same routing as above but without autoplay and without the play
            // intent.
            case GROUP_MENU_DOWNLOAD:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isDownloadable()) {
                        if(!audioItem.streamType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent service = new Intent("com.ixlerel.dev16586.app793254.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                service.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.ixlerel.dev16586.app793254.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                }
                break;

            // This entry only calls cancelDownload, and only when the cache service is bound.
            case GROUP_MENU_CLEAR_CACHE:
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case GROUP_MENU_PLAY_STREAM:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case GROUP_MENU_PLAY_CACHED:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is current in the service's playlist, and
            // only when that is this screen's list; other rows are ignored.
            case GROUP_MENU_PAUSE:
                if(audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_MENU_STOP:
                if(audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restart rewinds: for the playing row the service seeks to 0 and the cached progress
            // is reset; for other rows only the cached progress is reset. Rows are redrawn only if
            // one of these happened.
            case GROUP_MENU_RESTART:
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    if(playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // A bound cache service deletes the cached file directly; otherwise a DELETE intent is
            // sent to AudioCacheService.
            case GROUP_MENU_DELETE_FROM_OFFLINE:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent service = new Intent("com.ixlerel.dev16586.app793254.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            service.putExtra("com.ixlerel.dev16586.app793254.extra.FROM_URI", audioItem.uri);
                            startService(service);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true so the base class does not see the item.
        return true;
    }

    /**
     * Group ids for context actions; ids 1 to 3 also serve as permission request codes, so
     * onRequestPermissionsResult can tell which sound was asked for.
     */
    private static final int GROUP_MENU_RINGTONE = 1;
    private static final int GROUP_MENU_NOTIFICATION = 2;
    private static final int GROUP_MENU_ALARM = 3;
    private static final int GROUP_MENU_SHARE = 4;
    private static final int GROUP_MENU_INFO = 6;
    private static final int GROUP_MENU_ADD_TO_OFFLINE = 11;
    private static final int GROUP_MENU_DOWNLOAD = 12;
    private static final int GROUP_MENU_CLEAR_CACHE = 13;
    private static final int GROUP_MENU_PLAY_STREAM = 14;
    private static final int GROUP_MENU_PLAY_CACHED = 15;
    private static final int GROUP_MENU_PAUSE = 16;
    private static final int GROUP_MENU_STOP = 17;
    private static final int GROUP_MENU_RESTART = 18;
    private static final int GROUP_MENU_DELETE_FROM_OFFLINE = 19;

    /**
     * Records the request, then sets the sound at once if storage write is granted, or asks for it
     * with the group id as request code. After a rationale dialog the request is made only on OK;
     * cancel or back clears the record. On grant, onRequestPermissionsResult finishes the job
     * using pendingItemIndex.
     */
    private void requestStoragePermissionAndSet(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okCancelClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1592507425_d2fd2ac4df.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Ignore
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, okCancelClickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already granted: group ids are mapped to RingtoneManager types, and the
            // record is cleared because no callback will follow.
            switch(ringtoneType) {
                case GROUP_MENU_RINGTONE:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_MENU_NOTIFICATION:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_MENU_ALARM:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back press or a tap outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okCancelClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelClickListener)
                .setNegativeButton(android.R.string.cancel, okCancelClickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_MENU_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_MENU_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the need, then on OK opens the system screen that grants this package
     * write-settings access, with request code 50 read in onActivityResult; the pending request
     * stays recorded while that screen is open.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okCancelClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme tells the settings screen which app's toggle to
                        // show.
                        intent.setData(Uri.parse("package:com.ixlerel.dev16586.app793254"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Ignore
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, okCancelClickListener, cancelListener);
    }

    /**
     * Write-settings access is checked with Settings.System.canWrite only from API 23 (M); on
     * earlier versions true is returned without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Completion path for a track-info lookup: the task and pending item are cleared at once, and
     * the dialog switch is posted to handler, which was created on the activity's thread.
     */
    void onTrackInfoLoaded(AudioItem item, LoadResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A non-empty stream result builds a multi-line title and a status block of
                    // online state, listener counts and bitrate; for example current song S gives
                    // the item title, two line separators, then S. Otherwise only the item title
                    // is used.
                    if(result != null && result != LoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if(result.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;

                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path provides no artist, album or year, so they are blanked and the
                    // dialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * A track counts as new unless its uri equals lastBadHtml; a null uri is never new.
     * prepareTrackInfoProgress fetches stream metadata only for new tracks.
     */
    private boolean isNewTrack(String url) {
        if(url == null)
            return false;
        return lastBadHtml == null || !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only if a task exists; removeDialog discards the dialog so
                        // the next showDialog builds a fresh one.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            prepareTrackInfoProgress();
        }
    }

    /**
     * Empty strings are treated by updateTrackInfoViews as absent, so every optional section is
     * hidden after this.
     */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /** A new track info opens scrolled to the top. */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog from the trackInfo fields; artist, album, year, stream status and
     * description each have a heading, divider and text that are shown together when the value is
     * non-empty and hidden together otherwise. The title always shows, with a placeholder when
     * empty. Does nothing unless the dialog is flagged as showing and its view exists.
     */
    void updateTrackInfoViews() {
        {
            if(showingTrackInfo && trackInfoView != null) {
                TextView text;
                View h, v;

                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(text != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                h = trackInfoView.findViewById(R.id.artist_heading);
                v = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(h != null)
                        h.setVisibility(View.VISIBLE);
                    if(v != null)
                        v.setVisibility(View.VISIBLE);
                    if(text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(h != null)
                        h.setVisibility(View.GONE);
                    if(v != null)
                        v.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                h = trackInfoView.findViewById(R.id.album_heading);
                v = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(h != null)
                        h.setVisibility(View.VISIBLE);
                    if(v != null)
                        v.setVisibility(View.VISIBLE);
                    if(text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(h != null)
                        h.setVisibility(View.GONE);
                    if(v != null)
                        v.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                h = trackInfoView.findViewById(R.id.year_heading);
                v = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(h != null)
                        h.setVisibility(View.VISIBLE);
                    if(v != null)
                        v.setVisibility(View.VISIBLE);
                    if(text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(h != null)
                        h.setVisibility(View.GONE);
                    if(v != null)
                        v.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                h = trackInfoView.findViewById(R.id.shoutcast_heading);
                v = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(h != null)
                        h.setVisibility(View.VISIBLE);
                    if(v != null)
                        v.setVisibility(View.VISIBLE);
                    if(text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(h != null)
                        h.setVisibility(View.GONE);
                    if(v != null)
                        v.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                h = trackInfoView.findViewById(R.id.description_heading);
                v = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(h != null)
                        h.setVisibility(View.VISIBLE);
                    if(v != null)
                        v.setVisibility(View.VISIBLE);
                    if(text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved offset is applied by posting, so the view lays out the new
                        // description text before it is scrolled.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(h != null)
                        h.setVisibility(View.GONE);
                    if(v != null)
                        v.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Starts the lookup that fits pendingItem: live streams fetch server metadata, or finish at
     * once with an empty result when the uri matches lastBadHtml; assets are opened from the
     * playlist folder; anything else is read as a file by its uri. Each task reports through a
     * listener object; with no pendingItem an error task is posted instead.
     */
    private void prepareTrackInfoProgress() {
        {
            final AudioItem item = pendingItem;
            if(item != null) {
                if(item.streamType.isLiveStream()) { // Stream => fetch server metadata.
                    if(isNewTrack(item.uri)) {
                        pendingItem = item;

                        MetadataTask task = new MetadataTask(new Audioplayer_1592507425_d2fd2ac4df_TrackInfoLoadListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    // A stream that is not new finishes at once with an empty result, which shows
                    // just the title and description.
                    onTrackInfoLoaded(item, LoadResult.empty());
                    return;
                }

                pendingItem = item;

                TrackInfoCallback listener = new Audioplayer_1592507425_d2fd2ac4df_TrackInfoResultCallback(this, item);

                if(item.isAsset()) { // Handle local assets.
                    FileTrackInfoTask task = new FileTrackInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        final String assetUri = item.uri;
                        // An expandable playlist may still be loading, as after a recreation.
                        final String assetFolder = playlist != null ? playlist.folder : "Audioplayer_1592507425_d2fd2ac4df/playlist_2";
                        // For example uri "a.mp3" with folder F opens "F/a.mp3" from assets; a
                        // null or empty folder uses the uri alone.
                        String path = assetUri;
                        if(assetFolder != null && !"".equals(assetFolder))
                            path = assetFolder + "/" + assetUri;
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;

                        if(handler != null) {
                            handler.post(new Audioplayer_1592507425_d2fd2ac4df_ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }

                // Handle local files.
                FileTrackInfoTask task = new FileTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }

            if(handler != null) {
                handler.post(new Audioplayer_1592507425_d2fd2ac4df_TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: // MANAGE_WRITE_SETTINGS
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        requestStoragePermissionAndSet(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflated in onCreateDialog; read by updateTrackInfoViews and by onSaveInstanceState for the
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Contents of the track-info dialog, saved and restored across recreation; trackInfoScrollY is
     * the ScrollView offset applied when the dialog is filled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set on menu selection, cleared when the lookup finishes or
     * is cancelled, and saved as GettingTrackInfo.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewTrack and saved under LastBad7Html; volatile so a write on one thread is
     * seen by reads on any other.
     */
    volatile String lastBadHtml;

    /**
     * True from when the info dialog is shown until OK or cancel; also gates updateTrackInfoViews
     * and the scroll save.
     */
    boolean showingTrackInfo;

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no manager,
     * phone service is assumed.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(tm != null) {
            int phoneType = tm.getPhoneType();
            if(phoneType != TelephonyManager.PHONE_TYPE_NONE)
                hasService = true;
            else
                hasService = false;
        } else {
            hasService = true;
        }
        return hasService;
    }

    /**
     * Checks external storage, the playlist, the index and the stream type, then hands the item,
     * playlist folder and RingtoneManager type to SetRingtoneService. Failed checks show a toast,
     * several naming the sound type. Live streams cannot be set, and a ringtone also needs phone
     * service.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Can not set streaming ringtones...
                    if (item.streamType.isLiveStream()) {

                        String name = getRingtoneTypeName(ringtoneType);

                        String message = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else { // Local file
                        if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev16586.app793254.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev16586.app793254.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev16586.app793254.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted () {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, composer, album)" from only the parts present, appends the uri for
     * web items, or uses the bare uri when there is no title, then wraps the result in the
     * listening_to string. For example title T, no artist, composer C and album A gives "T (C,
     * A)".
     */
    private String getShareText(AudioItem audioItem) {
        String shareText = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String composer = audioItem.composer;
                String album = audioItem.album;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;

                if(hasArtist || hasComposer || hasAlbum) {
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if(hasComposer) {
                            title += ", " + composer;
                        }
                        if(hasAlbum) {
                            title += ", " + album;
                        }
                    } else if(hasComposer) {
                        title += composer;
                        if(hasAlbum) {
                            title += ", " + album;
                        }
                    } else if(hasAlbum) {
                        title += album;
                    }
                    title += ")";
                }

                if(audioItem.isWebUrl()) {
                    if(title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }

                shareText = title;
            } else {
                if(audioItem.uri != null && audioItem.uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    @Override
    public void onClick(View view) {
        if(view == null)
            return;

        int id = view.getId();
        // Play hands this playlist to the service and plays its current index, or 0 with no
        // playlist; unlike playTrack it does not bind an unbound service.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev16586.app793254.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if(id == R.id.indicator_shuffle) {
            if(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if(id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch(getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists the request
     * is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Also clears a remembered request, so a later onCreateOptionsMenu does not start progress.
     */
    private void hideRefreshAction() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * seekBar is looked up again by updateSeekBar and nulled in onStop; the other views are cached
     * on first lookup by their setters.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Switches for the context menu entries and their handling; all are true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * serviceBound is true after onServiceConnected; serviceBinding is true from bindService until
     * onStop. Together they keep bindService from being called twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Null whenever the menu has no refresh entry; showRefreshAction and hideRefreshAction check
     * it first.
     */
    private MenuItem refreshItem;
    private int swatchColor;
    /**
     * Defaults to a translucent white (ARGB 0xDFFFFFFF) until a toolbar theme or swatch color
     * replaces it.
     */
    private int primaryColor = 0xDFFFFFFF;

    private int secondaryColor = 0xDFFFFFFF;

    /**
     * -1 means not yet resolved; onCreate resolves it from the theme's colorAccent.
     */
    private int accentColor = -1;
    private boolean needRefreshAction;
    private String statusText;

    /**
     * Set when refresh progress was requested before the menu existed; saved across recreation.
     */
    private boolean startProgressWhenReady;

    private boolean retainingConfigFlag; // Flag marking if instance will be retained on configuration change.

    /**
     * Set from the binder in onServiceConnected and kept until onDestroy; most uses check it for
     * null because the service connects asynchronously.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder whose serviceRef holds the service object, cast here to
            // AudioService.
            LocalBinder localBinder = (LocalBinder)service;
            audioService = (AudioService)localBinder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service paused on this playlist makes the current time start blinking right away.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }

            // Merge the activity's playlist with the playlist held by the service.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same list replaces the local one, so
                // both refer to one object and share its index and modes; an empty or missing one
                // receives the local playlist instead. A different non-empty list is left alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setRestorePosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setRestorePosition(false);
                }

                // A pending auto-play request is served here when the service connects after the
                // playlist was built. Each request is consumed once by resetting it to -1 or
                // false. As in refreshAdapter, a service already playing, or paused on this
                // playlist, is left alone.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    startPending = false;
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }

            // Indicators are refreshed now that the service can act as a fallback source for the
            // modes.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Points the cache service at audio_cache.dat, calls mergeAndDelete with this screen's own
     * cache file, then starts a CacheSyncTask to reconcile cache states with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder localBinder = (LocalBinder)service;
            audioCacheService = (AudioCacheService)localBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1592507425_d2fd2ac4df_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and pendingTask; audioCacheService keeps its reference.
            cacheBound = false;
            pendingTask = null;
        }
    };

    private LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True when the resource track types need expansion by the playlist manager; decides between
     * loading through the manager and building directly, and is saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean showShareAction = true;
    /**
     * The list shown; it may be replaced by the service's instance in onServiceConnected or by the
     * manager's in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    private boolean startPending;
    /**
     * -1 means no auto-play request; set from the intent in onCreate.
     */
    private int autoPlayIndex = -1;

    private int rotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean blinkVisible = false;

    /**
     * Created with the activity on its thread; track-info results and tasks are posted through it.
     */
    private final Handler handler = new Handler();

    private CacheController pendingTask;

    /**
     * Applies service broadcasts to the controls, but only while the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.ixlerel.dev16586.app793254.broadcast.STATE_CHANGED".equals(action)) {
                // Read and parse intent's state extra.
                String s = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev16586.app793254.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must be a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

                // Preparing resets the position and shows pause; Playing refreshes the seek bar;
                // Paused shows play and blinks the time; Stopped resets and clears the title
                // unless it shows the no-track text.
                switch(state) {
                    case Preparing: {
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if(blinkTask != null)
                            blinkTask.start();
                        break;
                    }

                    case Stopped: {
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows so they can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.ixlerel.dev16586.app793254.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is present; the time label
                // uses TimeFormat on the same value.
                if(seekBar != null) {
                    // Read intent's position extra.
                    int position = intent.getIntExtra("com.ixlerel.dev16586.app793254.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String s = TimeFormat.format(position);
                    setCurrentTime(s);
                }
            }
            else if("com.ixlerel.dev16586.app793254.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track placeholder; non-empty text is blanked while the
                // service is stopped, unless the title already shows the placeholder.
                String s = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.NOW_PLAYING_TEXT");
                if(s != null && s.length() != 0) {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = getString(R.string.no_track);
                }

                setTrackTitle(s);
            }
            else if("com.ixlerel.dev16586.app793254.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a null message leaves the title as it is.
                String error = intent.getStringExtra("com.ixlerel.dev16586.app793254.extra.ERROR_MESSAGE");
                if(error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible; it is started on pause
     * and stopped by stopBlink.
     */
    final private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once a second while the service is playing; it reschedules
     * itself on the seek bar and stops when playback stops or no seek bar is present. A position
     * of -1 shows 0:00.
     */
    final private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        String s = TimeFormat.format(position);
                        setCurrentTime(s);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's per-track records: cached flags without
     * a verified file are cleared, DOWNLOADED entries become cached or NONE, and with a service
     * bound stale PLAYING or STREAMING marks become STOPPED while the current item is marked
     * PLAYING, STREAMING or PAUSED. Returns whether anything changed so the rows are redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object... tmp) {
            boolean didCorrections = false;

            if (playlist != null && audioCacheService != null) {
                Playlist plist = playlist;

                // With auto-cache off, forceChecksumTest is false, so validAndExists is always
                // false below and every cached flag is cleared.
                boolean forceChecksumTest = CacheSettings.isAutoCacheEnabled();
                // When auto-download is on, QUEUED tracks that are downloadable and not live are
                // sent to download below.
                boolean cancelQueuedDownloads = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {

                    boolean isPlayingActivitysPlaylist = plist.isSameList(audioService.getPlaylist());
                    // When another playlist is playing, an empty item is compared instead of the
                    // service's current item.
                    AudioItem playingActivitysCurrentItem = isPlayingActivitysPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = plist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked per item so the cancel in onStop ends the loop
                        // early.
                        if (isCancelled()) break;

                        AudioItem audioItem = plist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;

                            boolean isPlayingThis = audioItem.isSameAs(playingActivitysCurrentItem);

                            if (audioCacheService.isTracked(filePath)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(filePath);
                                if (cacheItem.cached) {
                                    boolean validAndExists = forceChecksumTest && cachedFileExists(filePath);
                                    if (!validAndExists) {
                                        audioCacheService.setFlag(filePath, false);
                                        didCorrections = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validAndExists = forceChecksumTest && cachedFileExists(filePath);
                                    if (validAndExists) {
                                        audioCacheService.setFlag(filePath, true);
                                    } else {
                                        audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    didCorrections = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (cancelQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A track marked playing or streaming that the service is not
                                    // playing from this list is set to STOPPED.
                                    if (!isPlayingActivitysPlaylist || !isPlayingThis) {
                                        audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                        didCorrections = true;
                                    }
                                }
                            }

                            if (isPlayingActivitysPlaylist && isPlayingThis) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                    }
                                    didCorrections = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    didCorrections = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int size = plist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;

                        AudioItem audioItem = plist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;

                            if (audioCacheService.isTracked(filePath)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(filePath);
                                if (cacheItem.cached) {
                                    boolean validAndExists = forceChecksumTest && cachedFileExists(filePath);
                                    if (!validAndExists) {
                                        audioCacheService.setFlag(filePath, false);
                                        didCorrections = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validAndExists = forceChecksumTest && cachedFileExists(filePath);
                                    if (validAndExists) {
                                        audioCacheService.setFlag(filePath, true);
                                    } else {
                                        audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    didCorrections = true;
                                }
                            }
                        }
                    }
                }
            }
            return didCorrections;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, so it may touch the adapter; a cancelled task
            // skips the redraw.
            if (!isCancelled()) {
                boolean didCorrections = result.booleanValue();
                if (didCorrections) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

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
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist while
     * keeping the current modes, line it up with the service and refresh the UI; NOT_LOADED falls
     * back to expanding; an expansion error only stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Record if currently active playlist instance is same as service playlist instance.
                boolean isSamePlaylistAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                // Modes are read before playlist is replaced, since getRepeatMode and
                // getShuffleMode can fall back to the current playlist.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.PlaylistMode previousShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    // Keep the current shuffle and repeat modes on the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.playlistMode = previousShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded list is written back through the manager right after adoption.
                    savePlaylist();

                    if(isSamePlaylistAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTask != null)
                            blinkTask.start();
                    }
                }
            } else if("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is expanded from resources, which also
                // saves it.
                expandPlaylist();
            } else if("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Record if currently active playlist instance is same as service playlist instance.
                boolean isSamePlaylistAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.PlaylistMode previousShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.playlistMode = previousShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if(isSamePlaylistAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            } else if("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.STATUS");
                if(s != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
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

    /**
     * Gives the service newPlaylist after moving its current index onto the track the service is
     * playing. When the service's playlist no longer matches this.playlist but is the same list as
     * newPlaylist, the index comes from the service's current index, or from searching newPlaylist
     * for the item and then its uri. A different list returns early and leaves the service
     * untouched.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if(audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if(servicePlaylist != null) {
            Playlist.getActive();

            if(!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSameList(newPlaylist)) {
                    return;
                }

                // Find the service's current track in the new playlist.
                int activeIndex = servicePlaylist.getCurrentIndex();

                // For example service index 4 holding item X: if getItem(4) is X, 4 is used;
                // otherwise X is searched in newPlaylist, say found at 7, and 7 is used; -1 leaves
                // the index unchanged.
                if(activeIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null) {
                        activeIndex = newPlaylist.indexOf(item);
                        if(activeIndex == -1)
                            activeIndex = newPlaylist.indexOfUri(item.uri);
                    } else {
                        activeIndex = -1;
                    }
                }

                if(newPlaylist.isValidIndex(activeIndex))
                    newPlaylist.setCurrentIndex(activeIndex);
            }

            // The new playlist takes over the service's playback state.
            newPlaylist.state = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Syncs the control bar with the service: when it plays this playlist the seek bar is enabled
     * with max set to the duration, progress and times are filled, the title is refreshed if
     * needed and the one-second progress loop starts if playing; otherwise everything resets to
     * 0:00 and the no-track title.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet or it is the
                    // placeholder, so error text already shown is kept.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getCurrentPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);

                        String s = TimeFormat.format(pos);
                        setCurrentTime(s);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if(total != -1) {
                        String s = TimeFormat.format(total);
                        setTotalTime(s);
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only on this playlist; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String s = TimeFormat.format(progress);
                            setCurrentTime(s);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON file with the given max age in milliseconds; the result
     * arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long timeoutInMillis) {
        Intent intent = new Intent("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.action.LOAD", null, this, Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILENAME", "Audioplayer_1592507425_d2fd2ac4df_playlist.json");
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutInMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent, so
     * the manager has it when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev16586.app793254.Audioplayer_1592507425_d2fd2ac4df.PlaylistManager.action.SAVE", null, this, Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev16586.app793254.PlaylistManager.extra.FILENAME", "Audioplayer_1592507425_d2fd2ac4df_playlist.json");
        Audioplayer_1592507425_d2fd2ac4df_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when state is true and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean state) {
        boolean isActuallyPlaying = state && isPlayingThisPlaylist();

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            if(isActuallyPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(isActuallyPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shuffle on tints the icon primary; off or any other mode resets the icon and tints it
     * secondary.
     */
    private void updateShuffleButton(Playlist.PlaylistMode playlistMode) {
        ImageButton ivShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(ivShuffle != null) {
            switch(playlistMode) {
                case SEQUENTIAL:
                    ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ivShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ivShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ivShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS keeps the plain icon but tints it
     * primary, and OFF tints it secondary.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView ivRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(ivRepeat != null) {
            switch(repeatMode) {
                case OFF:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ivRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ivRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated messages replace the text instead of queueing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState,
     * updateSeekBar and the receivers read it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The time view is forced visible because blinking may have stopped in its hidden phase.
     */
    private void stopBlink() {
        if(blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
