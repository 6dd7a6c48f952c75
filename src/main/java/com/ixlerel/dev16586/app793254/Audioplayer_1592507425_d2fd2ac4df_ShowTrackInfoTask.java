/*
 * Runnable for the Audioplayer_1592507425_d2fd2ac4df player that opens its track-info dialog with
 * only the item's title and description. clearTrackInfo and refreshTrackInfo run first, the six
 * fields are set next, and updateTrackInfoViews runs only once all of them hold their values.
 */
package com.ixlerel.dev16586.app793254;

/**
 * Shows the track-info dialog with only the item's title and description; every other field is
 * blank.
 */
final class Audioplayer_1592507425_d2fd2ac4df_ShowTrackInfoTask
implements Runnable {

	final Audioplayer_1592507425_d2fd2ac4df player;
    final AudioItem item;

    Audioplayer_1592507425_d2fd2ac4df_ShowTrackInfoTask(
    		final Audioplayer_1592507425_d2fd2ac4df player,
            final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
	public final void run() {
    	// Dialog ids come from the player's constants, not from literal numbers.
    	player.removeDialog(Audioplayer_1592507425_d2fd2ac4df.DIALOG_GETTING_TRACK_INFO);
    	player.clearTrackInfo();
        player.refreshTrackInfo();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfoViews();
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1592507425_d2fd2ac4df.DIALOG_TRACK_INFO);
    }
}
