/*
 * Runs an Android service, both bound and started, that keeps an in-memory AudioCacheMap of audio
 * entries keyed by source URI, plus a static registry that maps cache file names to maps.
 * Download, load, save and update work is handed to the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services by intent. Their results come back as local
 * broadcasts, which four inner receivers turn into map status changes and this service's own
 * AudioCache broadcasts. onCreate wires the map listeners and registers the receivers. onDestroy
 * unregisters them, saves if needed and drops the map. Each download started here raises a
 * foreground count that its outcome lowers; at zero, a changed map is saved and the notification
 * is removed.
 */
package com.cydevia.laguonedirection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves callers through the AudioCacheController methods, reached through the binder from onBind,
 * and also through action intents in onStartCommand; both paths act on the same currentCache.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Package-private and set in onCreate; every broadcast this service sends or receives goes
     * through it, so no broadcast helper may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Used to create the notification channel and to update the foreground download notification
     * on PROGRESS broadcasts.
     */
    private NotificationManager notificationManager;

    /**
     * URIs with a download in flight, added by download and by DOWNLOADING broadcasts. It is null
     * when empty: each removal site sets it back to null once the set empties, and
     * isPendingDownload treats null as holding nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads that still hold the service in the foreground; each outcome that lowers it clamps
     * it at zero, and reaching zero triggers the save-if-changed and stopForeground.
     */
    private int foregroundCount;
    /**
     * Built once by getNotificationBuilder and reused, so the notification id and channel stay the
     * same across downloads.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file the loader is working on; loadItem skips a second request for the
     * same name until LOADED, CANCELLED or an error clears it to empty.
     */
    private String loadingFilename;
    /**
     * A file name the saver receiver loads once the current save ends, whether it is saved,
     * cancelled or fails; loadItem and the loader receiver clear it when they handle that same
     * name.
     */
    private String queuedFilename = "";

    /**
     * Set from saveRequestTime when the saver reports SAVED for the file being saved; compared
     * with lastChangeTime by hasChangedSinceSave.
     */
    private long lastSaveTime;
    /**
     * Time startSaving started the saver, kept so that a SAVED report can date the save to its
     * request rather than to its completion.
     */
    private long saveRequestTime;
    private long lastChangeTime;
    /**
     * Name of the file being saved; startSaving skips a second save of the same name until the
     * saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * Name of the cache file that currentCache belongs to; download stamps it on each request so
     * FileDownloaderReceiver can tell whether a result belongs to the current map.
     */
    String currentFilename = "";

    /**
     * When not null, it is called after the STATUS_CHANGE broadcast for each status change, with
     * the same key and status.
     */
    private AudioCacheController.StatusListener externalStatusListener;

    /**
     * Turns deletion results reported by an AudioCacheMap into DELETED broadcasts on success or
     * into ERROR broadcasts carrying the localized message and the path. It is attached to each
     * map the service adopts.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        public void onFileDeleted(String fromUri, String toPath, boolean success) {
            if(success) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The map built here has no status listener yet; onCreate attaches cacheStatusListener before
     * the service handles any command.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Each change stamps lastChangeTime first, so hasChangedSinceSave turns true before listeners
     * hear of it. It then broadcasts STATUS_CHANGE with the status enum name and the item key, and
     * finally forwards to the external listener if one is set.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cydevia.laguonedirection.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cydevia.laguonedirection.extra.STATUS", status.name());
            intent.putExtra("com.cydevia.laguonedirection.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if(AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(key, status);
            }

        }
    };

    /**
     * The same value is passed to AudioCacheMap each time this service builds a fresh map, in the
     * field initializer, in switchCurrentFile and in onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The count goes up before startForeground is called. Each call reuses the same notification
     * id, so concurrent downloads share one notification, and foregroundCount keeps track of how
     * many of them are in flight.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static and shared by all instances, and created lazily as a ConcurrentHashMap on the first
     * registration. startSaving registers a map here and then passes only the file name to
     * AudioCacheSaver.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * A null or empty name is ignored, a null map removes the entry for that name, and registering
     * an existing name replaces its map.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if(cacheRegistry != null) {
                if(map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }

            }
        }
    }

    /**
     * Reads the flag that markNotFound sets, under key "notfound_" plus the name, in the private
     * preferences named "AudioCacheService". An empty name gives false; file must not be null,
     * because its length is read first.
     */
    static boolean isMarkedNotFound(Context context, String file) {
        if(file.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(preferences != null) {
                return preferences.getBoolean("notfound_"+file, false);
            }
        }

        return false;
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. For
     * example, two calls for "a" before the saver replies start only one save. Otherwise it
     * registers the map, records the name and request time, and starts AudioCacheSaver as a
     * foreground service.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.cydevia.laguonedirection.extra.FILENAME", filename);
            this.savingFilename = filename;
            this.saveRequestTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name has no
     * entry.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        return filename != null && filename.length() > 0?(cacheRegistry != null?cacheRegistry.get(filename):null):null;
    }

    /**
     * Writes through apply, which commits asynchronously; a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String file) {
        if(file != null && file.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_"+file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves currentCache under currentFilename only when a change is newer than the last confirmed
     * save; startSaving still drops the request if currentFilename is empty.
     */
    private void saveCacheIfChanged() {
        if(this.hasChangedSinceSave()) {
            this.startSaving(this.currentFilename, this.currentCache);
        }
    }

    /**
     * Sent by download when the entry is cached and its file still exists, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguonedirection.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguonedirection.extra.FROM_URI", fromUri);
        intent.putExtra("com.cydevia.laguonedirection.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * lastChangeTime moves on every status change and load. lastSaveTime moves only when the saver
     * reports SAVED, to the time that save was requested. A save is needed only while the change is
     * newer.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built lazily with the "audio_cache" channel that onCreate creates on O and later. Callers
     * set the content text, and set progress where needed, on this shared builder before each
     * build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * The set is created on first use; because it is an ArraySet, adding a URI that is already
     * present leaves a single entry.
     */
    private void addPendingDownload(String fromUri) {
        if(this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(fromUri);
    }

    /**
     * Entry point for the SAVE_CACHE action; it always saves currentCache, whatever file name is
     * given.
     */
    final void saveCache(String filename) {
        this.startSaving(filename, this.currentCache);
    }

    /**
     * This setter and the two after it do nothing when no map exists, which is the case after
     * onDestroy.
     */
    public final void setItemProgress(String key, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if(this.currentCache != null) {
            this.currentCache.setStatus(key, status);
        }
    }

    /**
     * Sent when a download finishes, both from FileDownloaderReceiver and from
     * AudioCacheUpdaterReceiver after the updater saves.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguonedirection.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguonedirection.extra.FROM_URI", fromUri);
        intent.putExtra("com.cydevia.laguonedirection.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes filename current. If no map is registered for it, a fresh map is built, registered and
     * loaded. Otherwise the registered map is adopted with this service's listeners, and when set
     * is true the old current map is merged into it first. For example, with A current and B
     * registered for "b", switchCurrentFile("b", true) calls B.merge(A) and makes B current.
     */
    final void switchCurrentFile(String filename, boolean set) {
        AudioCacheMap map = getRegisteredCache(filename);
        if(map == null) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            this.currentCache.statusListener = cacheStatusListener;
            registerCache(filename, this.currentCache);
            this.loadItem(filename);
        } else {
            map.deleteCallback = deleteListener;
            map.statusListener = cacheStatusListener;
            if(set && this.currentCache != null && map != this.currentCache) {
                map.merge(this.currentCache);
            }

            this.currentCache = map;
        }

        this.currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, when it is cached with its file present, or
     * when a download starts. It returns false with no map, with an empty URI, or while offline.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Checked first, so a repeated request for an in-flight URI neither starts a second
        // download nor raises the foreground count again.
        if(this.isPendingDownload(fromUri)) {
            return true;
        }

        if(this.currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A cached entry whose file is gone from disk falls through and is downloaded again, as is
        // every entry when overwrite is true.
        if(!overwrite && this.currentCache.isCached(fromUri)) {
            String toPath = this.currentCache.getPath(fromUri);
            File file = new File(toPath);
            if(file.exists()) {
                this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                this.broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        if(!ConnectivityChecker.isConnected()) {
            return false;
        }

        // The foreground count is raised only here, for a download that is started and so
        // lowers it again once it finishes, fails or is cancelled.
        Notification notification = this.getNotificationBuilder()
                .setContentText("")
                .build();

        this.startForegroundNotification(notification);

        // Sets QUEUED before the downloader starts; a later DOWNLOADING broadcast moves it on. The
        // path is generated and stored in the map, and the stored value is what goes into the
        // intent.
        this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
        File directory = new File(this.currentCache.getDirectory());
        // The result of mkdirs is not checked; an existing directory is left as it is.
        directory.mkdirs();
        String toPath = this.currentCache.generatePath(fromUri);
        this.currentCache.setPath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.cydevia.laguonedirection.extra.FROM_URI", fromUri);
        intent.putExtra("com.cydevia.laguonedirection.extra.TO_PATH", this.currentCache.getPath(fromUri));
        intent.putExtra("com.cydevia.laguonedirection.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.cydevia.laguonedirection.extra.AUTOPLAY", autoPlay);
        // Carries the current file name, so results can still be matched to their map after the
        // current file has changed.
        intent.putExtra("com.cydevia.laguonedirection.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.cydevia.laguonedirection.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoPlayIntent != null) {
            intent.putExtra("com.cydevia.laguonedirection.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        intent.putExtra("com.cydevia.laguonedirection.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.cydevia.laguonedirection.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        this.startService(intent);
        // Marked pending only after the downloader is started; a DOWNLOADING broadcast adds it
        // again, which leaves one entry.
        this.addPendingDownload(fromUri);
        return true;
    }

    /**
     * Gives an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        return this.currentCache != null?this.currentCache.getDirectory():"";
    }

    /**
     * Ignores a null or empty name and the name already loading. Clearing queuedFilename when it
     * matches stops the saver receiver from loading the same file a second time.
     */
    final void loadItem(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cydevia.laguonedirection.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            if(filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * Sent both by the map's delete callback and by deleteItem once a file is removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguonedirection.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguonedirection.extra.FROM_URI", fromUri);
        intent.putExtra("com.cydevia.laguonedirection.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the map's downloaded flag directly, without going through a download.
     */
    public final void setItemFlag(String key, boolean flag) {
        if(this.currentCache != null) {
            this.currentCache.setDownloaded(key, flag);
        }
    }

    /**
     * Has no message; FILE is empty, so listeners cannot tell from this broadcast which item
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguonedirection.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguonedirection.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries the URI the error belongs to, and ERROR_MESSAGE carries the text.
     */
    final void broadcastErrorMessage(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguonedirection.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguonedirection.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.cydevia.laguonedirection.extra.FILE", fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI or when no download is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return this.pendingDownloads != null && fromUri != null?this.pendingDownloads.contains(fromUri):false;
    }

    /**
     * Uses the defaults for the other options: no overwrite, no autoplay and no pending intent.
     */
    public final boolean downloadItem(String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    /**
     * Returns false without a map, with an empty name, while offline, or when the entry is not
     * cached; otherwise it returns true, even before the asynchronous delete has finished. A
     * cached entry whose file is already gone is reset to not downloaded and READY at once, with
     * no broadcast. An empty stored path changes nothing.
     */
    public final boolean deleteItem(final String filename) {
        if(this.currentCache != null && filename != null && filename.length() > 0 && ConnectivityChecker.isConnected()) {
            if(!this.currentCache.isCached(filename)) {
                return false;
            } else {
                final String toPath = this.currentCache.getPath(filename);
                if(toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);
                    if(file.exists()) {
                        // The outcome arrives later through this callback: on success the entry is
                        // reset and DELETED is broadcast; on failure an ERROR with the localized
                        // message and path is sent.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            public void onComplete(boolean success) {
                                if(success) {
                                    AudioCacheService.this.currentCache.setDownloaded(filename, false);
                                    AudioCacheService.this.currentCache.setStatus(filename, CacheItem.CacheItemStatus.READY);
                                    AudioCacheService.this.broadcastDeleted(filename, toPath);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
                                }

                            }
                        });
                        deleteTask.execute(toPath);
                    } else {
                        this.currentCache.setDownloaded(filename, false);
                        this.currentCache.setStatus(filename, CacheItem.CacheItemStatus.READY);
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Falls back to CacheItem.empty() when no map exists, so callers get an item rather than null.
     */
    public final CacheItem getItem(String key) {
        return this.currentCache != null ? this.currentCache.getItem(key) : CacheItem.empty();
    }

    /**
     * False when no map exists; the next two lookups behave the same way.
     */
    public final boolean hasItem(String key) {
        return this.currentCache != null ? this.currentCache.contains(key) : false;
    }

    public final boolean isItemCached(String key) {
        return this.currentCache != null ? this.currentCache.isCached(key) : false;
    }

    /**
     * Gives an empty string when there is no map; otherwise the map's stored path for the key.
     */
    public final String getItemPath(String key) {
        if(this.currentCache != null) {
            return this.currentCache.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * Reverse lookup from a stored path to its URI key; gives an empty string when there is no
     * map.
     */
    public final String getItemKey(String path) {
        return this.currentCache != null? this.currentCache.getKey(path):"";
    }

    /**
     * Sent after a load is adopted as current, or after a merge-and-delete load is merged in.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguonedirection.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguonedirection.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the loader and saver receivers; FILENAME names the cache file whose load or save
     * was cancelled.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguonedirection.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguonedirection.extra.FILENAME", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a new ServiceBinder wrapping this service on each bind; callers reach the controller
     * methods through it.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Order matters here. The broadcast manager must exist before any receiver is registered, and
     * the map's status listener must be set before commands can change item status.
     */
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, so older versions use the builder's
        // channel id without creating it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Keeps these notifications off the lock screen
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared EMPTY map, so that status changes are not written into
        // a shared placeholder.
        if(this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        this.currentCache.statusListener = cacheStatusListener;
        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance does not register it twice.
        if(this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.laguonedirection.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cydevia.laguonedirection.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cydevia.laguonedirection.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cydevia.laguonedirection.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cydevia.laguonedirection.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        if(this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.laguonedirection.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cydevia.laguonedirection.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cydevia.laguonedirection.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Starts with no save in progress, so the first startSaving is not blocked by a
                // stale name.
                this.savingFilename = "";
            }
        }

        if(this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.laguonedirection.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cydevia.laguonedirection.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cydevia.laguonedirection.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cydevia.laguonedirection.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Likewise clears any load in progress so the first loadItem can run.
                this.loadingFilename = "";
            }
        }

        if(this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.laguonedirection.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cydevia.laguonedirection.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cydevia.laguonedirection.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }

    }

    /**
     * Receivers are unregistered first, so no later result can touch a map that is being dropped.
     * Clearing savingFilename before saveCacheIfChanged keeps that final save from being skipped,
     * and the save must run before currentCache is set to null because startSaving needs the map.
     */
    public void onDestroy() {
        if(this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if(this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if(this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Starts the saver only when a change is newer than the last confirmed save.
        this.saveCacheIfChanged();
        if(this.currentCache != null) {
            // Detaches the listeners, so a map that stays in the registry no longer calls back
            // into this destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteCallback = null;
        }

        this.currentCache = null;
        super.onDestroy();
    }

    /**
     * Only forwards to the superclass; no memory is released here.
     */
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * intent and its action are read without null checks, so both must be present. The START
     * action does nothing beyond starting the service. START_NOT_STICKY means the system does not
     * restart the service on its own after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(!action.equals("com.cydevia.laguonedirection.AudioCache.action.START")) {
            if(action.equals("com.cydevia.laguonedirection.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.cydevia.laguonedirection.extra.FILENAME");
                // An empty or missing FILENAME falls back to the current file; if that is empty
                // too, startSaving ignores the request.
                if((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                // With ONLY_IF_CHANGED set, the save runs only if a change is newer than the last
                // save; without it, the save always runs.
                boolean onlyIfChanged = intent.getBooleanExtra("com.cydevia.laguonedirection.extra.ONLY_IF_CHANGED", false);
                if(!onlyIfChanged || this.hasChangedSinceSave()) {
                    this.saveCache(filename);
                }
            } else if(action.equals("com.cydevia.laguonedirection.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.cydevia.laguonedirection.extra.FILENAME");
                // Same fallback as for saving; loadItem ignores a name that stays empty.
                if((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                this.loadItem(filename);
            } else if(action.equals("com.cydevia.laguonedirection.AudioCache.action.SET_ITEM")) {
                // SET_ITEM is accepted but has no effect
            } else if(action.equals("com.cydevia.laguonedirection.AudioCache.action.DOWNLOAD")) {
                // Routes to download with the intent's overwrite, autoplay and pending-intent
                // extras; the boolean result is not used here.
                this.download(intent.getStringExtra("com.cydevia.laguonedirection.extra.FROM_URI"), intent.getBooleanExtra("com.cydevia.laguonedirection.extra.OVERWRITE", false), intent.getBooleanExtra("com.cydevia.laguonedirection.extra.AUTOPLAY", false), intent.getParcelableExtra("com.cydevia.laguonedirection.extra.AUTOPLAY_INTENT"));
            } else if(action.equals("com.cydevia.laguonedirection.AudioCache.action.DELETE")) {
                // Goes through the same checks as a bound call to deleteItem, so it has no effect
                // while offline.
                this.deleteItem(intent.getStringExtra("com.cydevia.laguonedirection.extra.FROM_URI"));
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Only forwards to the superclass; pending downloads are not touched when the task is removed.
     */
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one. Only SAVED sends a broadcast.
     * CANCELLED and ERROR only release the pending URI and its share of the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean pending;
            if("com.cydevia.laguonedirection.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydevia.laguonedirection.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.cydevia.laguonedirection.extra.PATH");
                    // Autoplay fires before DOWNLOADED is broadcast; a cancelled pending intent is
                    // ignored.
                    if(intent.getBooleanExtra("com.cydevia.laguonedirection.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cydevia.laguonedirection.extra.AUTOPLAY_INTENT");
                        if(autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way. Only a URI that is still pending
                    // releases a foreground slot, so a URI already released elsewhere does not
                    // lower the count twice.
                    pending = AudioCacheService.this.isPendingDownload(fromUri);
                    if(!pending) {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    } else {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Clamped at zero. For example, with two downloads in flight the count
                        // goes from 2 to 1 and nothing else happens; the next outcome takes it to
                        // 0, saves if changed and stops the foreground.
                        --AudioCacheService.this.foregroundCount;
                        if(AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else {
                String fromUri;
                // No broadcast is sent for an updater cancel; only the pending entry and the
                // foreground count are released.
                if("com.cydevia.laguonedirection.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    fromUri = intent.getStringExtra("com.cydevia.laguonedirection.extra.KEY");
                    if(fromUri != null && fromUri.length() > 0) {
                        pending = AudioCacheService.this.isPendingDownload(fromUri);
                        if(pending) {
                            if(AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.foregroundCount;
                            if(AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCacheIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                } else if("com.cydevia.laguonedirection.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    fromUri = intent.getStringExtra("com.cydevia.laguonedirection.extra.KEY");
                    if(fromUri != null && fromUri.length() > 0) {
                        pending = AudioCacheService.this.isPendingDownload(fromUri);
                        if(pending) {
                            if(AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.foregroundCount;
                            if(AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCacheIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * LOADED without MERGE_AND_DELETE is acted on only for the current file. With
     * MERGE_AND_DELETE, the loaded map of another file is merged into the current one, that file
     * is deleted and marked not found, and its registry entry is removed. The other actions act
     * only when the name matches the load in progress, apart from FILE_NOT_FOUND with
     * MERGE_AND_DELETE, which only marks the name not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioCacheMap cache;
            if("com.cydevia.laguonedirection.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.laguonedirection.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.laguonedirection.extra.MERGE_AND_DELETE", false);
                    File file;
                    if(!mergeAndDelete) {
                        if(filename.equals(AudioCacheService.this.currentFilename)) {
                            // loadingFilename is cleared only after this call, so if no map is
                            // registered, the loadItem inside switchCurrentFile sees the same name
                            // and does not start a second load.
                            AudioCacheService.this.switchCurrentFile(filename, true);
                            if(filename.equals(AudioCacheService.this.queuedFilename)) {
                                AudioCacheService.this.queuedFilename = "";
                            }

                            // Counts the load itself as a change, so the next save-if-changed
                            // writes the adopted map.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadingFilename = "";
                        }
                    } else {
                        boolean merged = false;
                        // A merge for the current file itself is skipped, because it would merge
                        // the map into itself and then delete its own file.
                        if(filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            cache = AudioCacheService.getRegisteredCache(filename);
                            if(cache != null) {
                                cache.deleteCallback = deleteListener;
                                cache.statusListener = cacheStatusListener;
                                if(cache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                    cache.merge(AudioCacheService.this.currentCache);
                                }

                                // Example: with current file "a" holding map A, and "b" loaded as
                                // map B, B.merge(A) runs, B becomes current and is registered
                                // under "a", file "b" is deleted, and "b" is marked not found and
                                // removed from the registry.
                                AudioCacheService.this.currentCache = cache;
                                registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);
                                file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    // The result of deleting the merged cache file is not used
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Flagged so that isMarkedNotFound reports the merged file from
                                // now on.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if(filename != null && filename.length() > 0 && AudioCacheService.cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        // Only a merge that actually happened stamps a change and broadcasts
                        // LOADED; a name with no registered map sends nothing.
                        if(merged) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }

                }
            } else {
                String filename;
                if("com.cydevia.laguonedirection.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    filename = intent.getStringExtra("com.cydevia.laguonedirection.extra.FILENAME");
                    // Results for a file other than the one loading are ignored, so a late reply
                    // from an older load cannot clear the current one.
                    if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                } else if("com.cydevia.laguonedirection.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    filename = intent.getStringExtra("com.cydevia.laguonedirection.extra.FILENAME");
                    // During a merge-and-delete load, a missing file is only marked not found; no
                    // error is broadcast and the current load state is kept.
                    if(intent.getBooleanExtra("com.cydevia.laguonedirection.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    } else if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                } else if("com.cydevia.laguonedirection.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    filename = intent.getStringExtra("com.cydevia.laguonedirection.extra.FILENAME");
                    // Errors from a merge-and-delete load are ignored, and so are errors for a
                    // file other than the one loading.
                    if(!intent.getBooleanExtra("com.cydevia.laguonedirection.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Acts only on replies naming the file being saved. After SAVED, CANCELLED or ERROR it clears
     * savingFilename and then starts any queued load, so loads wait until the save has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if("com.cydevia.laguonedirection.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.cydevia.laguonedirection.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // The save time is when the save was requested, so a change made while the saver
                    // ran is still saved by the next save-if-changed.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveRequestTime;
                    Intent savedIntent = new Intent();
                    // Passes the saver's result on as this service's own SAVED broadcast for the
                    // same file name.
                    savedIntent.setAction("com.cydevia.laguonedirection.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.cydevia.laguonedirection.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadItem(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else {
                // A cancelled save does not move lastSaveTime, so the pending change still counts
                // for the next save-if-changed.
                if("com.cydevia.laguonedirection.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    filename = intent.getStringExtra("com.cydevia.laguonedirection.extra.FILENAME");
                    if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        AudioCacheService.this.savingFilename = "";
                        if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                            AudioCacheService.this.loadItem(AudioCacheService.this.queuedFilename);
                            AudioCacheService.this.queuedFilename = "";
                        }
                    }
                } else if("com.cydevia.laguonedirection.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    // A failed save sends a generic ERROR, and, as with a cancel, the change is
                    // left unsaved.
                    filename = intent.getStringExtra("com.cydevia.laguonedirection.extra.FILENAME");
                    if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.savingFilename = "";
                        if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                            AudioCacheService.this.loadItem(AudioCacheService.this.queuedFilename);
                            AudioCacheService.this.queuedFilename = "";
                        }
                    }
                }
            }

        }
    }

    /**
     * Relays FileDownloader broadcasts. forCurrentFile is true when the broadcast names the current
     * cache file. Broadcasts for other files are still handled when their URI is in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.cydevia.laguonedirection.extra.AUDIO_CACHE_FILENAME");
            // true when the broadcast belongs to the currently active cache file
            boolean forCurrentFile = false;

            // currentCache is used without a null check in this receiver. It stays set while the
            // receiver is registered, because onDestroy unregisters the receiver before clearing
            // the map.
            if(filename != null && filename.equals(AudioCacheService.this.currentFilename)) {
                forCurrentFile = true;
            }

            String fromUri;
            String error;
            // DOWNLOADING sets the status and adds the URI to the pending set, so a download
            // started elsewhere is still tracked and can release a foreground slot later.
            if("com.cydevia.laguonedirection.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.cydevia.laguonedirection.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (forCurrentFile || AudioCacheService.this.currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.cydevia.laguonedirection.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.cydevia.laguonedirection.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.cydevia.laguonedirection.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.cydevia.laguonedirection.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if("com.cydevia.laguonedirection.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.cydevia.laguonedirection.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // The current map is updated only when the result is for the current file or
                    // names a URI the map already holds.
                    if(forCurrentFile || AudioCacheService.this.currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.cydevia.laguonedirection.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setDownloaded(fromUri, true);
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // Autoplay runs after the entry is marked downloaded and before DOWNLOADED
                        // is broadcast; a cancelled pending intent is ignored.
                        if(intent.getBooleanExtra("com.cydevia.laguonedirection.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cydevia.laguonedirection.extra.AUTOPLAY_INTENT");
                            if(autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Decided before the URI is removed from the pending set, since
                        // isPendingDownload could no longer see it afterwards.
                        boolean decrementForegroundCount = false;
                        if(forCurrentFile || AudioCacheService.this.isPendingDownload(fromUri)) {
                            decrementForegroundCount = true;
                        }

                        // Removed whether or not a foreground slot is released, so a repeated
                        // download for the URI is no longer short-circuited as pending.
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if(decrementForegroundCount) {
                            --AudioCacheService.this.foregroundCount;
                            if(AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCacheIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // For another cache file, the result is handed to AudioCacheUpdater with all
                    // the original extras, plus the file name, key and path. Its SAVED reply comes
                    // back through AudioCacheUpdaterReceiver. The hand-off is skipped when any of
                    // the three strings is missing or empty.
                    if(!forCurrentFile) {
                        String toPath = intent.getStringExtra("com.cydevia.laguonedirection.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.cydevia.laguonedirection.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.cydevia.laguonedirection.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.cydevia.laguonedirection.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.cydevia.laguonedirection.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else {
                // PROGRESS updates only the notification; the map's progress is not changed here.
                if("com.cydevia.laguonedirection.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    fromUri = intent.getStringExtra("com.cydevia.laguonedirection.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0 && (forCurrentFile || AudioCacheService.this.currentCache.contains(fromUri))) {
                        long progress = intent.getLongExtra("com.cydevia.laguonedirection.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.cydevia.laguonedirection.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.cydevia.laguonedirection.extra.TO_PATH");
                        String fileName = "";
                        if(toPath != null) {
                            // The notification shows only the last path segment, splitting on '/'
                            // and, failing that, on '\'. For example, "/data/audio/song.mp3"
                            // becomes "song.mp3", and a path with no separator is shown whole.
                            int maxSep = toPath.lastIndexOf('/');
                            if(maxSep < 0) {
                                maxSep = toPath.lastIndexOf('\\');
                            }

                            fileName = toPath;
                            if(maxSep >= 0) {
                                fileName = toPath.substring(maxSep + 1);
                            }
                        }

                        // Byte counts are cast to int, so values above 2147483647 do not keep
                        // their size. Because the builder is shared, this text and progress stay
                        // on it until the next download resets the text.
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();

                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else if("com.cydevia.laguonedirection.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    fromUri = intent.getStringExtra("com.cydevia.laguonedirection.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0 && (forCurrentFile || AudioCacheService.this.currentCache.contains(fromUri))) {
                        // Status becomes CANCELLED even when no foreground slot is released; the
                        // pending entry is removed only together with that release.
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        boolean decrementForegroundCount = false;
                        if(forCurrentFile) {
                            decrementForegroundCount = true;
                        } else if(AudioCacheService.this.isPendingDownload(fromUri)) {
                            decrementForegroundCount = true;
                        }

                        if(decrementForegroundCount) {
                            if(AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.foregroundCount;
                            if(AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCacheIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                } else if("com.cydevia.laguonedirection.FileDownloader.broadcast.ERROR".equals(action)) {
                    fromUri = intent.getStringExtra("com.cydevia.laguonedirection.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0 && (forCurrentFile || AudioCacheService.this.currentCache.contains(fromUri))) {
                        // Status becomes ERROR first. The broadcast then carries the downloader's
                        // message if one is given, or is a generic ERROR with an empty FILE.
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        error = intent.getStringExtra("com.cydevia.laguonedirection.extra.ERROR_MESSAGE");
                        if(error != null && error.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(fromUri, error);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        // As with a cancel, a slot is released for the current file or for a URI
                        // still pending; for example, a failing URI that is not pending in another
                        // file's download leaves the count alone.
                        boolean decrementForegroundCount = false;
                        if(forCurrentFile) {
                            decrementForegroundCount = true;
                        } else if(AudioCacheService.this.isPendingDownload(fromUri)) {
                            decrementForegroundCount = true;
                        }

                        if(decrementForegroundCount) {
                            if(AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            // When this was the last slot, a changed map is saved before the
                            // notification is removed, so a failed download still records its
                            // ERROR status.
                            --AudioCacheService.this.foregroundCount;
                            if(AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCacheIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }
}
