/*
 * Saves one registered cache map on IntentService's worker thread while a foreground notification
 * is shown, then reports the outcome by local broadcast. A name with no registered map is reported
 * as ERROR, and the file is left untouched.
 */
package com.tormerex.app;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app's
 * private file FILENAME, and broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    // Notification shown while the saver or the updater runs in the foreground
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Runs a service started with startForegroundService in the foreground, on the "audio_cache"
     * channel that AudioCacheService creates.
     */
    static void runInForeground(Service service) {
        // A service started with startForegroundService must call startForeground within a few
        // seconds, so onHandleIntent calls this first. AudioCacheUpdater uses the same
        // NOTIFICATION_ID, so both services show one notification.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        runInForeground(this);
        String filename = intent.getStringExtra("com.tormerex.app.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // The result stays ERROR unless save returns normally; any exception, including a
        // JSONException while building the array, is logged and reported as ERROR.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.tormerex.app.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tormerex.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
