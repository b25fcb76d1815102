/*
 * Keeps an in-memory audio cache map that ties each key (a source URI) to a cached file with a
 * status, flag and progress, and drives the helper services that download, save, load and update
 * it. Download requests go to FileDownloader, and its local broadcasts come back through
 * FileDownloaderReceiver, which updates the map, rebroadcasts the result and counts ended
 * downloads down so the foreground notification goes away when none remain. Saves and loads go
 * through AudioCacheSaver and AudioCacheLoader, with the map handed over by cache file name
 * through the static audioCacheMaps registry. savingFilename and loadingFilename stop a second
 * save or load of a file already in progress. Downloads tagged with a cache file that is no longer
 * current are passed on to AudioCacheUpdater. Each status change the map reports stamps
 * lastChangeTime, and unsaved changes are written when the last foreground download ends or the
 * service is destroyed.
 */
package com.tormerex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it either through start intents handled in onStartCommand or by binding, since
 * onBind hands out a binder wrapping this instance.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Keys of downloads this service started, or that FileDownloader reported as DOWNLOADING,
     * which have not yet finished, been cancelled or failed. Created on the first add and set back
     * to null when the last key is removed, so every read checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads still holding the foreground notification; reset to zero whenever a
     * decrement would take it below.
     */
    private int foregroundCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Cache file AudioCacheSaver is writing now, or empty when none is; a save request for this
     * same name is dropped until the saver reports back.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache file AudioCacheLoader is reading now, or empty; blocks a second load of the same file
     * and filters out loader broadcasts that belong to no active load.
     */
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock milliseconds: the last status change or applied load, the start of the last
     * confirmed save, and the start of the save now in flight. lastChangeTime and lastSaveTime
     * both begin at zero, so no save is needed until something changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;

    /**
     * Set in onCreate; every broadcast method below uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Name of the cache file the current map belongs to; empty until selectCache is called. It
     * tags each new download and is the fallback target of SAVE_CACHE and LOAD_CACHE requests that
     * carry no file name.
     */
    String currentFilename = "";

    /**
     * A load to start once the running save ends, whichever way it ends; cleared by whichever path
     * starts that load.
     */
    private String pendingLoadFilename = "";

    /**
     * If set, receives each status change after it has been broadcast.
     */
    private AudioCacheStatusListener externalStatusListener;

    /**
     * Attached to each map this service adopts. For every change it first stamps lastChangeTime so
     * isSaveNeeded sees unsaved work, then sends STATUS_CHANGE locally, then forwards to the
     * external listener.
     */
    private AudioCacheStatusListener internalStatusListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastChange(filename, status);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Reports the outcome of a file deletion done by the map: DELETED with key and path on
     * success, otherwise an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created during construction, so it depends on deleteCallback being declared and initialised
     * above it; moving this line higher would hand the map a null callback. The status listener is
     * attached later, in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);

    /**
     * Static registry from cache file name to map, shared by every instance and kept after the
     * service is destroyed. Created lazily by putCacheMap; a ConcurrentHashMap accepts no null
     * keys or values, which is why putCacheMap checks the name and turns a null map into a
     * removal.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Sets up the notification channel, makes sure a usable map is current and registers the four
     * local receivers. Each receiver is registered only while its field is null, and onDestroy
     * unregisters it and nulls the field again, so registrations and unregistrations stay paired.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 on. The id "audio_cache" must match
        // the one given to the builder in getNotificationBuilder; the channel is kept quiet with
        // low importance, no lights, vibration or badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is absent or is the shared EMPTY placeholder is replaced, so later calls
        // always have a real map to write to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
        }
        cache.statusListener = internalStatusListener;
        // Listens for the five FileDownloader result actions handled by FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tormerex.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tormerex.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tormerex.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tormerex.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tormerex.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tormerex.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tormerex.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tormerex.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // No save is running when the receiver is first registered, so the in-flight name
                // starts empty; the loader below does the same.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tormerex.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tormerex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tormerex.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tormerex.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) { // get broadcast from AudioCacheUpdater
            IntentFilter filter = new IntentFilter("com.tormerex.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tormerex.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tormerex.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Each action name selects one operation; START and SET_ITEM only make sure the service is
     * running. START_NOT_STICKY keeps the system from recreating the service after killing it
     * unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.tormerex.app.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.tormerex.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.tormerex.app.extra.FILENAME");
            // An absent or empty FILENAME extra falls back to the current cache file; if both are
            // empty, saveCache receives an empty name and startSaving ignores it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // confirmed save; without it the save runs regardless.
            boolean onlyIfNeeded = intent.getBooleanExtra("com.tormerex.app.extra.ONLY_IF_CHANGED", false);
            if (onlyIfNeeded) {
                if (isSaveNeeded()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.tormerex.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.tormerex.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Same fallback as for saving; an empty result or a file that is already loading makes
            // startLoading return at once.
            startLoading(filename);
        } else if (action.equals("com.tormerex.app.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.tormerex.app.AudioCache.action.DOWNLOAD")) {
            // An absent FROM_URI gives a null key, which startDownload rejects after briefly
            // raising and lowering the foreground count.
            startDownload(intent.getStringExtra("com.tormerex.app.extra.FROM_URI"), intent.getBooleanExtra("com.tormerex.app.extra.OVERWRITE", false), intent.getBooleanExtra("com.tormerex.app.extra.AUTOPLAY", false), intent.getParcelableExtra("com.tormerex.app.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.tormerex.app.AudioCache.action.DELETE")) {
            // Deletion needs a network connection; see removeCachedFile.
            removeCachedFile(intent.getStringExtra("com.tormerex.app.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Raises the count and posts the notification under a fixed id, so later PROGRESS updates
     * posted with the same id replace its content.
     */
    private void showForegroundNotification(Notification notification) {
        // One increment per started download. Each finished, cancelled or failed download that is
        // either for the current cache file or still in pendingDownloads takes one back off, and a
        // request that ends before it is queued takes its own back at once. The notification stays
        // up until the count returns to zero.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gives back one count; when none remain, the map is saved if it changed and the notification
     * is removed. The receivers below repeat this same sequence inline.
     */
    private void hideForegroundNotification() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves the current map under the current file name only when isSaveNeeded; an empty current
     * name makes startSaving skip it.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Saves the current map under the given name whether or not anything changed.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Only the name goes in the intent, so the map is placed in the static registry under it
     * before the saver starts. savingFilename and the start time recorded here let the SAVED
     * receiver match the result and set lastSaveTime; a save of a different file replaces
     * savingFilename, after which results for the earlier file are ignored. ContextCompat uses
     * startForegroundService on Android 8.0 and later and startService before.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0 || cacheMap == null || filename.equals(savingFilename)) {
            return;
        }
        Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        serviceIntent.putExtra("com.tormerex.app.extra.FILENAME", filename);
        savingFilename = filename;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Starts AudioCacheLoader for the file unless the name is empty or that file is already
     * loading. loadingFilename stays set until the loader reports LOADED, CANCELLED, or a
     * non-merge FILE_NOT_FOUND or ERROR for it. A queued load for the same file is cleared because
     * this call has started it.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.tormerex.app.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(serviceIntent);
        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * Registers a map under a file name, or removes the entry when the map is null; a null or
     * empty name leaves the registry untouched.
     */
    public static void putCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (audioCacheMap != null) {
                    audioCacheMaps.put(filename, audioCacheMap);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && audioCacheMaps != null) ? audioCacheMaps.get(filename) : null;
    }

    /**
     * Makes the map registered under filename current. With none registered, a fresh empty map is
     * created, registered and filled by a load, and the old contents are dropped even when
     * retainContents is set. With one registered, it gets this service's callbacks and, when
     * retainContents is set and it is a different object, merge is called on it with the old
     * current map before it takes its place. currentFilename changes in both cases, after any load
     * has been started.
     */
    final void selectCache(String filename, boolean retainContents) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
            cache.statusListener = internalStatusListener;
            putCacheMap(filename, cache);
            startLoading(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = internalStatusListener;
            if (retainContents && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    private boolean isSaveNeeded() {
        // Any status change, or any completed load, stamps lastChangeTime; a confirmed save stamps
        // lastSaveTime with the time it was started. For example, a change at 1000 ms and a save
        // started at 1200 ms means no save is needed, while a further change at 1300 ms means one
        // is, even if that save is confirmed at 1500 ms.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adds a key, creating the set on first use; adding a key that is already present changes
     * nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or while no downloads are tracked.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Downloads url into the cache without overwriting an existing file and without autoplay.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Built once and reused. Values set on it, such as the content text and progress from a
     * PROGRESS update, stay in the builder for later builds until overwritten; startDownload
     * resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the download was queued, the key is already pending, or its file is
     * already cached; false when there is no map, the key is empty or there is no connection. The
     * notification is raised before these checks, so each early return gives its count back
     * through hideForegroundNotification; only a queued download keeps it, until one of the
     * receivers ends it.
     */
    public final boolean startDownload(String key, boolean forceOverwrite, boolean startPlaying, PendingIntent startIntent) {
        // A pending key is neither restarted nor counted a second time.
        if (isPendingDownload(key)) {
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);
        if (cache == null || key == null || key.length() == 0) {
            hideForegroundNotification();
            return false;
        }
        // An entry whose file still exists is reported as already cached and set READY; if its
        // file is gone, or forceOverwrite is set, the download goes ahead and replaces the stored
        // path.
        if (!forceOverwrite && cache.contains(key)) {
            String path = cache.getPath(key);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, path);
                hideForegroundNotification();
                return true;
            }
        }
        if (!ConnectionChecker.isConnected()) {
            hideForegroundNotification();
            return false;
        }
        // The entry is queued, the cache directory created if needed, and a fresh file name stored
        // as its path before the downloader is told where to write.
        cache.setStatus(key, CacheItem.Status.QUEUED);
        new File(cache.getDirectory()).mkdirs();
        String filename = cache.createFileName(key);
        cache.setPath(key, filename);
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.tormerex.app.extra.FROM_URI", key);
        intent.putExtra("com.tormerex.app.extra.TO_PATH", cache.getPath(key));
        intent.putExtra("com.tormerex.app.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.tormerex.app.extra.AUTOPLAY", startPlaying);
        // Tags the download with the cache file that is current now; if a different file is
        // current when the result arrives, the receiver treats the result as belonging elsewhere.
        intent.putExtra("com.tormerex.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.tormerex.app.extra.TIMESTAMP", System.currentTimeMillis());
        if (startIntent != null) {
            intent.putExtra("com.tormerex.app.extra.AUTOPLAY_INTENT", startIntent);
        }
        intent.putExtra("com.tormerex.app.extra.OVERWRITE", false);
        // Lists text/html as a type the downloader must not accept.
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.tormerex.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // Marked pending only after the request has been sent; a later DOWNLOADING report adds the
        // key again, which the set absorbs.
        addPendingDownload(key);
        return true;
    }

    /**
     * Returns false when there is no map, the key is empty, there is no network connection or the
     * key is not cached; true otherwise, even when the stored path is empty and nothing changes.
     * When the file is already gone, the entry is reset at once and no DELETED broadcast is sent.
     */
    public final boolean removeCachedFile(final String key) {
        if (cache == null || key == null || key.length() == 0 || !ConnectionChecker.isConnected()) {
            return false;
        }
        if (cache.contains(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs asynchronously. The entry is reset and DELETED is broadcast
                    // only after the file is actually gone, in the map that held the entry even
                    // when the service has been destroyed by then.
                    final AudioCacheMap cacheMap = cache;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cache.setFlag(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These accessors forward to the current map and fall back to an empty string, an empty item,
     * false or doing nothing once onDestroy has set it to null.
     */
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return (cache != null) && cache.has(key);
    }

    public final boolean isCached(String key) {
        return (cache != null) && cache.contains(key);
    }

    public final void setItemFlag(String key, boolean newFlag) {
        if (cache != null) {
            cache.setFlag(key, newFlag);
        }
    }

    public final void setItemProgress(String key, int newProgress) {
        if (cache != null) {
            cache.setProgress(key, newProgress);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status newStatus) {
        if (cache != null) {
            cache.setStatus(key, newStatus);
        }
    }

    public final void setItemProgressStatus(String key, int newProgress, CacheItem.Status newStatus) {
        if (cache != null) {
            cache.setProgressStatus(key, newProgress, newStatus);
        }
    }

    public final String getItemPath(String key) {
        return (cache != null) ? cache.getPath(key) : "";
    }

    public final String getItemFileName(String key) {
        return (cache != null) ? cache.getFileName(key) : "";
    }

    /**
     * Unregisters each receiver and clears its in-flight name. The pending save must be started
     * before the map's callbacks are detached and the field is nulled, because startSaving refuses
     * a null map; the registry then still holds the map for the saver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        if (cache != null) {
            saveIfChanged();
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new LocalBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sends the status as its enum name, so receivers rebuild it with valueOf; the value passed in
     * goes under the FILE extra.
     */
    final void broadcastChange(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.tormerex.app.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormerex.app.extra.STATUS", status.name());
        intent.putExtra("com.tormerex.app.extra.FILE", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED, ALREADY_IN_CACHE, DOWNLOADING and DELETED broadcasts carry the same pair of
     * extras: the key as FROM_URI and the file path as TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.tormerex.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormerex.app.extra.FROM_URI", key);
        intent.putExtra("com.tormerex.app.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.tormerex.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormerex.app.extra.FROM_URI", key);
        intent.putExtra("com.tormerex.app.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * LOADED and CANCELLED carry only the cache file name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.tormerex.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormerex.app.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.tormerex.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormerex.app.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.tormerex.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormerex.app.extra.FROM_URI", key);
        intent.putExtra("com.tormerex.app.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error with no message; FILE is set to an empty string, not left out.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.tormerex.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormerex.app.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error tied to a key, passed as the FILE extra, with a readable message.
     */
    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.tormerex.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormerex.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.tormerex.app.extra.FILE", url);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader results. A result counts only when its download was tagged with the
     * current cache file or the current map has an entry for its key. For finished, cancelled or
     * failed downloads, whether a count is released is decided from that tag or from
     * pendingDownloads before the key is removed from the set.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.tormerex.app.extra.AUDIO_CACHE_FILENAME");
            // A result without an AUDIO_CACHE_FILENAME tag is never treated as foreground.
            boolean isForeground = (intentFilename != null && intentFilename.equals(currentFilename));
            if ("com.tormerex.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.tormerex.app.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A download reported as running is tracked as pending even when this service
                    // did not start it, so its end will release one count.
                    if (isForeground || cache.has(key)) {
                        String path = intent.getStringExtra("com.tormerex.app.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                        addPendingDownload(key);

                        Intent i = new Intent();
                        i.setAction("com.tormerex.app.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.tormerex.app.extra.FROM_URI", key);
                        i.putExtra("com.tormerex.app.extra.TO_PATH", path);
                        localBroadcast.sendBroadcast(i);
                    }
                }
            }
            if ("com.tormerex.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.tormerex.app.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForeground || cache.has(key)) {
                        String path = intent.getStringExtra("com.tormerex.app.extra.TO_PATH");
                        cache.setFlag(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.tormerex.app.extra.AUTOPLAY", false);
                        // With AUTOPLAY set, the PendingIntent that travelled with the download is
                        // fired now; one that has been cancelled is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.tormerex.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before the key is removed below; after the removal
                        // isPendingDownload would be false.
                        boolean foregroundDownload = isForeground || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (foregroundDownload) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file goes to AudioCacheUpdater with all original
                    // extras plus the file, key and path. Both branches can run: a non-current
                    // download whose key the current map also has updates both. Example: started
                    // under cache A, then B made current without that key; only the updater runs,
                    // and its SAVED broadcast releases the count because the key is still pending.
                    if (!isForeground) {
                        String path = intent.getStringExtra("com.tormerex.app.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.tormerex.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.tormerex.app.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updateIntent.putExtra("com.tormerex.app.extra.KEY", key);
                            updateIntent.putExtra("com.tormerex.app.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.tormerex.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.tormerex.app.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForeground || cache.has(key)) {
                        long progress = intent.getLongExtra("com.tormerex.app.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.tormerex.app.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.tormerex.app.extra.TO_PATH");
                        if (path != null) {
                            // Only the last path segment is shown: "/music/a.mp3" becomes "a.mp3";
                            // a path with no '/' is split on '\\' instead, and one with neither is
                            // shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            path = (pos >= 0) ? path.substring(pos + 1) : path;
                        } else {
                            path = "";
                        }
                        Notification notification = getNotificationBuilder().setContentText(path)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Posted under the foreground notification's id, so it replaces that
                        // notification's content instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Cancelled and failed downloads end the same way as finished ones, minus the
            // DOWNLOADED broadcast: status set, key dropped from pending, one count released.
            if ("com.tormerex.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.tormerex.app.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForeground || cache.has(key)) {
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isForeground || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.tormerex.app.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.tormerex.app.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForeground || cache.has(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.tormerex.app.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            // The downloader's message is used when present; otherwise a generic
                            // error with an empty FILE is sent.
                            broadcastErrorMessage(key, error);
                        } else {
                            broadcastError();
                        }
                        if (isForeground || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads passed to it. Only keys still pending
     * release a count, since FileDownloaderReceiver has already released any it handled for the
     * current map. SAVED rebroadcasts DOWNLOADED whether or not the key was pending; CANCELLED and
     * ERROR send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tormerex.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.tormerex.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.tormerex.app.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.tormerex.app.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.tormerex.app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    boolean foregroundDownload = isPendingDownload(key);
                    if (foregroundDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.tormerex.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.tormerex.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean foregroundDownload = isPendingDownload(key);
                    if (foregroundDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.tormerex.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.tormerex.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean foregroundDownload = isPendingDownload(key);
                    if (foregroundDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results with MERGE_AND_DELETE set take a separate path that folds another file's map into
     * the current one; all other results end a load started through startLoading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tormerex.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.tormerex.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.tormerex.app.extra.MERGE_AND_DELETE", false);

                    if (merge) { // merge the loaded cache into the current one and delete its file
                        boolean doCleanup = false;

                        // Merging applies only to a file other than the current one that has a
                        // registered map. That map gets this service's callbacks, merge is called
                        // on it with the current map, and it becomes the current map, registered
                        // under the current file name. Its file is then deleted in the background,
                        // marked not found in preferences and its registry entry removed, leaving
                        // the map reachable only under the current name.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap staleCache = AudioCacheService.getCacheMap(filename);

                            if (staleCache != null) {
                                doCleanup = true;
                                if (staleCache != null) {
                                    staleCache.deleteCallback = deleteCallback;
                                    staleCache.statusListener = internalStatusListener;
                                    if (staleCache != cache && cache != null) {
                                        staleCache.merge(cache);
                                    }
                                    cache = staleCache;
                                    AudioCacheService.putCacheMap(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File staleFile = getFileStreamPath(filename);
                                final String staleFilePath = staleFile.getAbsolutePath();
                                if (staleFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                            // the result is not used
                                        }
                                    });
                                    task.execute(staleFilePath);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
                                    audioCacheMaps.remove(filename);
                                }
                            }
                        }
                        // Stamping the change time makes the next saveIfChanged write the merged
                        // map under the current name; LOADED is broadcast with the merged file's
                        // name.
                        if (doCleanup) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else { // normal load
                        // A load result for a file that is no longer current is not applied, though
                        // it still ends that load. Otherwise the loaded map replaces the current
                        // one, keeping the in-memory entries through the merge in selectCache.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.tormerex.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in progress is reported; cancellations for other files are
                // dropped.
                String filename = intent.getStringExtra("com.tormerex.app.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.tormerex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.tormerex.app.extra.FILENAME");
                // For a merge, a file that is not found is only recorded in preferences and no
                // error is sent; for a normal load it ends the load with a generic error.
                boolean merge = intent.getBooleanExtra("com.tormerex.app.extra.MERGE_AND_DELETE", false);

                if (merge) {  // remember in prefs that this file was not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.tormerex.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tormerex.app.extra.FILENAME");
                // Errors from a merge are ignored entirely.
                boolean merge = intent.getBooleanExtra("com.tormerex.app.extra.MERGE_AND_DELETE", false);

                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results; only a result for the file in savingFilename counts. Each
     * outcome clears savingFilename and then starts any queued load, so that load runs only after
     * the save has ended. Only SAVED moves lastSaveTime, so after a cancelled or failed save
     * isSaveNeeded stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tormerex.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.tormerex.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is taken when the save was started, so a change made while it
                    // was in flight still counts as unsaved.
                    lastSaveTime = savingStartTime;

                    Intent i = new Intent();
                    i.setAction("com.tormerex.app.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.tormerex.app.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(i);

                    // Cleared before the queued load starts; from here a new save of the same file
                    // is accepted again.
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.tormerex.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tormerex.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.tormerex.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tormerex.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Stores true in the private preferences file "AudioCacheService" under "notfound_" followed
     * by the file name, so "cache1" gives "notfound_cache1". apply writes to disk asynchronously;
     * a null or empty name records nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Capacity passed to every map this service creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }
}
