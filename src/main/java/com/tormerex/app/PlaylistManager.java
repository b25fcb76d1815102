/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread.
 * Cancel requests act at once in onStartCommand on the main thread, through the shared volatile
 * loader, expander and cancelled fields. Loaded and expanded playlists become the static current
 * playlist and are handed to AudioService. Outcomes go out as local broadcasts, and every status
 * is kept both in a field, for those broadcasts, and in shared preferences, for the static
 * getStatus helpers.
 */
package com.tormerex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist Management Service.
 * Load or Save an older playlist from a file or expand a new Playlist from the built
 * in content files.
 */
public class PlaylistManager extends IntentService {

    //
    // Attributes
    //

    // Background loader
    volatile private Playlist.Loader playlistLoader;

    // Background expander
    volatile private Playlist.Expander playlistExpander;

    // Current playlist
    private static Playlist currentPlaylist;

    // Status
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Cancellation flag
    volatile private boolean cancelled;

    // Broadcast Manager
    private LocalBroadcastManager broadcastManager;

    //
    // Actions
    //

    /**
     * Base action id. Also used in preferences name.
     */
    private static final String ACTION_BASE = "com.example.app.Audioplayer_1606963407_1ee11d77f9.PlaylistManager";

    /**
     * Load playlist base action id.
     */
    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";

    /**
     * Expand playlist base action id.
     */
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";

    /**
     * Save playlist base action id.
     */
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";

    /**
     * Cancel action for cancelling any current playlist operation.
     */
    public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    //
    // Broadcast
    //

    /**
     * Base broadcast id.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";

    /**
     * Broadcast sent when the playlist has been loaded from its file.
     */
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";

    /**
     * Broadcast sent when the playlist was not loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when the playlist was expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when the playlist was saved to a file.
     */
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";

    /**
     * Broadcast sent when there was an error.
     */
    public static final String ACTION_ERROR = BROADCAST_BASE + ".ERROR";

    //
    // Extras
    //

    /**
     * Base extra id.
     */
    private static final String EXTRA_BASE = "com.example.app.PlaylistManager";

    /**
     * Playlist status.
     */
    public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";

    /**
     * File name to store in the Manager
     */
    public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";

    /**
     * Maximum time for which a saved playlist is fresh/valid
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";

    /**
     * Resource id for the files string array
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";

    /**
     * Resource id for the titles string array
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";

    /**
     * Resource id for the descriptions string array
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource id for the track types string array
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Playlist id
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

    /**
     * Whether to save a playlist after it has been expanded
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

    //
    // Shared Prefs
    //

    /**
     * Shared preferences local storage name
     */
    static final private String PREF_NAME = ACTION_BASE;

    /**
     * Current state of the manager.
     * The stored value is a Status
     */
    static final private String PREF_STATUS = "STATUS";

    //
    // Constructor
    //
    public PlaylistManager() {
        // The name passed to IntentService names its worker thread, which runs onHandleIntent for
        // one queued intent at a time.
        super("PlaylistManager");
    }

    /**
     * @return Id used to build action, broadcast and extra ids.
     */
    public static String getActionPrefix() {
        // Ends with a dot so callers can append an id suffix directly.
        return ACTION_BASE + ".";
    }

