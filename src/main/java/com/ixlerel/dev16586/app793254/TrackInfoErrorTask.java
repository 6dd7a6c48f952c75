/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlerel.dev16586.app793254;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audioplayer_1594925157_25f23ce048 owner;

  TrackInfoErrorTask(Audioplayer_1594925157_25f23ce048 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
