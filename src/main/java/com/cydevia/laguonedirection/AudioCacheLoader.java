package com.cydevia.laguonedirection;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap on its worker thread and registers the map with
 * AudioCacheService under the file's name. Its broadcasts carry the request's extras back
 * (FILENAME, MERGE_AND_DELETE). A map read after the service is stopped is not registered.
 */
public class AudioCacheLoader extends CancellableIntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.cydevia.laguonedirection.extra.FILENAME");
        String result;
        try {
            final AudioCacheMap map = AudioCacheMap.read(this, filename);
            if (this.cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        this.broadcast(result, intent);
    }
}
