/*
 * Listener for MetadataTask on the Audioplayer_1592507425_d2fd2ac4df player. onLoaded passes this
 * item and the result to onTrackInfoLoaded; onError stores the html in lastBadHtml only for the
 * two codes checked, so other errors leave it unchanged.
 */
package com.ixlerel.dev16586.app793254;

/**
 * Passes metadata loaded for one item to the player.
 */
final class Audioplayer_1592507425_d2fd2ac4df_TrackInfoLoadListener
implements MetadataTask.LoadListener {

	final Audioplayer_1592507425_d2fd2ac4df player;
    final AudioItem item;
    
    Audioplayer_1592507425_d2fd2ac4df_TrackInfoLoadListener(
    		final Audioplayer_1592507425_d2fd2ac4df player,
    		final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(
    		final LoadResult loadResult) {
    	player.onTrackInfoLoaded(item, loadResult);
    }

    @Override
    public final void onError(final String html,
    					final int errorCode) {
        // Only a missing status page or a page that is not one keeps the HTML; other errors are
        // dropped.
        if (errorCode == MetadataTask.ERROR_NO_PAGE
                || errorCode == MetadataTask.ERROR_BAD_HTML) {
        	this.player.lastBadHtml = html;
        }
    }
}
