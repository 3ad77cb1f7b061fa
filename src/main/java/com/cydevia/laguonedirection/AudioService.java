package com.cydevia.laguonedirection;

/**
 * Told by Audio496465_PlaylistManager of each playlist it loads or expands; it keeps the last one.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
