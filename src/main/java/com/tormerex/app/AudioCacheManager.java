/*
 * A bound client calls these methods directly in its own process; the item methods read and write
 * the file, flag, progress and status of the CacheItem named by a string key.
 */
package com.tormerex.app;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: AudioCacheService's public cache methods, reached
 * through its LocalBinder.
 */
public interface AudioCacheManager {

    boolean download(String url);

    boolean startDownload(String key, boolean forceOverwrite, boolean startPlaying, PendingIntent startIntent);

    boolean removeCachedFile(String key);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    void setItemFlag(String key, boolean newFlag);

    void setItemProgress(String key, int newProgress);

    void setItemStatus(String key, CacheItem.Status newStatus);

    void setItemProgressStatus(String key, int newProgress, CacheItem.Status newStatus);

    String getItemPath(String key);

    String getItemFileName(String key);
}
