/*
 * Runnable that loadTrackInfo posts when there is no item; dialog 2 is not shown and
 * showingTrackInfo is not changed.
 */
package com.ixlerel.dev16586.app793254;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1592507422_339026e16c_TrackInfoErrorTask implements Runnable {
	final Audioplayer_1592507422_339026e16c outer;
	Audioplayer_1592507422_339026e16c_TrackInfoErrorTask(Audioplayer_1592507422_339026e16c outer) {
		this.outer = outer;
	}
    @Override
    public final void run() {
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
