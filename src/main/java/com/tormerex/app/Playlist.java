/*
 * Holds one playlist in memory and moves it to and from storage through two Task subclasses that
 * share a volatile state field, so another thread can cancel them. Loader.load parses a JSON
 * object with a timestamp into a private Playlist, which the Playlist(Loader, Context) constructor
 * then copies; Loader.save writes the same format. Expander checks four parallel arrays and builds
 * the tracks from them.
 */
package com.tormerex.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, tracks and playback state (current track, shuffle, repeat and the
 * position in the current track). Loader reads and writes one in the app's private files;
 * Expander builds one from the built-in content arrays.
 */
public class Playlist {

    /**
     * Immutable once built; the constructor stores whatever it is given.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    /**
     * Only id, title and the tracks list reference are final; the playback fields and the list's
     * contents can change.
     */
    public int currentTrack;
    public boolean shuffle;
    public boolean repeat;
    public long position;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that loader has read.
     */
    public Playlist(Loader loader, Context context) {
        // Needs a loader whose playlist field is set, as after a load that reached DONE. A
        // no-argument loader that never loaded has a null field, and this throws
        // NullPointerException.
        this(loader.playlist.id, loader.playlist.title);
        currentTrack = loader.playlist.currentTrack;
        shuffle = loader.playlist.shuffle;
        repeat = loader.playlist.repeat;
        position = loader.playlist.position;
        // The track list is copied, but the immutable Track objects are shared.
        tracks.addAll(loader.playlist.tracks);
    }

    /**
     * Background work on a playlist, which may be cancelled from another thread.
     */
    abstract static class Task {

        public enum State {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        /**
         * Volatile, so a state written by cancel on one thread is seen by the task's checks on
         * another thread.
         */
        public volatile State state = State.PENDING;

        /**
         * Overwrites any state, even DONE or FAILED, so isCancelled then reports true for a
         * finished task.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a private file of the app.
     */
    public static class Loader extends Task {

        // When the loaded file was saved, in milliseconds since the epoch
        public long timestamp;

        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist; state ends DONE, or FAILED when the content is no playlist. A load
         * whose state is set to CANCELLED stops.
         *
         * @throws java.io.FileNotFoundException When there is no such file.
         */
        public void load(Context context, String fileName) throws IOException {
            // A load cancelled before it starts returns with the state still CANCELLED and nothing
            // read.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            byte[] data = new byte[(int) context.getFileStreamPath(fileName).length()];
            DataInputStream in = new DataInputStream(context.openFileInput(fileName));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            // A cancel that arrives during the read skips parsing and leaves playlist unchanged.
            if (isCancelled()) {
                return;
            }
            // Only JSONException becomes FAILED; an IOException from opening or reading propagates
            // and leaves the state at RUNNING.
            try {
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                // Every field is required: getString, getInt, getBoolean and getLong throw
                // JSONException when a field is missing or has the wrong type.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("title"));
                loaded.currentTrack = json.getInt("currentTrack");
                loaded.shuffle = json.getBoolean("shuffle");
                loaded.repeat = json.getBoolean("repeat");
                loaded.position = json.getLong("position");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                playlist = loaded;
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist given to the constructor, with the time of the save.
         */
        public void save(Context context, String fileName) throws IOException {
            // Needs the playlist from the Loader(Playlist) constructor, because a no-argument
            // loader's null playlist throws NullPointerException below. Cancellation is never
            // checked, so a save that has started always runs to the end.
            state = State.RUNNING;
            String content;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                // The timestamp is the time of this save, which load reads back for the caller's
                // age check.
                content = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("currentTrack", playlist.currentTrack)
                        .put("shuffle", playlist.shuffle)
                        .put("repeat", playlist.repeat)
                        .put("position", playlist.position)
                        .put("tracks", tracks)
                        .put("timestamp", System.currentTimeMillis())
                        .toString();
            } catch (JSONException e) {
                state = State.FAILED;
                // The JSONException is wrapped so that callers handle a single exception type,
                // IOException.
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Reached only after the write and close succeed; a failing write throws and leaves
            // the state at RUNNING.
            state = State.DONE;
        }
    }

    /**
     * Builds a playlist with the given id, title and playback state, and one track per index of
     * the content arrays.
     */
    public static class Expander extends Task {

        private final String id;
        private final String title;
        public int currentTrack;
        public boolean shuffle;
        public boolean repeat;
        public long position;

        private Playlist playlist;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Returns this so the call can be chained to getPlaylist. With 3 files and 2 titles the
         * state becomes FAILED and getPlaylist gives null. All four arrays must be non-null.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
                state = State.FAILED;
                return this;
            }
            state = State.RUNNING;
            Playlist expanded = new Playlist(id, title);
            expanded.currentTrack = currentTrack;
            expanded.shuffle = shuffle;
            expanded.repeat = repeat;
            expanded.position = position;
            // The cancel check in the loop condition stops building early, and the partial list is
            // then dropped because playlist is set only when the task is not cancelled.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                expanded.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                playlist = expanded;
                state = State.DONE;
            }
            return this;
        }

        /**
         * @return The expanded playlist, or null when it was cancelled or the arrays disagree.
         */
        public Playlist getPlaylist() {
            return isCancelled() ? null : playlist;
        }
    }
}
