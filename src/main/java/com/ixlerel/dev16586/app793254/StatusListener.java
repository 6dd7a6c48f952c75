/*
 * A callback keyed by an item's uri that passes the item's new CacheItem state.
 */
package com.ixlerel.dev16586.app793254;

/** Told when a cached item's state changes. */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