    /**
     * Held statically so the playlist outlives this service instance; IntentService stops itself
     * once its queue is empty, and later instances read it through getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Null until setCurrentPlaylist is first called, which here happens after a successful load or
     * expand.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * onCreate runs once per service instance; a new instance starts with cancelled false and no
     * loader or expander.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here because onCreate runs before onStartCommand, and therefore before any
        // intent reaches onHandleIntent or a broadcast helper.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is left alone, so a save in progress is not cancelled here; only
     * pending or running loads and expansions are stopped.
     */
    @Override
    public void onDestroy() {
        // Stop any currently running playlist Load/Expand operation
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.state == Playlist.Loader.State.PENDING ||
                 playlistLoader.state == Playlist.Loader.State.RUNNING)) {
            // Setting the state directly has the same effect as cancel(); Loader.load checks it
            // before and after reading.
            playlistLoader.state = Playlist.Loader.State.CANCELLED;
        }
        // Only a PENDING or RUNNING expander is cancelled, so a DONE or FAILED result is left as
        // it is.
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.Expander.State.PENDING ||
                 playlistExpander.state == Playlist.Expander.State.RUNNING)) {
            playlistExpander.cancel();
        }

        // IntentService's onDestroy stops its worker looper, so intents still queued are not
        // handled.
        super.onDestroy();
    }

    /**
     * Cancel is acted on here, on the main thread, because onHandleIntent runs intents one at a
     * time and a queued cancel would only run after the operation it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handle base actions
            final String action = intent.getAction();
            // Unlike onDestroy, this also cancels a loader that is saving; Loader.save never
            // checks its state, so the write still completes and sets DONE.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears the flag, so later load and expand intents handled
                // by this instance also report cancellation.
                cancelled = true;

                // Stop any currently running playlist Load/Expand operation
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Loader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf asks the system to stop the service, which then runs onDestroy.
                stopSelf();
            }
        }

        // Every intent, cancel included, is still passed on and queued for onHandleIntent, where
        // cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each branch first stores an in-progress status, then stores a final status before
     * broadcasting, because the broadcasts read the status from the field.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; 0 or less turns off the age check
                // in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty file name fails with ERROR_LOADING without creating a loader.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loading returns, so a cancelled load sends an
                    // error broadcast even if a playlist was read.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // playlistExpander may remain from an earlier expand in this instance, so
                        // its cancelled state also counts here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error carries the file name but no playlist id.
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // Send not loaded
                        Intent loadNotLoadedIntent = new Intent();
                        // Carries the status left by loadPlaylist, for example NOT_FOUND or STALE,
                        // so receivers can tell why nothing was loaded.
                        loadNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A FAILED parse leaves the status at LOADING, so LOADING is what this
                        // extra then carries.
                        loadNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(loadNotLoadedIntent);
                    } else if (playlist != null) {
                        // The status stays FRESH, as set by loadPlaylist.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers can read
                        // it through getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        loadIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isExpanding and the other helpers report it while
                // the arrays are read and the tracks are built.
                setStatus(PlaylistStatus.EXPANDING);
                // This is the static current playlist from an earlier load or expand, in this
                // instance or an earlier one.
                final Playlist existingPlaylist = getCurrentPlaylist();
                // Expanding needs a playlist already loaded; it supplies the id, title and
                // playback state.
                if (existingPlaylist != null) {
                    // Its id is kept for the error broadcasts below, which carry it as
                    // EXTRA_PLAYLIST_ID.
                    String lastSavedPlaylistId = existingPlaylist.id;

                    // All four array resource ids are expected; each defaults to 0 when its extra
                    // is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // The file name is used only for the optional save after expanding.
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion requires the flag and a file name that is not empty.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Stays null when the expand is cancelled, when no resources are available, or
                    // when expand fails.
                    Playlist newPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                    } else if (existingPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // A new expander replaces the field each time, so onStartCommand and
                            // onDestroy cancel the one that is running now.
                            playlistExpander =
                                    new Playlist.Expander(
                                            existingPlaylist.id,
                                            existingPlaylist.title
                                    );
                            // Each id must name a string-array resource, the default 0 included;
                            // otherwise getStringArray throws Resources.NotFoundException, which
                            // nothing here catches.
                            if (playlistExpander != null) {
                                // Extract arrays of resources from resource ids
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Playback state is copied so the expanded playlist resumes at the
                                // same track, position, shuffle and repeat settings.
                                playlistExpander.currentTrack = existingPlaylist.currentTrack;
                                playlistExpander.shuffle = existingPlaylist.shuffle;
                                playlistExpander.repeat = existingPlaylist.repeat;
                                playlistExpander.position = existingPlaylist.position;

                                // Expand the root playlist
                                newPlaylist =
                                        playlistExpander.expand(
                                                files, titles,
                                                descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Checked after expansion, so a cancel that arrives during expand() takes
                    // precedence over its result; so does an earlier cancel of this instance.
                    if (this.cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // CANCELLED_EXPANDING is stored first so that broadcastError sends it, and
                        // the current playlist stays the one from before.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastSavedPlaylistId);
                    } else {
                        // Playlist was expanded or not
                        if (newPlaylist == null) {
                            // expand gives a null playlist when the four arrays differ in length,
                            // for example 5 files with 4 titles.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Send not expanded
                            broadcastError(null, lastSavedPlaylistId);
                        } else {
                            // Stored before the broadcast; with saveAfterExpanding set,
                            // savePlaylist then replaces it with SAVING, then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, which becomes current
                            // just below.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            // Broadcast the new playlist
                            if (newPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting, as in the load path, so receivers see
                                // the expanded playlist.
                                setCurrentPlaylist(newPlaylist);
                                // Only the id is sent, and the id and title are those of the
                                // playlist that was current before expansion.
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // If this save fails, an error broadcast follows the expanded
                            // broadcast that was already sent.
                            if (saveAfterExpanding) {
                                // Save the playlist
                                savePlaylist(newPlaylist, fileName);
                            }
                        }
                    }
                } else {
                    // Reached when nothing has been loaded or expanded yet, so the error carries
                    // neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the playlist and name are checked, so onDestroy does not
                // cancel the loader during a save.
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING with the requested
                // file name.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when cancelled, failed, not found, unreadable or stale. Status records which
     * case, except cancel and FAILED, which leave it at LOADING.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // A new loader is made for each load; keeping it in the field lets onStartCommand and
        // onDestroy cancel it while it runs.
        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null) {
            // Only FileNotFoundException and other IOExceptions are caught; a runtime exception
            // from load propagates out of onHandleIntent.
            try {
                // The time is taken before reading, so a slow read does not add to the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                // openFileInput throws FileNotFoundException for a missing file; other I/O errors
                // arrive as IOException, and bad JSON arrives as state FAILED.
                playlistLoader.load(this, fileName);
                // The caller tells a cancel apart from FAILED by checking the loader again.
                if (!playlistLoader.isCancelled() && !(playlistLoader.state == Playlist.Loader.State.FAILED)) {
                    // timestamp is the save time that Loader.save wrote into the file.
                    long age = currentTimeMillis - playlistLoader.timestamp;
                    // Fresh means 0 <= age <= maxAgeMillis; a timestamp in the future gives a
                    // negative age and counts as stale. Example: with 86400000 ms allowed, a file
                    // saved 90000000 ms ago is STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // The loader's playlist is copied into a new object before it is
                        // published.
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation and makes the playlist current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, because FileNotFoundException is a subclass of
                // IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // ERROR_LOADING with a null result leads onHandleIntent to a PLAYLIST_NOT_LOADED
                // broadcast whose STATUS extra is ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING for a
     * null playlist, a null or empty name, or an I/O error.
     */
    private void savePlaylist(Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty name, skips straight to the error at the end.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy checks for SAVING
            // before cancelling it.
            playlistLoader = new Playlist.Loader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                // On success the status becomes SAVED and the saved broadcast goes out; the early
                // return skips the error path below.
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                // The exception is logged, and control falls through to the ERROR_SAVING
                // broadcast.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The file name is passed as given; broadcastError leaves it out when it is null.
        broadcastError(fileName, null); // Send not saved
    }

    /**
     * Sets a new status. Sets the Status Preference.
     *
     * @param newStatus   New status of this manager.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field and the preference are written together: broadcasts read the field, while
        // other components read the preference through getStatus.
        status = newStatus;
        storeStatus(PREF_STATUS, newStatus);
    }

    /**
     * statusField is always PREF_STATUS in this class.
     */
    private void storeStatus(String statusField, PlaylistStatus newStatus) {
        // PREF_NAME is ACTION_BASE, so all instances and the static readers share one preferences
        // file.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Store status
                editor.putString(statusField, newStatus.name());
                // commit() writes synchronously, so the stored status is up to date before the
                // next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // contains is checked first, so a preference never written gives UNKNOWN without calling
        // valueOf.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        // Each helper reads the stored preference, so it reflects the last setStatus even after
        // the service has stopped.
        return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the freshness check, so a saved file of any age loads.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent naming PlaylistManager.class. ACTION_LOAD is private, so other
        // classes get a load intent from here.
        Intent intent = new Intent(
                PlaylistManager.ACTION_LOAD,
                null,
                context,
                PlaylistManager.class);
        intent.putExtra(
                PlaylistManager.EXTRA_FILENAME, fileName);
        // Passed as a long literal because onHandleIntent reads it with getLongExtra, which
        // ignores an int extra and returns the one-day default.
        intent.putExtra(
                PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String fileName) {
        // Sent only from savePlaylist, after Loader.save returns without error.
        Intent saveIntent = new Intent();
        saveIntent.setAction(ACTION_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is sent, not the playlist id.
        saveIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * The status comes from the field, so callers set it first; file name and playlist id are
     * added only when not null.
     */
    private void broadcastError(String fileName, String lastSavedPlaylistId) {
        // Send error
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        // As with the other broadcasts, a receiver's filter must also list CATEGORY_DEFAULT,
        // because every category on the intent must be in the filter for it to match.
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // name() gives the constant's name, for example ERROR_SAVING, which receivers can turn
        // back into a PlaylistStatus with valueOf.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (lastSavedPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, lastSavedPlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
