package com.cydevia.laguonedirection;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that cache file on its worker thread.
 * It is started through startForegroundService, so it runs in the foreground while it works. A
 * save that has not started when the service is stopped is skipped.
 */
public class AudioCacheSaver extends CancellableIntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The foreground notification of the services that write cache files, on AudioCacheService's channel
    static Notification createNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(R.id.audio_cache_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.cydevia.laguonedirection.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        String result = "ERROR";
        if (this.cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        this.broadcast(result, new Intent().putExtra("com.cydevia.laguonedirection.extra.FILENAME", filename));
    }
}
