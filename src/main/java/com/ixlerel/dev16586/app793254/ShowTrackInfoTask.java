/*
 * Fills the owner's track fields from the AudioItem alone, clearing artist, album, year and
 * shoutcast, refreshing the layout before the fields change, then removes dialog 3 and shows
 * dialog 2.
 */
package com.ixlerel.dev16586.app793254;

final class ShowTrackInfoTask implements Runnable {
  final Audioplayer_1594925157_25f23ce048 owner;
  final AudioItem item;

  ShowTrackInfoTask(Audioplayer_1594925157_25f23ce048 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackViews();
    owner.refreshTrackInfoLayout();
    owner.trackTitle = item.title;

    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;

    owner.updateTrackViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
