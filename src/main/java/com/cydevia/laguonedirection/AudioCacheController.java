package com.cydevia.laguonedirection;

/**
 * What AudioCacheService offers to the parts of the app that use the audio cache
 */
interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
