package com.cydevia.laguonedirection;

import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET on its worker thread and broadcasts how it goes.
 * Every broadcast carries the request's extras, so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and
 * the autoplay extras travel back to AudioCacheService. Stopping the service stops the copy loop.
 */
public class FileDownloader extends CancellableIntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcastError(final Intent request, final String errorMessage) {
        this.broadcast("ERROR", new Intent(request).putExtra("com.cydevia.laguonedirection.extra.ERROR_MESSAGE", errorMessage));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.cydevia.laguonedirection.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.cydevia.laguonedirection.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.cydevia.laguonedirection.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cydevia.laguonedirection.extra.UNACCEPTABLE_MIME_TYPES");
        if (!ConnectivityChecker.isConnected()) {
            this.broadcastError(intent, "No connection");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                this.broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            // The MIME type without its parameters, as in "text/html; charset=utf-8"
            final String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            if (unacceptable != null && unacceptable.contains(contentType)) {
                this.broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }
            this.broadcast("DOWNLOADING", intent);
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(toPath);
            try {
                final byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1 && !this.cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    final Intent progress = new Intent(intent);
                    progress.putExtra("com.cydevia.laguonedirection.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.cydevia.laguonedirection.extra.TOTAL_BYTES", totalBytes);
                    this.broadcast("PROGRESS", progress);
                }
            } finally {
                out.close();
                in.close();
            }
            this.broadcast(this.cancelled ? "CANCELLED" : "DOWNLOADED", intent);
        } catch (final IOException e) {
            this.broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
