package com.cydevia.laguonedirection;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries, keyed by source URI. It holds at most maxSize entries: adding one
 * more drops the least recently used entry and deletes its file. The service's main thread and
 * the loader, saver and updater threads all reach a map, so every access is synchronized.
 */
final class AudioCacheMap {
    interface DeleteCallback {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    // A map that keeps nothing, for callers that need one before any cache exists
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheController.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    private final int maxSize;
    // In access order, so the eldest entry is the least recently used one
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
            if (this.size() <= AudioCacheMap.this.maxSize) {
                return false;
            }
            final String path = eldest.getValue().path;
            if (path.length() > 0) {
                // A file that was never downloaded counts as deleted
                final File file = new File(path);
                final boolean success = file.delete() || !file.exists();
                final DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                if (callback != null) {
                    callback.onFileDeleted(eldest.getKey(), path, success);
                }
            }
            return true;
        }
    };

    AudioCacheMap(final int maxSize, final DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    // The entry for key, added if it is new
    private CacheItem obtain(final String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(key, item);
        }
        return item;
    }

    void setStatus(final String key, final CacheItem.CacheItemStatus status) {
        synchronized (this) {
            this.obtain(key).status = status;
        }
        final AudioCacheController.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(final String key, final int progress) {
        this.obtain(key).progress = progress;
    }

    void setProgressAndStatus(final String key, final int progress, final CacheItem.CacheItemStatus status) {
        this.setProgress(key, progress);
        this.setStatus(key, status);
    }

    synchronized void setDownloaded(final String key, final boolean downloaded) {
        this.obtain(key).downloaded = downloaded;
    }

    synchronized void setPath(final String key, final String path) {
        this.obtain(key).path = path;
    }

    synchronized String getPath(final String key) {
        final CacheItem item = this.items.get(key);
        return item != null ? item.path : "";
    }

    synchronized String getKey(final String path) {
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    synchronized CacheItem getItem(final String key) {
        final CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(final String key) {
        return this.items.containsKey(key);
    }

    synchronized boolean isCached(final String key) {
        final CacheItem item = this.items.get(key);
        return item != null && item.downloaded;
    }

    // Android sets java.io.tmpdir to the app's cache folder
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A path in getDirectory() ending in the URI's file name. The URI's hash keeps the paths of
     * different URIs apart; where another key already has that path, the next number is taken.
     */
    synchronized String generatePath(final String uri) {
        final String name = uri.substring(uri.lastIndexOf('/') + 1);
        for (int number = uri.hashCode(); ; number++) {
            final String path = new File(this.getDirectory(), Integer.toHexString(number) + "_" + name).getPath();
            final String owner = this.getKey(path);
            if ("".equals(owner) || uri.equals(owner)) {
                return path;
            }
        }
    }

    // Copies the other map's entries in, over this map's
    void merge(final AudioCacheMap other) {
        final List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : entries) {
                final CacheItem item = new CacheItem(entry.getValue().path, entry.getValue().downloaded);
                item.status = entry.getValue().status;
                item.progress = entry.getValue().progress;
                this.items.put(entry.getKey(), item);
            }
        }
    }

    // **************************************************************************************************** //
    // The cache file: app-private, one line of JSON with each entry's key, path and downloaded flag

    // A missing file throws FileNotFoundException, a malformed one IOException
    static AudioCacheMap read(final Context context, final String filename) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            // An empty file reads as "null", which is no cache
            final JSONArray entries = new JSONArray(String.valueOf(reader.readLine()));
            for (int i = 0; i < entries.length(); i++) {
                final JSONObject entry = entries.getJSONObject(i);
                map.items.put(entry.getString("key"), new CacheItem(entry.getString("path"), entry.getBoolean("downloaded")));
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        } finally {
            reader.close();
        }
        return map;
    }

    synchronized void write(final Context context, final String filename) throws IOException {
        final JSONArray entries = new JSONArray();
        try {
            for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                entries.put(new JSONObject().put("key", entry.getKey()).put("path", entry.getValue().path)
                    .put("downloaded", entry.getValue().downloaded));
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
