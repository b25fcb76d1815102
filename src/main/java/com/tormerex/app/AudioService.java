/*
 * Both calls overwrite one volatile static field, so a playlist set on the manager's worker thread
 * is visible to other threads.
 */
package com.tormerex.app;

/**
 * The audio player's side of the playlists: the playlist manager hands it each playlist it loads
 * or expands, and it keeps that one as the playlist its player works with.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
