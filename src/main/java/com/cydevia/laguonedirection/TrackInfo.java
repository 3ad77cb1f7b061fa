package com.cydevia.laguonedirection;

/**
 * The details read from a music track's metadata
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(final String artist, final String album, final String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
