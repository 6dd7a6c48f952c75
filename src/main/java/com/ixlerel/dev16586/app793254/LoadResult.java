/*
 * Parses a stream server's comma-separated status page into public fields. parse() strips the
 * markup, splits the text and converts each field, and empty() gives one shared blank instance.
 */
package com.ixlerel.dev16586.app793254;

/**
 * A live stream server's status, as its 7.html page gives it: listeners, whether the stream is
 * up, its bitrate and the song now on air.
 */
public class LoadResult extends TrackInfo {
    /**
     * One instance serves every empty() call, which is what lets callers compare by reference.
     */
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String currentSong = "";

    /** No status; callers compare with it by reference. */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,song" from the page's body; the song may hold
     * commas. Throws IllegalArgumentException for any other page.
     */
    static LoadResult parse(String page) {
        // Tags are removed across line breaks, so "<body>3,1,10,100,5,128,Band - Song,
        // Live</body>" leaves only the bare comma-separated text.
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps any further commas in the last field, so that example gives the
        // song "Band - Song, Live".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a status page: " + body);
        }
        LoadResult result = new LoadResult();
        // A non-numeric field throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.status = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.currentSong = fields[6].trim();
        return result;
    }
}
