/*
 * Owns a single MediaPlayer for the current track and moves it through Stopped, Preparing, Playing
 * and Paused, copying each change into the Playlist and broadcasting it locally. Commands arrive
 * as start intents in onStartCommand or as direct calls from bound players. play builds a fresh
 * player for each track and prepares it asynchronously; onPrepared starts it and enters the
 * foreground, and onCompletion advances through Playlist.next. A main-thread handler posts the
 * position every second while playing, and the static running field lets playlist hooks hand a
 * loaded playlist to a service that has none.
 */
package com.ixlerel.dev16586.app793254;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a player's playlist with MediaPlayer. Players bind it, hand it their Playlist and send it
 * PLAY (with extra.TRACK_INDEX), PAUSE, STOP, NEXT and PREVIOUS intents; it reports by local
 * broadcasts and keeps a foreground notification while it plays, whose tap opens the player.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.ixlerel.dev16586.app793254.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String CHANNEL = "audio_playback";
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running instance, for the PlaylistManagers' hooks. */
    static AudioService running;

    /** The player type the current player asked for. */
    public int playerType;
    /** Playback errors since a player last handed over its playlist. */
    public int retryCount;

    /**
     * Shared with the player that handed it over: setState writes the playback state into it, and
     * play moves its current index.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem current;
    private boolean restorePosition;
    /**
     * Millisecond position that play seeks to when restorePosition is set and the same index is
     * played again. pause and seekTo record it, and playing a different index resets it to 0.
     */
    private int restoreAt;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while Playing, so a pause or stop ends the chain; release also
     * removes any pending run.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                        .putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; low importance keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        release();
        state = PlaybackState.Stopped;
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY means the system does
        // not recreate the service just to deliver a null intent after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            // Without an index, or with the current one, a paused track resumes: paused on track
            // 2, PLAY with index 2 resumes, while index 3 starts track 3 afresh. When not paused,
            // a missing index plays the current track, or track 0 when there is none.
            if (state == PlaybackState.Paused && (index < 0 || index == currentIndex())) {
                resume();
            } else {
                play(index >= 0 ? index : Math.max(currentIndex(), 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private int currentIndex() {
        return playlist != null ? playlist.getCurrentIndex() : -1;
    }

    /** Plays the playlist's track at index from its start, or where it was, if asked. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            // An invalid index only broadcasts an error; the existing player and state are left as
            // they were.
            error(getString(R.string.no_track));
            return;
        }
        // The previous player is released first, so only one MediaPlayer is held at a time.
        release();
        // currentIndex still names the previous track here, because the new index is set only on
        // the next line; restoring needs both the flag and the same index.
        if (!restorePosition || index != currentIndex()) {
            restoreAt = 0;
        }
        playlist.setCurrentIndex(index);
        current = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (current.isAsset()) {
                // Asset tracks are looked up under the playlist's folder when it has one; folder
                // music and uri a.mp3 open music/a.mp3.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + current.uri : current.uri;
                // The descriptor is needed only during setDataSource, which takes the track's
                // offset and length within the app's assets, so it can be closed right after.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(current.uri);
            }
            // Preparing, TRACK_CHANGED and the now-playing text are sent before prepareAsync, so
            // receivers learn of the new track before onPrepared can report Playing.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED")
                    .putExtra(PREFIX + "extra.TRACK_INDEX", index));
            broadcastNowPlaying();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failed setup takes the same path as a player error, counting a retry and ending in
            // Stopped.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeking before start makes a restored track begin at its old position instead of 0.
        if (restorePosition && restoreAt > 0) {
            mp.seekTo(restoreAt);
        }
        mp.start();
        setState(PlaybackState.Playing);
        // The service enters the foreground only once audio actually plays, with a notification
        // built from the current title.
        startForeground(R.id.audio_playback_notification, buildNotification());
        // Removing first keeps a single position ticker even when an earlier one is still queued.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides whether there is a next track after a natural end; when there is
        // none, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        retryCount++;
        release();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        error(getString(R.string.error_unexpected));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion, which would advance the playlist.
        return true;
    }

    private void error(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Only a Playing track can pause; a track still Preparing ignores PAUSE.
            player.pause();
            restoreAt = player.getCurrentPosition();
            setState(PlaybackState.Paused);
            // Passing false leaves the foreground but keeps the notification, so the paused track
            // stays visible while the service may be stopped.
            stopForeground(false);
        }
    }

    private void resume() {
        // Relies on the Paused check in onStartCommand, which ensures that a prepared player is
        // held.
        player.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_playback_notification, buildNotification());
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    private void stop() {
        release();
        current = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcastNowPlaying();
    }

    private void release() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Moves in the playing or paused track. */
    public void seekTo(int positionMs) {
        // A player that is Preparing or Stopped is not sought; the position is kept in restoreAt
        // for a later replay of the same track.
        if (isPrepared()) {
            player.seekTo(positionMs);
            restoreAt = positionMs;
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", positionMs));
        }
    }

    /** Whether the next play of a paused track goes on from where it was. */
    public void setRestorePosition(boolean restore) {
        restorePosition = restore;
    }

    private Notification buildNotification() {
        Intent open = new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (playlist != null && playlist.id != null) {
            // The tap opens the activity whose class name is the playlist id, and SINGLE_TOP
            // reuses that activity when it is already on top.
            open.setClassName(this, playlist.id);
        }
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(tap)
                .setOngoing(true)
                .build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
    }

    private void broadcastNowPlaying() {
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", current != null ? getNowPlayingText() : ""));
    }

    private void broadcast(Intent intent) {
        // Every service broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list
        // that category to match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the playing track comes over the network. */
    public boolean isStreaming() {
        // Paused and stopped tracks do not count as streaming, even at a web address.
        return current != null && current.isWebUrl() && (isPlaying() || state == PlaybackState.Preparing);
    }

    public int getCurrentPosition() {
        // Outside Playing and Paused the player may be absent or unprepared, so 0 is returned
        // without touching it.
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public AudioItem getCurrentItem() {
        return current;
    }

    /** The playing track's title, its address when it has none, or no_track. */
    public String getNowPlayingText() {
        if (current == null) {
            return getString(R.string.no_track);
        }
        return current.title != null && current.title.length() > 0 ? current.title : current.uri;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A new playlist takes on the service's current state, which may still be Playing from
            // the previous playlist's track.
            playlist.state = state;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** A PlaylistManager loaded a playlist: a running service with no playlist takes it. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running;
        // A running service that already has a playlist keeps it, and with no running service the
        // playlist is not handed over.
        if (service != null && service.playlist == null) {
            service.setPlaylist(loaded);
        }
    }

    /** A PlaylistManager expanded this playlist: as for a loaded one. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }
}
