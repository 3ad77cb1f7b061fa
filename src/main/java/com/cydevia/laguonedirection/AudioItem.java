package com.cydevia.laguonedirection;

/**
 * One track of a playlist
 */
final class AudioItem {
    // The address the player fetches
    final String file;
    final String title;
    final String description;
    // "music" tracks have their track info read before playing, others do not
    final String trackType;

    AudioItem(final String file, final String title, final String description, final String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
