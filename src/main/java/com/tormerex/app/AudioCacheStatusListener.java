/*
 * AudioCacheMap.setStatus calls this under the map's lock, and only when the status actually
 * changes.
 */
package com.tormerex.app;

/**
 * Told of each status change of an item in an AudioCacheMap.
 */
public interface AudioCacheStatusListener {

    void onStatusChanged(String filename, CacheItem.Status status);
}
