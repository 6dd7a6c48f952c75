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
  public final void onError(String html, int errorCode) {
    // Only a missing status page or a page that is not one keeps the html on the owner. All other
    // errors are ignored.
    if (errorCode == MetadataTask.ERROR_NO_PAGE || errorCode == MetadataTask.ERROR_BAD_HTML)
      owner.lastBadHtml = html;
  }
}
