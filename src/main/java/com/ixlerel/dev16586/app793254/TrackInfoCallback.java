/*
 * A single-method callback that receives a track's tags, or null.
 */
package com.ixlerel.dev16586.app793254;

/** Told a track's tags, or null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
