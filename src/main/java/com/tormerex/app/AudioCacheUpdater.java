/*
 * Applies a finished download to the named cache map on the worker thread while running in the
 * foreground. It uses the registered in-memory map when there is one and the stored file
 * otherwise.
 */
package com.tormerex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Marks a download as done in the stored cache of a file that is not the current one: takes the
 * map of AUDIO_CACHE_FILENAME from the registry or from its file, records KEY as cached at PATH
 * and DOWNLOADED, saves it, and broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.runInForeground(this);
        String filename = intent.getStringExtra("com.tormerex.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.tormerex.app.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A map that was never saved makes load throw FileNotFoundException, which ends in
                // ERROR; a map loaded here is not registered.
                cacheMap = AudioCacheMap.load(this, filename);
            }
            // Only the last path component is kept, because the map stores file names relative to
            // its directory; a PATH ending in audio/ff_1 is stored as ff_1.
            cacheMap.setPath(key, new File(intent.getStringExtra("com.tormerex.app.extra.PATH")).getName());
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, filename);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.tormerex.app.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, KEY and PATH included, is copied so that receivers can match
        // the reply to the request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
