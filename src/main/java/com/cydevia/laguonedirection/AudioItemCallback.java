package com.cydevia.laguonedirection;

/**
 * A listener that hands a loaded track for an audio item back to the activity
 */
final class AudioItemCallback implements TrackLoader.Listener {
    final Audio496465 activity;
    final AudioItem item;
    
    AudioItemCallback(final Audio496465 audio, final AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackLoaded(final LoadedTrack track) {
        this.activity.handleLoadedTrack(this.item, track);
    }

    @Override
    public final void onLoadStatus(final String trackUrl, final int responseCode) {                                                
        // Only the codes -3 and -1 are remembered
        if (responseCode == -3 || responseCode == -1) {
            // The URL is stored on the activity for these two codes only; any other code leaves
            // the earlier value in place.
            this.activity.failedTrackUrl = trackUrl;
        }
    }    
}
