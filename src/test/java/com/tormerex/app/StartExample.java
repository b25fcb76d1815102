/*
 * A runnable walk-through of the app's start-up under Robolectric that prints what happens instead
 * of asserting it. A receiver prints every saved, loaded, not-loaded and error broadcast. The
 * audio cache service is started and bound, and its cache directory is printed. A playlist is
 * built from the shipped resource arrays, made current, saved to a file, and loaded back by a
 * second manager instance. The main looper is idled after each request, so the broadcasts are
 * printed in order before the track count.
 */
package com.tormerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: does the host's part (starting and binding services, handing
 * intents to the playlist manager) and prints the broadcasts that come back.
 * Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_SAVED);
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Nothing here resets LocalBroadcastManager, so this receiver stays registered on the
        // app's manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
            }
        }, filter);

        Intent start = new Intent("com.tormerex.app.AudioCache.action.START", null, app, AudioCacheService.class);
        // The service goes through create and one start command, as if the host had started it,
        // before it is bound.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1).get();
        // The cast to the generic binder cannot be checked at run time, because the type argument
        // is erased.
        @SuppressWarnings("unchecked")
        AudioCacheManager cache = ((LocalBinder<AudioCacheService>) service.onBind(start)).getService();
        System.out.println("bound to AudioCacheService, cache directory " + cache.getCacheDirectory());

        Resources resources = app.getResources();
        // The four arrays are read in the same order as the expander's parameters: files, titles,
        // descriptions, track types.
        Playlist playlist = new Playlist.Expander("builtin", "Built-in playlist").expand(
                resources.getStringArray(R.array.playlist_files),
                resources.getStringArray(R.array.playlist_titles),
                resources.getStringArray(R.array.playlist_descriptions),
                resources.getStringArray(R.array.playlist_track_types)).getPlaylist();
        PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(PlaylistManager.getActionPrefix() + "action.SAVE",
                null, app, PlaylistManager.class);
        save.putExtra(PlaylistManager.EXTRA_FILENAME, "playlist.json");
        Robolectric.buildIntentService(PlaylistManager.class, save).create().handleIntent();
        // Delivers the save broadcast before the load is sent, so the printed lines keep the order
        // of the requests.
        shadowOf(Looper.getMainLooper()).idle();
        Intent load = PlaylistManager.createLoadIntent(app, "playlist.json");
        Robolectric.buildIntentService(PlaylistManager.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The count comes from the playlist the load made current.
        System.out.println("loaded playlist: " + PlaylistManager.getCurrentPlaylist().tracks.size() + " tracks");
    }
}
