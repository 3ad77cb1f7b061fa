package com.cydevia.laguonedirection;

/**
 * Receives a track's info on the UI thread; null when the track has none
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
