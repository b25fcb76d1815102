/*
 * A plain mutable holder with public fields; AudioCacheMap.getItem returns the stored object
 * itself, not a copy, so writes to these fields change the map's entry.
 */
package com.tormerex.app;

/**
 * One entry of the audio cache: the name of its file in the cache directory, whether that file is
 * cached (flag), and the progress and status of its download.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String file = "";

    public boolean flag;

    public int progress;

    public Status status = Status.READY;

    /**
     * @return A new item with no file, not cached and READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
