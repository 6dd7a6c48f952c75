/*
 * Runnable that loadTrackInfo posts when an asset cannot be opened; on the main thread it closes
 * dialog 3, clears the old fields, task and pending item, and opens dialog 2 with the item's title
 * and description only.
 */
package com.ixlerel.dev16586.app793254;

/**
 * Fallback that shows only the item's own title and description. All other fields are empty
 * strings.
 */
final class Audioplayer_1592507422_339026e16c_ShowTrackInfoTask implements Runnable {
	final Audioplayer_1592507422_339026e16c outer;
    final AudioItem item;
    Audioplayer_1592507422_339026e16c_ShowTrackInfoTask(Audioplayer_1592507422_339026e16c outer, 
    		AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
    @Override
    public final void run() {
		outer.removeDialog(3);
    	outer.resetTrackInfo();
    	outer.hideTrackInfoProgress();
        // The fields are set after resetTrackInfo and before refreshTrackInfoViews, so the views
        // get exactly these values.
        outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
    }
}
