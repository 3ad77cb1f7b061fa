package com.cydevia.laguonedirection;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than AudioCacheService's current one:
 * KEY is marked downloaded at PATH in that file's registered map, else in the map read from the
 * file, else in a new map, and the map is saved to the file. Its broadcasts carry the request's
 * extras back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). An update that is not saved when the service
 * is stopped is dropped.
 */
public class AudioCacheUpdater extends CancellableIntentService {
    static final String ACTION_SET_DOWNLOADED = "com.cydevia.laguonedirection.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.cydevia.laguonedirection.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.cydevia.laguonedirection.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (final FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.cydevia.laguonedirection.extra.PATH"));
            map.setDownloaded(key, true);
            if (this.cancelled) {
                result = "CANCELLED";
            } else {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        this.broadcast(result, intent);
    }
}
