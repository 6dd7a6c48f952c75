/*
 * Listener given to MetadataTask for a live stream: a loaded result goes to showTrackInfoDialog
 * with this item, and an error may store its message in lastBadHtml, which loadTrackInfo compares
 * with a stream's uri before asking again.
 */
package com.ixlerel.dev16586.app793254;

/**
 * Shows the info dialog for the item when loading succeeds.
 */
final class Audioplayer_1592507422_339026e16c_TrackInfoLoadListener implements MetadataTask.LoadListener {
	final Audioplayer_1592507422_339026e16c outer;
    final AudioItem item;
    Audioplayer_1592507422_339026e16c_TrackInfoLoadListener(Audioplayer_1592507422_339026e16c outer, 
    		AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
    public final void onLoaded(LoadResult result) {
    	outer.showTrackInfoDialog(item, result);
    }
	@Override
    public final void onError(String message, int errorCode) {
    	// Only a missing status page or a page that is not one keeps the message in lastBadHtml.
    	// Other errors are ignored.
    	if(errorCode==MetadataTask.ERROR_NO_PAGE 
    			|| errorCode==MetadataTask.ERROR_BAD_HTML) {
        	outer.lastBadHtml = message;
    	}
    }
}
