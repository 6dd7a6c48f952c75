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
    	// Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
    	if(errorCode==-3 
    			|| errorCode==-1) {
        	outer.lastBadHtml = message;
    	}
    }
}
