/*
 * Fills the owner's track fields from the AudioItem plus an optional TrackInfo, where a null
 * trackInfo gives empty strings for artist, album and year. It then updates the views, refreshes
 * the layout after them, and replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev16586.app793254;

final class TrackInfoResultCallback implements TrackInfoCallback {
  final Audioplayer_1594925157_25f23ce048 owner;
  final AudioItem item;

  TrackInfoResultCallback(Audioplayer_1594925157_25f23ce048 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.clearTrackViews();
    owner.trackTitle = item.title;
    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.updateTrackViews();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfoLayout();
    owner.showDialog(2);
  }
}
