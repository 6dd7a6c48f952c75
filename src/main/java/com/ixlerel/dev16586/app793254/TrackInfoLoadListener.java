package com.ixlerel.dev16586.app793254;

final class TrackInfoLoadListener implements MetadataTask.LoadListener {
  final Audioplayer_1594925157_25f23ce048 owner;
  final AudioItem item;

  TrackInfoLoadListener(Audioplayer_1594925157_25f23ce048 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result) {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int err_code) {
    // Only error codes -3 and -1 keep the html on the owner. All other errors are ignored.
    if (err_code == -3 || err_code == -1)
      owner.lastBadHtml = html;
  }
}
