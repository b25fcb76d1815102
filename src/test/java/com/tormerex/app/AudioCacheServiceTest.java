/*
 * Tests AudioCacheService without a network: receiver and channel setup at start, item updates
 * through the bound manager, saving and loading cache files, merging, and capacity eviction. The
 * start and bind helpers and the BROADCAST and EXTRA prefixes are also used by the download tests.
 * Every test starts a service, drives it through commands or the manager, runs queued work through
 * Host, and compares the recorded broadcast actions in order. Cache maps are looked up by file
 * name through static AudioCacheService calls, so a test that needs a fresh load clears that entry
 * first.
 */
package com.tormerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for broadcast actions and intent extras; tests append the short name, as in
     * BROADCAST + "SAVED".
     */
    static final String BROADCAST = "com.tormerex.app.AudioCache.broadcast.";
    static final String EXTRA = "com.tormerex.app.extra.";
    /**
     * A key under the reserved .invalid domain. These tests never fetch it and only set its cache
     * fields.
     */
    private static final String URL = "http://audio.invalid/song.mp3";

    private Application app;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        broadcasts = Host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "DELETED", BROADCAST + "DOWNLOADED", BROADCAST + "ERROR");
    }

    /**
     * Starts a service with the START action as startId 1 and returns the controller, so callers
     * can get the instance or destroy it later.
     */
    static ServiceController<AudioCacheService> start(Application app) {
        Intent start = new Intent("com.tormerex.app.AudioCache.action.START", null, app, AudioCacheService.class);
        return Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheManager bind(AudioCacheService service) {
        return ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    /**
     * Builds a SAVE_CACHE command. A null filename, as used below, saves the selected cache file,
     * and onlyIfChanged skips the save when nothing has changed since the last one.
     */
    private static Intent saveIntent(String filename, boolean onlyIfChanged) {
        return new Intent("com.tormerex.app.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged);
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheFourReceivers() throws Exception {
        start(app);

        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // LocalBroadcastManager has no public list of receivers, so its private mReceivers map is
        // read by reflection; containsAll still passes when other receivers are registered too.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        Set<Class<?>> registered = new HashSet<>();
        for (Object receiver : ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app))).keySet()) {
            registered.add(receiver.getClass());
        }
        assertTrue(registered.containsAll(Arrays.asList(AudioCacheService.FileDownloaderReceiver.class,
                AudioCacheService.AudioCacheSaverReceiver.class, AudioCacheService.AudioCacheLoaderReceiver.class,
                AudioCacheService.AudioCacheUpdaterReceiver.class)));
    }

    @Test
    public void theBinderSetsAndReadsItemsAndBroadcastsStatusChanges() {
        AudioCacheManager cache = bind(start(app).get());

        assertFalse(cache.hasItem(URL));
        // Setting progress alone broadcasts nothing, and the second identical QUEUED status adds
        // no broadcast, so exactly one STATUS_CHANGE is expected.
        cache.setItemProgress(URL, 10);
        cache.setItemStatus(URL, CacheItem.Status.QUEUED);
        cache.setItemStatus(URL, CacheItem.Status.QUEUED);
        Host.idle();

        assertTrue(cache.hasItem(URL));
        assertFalse(cache.isCached(URL));
        assertEquals(10, cache.getCacheItem(URL).progress);
        // An item that is known but not cached has an empty path.
        assertEquals("", cache.getItemPath(URL));
        assertEquals(Arrays.asList("STATUS_CHANGE"), Host.actions(broadcasts));
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(URL, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void aSavedCacheIsLoadedBackByANewService() throws Exception {
        AudioCacheService service = start(app).get();
        AudioCacheManager cache = bind(service);
        cache.setItemProgressStatus(URL, 40, CacheItem.Status.DOWNLOADING);
        cache.setItemFlag(URL, true);
        service.onStartCommand(saveIntent("saved.json", false), 0, 2);
        Host.runStartedServices();
        assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED"), Host.actions(broadcasts));

        // A new process has no maps registered.
        AudioCacheService.putCacheMap("saved.json", null);
        AudioCacheService restarted = start(app).get();
        // Selecting the saved file loads it, which adds LOADED, and brings back the flag, progress
        // and status saved earlier.
        restarted.selectCache("saved.json", false);
        Host.runStartedServices();

        AudioCacheManager loaded = bind(restarted);
        assertTrue(loaded.isCached(URL));
        assertEquals(40, loaded.getCacheItem(URL).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, loaded.getCacheItem(URL).status);
        assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED", "LOADED"), Host.actions(broadcasts));
    }

    @Test
    public void onlyIfChangedSavesAfterAChangeAndSoDoesOnDestroy() throws Exception {
        ServiceController<AudioCacheService> controller = start(app);
        AudioCacheService service = controller.get();
        service.selectCache("changes.json", false);
        Host.runStartedServices();
        // changes.json does not exist yet, so selecting it produces only an ERROR broadcast.
        assertEquals("a missing cache file ends in an error", Arrays.asList("ERROR"), Host.actions(broadcasts));

        bind(service).setItemStatus(URL, CacheItem.Status.QUEUED);
        service.onStartCommand(saveIntent(null, true), 0, 2);
        // A change made while that save is in flight still needs a save of its own.
        Thread.sleep(5);
        bind(service).setItemStatus(URL, CacheItem.Status.DOWNLOADING);
        Host.runStartedServices();
        assertTrue(app.getFileStreamPath("changes.json").exists());
        // This second conditional save still runs because the DOWNLOADING change came after the
        // first save was requested, which gives two SAVED broadcasts.
        service.onStartCommand(saveIntent(null, true), 0, 3);
        Host.runStartedServices();
        assertEquals(Arrays.asList("ERROR", "STATUS_CHANGE", "STATUS_CHANGE", "SAVED", "SAVED"), Host.actions(broadcasts));

        // Nothing has changed since the confirmed save, so no AudioCacheSaver is started.
        service.onStartCommand(saveIntent(null, true), 0, 4);
        assertNull(shadowOf(app).getNextStartedService());

        // A change is needed after the confirmed save, later by the clock.
        Thread.sleep(5);
        bind(service).setItemStatus(URL, CacheItem.Status.DOWNLOADED);
        // Destroying the service while a change is unsaved starts an AudioCacheSaver.
        controller.destroy();
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aMergeLoadFoldsAnotherFileIntoTheCurrentCacheAndDeletesIt() throws Exception {
        AudioCacheService service = start(app).get();
        AudioCacheManager cache = bind(service);
        cache.setItemFlag("http://audio.invalid/old.mp3", true);
        // old.mp3 is saved to old.json and then new.json becomes current, so URL is added only to
        // the new cache.
        service.onStartCommand(saveIntent("old.json", false), 0, 2);
        service.selectCache("new.json", false);
        Host.runStartedServices();
        cache.setItemFlag(URL, true);

        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // Runs the loader directly with MERGE_AND_DELETE. The entries of old.json join the current
        // cache, the file and its registered map are removed, and LOADED is the last broadcast.
        Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent();
        Host.idle();

        assertTrue(cache.isCached("http://audio.invalid/old.mp3"));
        assertTrue(cache.isCached(URL));
        assertFalse(app.getFileStreamPath("old.json").exists());
        assertNull(AudioCacheService.getCacheMap("old.json"));
        assertEquals("LOADED", Host.actions(broadcasts).get(broadcasts.size() - 1));
    }

    @Test
    public void theLeastRecentlyUsedEntryPastTheCapacityIsDroppedWithItsFile() throws Exception {
        AudioCacheService service = start(app).get();
        AudioCacheManager cache = bind(service);
        // mkdirs returns false when the directory already exists, so this assertion needs a fresh
        // cache directory; the file gives the eldest entry something to delete.
        File file = new File(service.getCacheDirectory(), "eldest");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        // Links the key to the file name, so its eviction has a file and a path to report.
        service.cache.setPath("http://eldest", "eldest");
        cache.setItemFlag("http://eldest", true);
        cache.setItemFlag("http://second", true);
        // Reading eldest marks it as recently used, which leaves second as the least recently used
        // entry.
        cache.isCached("http://eldest");

        // With capacity N this adds N - 1 keys, for N + 1 entries in all, so exactly one is
        // dropped: second. It has no path, so no file is touched and no DELETED is recorded.
        for (int i = 1; i < AudioCacheService.getCacheCapacity(); i++) {
            cache.setItemFlag("http://" + i, true);
        }
        assertFalse(cache.hasItem("http://second"));
        assertTrue(file.exists());

        // One more key pushes eldest out; its file is deleted and a DELETED broadcast carries its
        // URI and path.
        cache.setItemFlag("http://last", true);
        Host.idle();
        assertFalse(cache.hasItem("http://eldest"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("DELETED"), Host.actions(broadcasts));
        assertEquals("http://eldest", broadcasts.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }
}
