package com.ixlerel.dev16586.app793254;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a player's playlist.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The running instance, for the PlaylistManagers' hooks. */
    static AudioService running;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** A PlaylistManager loaded a playlist: a running service with no playlist takes it. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running;
        if (service != null && service.playlist == null) {
            service.setPlaylist(loaded);
        }
    }

    /** A PlaylistManager expanded this playlist: as for a loaded one. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }
}
