/*
 * Holds a player's tracks and decides which one plays next. Items stay in their listed order, and
 * the order array maps play positions to item indices. next() and previous() move through
 * positions with position() and at(), and only SHUFFLE mode consults the array. Builder collects
 * tracks from string arrays and expands feeds over HTTP on the calling thread before build()
 * freezes a copy. Loader saves and restores a playlist as JSON through toJson() and fromJson().
 * Both carry a volatile state that another thread may cancel, and their synchronized methods let a
 * cancel win over a finish.
 */
package com.ixlerel.dev16586.app793254;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A player's tracks with its current index, its shuffle and repeat modes and, for a playlist
 * expanded from a podcast feed, the feed's title, author, image, description and link. Items keep
 * their listed order; shuffling changes only the order they play in.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /** What chose the playlist: the player on its own. */
    public enum PlaybackSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * isSameList compares playlists by this field alone.
     */
    public String id;
    /** The playlist's file name. */
    public String name;
    /** The assets folder of its ASSET tracks. */
    public String folder;
    public PlaybackSource source;
    public PlaylistMode playlistMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String title;
    public String author;
    public String image;
    public String description;
    public String link;

    private final List<AudioItem> items;
    /**
     * order[p] is the item index played at position p. It has one entry per item: the constructor
     * fills it with 0 to n-1 and shuffle() permutes it.
     */
    private int[] order;
    /**
     * This is an item index, not a play position. -1 means no track, and setCurrentIndex keeps the
     * value either -1 or valid.
     */
    private int currentIndex = -1;

    /**
     * The list is kept as given, not copied: build() passes a fresh copy and fromJson passes the
     * builder's own list. SHUFFLE mode draws an order at once, which fromJson may then overwrite.
     */
    Playlist(Builder builder, List<AudioItem> items) {
        id = builder.id;
        name = builder.name;
        folder = builder.folder;
        source = builder.source;
        playlistMode = builder.playlistMode;
        repeatMode = builder.repeatMode;
        title = builder.title;
        author = builder.author;
        image = builder.image;
        description = builder.description;
        link = builder.link;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (playlistMode == PlaylistMode.SHUFFLE) {
            shuffle();
        }
    }

    /** The playlist that the running AudioService plays, if any. */
    public static Playlist getActive() {
        // The static field is read once so that the null check and the call use the same service.
        AudioService service = AudioService.running;
        return service != null ? service.getPlaylist() : null;
    }

    /** Whether the track types name a feed, which only an expansion turns into tracks. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        int count = Math.min(types.length, res.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.StreamType.of(types[i]) == AudioItem.StreamType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The first match wins, so among duplicates the earlier listed track is returned.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds a track whose uri is null.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same id, whatever its tracks and their order. */
    public boolean isSameList(Playlist other) {
        // TextUtils.equals also makes two playlists with null ids count as the same list.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            if (!AudioItem.areSame(items.get(order[i]), other.items.get(other.order[i]))) {
                return false;
            }
        }
        return true;
    }

    /** This very list, not a fresh copy of it. */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /** Draws a new play order; the current track stays current. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled, new Random());
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Maps an item index to its play position: the identity outside SHUFFLE, and a linear search
     * of order inside it. An index not in order, such as -1, gives -1 in both modes, which next()
     * turns into position 0.
     */
    private int position(int index) {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return index;
        }
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) {
                return p;
            }
        }
        return -1;
    }

    /**
     * The inverse of position(); in SHUFFLE the position must lie between 0 and size-1 or the
     * array access throws.
     */
    private int at(int position) {
        return playlistMode == PlaylistMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. A track that ended is repeated under ONE_TRACK. Past
     * the last track the list starts over for the user, or under ALL_TRACKS; otherwise it ends,
     * and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an ended track repeats under ONE_TRACK. A manual next still moves on, and with no
        // current track nothing is repeated.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return true;
        }
        // With no current track, p becomes 0, so playback starts at the first track in play order.
        int p = position(currentIndex) + 1;
        if (p >= items.size()) {
            // Example: three tracks with track 2 current. TRACK_ENDED under OFF gives p = 3,
            // returns false and leaves track 2 current. MANUAL gives p = 0 and makes track 0
            // current.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            p = 0;
        }
        currentIndex = at(p);
        return true;
    }

    /** Moves to the previous track in play order; before the first comes the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From position 0, or with no current track (-1 gives -2), this wraps to the last
        // position. Repeat mode plays no part here.
        int p = position(currentIndex) - 1;
        currentIndex = at(p < 0 ? items.size() - 1 : p);
        return true;
    }

    /**
     * Items are written in listed order with their stream type's name, and order is written
     * separately, so fromJson can rebuild both. org.json's put removes the key when the value is
     * null, so null fields are left out and read back through fromJson's fallbacks.
     */
    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.streamType.name())
                    .put("artist", item.artist).put("album", item.album).put("composer", item.composer)
                    .put("genre", item.genre).put("year", item.year));
        }
        JSONArray play = new JSONArray();
        for (int p : order) {
            play.put(p);
        }
        return new JSONObject().put("id", id).put("name", name).put("folder", folder)
                .put("source", source != null ? source.name() : null)
                .put("playlistMode", playlistMode != null ? playlistMode.name() : null)
                .put("repeatMode", repeatMode != null ? repeatMode.name() : null)
                .put("title", title).put("author", author).put("image", image)
                .put("description", description).put("link", link)
                .put("currentIndex", currentIndex).put("order", play).put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Builder builder = new Builder(json.optString("id", null), json.optString("name", null));
        builder.folder = json.optString("folder", null);
        // A missing mode falls back to AUTOMATIC, SEQUENTIAL or OFF. An unknown name makes valueOf
        // throw IllegalArgumentException, which Loader.load reports as not a playlist.
        builder.source = PlaybackSource.valueOf(json.optString("source", PlaybackSource.AUTOMATIC.name()));
        builder.playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
        builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        builder.title = json.optString("title", null);
        builder.author = json.optString("author", null);
        builder.image = json.optString("image", null);
        builder.description = json.optString("description", null);
        builder.link = json.optString("link", null);
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            // Every track needs a uri and a type; getString throws JSONException when either is
            // absent.
            AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                    t.optString("description", null), AudioItem.StreamType.valueOf(t.getString("type")));
            item.artist = t.optString("artist", null);
            item.album = t.optString("album", null);
            item.composer = t.optString("composer", null);
            item.genre = t.optString("genre", null);
            item.year = t.optString("year", null);
            builder.items.add(item);
        }
        // The builder's own list is handed over, since the builder is not used again.
        Playlist playlist = new Playlist(builder, builder.items);
        JSONArray play = json.getJSONArray("order");
        // A saved order whose length differs from the items is ignored, and the constructor's
        // order, identity or freshly shuffled, stands.
        if (play.length() == playlist.order.length) {
            for (int i = 0; i < play.length(); i++) {
                playlist.order[i] = play.getInt(i);
            }
        }
        // A saved index outside the items becomes -1 through setCurrentIndex.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a playlist from track lists. A FEED track is read over HTTP and replaced by the feed's
     * entries, and the feed's own title, author, image, description and link become the
     * playlist's where none is set. cancel() may come from another thread.
     */
    public static class Builder {
        /**
         * Tags whose text readFeed takes, matched by the name the parser reports, prefix included.
         */
        private static final List<String> FEED_TEXT =
                Arrays.asList("title", "description", "link", "url", "author", "itunes:author");

        private enum BuildState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public String id;
        public String name;
        public String folder;
        public PlaybackSource source = PlaybackSource.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String author;
        public String image;
        public String description;
        public String link;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that addTracks and readFeed, looping on a worker thread, see a cancel() from
         * another thread at their next check.
         */
        private volatile BuildState state = BuildState.PENDING;

        /** A playlist of the given screen, named after its class until told otherwise. */
        public Builder(Context context) {
            // The id is the context's class name, and the name stays null.
            this(context.getClass().getName(), null);
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays go straight to addTracks, so feed tracks are fetched on the calling
         * thread here too.
         */
        public Builder fromResources(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds a track for each file; a feed is read for its entries on this thread. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a PENDING builder becomes RUNNING. Once it is FINISHED, FAILED or CANCELLED the
            // loop below never runs and nothing is added.
            if (state == BuildState.PENDING) {
                state = BuildState.RUNNING;
            }
            for (int i = 0; i < files.length && state == BuildState.RUNNING; i++) {
                // Arrays shorter than files give StreamType.of(null) here and empty text for the
                // title and description.
                AudioItem.StreamType type = AudioItem.StreamType.of(i < types.length ? types[i] : null);
                if (type == AudioItem.StreamType.FEED) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        fail();
                    }
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", type));
                }
            }
            return this;
        }

        /**
         * Synchronized, and it acts only on RUNNING, so a cancel() that came first stays
         * CANCELLED.
         */
        private synchronized void fail() {
            if (state == BuildState.RUNNING) {
                state = BuildState.FAILED;
            }
        }

        /**
         * Reads the feed with a pull parser and checks the state on every event, so a cancel stops
         * the reading. An item start opens an entry with no uri; its enclosure's url attribute
         * fills the uri, and the entry is kept at the item's end only if it got one. Other text
         * goes to the open entry, to the channel image while inside image, or to the playlist's
         * own fields. A field already set is never overwritten, so builder values and the first
         * feed read win.
         */
        private void readFeed(String uri) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding leaves the parser to detect the encoding from the document
                // itself.
                parser.setInput(in, null);
                AudioItem entry = null;
                boolean inImage = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && state == BuildState.RUNNING; event = parser.next()) {
                    // Events other than tags give a null name, which fails every equals and
                    // contains check below.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            entry = new AudioItem(null, "", "", AudioItem.StreamType.URL);
                        } else if ("enclosure".equals(tag) && entry != null) {
                            entry.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && entry == null && image == null) {
                            image = parser.getAttributeValue(null, "href");
                        } else if ("image".equals(tag)) {
                            inImage = true;
                        } else if (FEED_TEXT.contains(tag)) {
                            // nextText() reads up to the matching end tag, so that END_TAG never
                            // reaches the branch below.
                            String text = parser.nextText().trim();
                            if (entry != null) {
                                if ("title".equals(tag)) {
                                    entry.title = text;
                                } else if ("description".equals(tag)) {
                                    entry.description = text;
                                } else if (tag.endsWith("author")) {
                                    entry.artist = text;
                                }
                            } else if (inImage) {
                                if ("url".equals(tag) && image == null) {
                                    image = text;
                                }
                            } else if ("title".equals(tag) && title == null) {
                                title = text;
                            } else if ("description".equals(tag) && description == null) {
                                description = text;
                            } else if ("link".equals(tag) && link == null) {
                                link = text;
                            } else if (tag.endsWith("author") && author == null) {
                                author = text;
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(tag)) {
                            if (entry != null && entry.uri != null) {
                                items.add(entry);
                            }
                            entry = null;
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when a feed could not be read or the build was cancelled. */
        public synchronized Playlist build() {
            if (state == BuildState.PENDING || state == BuildState.RUNNING) {
                state = BuildState.FINISHED;
                // The copy keeps the built playlist apart from the builder's list.
                return new Playlist(this, new ArrayList<>(items));
            }
            return null;
        }

        /**
         * Sets CANCELLED from any state, FINISHED included, so isCancelled holds even after a
         * successful build().
         */
        public synchronized void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isFinished() {
            return state == BuildState.FINISHED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /**
     * Reads a playlist from, and saves one to, a JSON file in the app's files dir, with the time
     * it was saved. Its state may be set to STALE_CANCELLED from another thread.
     */
    public static class Loader {
        public enum LoadState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, STALE_CANCELLED }

        /**
         * Read without the lock by the is* methods; begin() and end() change it under the lock.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded playlist was saved, in ms. */
        public long timestamp;
        private Playlist playlist;

        public Loader() {
        }

        /**
         * save() needs a playlist, which this constructor or a load must supply, since toJson is
         * called on it.
         */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            if (!begin(LoadState.LOADING)) {
                return;
            }
            // getFileStreamPath resolves the name inside the app's private files directory.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                synchronized (this) {
                    if (state == LoadState.LOADING) {
                        playlist = loaded;
                        timestamp = json.getLong("timestamp");
                        state = LoadState.LOADED;
                    }
                }
            } catch (FileNotFoundException e) {
                end(LoadState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                end(LoadState.FAILED);
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        /** The loaded playlist. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes a JSON object holding the current time and the playlist, and opening the stream
         * truncates any earlier file. The timestamp field itself is left unchanged.
         */
        public void save(Context context, String filename) throws IOException {
            if (!begin(LoadState.SAVING)) {
                return;
            }
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                end(LoadState.SAVED);
            } catch (JSONException e) {
                end(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Refuses to start once STALE_CANCELLED, so a cancelled loader neither reads nor writes.
         * From any other state, a finished one included, it may start again.
         */
        private synchronized boolean begin(LoadState next) {
            if (state == LoadState.STALE_CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Keeps STALE_CANCELLED over any result, so a cancel that arrived mid-operation is not
         * overwritten.
         */
        private synchronized void end(LoadState last) {
            if (state != LoadState.STALE_CANCELLED) {
                state = last;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            // Only loading counts as running; saving has its own check.
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.STALE_CANCELLED;
        }
    }
}
