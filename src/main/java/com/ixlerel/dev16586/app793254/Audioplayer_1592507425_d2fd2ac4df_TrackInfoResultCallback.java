/*
 * Callback on the Audioplayer_1592507425_d2fd2ac4df player that takes the file tags for one item.
 * It removes the progress dialog, calls clearTrackInfo, sets the title and description from the
 * item and artist, album and year from the tags, then calls updateTrackInfoViews and
 * refreshTrackInfo before showing DIALOG_TRACK_INFO.
 */
package com.ixlerel.dev16586.app793254;

/**
 * When track info arrives, removes the getting-track-info dialog and shows the track-info dialog
 * filled from the item and the info.
 */
final class Audioplayer_1592507425_d2fd2ac4df_TrackInfoResultCallback
        implements TrackInfoCallback {

	final Audioplayer_1592507425_d2fd2ac4df player;
    final AudioItem item;

    Audioplayer_1592507425_d2fd2ac4df_TrackInfoResultCallback(
            final Audioplayer_1592507425_d2fd2ac4df player,
            final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(
            final TrackInfo trackInfo) {
        player.removeDialog(Audioplayer_1592507425_d2fd2ac4df.DIALOG_GETTING_TRACK_INFO);
        player.clearTrackInfo();
        // The title always comes from the item, never from the tags.
        player.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if (trackInfo != null) {
        	player.trackInfoArtist = trackInfo.artist;
        	player.trackInfoAlbum = trackInfo.album;
        	player.trackInfoYear = trackInfo.year;
        } else {
        	player.trackInfoArtist = "";
        	player.trackInfoAlbum = "";
        	player.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfoViews();
        player.showingTrackInfo = true;
        // Here refreshTrackInfo runs after the fields and showingTrackInfo are set, while
        // ShowTrackInfoTask calls it before setting them.
        player.refreshTrackInfo();
        player.showDialog(Audioplayer_1592507425_d2fd2ac4df.DIALOG_TRACK_INFO);
    }
}
