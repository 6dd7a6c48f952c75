/*
 * Callback given to FileTrackInfoTask for a file or asset item; it fills the dialog fields from
 * the item's title and description and from the artist, album and year it receives, then opens
 * dialog 2.
 */
package com.ixlerel.dev16586.app793254;

final class Audioplayer_1592507422_339026e16c_TrackInfoResultCallback implements TrackInfoCallback {
	final Audioplayer_1592507422_339026e16c outer;
    final AudioItem item;
    Audioplayer_1592507422_339026e16c_TrackInfoResultCallback(Audioplayer_1592507422_339026e16c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and old info is reset before filling, so no values from an earlier
		// track remain.
		outer.removeDialog(3);
    	outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year empty so those
        // sections hide.
        if(trackInfo!=null) {
        	outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
        	outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		// Clears the task and pending item only after the views are filled.
		outer.hideTrackInfoProgress();
		outer.showDialog(2);
    }
}
