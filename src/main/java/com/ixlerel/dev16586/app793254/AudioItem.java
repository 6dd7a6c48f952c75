/*
 * Describes one playable track and classifies it: StreamType.of turns resource keys into types,
 * and the is* methods decide whether a track is bundled, shareable or cacheable. Players identify
 * a track by its uri and stream type together, and the item travels between components as a parcel
 * of nine strings.
 */
package com.ixlerel.dev16586.app793254;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it plays from (uri, read by its streamType) and what is known of
 * it. Parcelable, so players can keep it in bundles and intents.
 */
public class AudioItem implements Parcelable {
    /** The track types the track_types resource arrays name, by their key. */
    public enum StreamType {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET("asset"),
        /** An audio file on a web server, which can be downloaded to the cache. */
        URL("url"),
        /** A live stream on a streaming server. */
        LIVE("live"),
        /** A podcast feed, whose entries replace it when the playlist is expanded. */
        FEED("feed");

        final String key;

        StreamType(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The type of a resource key; an unknown key is a URL. */
        static StreamType of(String key) {
            for (StreamType type : values()) {
                // The key is trimmed and compared ignoring case, so " Live " gives LIVE; a null
                // key becomes empty, matches nothing and falls through to URL.
                if (type.key.equalsIgnoreCase(key == null ? "" : key.trim())) {
                    return type;
                }
            }
            return URL;
        }
    }

    public String uri;
    public String title;
    public String description;
    public StreamType streamType;
    public String artist;
    public String album;
    public String composer;
    public String genre;
    public String year;

    public AudioItem(String uri, String title, String description, StreamType streamType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /** The item of no track. */
    public static AudioItem empty() {
        // Its empty uri is not a web address, so the empty item is neither shareable nor
        // downloadable.
        return new AudioItem("", "", "", StreamType.URL);
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    /** Whether the track is at an http or https address, which can be shared. */
    public boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Whether the track is a remote file that the audio cache can keep. */
    public boolean isDownloadable() {
        // Any type but LIVE counts, so a FEED at an http or https address also qualifies.
        return isWebUrl() && !streamType.isLiveStream();
    }

    /** The same track: same address and type. */
    public boolean isSameAs(AudioItem other) {
        // Title and metadata are ignored; two items with null uris and the same type count as the
        // same.
        return other != null && TextUtils.equals(uri, other.uri) && streamType == other.streamType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item is never the same, even when the second is also null.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The array order is the parcel format: createFromParcel reads the same nine positions,
        // and the type travels by its enum name, not its key.
        out.writeStringArray(new String[] {uri, title, description, streamType.name(), artist, album, composer, genre, year});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] f = in.createStringArray();
            AudioItem item = new AudioItem(f[0], f[1], f[2], StreamType.valueOf(f[3]));
            item.artist = f[4];
            item.album = f[5];
            item.composer = f[6];
            item.genre = f[7];
            item.year = f[8];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
