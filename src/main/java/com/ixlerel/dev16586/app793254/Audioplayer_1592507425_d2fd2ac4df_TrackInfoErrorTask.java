/*
 * Runnable for the Audioplayer_1592507425_d2fd2ac4df player that ends a failed track-info request.
 * It removes the dialog named by DIALOG_GETTING_TRACK_INFO and shows a toast; no info dialog opens
 * and no field changes.
 */
package com.ixlerel.dev16586.app793254;

import android.widget.Toast;

/**
 * Removes the getting-track-info dialog and shows a long toast saying track info could not be
 * fetched.
 */
final class Audioplayer_1592507425_d2fd2ac4df_TrackInfoErrorTask
implements Runnable {

	final Audioplayer_1592507425_d2fd2ac4df player;

    Audioplayer_1592507425_d2fd2ac4df_TrackInfoErrorTask(
    		final Audioplayer_1592507425_d2fd2ac4df player) {
        this.player = player;
    }

    @Override
	public final void run() {
    	player.removeDialog(Audioplayer_1592507425_d2fd2ac4df.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(player,
        		R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
