/*
 * A plain holder of three public tag fields that start empty rather than null.
 */
package com.ixlerel.dev16586.app793254;

/** A track's tags; empty strings for tags it does not have. */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
