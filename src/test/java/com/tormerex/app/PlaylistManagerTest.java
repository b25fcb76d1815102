/*
 * Robolectric tests for PlaylistManager's save, load, expand and cancel requests. Each request
 * goes to a new service instance built from an intent, and main-looper work is then idled so that
 * its broadcasts reach the list Host.record fills. The tests check the order of the broadcast
 * actions, the status extra on the last broadcast, the stored status queries, the files written to
 * app storage, and the shared current playlist. That playlist is set and read through
 * PlaylistManager's static accessors, and AudioService.playlist is expected to hold the same
 * object.
 */
package com.tormerex.app;

import static com.tormerex.app.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The tests build request actions as this prefix plus a verb such as "SAVE".
     */
    private static final String ACTION = getActionPrefix() + "action.";

    private Application app;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        // All five outcome actions are recorded in one list, so tests can assert the order in
        // which the broadcasts arrived.
        broadcasts = Host.record(ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED, ACTION_PLAYLIST_EXPANDED,
                ACTION_PLAYLIST_SAVED, ACTION_ERROR);
    }

    private static Playlist playlist(String id, String... files) {
        // Every playlist carries non-default state: current track 1, shuffle and repeat on,
        // position 4200. Tests check that this state survives saving, loading and expanding.
        Playlist.Expander expander = new Playlist.Expander(id, "Title of " + id);
        expander.currentTrack = 1;
        expander.shuffle = true;
        expander.repeat = true;
        expander.position = 4200;
        // The same array is passed as files, titles, descriptions and types, so each track's
        // fields all equal its file name.
        return expander.expand(files, files, files, files).getPlaylist();
    }

    private Intent intent(String action, String fileName) {
        return new Intent(ACTION + action, null, app, PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, fileName);
    }

    private Intent expandIntent(String fileName, boolean saveAfter) {
        return intent("EXPAND", fileName)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfter);
    }

    private void handle(Intent intent) {
        // A new service per request, as the host would start one. Idling afterwards delivers the
        // broadcasts queued on the main looper.
        Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
        Host.idle();
    }

    private String lastStatus() {
        // Reads the most recent broadcast, so it throws if no broadcast has arrived.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA_STATUS);
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            // Joining the four fields turns each track into one string, so two playlists can be
            // compared by list equality.
            tracks.add(track.file + "|" + track.title + "|" + track.description + "|" + track.type);
        }
        return tracks;
    }

    @Test
    public void aSavedPlaylistIsLoadedBackByANewManager() {
        Playlist saved = playlist("mine", "a.mp3", "b.mp3");
        setCurrentPlaylist(saved);
        handle(intent("SAVE", "mine.json"));
        // Clearing the current playlist means that what is checked afterwards can only have come
        // from the saved file.
        setCurrentPlaylist(null);
        handle(createLoadIntent(app, "mine.json"));

        Playlist loaded = getCurrentPlaylist();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), Host.actions(broadcasts));
        // Index 1 is the load broadcast, since the save broadcast arrived first.
        assertEquals("mine", broadcasts.get(1).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.title, loaded.title);
        assertEquals(tracks(saved), tracks(loaded));
        assertEquals(1, loaded.currentTrack);
        assertTrue(loaded.shuffle && loaded.repeat);
        assertEquals(4200, loaded.position);
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void aStaleOrMissingFileOrNoNameIsNotLoaded() throws Exception {
        setCurrentPlaylist(playlist("old"));
        handle(intent("SAVE", "old.json"));
        // The 5 ms sleep makes the file older than the 1 ms maximum age passed below, so the load
        // reports STALE.
        Thread.sleep(5);
        handle(intent("LOAD", "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("PLAYLIST_NOT_LOADED", Host.actions(broadcasts).get(1));
        assertEquals("STALE", lastStatus());

        handle(intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", lastStatus());

        handle(intent("LOAD", ""));
        // Index 3 follows the save, STALE and NOT_FOUND broadcasts. An empty file name goes out as
        // ERROR, not as PLAYLIST_NOT_LOADED.
        assertEquals("ERROR", Host.actions(broadcasts).get(3));
        assertEquals("ERROR_LOADING", lastStatus());
    }

    @Test
    public void savingWithoutAPlaylistOrANameIsAnError() {
        setCurrentPlaylist(null);
        handle(intent("SAVE", "none.json"));
        setCurrentPlaylist(playlist("unnamed"));
        handle(intent("SAVE", null));

        assertEquals(Arrays.asList("ERROR", "ERROR"), Host.actions(broadcasts));
        assertEquals("ERROR_SAVING", lastStatus());
        // The failed save must leave no file behind.
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void expandBuildsTheShippedTracksOnTheCurrentPlaylist() {
        setCurrentPlaylist(playlist("current", "old.mp3"));
        handle(expandIntent("expanded.json", false));
        // Without EXTRA_SAVE_AFTER_EXPANDING nothing is written; the same request with the flag
        // set gives the extra PLAYLIST_SAVED broadcast.
        assertFalse(app.getFileStreamPath("expanded.json").exists());
        handle(expandIntent("expanded.json", true));

        Playlist expanded = getCurrentPlaylist();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(broadcasts));
        assertEquals("current", expanded.id);
        assertEquals("Title of current", expanded.title);
        assertEquals("evening_rain.mp3", expanded.tracks.get(2).file);
        assertEquals("Evening Rain", expanded.tracks.get(2).title);
        // The track list is replaced by the three shipped tracks, while id, title, current track,
        // flags and position come from the current playlist.
        assertEquals(3, expanded.tracks.size());
        assertEquals(1, expanded.currentTrack);
        assertTrue(expanded.shuffle && expanded.repeat);
        assertEquals(4200, expanded.position);
        assertSame(expanded, AudioService.playlist);
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandingWithNoCurrentPlaylistIsAnError() {
        setCurrentPlaylist(null);
        handle(expandIntent("expanded.json", true));

        assertEquals(Arrays.asList("ERROR"), Host.actions(broadcasts));
        assertEquals("ERROR_EXPANDING", lastStatus());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansionsOfThatManager() throws Exception {
        setCurrentPlaylist(playlist("kept"));
        handle(intent("SAVE", "kept.json"));
        Intent cancel = new Intent(ACTION_CANCEL);
        PlaylistManager manager = Robolectric.buildIntentService(
                PlaylistManager.class, cancel).create().get();
        // The cancel intent is handed to onStartCommand on this same instance. The following
        // requests are then given directly to onHandleIntent, so the cancellation is seen by that
        // manager.
        manager.onStartCommand(cancel, 0, 1);

        manager.onHandleIntent(createLoadIntent(app, "kept.json"));
        Host.idle();
        assertEquals("CANCELLED_LOADING", lastStatus());
        manager.onHandleIntent(expandIntent(null, false));
        Host.idle();
        assertEquals("CANCELLED_EXPANDING", lastStatus());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
        assertEquals("kept", getCurrentPlaylist().id);
        // Neither the load nor the expansion took effect, so the current playlist is still the
        // empty one set at the start.
        assertTrue(getCurrentPlaylist().tracks.isEmpty());
    }

    @Test
    public void theStatusQueriesReadTheStoredStatus() throws Exception {
        // Before any request has run, the stored status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(app));
        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        // A file that holds no playlist is not loaded and leaves the status at LOADING.
        handle(createLoadIntent(app, "broken.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), Host.actions(broadcasts));
        assertTrue(isLoadingOrExpanding(app));
        assertFalse(isExpanding(app));
        assertFalse(isSavingOrExpanding(app));

        setCurrentPlaylist(null);
        handle(expandIntent(null, false));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(app));
        // The stored status moves on from loading to ERROR_EXPANDING, so the loading-or-expanding
        // query turns false.
        assertFalse(isLoadingOrExpanding(app));
    }
}
