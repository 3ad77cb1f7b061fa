package com.cydevia.laguonedirection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks a track's host for the track on a worker thread and tells the listener the answer there
 */
final class TrackLoader {
    interface Listener {
        void onTrackLoaded(LoadedTrack track);

        // responseCode is the HTTP status, -1 when the host can't be reached or read, -3 for a malformed URL
        void onLoadStatus(String trackUrl, int responseCode);
    }

    void load(final String trackUrl, final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int responseCode;
                try {
                    final HttpURLConnection connection = (HttpURLConnection) new URL(trackUrl).openConnection();
                    connection.setRequestProperty("Accept", "audio/*");
                    try {
                        responseCode = connection.getResponseCode();
                    } finally {
                        connection.disconnect();
                    }
                } catch (final MalformedURLException e) {
                    responseCode = -3;
                } catch (final IOException e) {
                    responseCode = -1;
                }
                listener.onLoadStatus(trackUrl, responseCode);
                listener.onTrackLoaded(responseCode == HttpURLConnection.HTTP_OK ? new LoadedTrack(trackUrl) : null);
            }
        }, "TrackLoader").start();
    }
}
