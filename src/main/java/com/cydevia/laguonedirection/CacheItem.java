package com.cydevia.laguonedirection;

/**
 * One entry of an AudioCacheMap: where its file goes, whether it has been downloaded, and the
 * state and progress of its download
 */
final class CacheItem {
    enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path;
    boolean downloaded;
    CacheItemStatus status = CacheItemStatus.READY;
    int progress;

    CacheItem(final String path, final boolean downloaded) {
        this.path = path;
        this.downloaded = downloaded;
    }

    static CacheItem empty() {
        return new CacheItem("", false);
    }
}
