/*
 * Runs AudioCacheService downloads end to end against a loopback HTTP server that serves a fixed
 * audio body and an HTML page. setUp fills the audio bytes, starts the server, records the cache
 * broadcasts through Host, and starts and binds a service. Each test sends requests through
 * onStartCommand or the bound manager, runs the queued FileDownloader work, and then checks files,
 * cache entries, notifications and the order of recorded broadcasts. The server is stopped after
 * every test.
 */
package com.tormerex.app;

import static com.tormerex.app.AudioCacheServiceTest.BROADCAST;
import static com.tormerex.app.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads and deletions through AudioCacheService, against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    /**
     * The body served for /song.mp3. Its 30000 bytes set the expected notification progress, and
     * the pattern written in setUp lets a byte-for-byte compare catch missing or shifted data.
     */
    private final byte[] audio = new byte[30000];
    private HttpServer server;
    private Application app;
    /**
     * The broadcasts Host records for the five actions named in setUp, in arrival order;
     * statuses() and the last-element checks read this list.
     */
    private List<Intent> broadcasts;
    private AudioCacheService service;
    private AudioCacheManager cache;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Each byte is the low eight bits of i * 7. For example, i = 40 gives 280, which is stored
        // as 24, so the pattern wraps instead of overflowing.
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free loopback port, and url() reads that port back, so no
        // test hard-codes it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/song.mp3", "audio/mpeg", audio);
        serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        server.start();
        app = RuntimeEnvironment.getApplication();
        broadcasts = Host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR");
        // start() sends the START command as startId 1, which is why the tests number their own
        // commands from 2.
        service = AudioCacheServiceTest.start(app).get();
        cache = AudioCacheServiceTest.bind(service);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final String type, final byte[] body) {
        // Every request to the path gets status 200, the given Content-Type and the whole body.
        // Passing the length makes it a fixed-length reply, and closing the stream ends the
        // exchange.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(String url) {
        return new Intent("com.tormerex.app.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    /**
     * Keeps only the STATUS_CHANGE broadcasts and returns their STATUS extras in order, for
     * example QUEUED, DOWNLOADING, DOWNLOADED for one successful fetch.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void aDownloadIsFetchedIntoTheCacheShowsProgressAndStartsPlaying() throws Exception {
        String song = url("/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent request = download(song).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play);
        // The same request is sent twice, with startIds 2 and 3, and then a different URL goes
        // through the manager. The repeated song key must not queue a second fetch, so only two
        // FileDownloader starts follow.
        service.onStartCommand(request, 0, 2);
        service.onStartCommand(request, 0, 3);
        cache.download(url("/other.mp3"));

        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), fetch.getComponent().getClassName());
        assertEquals(url("/other.mp3"), shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "FROM_URI"));
        assertNull("a pending key starts no second download", shadowOf(app).getNextStartedService());
        // Only the song's fetch runs here, so other.mp3 stays queued; Host.idle runs before the
        // checks read the broadcasts.
        Robolectric.buildIntentService(FileDownloader.class, fetch).create().handleIntent();
        Host.idle();

        String path = cache.getItemPath(song);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(song));
        // There are two QUEUED entries, one for each queued key; DOWNLOADING and DOWNLOADED come
        // from the fetched song.
        assertEquals(Arrays.asList("QUEUED", "QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        Intent downloaded = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "DOWNLOADED", downloaded.getAction());
        assertEquals(song, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The autoplay PendingIntent fired, and it shows up as the app's first broadcast, with the
        // action play.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The other download is still running, so its notification shows this one's progress.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification);
        assertEquals("audio_cache", notification.getChannelId());
        assertEquals(audio.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(cache.getItemFileName(song), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A new request for a key that is already cached answers ALREADY_IN_CACHE and starts no
        // FileDownloader.
        service.onStartCommand(download(song), 0, 4);
        Host.idle();
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1).getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anHtmlAnswerEndsInError() throws Exception {
        String page = url("/page.html");
        service.onStartCommand(download(page), 0, 2);
        Host.runStartedServices();

        // The server answers this path with text/html. The fetch reports ERROR after DOWNLOADING
        // and leaves neither a cache entry nor a file.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses());
        assertEquals(BROADCAST + "ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getItemPath(page)).exists());
    }

    @Test
    public void offlineNothingStartsAndNoNotificationStays() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // With no active network, download returns false and leaves no entry, no started service
        // and no notification.
        assertFalse(cache.download(url("/song.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.hasItem(url("/song.mp3")));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheCachedFileEvenWhenTheServiceStopsFirst() throws Exception {
        String song = url("/song.mp3");
        cache.download(song);
        Host.runStartedServices();
        File file = new File(cache.getItemPath(song));
        assertTrue(file.exists());
        // The map is held before onDestroy so it can still be checked after the service is torn
        // down.
        AudioCacheMap map = service.cache;

        service.onStartCommand(new Intent("com.tormerex.app.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", song), 0, 2);
        // Destroying the service before idling shows that the queued delete still removes the file
        // and broadcasts DELETED with its path.
        service.onDestroy();
        Host.idle();

        assertFalse(file.exists());
        assertFalse(map.contains(song));
        Intent deleted = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "DELETED", deleted.getAction());
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String song = url("/song.mp3");
        // The download is requested while first.json is selected and finishes after the switch to
        // second.json. The updater must record it in the first map, both in its registry entry and
        // on disk, and not in the current cache.
        service.selectCache("first.json", false);
        cache.download(song);
        service.selectCache("second.json", false);
        Host.runStartedServices();

        assertFalse(cache.hasItem(song));
        assertTrue(AudioCacheService.getCacheMap("first.json").contains(song));
        assertTrue(AudioCacheMap.load(app, "first.json").contains(song));
        Intent downloaded = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "DOWNLOADED", downloaded.getAction());
        assertEquals(song, downloaded.getStringExtra(EXTRA + "FROM_URI"));
    }
}
