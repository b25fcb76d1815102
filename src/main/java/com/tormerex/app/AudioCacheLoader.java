/*
 * Loads a stored cache map on IntentService's worker thread, registers it, and reports the outcome
 * by local broadcast, telling a missing file apart from any other failure.
 */
package com.tormerex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it with
 * AudioCacheService.putCacheMap. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as it was asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.tormerex.app.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in LOADED, FILE_NOT_FOUND or ERROR, and MERGE_AND_DELETE is passed back
        // unchanged, defaulting to false, so the receiver can act on it.
        Intent broadcast = new Intent("com.tormerex.app.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tormerex.app.extra.FILENAME", filename);
        broadcast.putExtra("com.tormerex.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.tormerex.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
