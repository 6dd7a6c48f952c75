/*
 * Tracks downloads of remote audio by URI in an access-ordered LinkedHashMap, so every lookup
 * through get, including isCached and getItem, marks the item as recently used. Setters create the
 * item on first use through track, which assigns its file name and path and then evicts past
 * capacity. The map round-trips through toJson and put, which the cache loader, saver and updater
 * use to store it as a file. State changes notify statusListener outside the lock, and evicting a
 * cached file notifies deleteListener.
 */
package com.ixlerel.dev16586.app793254;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files by URI, each under a file name made from its URI in the cache directory.
 * Past its capacity the least recently used item is dropped and its file deleted. Synchronized:
 * the saver writes it out on its worker thread.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, every item that track creates is evicted at once, so setters on this map
     * change an item the map no longer holds.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    private final int capacity;
    /**
     * The true flag orders entries by access rather than insertion; the iterator's first entry is
     * the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getAbsolutePath();
    }

    public synchronized boolean isTracked(String uri) {
        // containsKey does not count as an access, so this check leaves the eviction order as it
        // was.
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // An untracked URI gets the path that track would give it, without adding an item.
        return item != null ? item.filePath : new File(getDirectory(), fileName(uri)).getAbsolutePath();
    }

    public synchronized String getTempPath(String uri) {
        return getItem(uri).tempPath;
    }

    public String createTempPath(String uri) {
        return getFilePath(uri) + ".part";
    }

    public synchronized void setTempPath(String uri, String path) {
        track(uri).tempPath = path;
    }

    public synchronized void setFlag(String uri, boolean cached) {
        track(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }

    public void setProgressState(String uri, int progress, CacheItem.CacheState state) {
        setProgress(uri, progress);
        setState(uri, state);
    }

    public void setState(String uri, CacheItem.CacheState state) {
        CacheItem.CacheState old;
        synchronized (this) {
            CacheItem item = track(uri);
            old = item.state;
            item.state = state;
        }
        // The listener runs after the lock is released, and only when the state actually changed;
        // setting the same state twice notifies once.
        if (old != state && statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    /** Takes every item of other, which wins over an item of the same URI here. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's lock is taken and released before this one, so two maps merging into
        // each other never hold both locks at once.
        JSONArray theirs = other.toJson();
        synchronized (this) {
            put(theirs);
        }
    }

    private static String fileName(String uri) {
        // The hex hash prefix keeps apart two URIs whose guessed file names are the same, unless
        // their hashes also collide.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            String name = fileName(uri);
            item = new CacheItem(uri, name, new File(getDirectory(), name).getAbsolutePath());
            items.put(uri, item);
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Removal starts at the least recently used entry and stops as soon as the size is back at
        // capacity; with capacity 2 holding A then B, tracking C drops A.
        while (items.size() > capacity && it.hasNext()) {
            CacheItem item = it.next().getValue();
            it.remove();
            File file = new File(item.filePath);
            // Only items marked cached lose their file; a partial download's temp file is left in
            // place.
            if (item.cached && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(item.uri, item.filePath, deleted);
                }
            }
        }
    }

    public synchronized JSONArray toJson() {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("uri", item.uri).put("fileName", item.fileName)
                        .put("filePath", item.filePath).put("tempPath", item.tempPath)
                        .put("cached", item.cached).put("state", item.state.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array;
    }

    /** Adds the items of a saved array; throws for one that is not an item. */
    public synchronized void put(JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem(o.getString("uri"), o.getString("fileName"), o.getString("filePath"));
                // optString and optInt fall back to an empty string and 0 when the field is
                // missing. A missing uri, fileName, filePath, cached or state, or an unknown state
                // name, ends in IllegalArgumentException.
                item.tempPath = o.optString("tempPath");
                item.cached = o.getBoolean("cached");
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.progress = o.optInt("progress");
                // An item whose URI is already present replaces the existing one, so the array's
                // values win.
                items.put(item.uri, item);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        evict();
    }
}
