package com.cydevia.laguonedirection;

/**
 * A Runnable that starts playing an audio item without track info on the UI thread
 */
final class AudioItemReadyRunnable implements Runnable {
    final Audio496465 activity;
    final AudioItem item;
    
    AudioItemReadyRunnable(final Audio496465 audio, final AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);

        this.activity.stopCurrentItem();
        // On this path playback starts before the media details are updated and before
        // playRequested is set, unlike AudioItemInfoCallback.
        this.activity.startPlayback();

        // Update the current media details
        this.activity.currentTitle = this.item.title;
        // No track info exists on this path, so these fields are always cleared.
        this.activity.currentArtist = "";
        this.activity.currentAlbum = "";
        this.activity.currentGenre = "";
        this.activity.currentSubtitle = "";
        this.activity.currentDescription = this.item.description;
        this.activity.updateMediaState();                                                

        this.activity.playRequested = true;

        this.activity.showDialog(2);
    }
}
