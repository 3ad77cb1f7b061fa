/*
 * Switches the activity to one audio item once its track info arrives. It removes a dialog and
 * stops the current item. It then copies the item's title and description, plus the info's artist,
 * album and genre, into the activity's fields and refreshes the media state. Finally it marks
 * playback as requested, starts it and shows another dialog.
 */
package com.cydevia.laguonedirection;

/**
 * A listener that receives the track info for an audio item and starts playing it
 */
final class AudioItemInfoCallback implements TrackInfoListener {
    final Audio496465 activity;
    final AudioItem item;
    
    AudioItemInfoCallback(final Audio496465 audio, final AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);

        activity.stopCurrentItem();
        
        // Update the current media details
        activity.currentTitle = item.title;
        // A null info still starts playback, with artist, album and genre left blank.
        if (trackInfo != null) {
            activity.currentArtist = trackInfo.artist;
            activity.currentAlbum = trackInfo.album;
            activity.currentGenre = trackInfo.genre;
        } else {
            activity.currentArtist = "";
            activity.currentAlbum = "";
            activity.currentGenre = "";
        }
        activity.currentSubtitle = "";
        activity.currentDescription = item.description;
        activity.updateMediaState();                                                

        activity.playRequested = true;
        activity.startPlayback();

        activity.showDialog(2);
    }    
}
