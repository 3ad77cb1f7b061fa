package com.cydevia.laguonedirection;

/**
 * A track that its host has answered for: the URL the player streams
 */
final class LoadedTrack {
    final String url;

    LoadedTrack(final String url) {
        this.url = url;
    }
}
