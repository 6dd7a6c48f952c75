/*
 * Runs one audio player screen: it shows a playlist, drives the bound AudioService with the
 * control bar and the row taps, and opens a track-info dialog for a chosen row. The playlist is
 * either built at once from the track resource arrays or, when those are expandable, requested
 * from the PlaylistManager service, whose local broadcasts hand back the current playlist or ask
 * for an expansion. The service is bound in onStart and dropped in onStop, and every control acts
 * only while audioService is set and, for seeking and the control bar, while the service holds the
 * same list. Track info goes through dialog 3 (progress), whose preparation starts the load, and
 * then dialog 2, which refreshTrackInfoViews fills from the trackInfo fields that the callback
 * classes write.
 */
package com.ixlerel.dev16586.app793254;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * A player screen: its playlist, loaded or expanded by its PlaylistManager, played through
 * AudioService, with the control bar, refresh and stop, and track info through its callbacks
 * (TrackInfoLoadListener, TrackInfoResultCallback, ShowTrackInfoTask and TrackInfoErrorTask).
 */
public class Audioplayer_1592507422_339026e16c extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    /**
     * PREFIX starts the AudioService broadcast actions registered in onStart and the TRACK_INDEX
     * extra sent by send; EXTRA starts the extras of the expand request.
     */
    private static final String PREFIX = "com.ixlerel.dev16586.app793254.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * The receiver compares whole action strings built from this prefix, so it must match what the
     * manager broadcasts exactly.
     */
    private static final String MANAGER = Audioplayer_1592507422_339026e16c_PlaylistManager.getActionPrefix();
    /**
     * The same file name goes into the load intent in onCreate and into the expand request, which
     * also asks for the result to be saved.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1592507422_339026e16c_playlist.json";
    /**
     * Set on every builder; loadTrackInfo puts playlist.folder and a slash before an asset item's
     * uri when opening it.
     */
    private static final String FOLDER = "Audioplayer_1592507422_339026e16c/playlist_0";
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The trackInfo fields hold the text of dialog 2; they are written by showTrackInfoDialog and
     * the callback classes and copied into the views by refreshTrackInfoViews, where null or empty
     * hides a section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set just before dialog 2 is shown and cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /** A live stream whose status page failed; its track info is not asked for again. */
    volatile String lastBadHtml;
    /**
     * The row chosen in the context menu, read when dialog 3 is prepared and cleared by
     * hideTrackInfoProgress.
     */
    private AudioItem pendingItem;
    /**
     * The load in progress; onDestroy and cancelling dialog 3 cancel it, and hideTrackInfoProgress
     * drops the reference without cancelling.
     */
    private TrackInfoTask<?, ?> trackInfoTask;
    private View trackInfoView;
    /**
     * Null until built from resources in onCreate or taken from the manager's broadcast, so most
     * handlers check it first.
     */
    private Playlist playlist;
    /**
     * Set only between onServiceConnected and onStop or a disconnect; every control returns early
     * while it is null.
     */
    private AudioService audioService;
    private RecyclerView playlistView;
    private SeekBar seekBar;
    private MenuItem refreshItem;
    /**
     * Kept because the menu may be created after a refresh starts; onCreateOptionsMenu replays it
     * onto the new item.
     */
    private boolean refreshing;
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, which is cast to AudioService.
            audioService = (AudioService) ((LocalBinder<?>) service).serviceRef.get();
            // The service's instance of this list is shared, so its index and state show here.
            if (playlist != null && playlist.isSameList(audioService.getPlaylist())) {
                playlist = audioService.getPlaylist();
                showPlaylist();
            }
            // Runs whether or not the lists match, so a service playing another list leaves the
            // bar in its stopped look.
            refreshControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both a loaded and an expanded playlist are read from the manager's current playlist,
            // not from the intent.
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                playlist = Audioplayer_1592507422_339026e16c_PlaylistManager.getCurrentPlaylist();
                if (audioService != null && playlist.isSameList(audioService.getPlaylist())) {
                    // The fresh list keeps the track that is playing.
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null) {
                        // A row that is the same item is tried first; if it gives -1, the row
                        // whose uri equals the playing item's uri is used instead.
                        int index = playlist.indexOf(playing);
                        playlist.setCurrentIndex(index != -1 ? index : playlist.indexOfUri(playing.uri));
                    }
                    // The service takes the fresh list object, so its index and this screen's list
                    // stay one object.
                    audioService.setPlaylist(playlist);
                }
                showPlaylist();
                setRefreshing(false);
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist could be loaded, so one is expanded from the track arrays.
                expandPlaylist();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                // A failed load or expansion only stops the refresh indicator; the current
                // playlist stays.
                setRefreshing(false);
            } else {
                // Every other registered action comes from AudioService (state, now-playing text
                // or position) and only redraws the control bar.
                refreshControls();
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1592507422_339026e16c_activity_title);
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
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1592507422_339026e16c_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated layout keeps its own id, and the lookups below find the buttons
        // inside it.
        controls.setInflatedId(View.NO_ID);
        controls.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // Shuffle and repeat are hidden here and their menu items are removed in
        // onCreateOptionsMenu.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // setProgress in refreshControls reports fromUser as false, so only a drag by the
                // user seeks, and only while the service plays this list.
                if (fromUser && isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setLayoutManager(new LinearLayoutManager(this));

        // Expandable tracks go through the manager and arrive by broadcast; otherwise the playlist
        // is built and shown at once.
        if (Playlist.isExpandable(this, R.array.Audioplayer_1592507422_339026e16c_track_types,
                R.array.Audioplayer_1592507422_339026e16c_track_files)) {
            // No second load is started while the manager reports a load or expansion under way.
            if (!Audioplayer_1592507422_339026e16c_PlaylistManager.isLoadingOrExpanding(this)) {
                startService(Audioplayer_1592507422_339026e16c_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
            }
        } else {
            playlist = newBuilder().fromResources(this, R.array.Audioplayer_1592507422_339026e16c_track_files,
                    R.array.Audioplayer_1592507422_339026e16c_track_titles,
                    R.array.Audioplayer_1592507422_339026e16c_track_descriptions,
                    R.array.Audioplayer_1592507422_339026e16c_track_types).build();
            showPlaylist();
        }
    }

    /**
     * Every playlist this screen creates, loaded, expanded or empty, carries the same folder and
     * id.
     */
    private Playlist.Builder newBuilder() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = FOLDER;
        builder.id = getClass().getName();
        return builder;
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is undone in
        // onStop.
        bindService(new Intent(this, AudioService.class), audioServiceConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The four manager actions and the three service actions match the branches of the
        // receiver.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        // The receiver is unregistered before unbinding, and audioService is cleared so taps after
        // onStop do nothing.
        broadcastManager.unregisterReceiver(receiver);
        unbindService(audioServiceConnection);
        audioService = null;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    /** Asks the manager to expand the playlist from the track arrays and to save it. */
    private void expandPlaylist() {
        // An empty playlist with this screen's folder and id becomes the manager's current one
        // before the expansion starts.
        Audioplayer_1592507422_339026e16c_PlaylistManager.setCurrentPlaylist(newBuilder().build());
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Audioplayer_1592507422_339026e16c_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1592507422_339026e16c_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1592507422_339026e16c_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592507422_339026e16c_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1592507422_339026e16c_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The indicator stays on until the receiver gets a loaded, expanded or error broadcast.
        setRefreshing(true);
    }

    private void showPlaylist() {
        // The adapter is created once; later lists are handed to the same adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1592507422_339026e16c));
        } else {
            ((PlaylistAdapter) playlistView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Before the menu exists refreshItem is null, so only the flag is stored and
     * onCreateOptionsMenu applies it later.
     */
    private void setRefreshing(boolean on) {
        refreshing = on;
        if (refreshItem != null) {
            if (on) {
                MenuItemCompat.expandActionView(refreshItem);
            } else {
                MenuItemCompat.collapseActionView(refreshItem);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /** The control bar follows the service while it plays this playlist. */
    private void refreshControls() {
        // When another list or none is playing, play shows, the title reads no_track and the bar
        // and times are 0.
        boolean ours = isPlayingThisPlaylist();
        boolean playing = ours && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.track_title)).setText(ours && !audioService.isStopped()
                ? audioService.getNowPlayingText() : getString(R.string.no_track));
        // The maximum is set before the progress because a SeekBar clamps progress to its maximum;
        // with an old maximum of 0, a position of 30000 set first would stay 0.
        seekBar.setMax(ours ? audioService.getDuration() : 0);
        seekBar.setProgress(ours ? audioService.getCurrentPosition() : 0);
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormat.format(seekBar.getProgress()));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormat.format(seekBar.getMax()));
        if (playlistView.getAdapter() != null) {
            // Rows are redrawn so they follow the service's current track.
            playlistView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Commands that need no track are sent with index -1.
     */
    private void send(String action, int index) {
        startService(new Intent(action, null, this, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index));
    }

    @Override
    public void onItemClick(int position) {
        // A negative position is ignored, as is a tap before the service is bound or the list is
        // ready.
        if (audioService != null && playlist != null && position >= 0) {
            // The service is given this list before the play command so the index refers to it.
            audioService.setPlaylist(playlist);
            audioService.setRestorePosition(false);
            send(audioService.getPlayAction(), position);
        }
    }

    @Override
    public void onClick(View v) {
        if (audioService == null || playlist == null) {
            return;
        }
        if (v.getId() == R.id.play) {
            audioService.setPlaylist(playlist);
            // With no current track the index is -1, and Math.max turns it into 0, the first row.
            send(audioService.getPlayAction(), Math.max(playlist.getCurrentIndex(), 0));
        } else if (v.getId() == R.id.pause) {
            send(audioService.getPauseAction(), -1);
        } else if (v.getId() == R.id.prev) {
            send(audioService.getPreviousAction(), -1);
        } else if (v.getId() == R.id.next) {
            send(audioService.getNextAction(), -1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Share, go-to-current, shuffle and repeat are taken out of the shared menu resource.
        for (int id : new int[] {R.id.share, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode}) {
            menu.removeItem(id);
        }
        refreshItem = menu.findItem(R.id.refresh);
        // Replays the stored flag so a refresh started before the menu existed shows on it.
        setRefreshing(refreshing);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        if (item.getItemId() == R.id.stop && audioService != null) {
            send(audioService.getStopAction(), -1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            // Group 6 marks the entry, and the item id carries the track index that
            // onContextItemSelected reads back.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null) {
            // The item id is the track index set in onCreateItemContextMenu.
            pendingItem = playlist.getItem(item.getItemId());
            // Dialog 3 only shows progress; its onPrepareDialog starts the load for pendingItem.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The inflated view is kept in trackInfoView so refreshTrackInfoViews can fill it each
        // time the dialog is shown.
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                    .setOnCancelListener(dialog -> showingTrackInfo = false)
                    .create();
        }
        // Cancelling the progress dialog cancels the task, clears the pending item and removes
        // dialog 3 so the next showDialog(3) builds it anew.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(dialog -> {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                }
                hideTrackInfoProgress();
                removeDialog(3);
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so each showing of dialog 3 starts one new
        // load and each showing of dialog 2 refreshes its views.
        if (id == 2) {
            refreshTrackInfoViews();
        } else if (id == 3) {
            loadTrackInfo(pendingItem);
        }
    }

    /** Reads the item's info: a live stream's server status, or a file's or an asset's tags. */
    private void loadTrackInfo(AudioItem item) {
        // A null item posts the error toast instead of a dialog.
        if (item == null) {
            handler.post(new Audioplayer_1592507422_339026e16c_TrackInfoErrorTask(this));
        } else if (item.streamType.isLiveStream()) {
            // A live stream whose uri equals lastBadHtml gets the dialog with the empty result and
            // no new request.
            if (item.uri.equals(lastBadHtml)) {
                showTrackInfoDialog(item, LoadResult.empty());
            } else {
                MetadataTask task = new MetadataTask(new Audioplayer_1592507422_339026e16c_TrackInfoLoadListener(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        } else {
            FileTrackInfoTask task = new FileTrackInfoTask(new Audioplayer_1592507422_339026e16c_TrackInfoResultCallback(this, item));
            trackInfoTask = task;
            if (item.isAsset()) {
                try {
                    // Asset items are opened from the playlist folder; when opening fails, the
                    // posted task shows only the title and description.
                    AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                    task.execute(fd);
                } catch (IOException e) {
                    handler.post(new Audioplayer_1592507422_339026e16c_ShowTrackInfoTask(this, item));
                }
            } else {
                // Items that are not assets pass their uri straight to the task.
                task.execute(item.uri);
            }
        }
    }

    /** Shows a live stream's title, the song on air and its server's status lines. */
    void showTrackInfoDialog(AudioItem item, LoadResult result) {
        // Closes the progress dialog and clears the old fields, task and pending item before the
        // new values are set.
        removeDialog(3);
        resetTrackInfo();
        hideTrackInfoProgress();
        trackInfoTitle = item.title;
        // Compared by identity with LoadResult.empty(); only another result adds the song and the
        // status lines.
        if (result != LoadResult.empty()) {
            String line = System.getProperty("line.separator");
            if (result.getCurrentSong().length() > 0) {
                // A song on air follows the title after one blank line, as in "Title", empty line,
                // "Song".
                trackInfoTitle += line + line + result.getCurrentSong();
            }
            // A status of 0 shows offline, any other value online; the listener counts and bitrate
            // follow one per line.
            trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + line + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + line + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + line + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + line + getString(R.string.metadata_bitrate, result.bitrate);
        }
        trackInfoDescription = item.description;
        refreshTrackInfoViews();
        showingTrackInfo = true;
        showDialog(2);
    }

    void resetTrackInfo() {
        // All six fields become empty, so every section of dialog 2 hides until a caller sets it.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    void hideTrackInfoProgress() {
        // Drops the references only; a running task is not cancelled here.
        trackInfoTask = null;
        pendingItem = null;
    }

    /** Fills the info dialog; a section without a value is hidden. */
    void refreshTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        // values[i] belongs to sections[i], so the two arrays must keep the same order.
        String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        int[][] sections = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text},
        };
        for (int i = 0; i < values.length; i++) {
            // A null or empty value hides the heading, line and text of its section together.
            int visibility = values[i] != null && values[i].length() > 0 ? View.VISIBLE : View.GONE;
            for (int id : sections[i]) {
                trackInfoView.findViewById(id).setVisibility(visibility);
            }
            ((TextView) trackInfoView.findViewById(sections[i][2])).setText(values[i]);
        }
    }
}
