/*
 * Tests the audio cache service directly while recording its local broadcasts. The service is
 * created but never sent a start command by the system, so its methods and onStartCommand are
 * called by hand. The worker services it starts run only when AppHost.start or AppHost.waitFor
 * processes the queued intents. The stub host is started with port 0, its actual port is read
 * back, and it gets two extra routes. One is an HTML page. The other is a slow WAV whose second
 * half waits on a latch, so a download can be caught midway.
 */
package com.cydevia.laguonedirection;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key used here, while CACHE prefixes the service's actions and
     * broadcasts, as in CACHE + "broadcast.SAVED".
     */
    private static final String EXTRA = "com.cydevia.laguonedirection.extra.";
    private static final String CACHE = "com.cydevia.laguonedirection.AudioCache.";
    private final Context context = AppHost.context();
    // Holds back the second half of /slow.wav
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer host;
    private String base;
    /**
     * The service under test, shared by all helper methods; each test gets a fresh one from setUp.
     */
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        this.host = TrackHost.start(0);
        this.host.createContext("/page.html", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // A length of -1 sends no body; the text/html content type is what the refusal
                // test expects in the error message.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        // Sends half of its declared body, then blocks on slowRelease, so a download stays in
        // progress while its notification is read.
        this.host.createContext("/slow.wav", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                // Declares 16384 bytes but sends only the first 8192 until the latch opens; the
                // declared length is the progress maximum checked later.
                exchange.sendResponseHeaders(200, 16384);
                final OutputStream body = exchange.getResponseBody();
                body.write(new byte[8192]);
                body.flush();
                try {
                    AudioCacheServiceTest.this.slowRelease.await();
                } catch (final InterruptedException e) {
                    throw new IOException(e);
                }
                body.write(new byte[8192]);
                exchange.close();
            }
        });
        this.base = "http://localhost:" + this.host.getAddress().getPort();
        // Each short name becomes CACHE + "broadcast." + name, and all of them are recorded for
        // the whole test; tests either clear this list or search it for the first match.
        final String[] actions = {"DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = CACHE + "broadcast." + actions[i];
        }
        this.broadcasts = AppHost.record(actions);
        // Created without a start command, so tests drive onStartCommand and the other methods
        // themselves.
        this.service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Opening the latch first frees any /slow.wav handler still waiting, so no handler thread
        // stays blocked after the test.
        this.slowRelease.countDown();
        this.host.stop(0);
    }

    private Intent await(final String broadcast) throws Exception {
        return AppHost.await(this.broadcasts, CACHE + "broadcast." + broadcast);
    }

    /**
     * Collects the STATUS extras of broadcasts whose FILE extra equals uri, in arrival order;
     * broadcasts without FILE are skipped because equals on null is false.
     */
    private List<String> statuses(final String uri) {
        final List<String> statuses = new ArrayList<>();
        for (final Intent intent : this.broadcasts) {
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * An immutable activity PendingIntent for the main activity, passed as AUTOPLAY_INTENT so
     * tests can check which activity was started.
     */
    private PendingIntent autoplay() {
        return PendingIntent.getActivity(this.context, 0, new Intent(this.context, Audio496465.class), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * downloadItem only queues the downloader; await runs started services until DOWNLOADED
     * arrives, and the FROM_URI check makes sure the first DOWNLOADED belongs to this uri.
     */
    private String downloadAndWait(final String uri) throws Exception {
        this.service.downloadItem(uri);
        assertEquals(uri, this.await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        return this.service.getItemPath(uri);
    }

    // Makes filename the current cache file, with an empty map of at most maxSize entries
    private AudioCacheMap useCacheFile(final String filename, final int maxSize) {
        final AudioCacheMap map = new AudioCacheMap(maxSize, null);
        AudioCacheService.registerCache(filename, map);
        this.service.switchCurrentFile(filename, false);
        return map;
    }

    @Test
    public void downloadCachesTheFileAndSendsTheAutoplayIntent() throws Exception {
        final String uri = this.base + "/morning.wav";
        // The download is requested through onStartCommand with AUTOPLAY set, so the service
        // should start the activity once the file is in.
        this.service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
            .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", this.autoplay()), 0, 1);
        // DOWNLOADED is awaited first because its wait runs the downloader; DOWNLOADING is sent
        // earlier, so it is already recorded when its own await runs.
        this.await("DOWNLOADED");
        this.await("DOWNLOADING");
        final String path = this.service.getItemPath(uri);
        assertTrue(path.endsWith("morning.wav"));
        // The cached file must have the same byte count as the stub's source file, which is read
        // relative to the working directory.
        assertEquals(new File("stubs/tracks/morning.wav").length(), new File(path).length());
        assertTrue(this.service.isItemCached(uri));
        // A uri's statuses must pass through QUEUED and DOWNLOADING before DOWNLOADED, in that
        // order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", this.statuses(uri).toString());
        assertEquals(Audio496465.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // stopForeground must have been called once the download finished.
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void stoppedDownloadShowsItsProgressAndIsCancelled() throws Exception {
        final String uri = this.base + "/slow.wav";
        final List<Intent> progress = AppHost.record("com.cydevia.laguonedirection.FileDownloader.broadcast.PROGRESS");
        this.service.downloadItem(uri);
        // The downloader is started by hand rather than through waitFor, so the test keeps its
        // controller and can destroy it while the slow body is held back.
        final Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final ServiceController<?> downloader = AppHost.start(request);
        AppHost.await(progress, "com.cydevia.laguonedirection.FileDownloader.broadcast.PROGRESS");
        // The progress notification names the cached file and takes the declared Content-Length,
        // 16384, as its maximum.
        final Notification notification = shadowOf((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(R.id.audio_download_notification);
        assertEquals(new File(this.service.getItemPath(uri)).getName(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(16384, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Destroying the downloader and then opening the latch stops the transfer midway; the item
        // must end CANCELLED and must not count as cached.
        downloader.destroy();
        this.slowRelease.countDown();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AudioCacheServiceTest.this.service.getItem(uri).status == CacheItem.CacheItemStatus.CANCELLED;
            }
        });
        assertFalse(this.service.isItemCached(uri));
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void downloadIsRefusedForCachedFilesMissingFilesAndPages() throws Exception {
        final String cached = this.base + "/morning.wav";
        this.downloadAndWait(cached);
        // A second request for a cached uri returns true, broadcasts ALREADY_IN_CACHE and starts
        // no downloader service.
        assertTrue(this.service.downloadItem(cached));
        assertEquals(cached, this.await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(shadowOf(this.service).isForegroundStopped());

        // A 404 and an HTML page are each refused with an ERROR whose message contains the status
        // code or the content type; clearing the list each round makes await see only this round's
        // ERROR.
        final String[] refused = {this.base + "/missing.wav", this.base + "/page.html"};
        final String[] messages = {"404", "text/html"};
        for (int i = 0; i < refused.length; i++) {
            this.broadcasts.clear();
            this.service.downloadItem(refused[i]);
            final Intent error = this.await("ERROR");
            assertEquals(refused[i], error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(messages[i]));
            assertEquals(CacheItem.CacheItemStatus.ERROR, this.service.getItem(refused[i]).status);
            assertFalse(this.service.isItemCached(refused[i]));
        }
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String uri = this.base + "/welcome.wav";
        final String path = this.downloadAndWait(uri);
        // DELETE removes the file and reports its former path as TO_PATH; the item stays known
        // with status READY, and deleting a uri never added returns false.
        this.service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        assertEquals(path, this.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(this.service.isItemCached(uri));
        assertEquals(CacheItem.CacheItemStatus.READY, this.service.getItem(uri).status);
        assertFalse(this.service.deleteItem(this.base + "/never.wav"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void switchingTheCurrentFileLoadsItAndKeepsEntriesMadeMeanwhile() throws Exception {
        // A cache file holding one downloaded entry with a known path is written before the
        // switch, so the entry can only come from loading that file.
        final AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setPath("saved", "/audio/saved.wav");
        saved.setDownloaded("saved", true);
        saved.write(this.context, "switched.cache");
        // The service is reached through its binder, as a bound client in the app would reach it.
        final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) this.service.onBind(new Intent())).getService();
        bound.switchCurrentFile("switched.cache", false);
        // setItemFlag runs before LOADED arrives, so this entry, made while the file loads, must
        // survive alongside the file's entries.
        bound.setItemFlag("meanwhile", true);
        assertEquals("switched.cache", this.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(bound.isItemCached("saved"));
        assertEquals("/audio/saved.wav", bound.getItemPath("saved"));
        // getItemKey looks up in the opposite direction, from a stored path back to its key.
        assertEquals("saved", bound.getItemKey("/audio/saved.wav"));
        assertTrue(bound.isItemCached("meanwhile"));
    }

    @Test
    public void saveCacheWritesTheFileAndLoadCacheReadsItBack() throws Exception {
        this.useCacheFile("stored.cache", 8);
        this.service.setItemFlag("kept", true);
        this.service.setItemStatus("kept", CacheItem.CacheItemStatus.DOWNLOADED);
        // SAVE_CACHE writes the current map; reading the file straight back shows kept as cached.
        this.service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 1);
        assertEquals("stored.cache", this.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(this.context, "stored.cache").isCached("kept"));
        // Right after a save nothing has changed, so ONLY_IF_CHANGED is expected to start no saver
        // service.
        this.service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // With null registered for the file, kept can only come back through LOAD_CACHE reading
        // stored.cache.
        AudioCacheService.registerCache("stored.cache", null);
        this.service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 3);
        this.await("LOADED");
        assertTrue(this.service.isItemCached("kept"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
        this.useCacheFile("main.cache", 8);
        this.service.setItemFlag("mine", true);
        final AudioCacheMap other = new AudioCacheMap(8, null);
        other.setDownloaded("theirs", true);
        other.write(this.context, "other.cache");
        // The loader is started directly with MERGE_AND_DELETE, so other.cache's entries are
        // folded into the current map; the file's removal is awaited separately from LOADED.
        AppHost.start(new Intent(this.context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
            .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        this.await("LOADED");
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AudioCacheServiceTest.this.context.getFileStreamPath("other.cache").exists();
            }
        });
        assertTrue(this.service.isItemCached("theirs"));
        assertTrue(this.service.isItemCached("mine"));
        // After the merge the folded file is marked not found and no map stays registered under
        // its name.
        assertTrue(AudioCacheService.isMarkedNotFound(this.context, "other.cache"));
        assertNull(AudioCacheService.getRegisteredCache("other.cache"));
    }

    @Test
    public void downloadForAnotherCacheFileIsHandedToTheUpdater() throws Exception {
        this.useCacheFile("main.cache", 8);
        final String uri = this.base + "/evening.wav";
        // A DOWNLOADED broadcast, as the downloader sends it, names elsewhere.cache rather than
        // the current main.cache. The entry must land in that file and not in the current map, and
        // the autoplay activity must still start.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(
            new Intent("com.cydevia.laguonedirection.FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", "/audio/evening.wav")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.cache")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", this.autoplay()));
        assertEquals(uri, this.await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        final AudioCacheMap elsewhere = AudioCacheMap.read(this.context, "elsewhere.cache");
        assertTrue(elsewhere.isCached(uri));
        assertEquals("/audio/evening.wav", elsewhere.getPath(uri));
        assertFalse(this.service.hasItem(uri));
        assertEquals(Audio496465.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullMapDropsItsLeastRecentlyUsedEntryAndItsFile() throws Exception {
        // With room for two entries, a and b are added, a is read so that b becomes least recently
        // used, and adding c evicts b.
        final AudioCacheMap map = this.useCacheFile("small.cache", 2);
        // Empty files are created at each generated path, so eviction has a real file to delete.
        new File(map.getDirectory()).mkdirs();
        final String[] uris = {this.base + "/a/track.wav", this.base + "/b/track.wav", this.base + "/c/track.wav"};
        final String[] paths = new String[3];
        for (int i = 0; i < uris.length; i++) {
            // All three uris end in track.wav, so generatePath has to keep the name while making
            // the paths distinct, as the assertNotEquals below checks for the first two.
            paths[i] = map.generatePath(uris[i]);
            assertTrue(paths[i].startsWith(map.getDirectory()) && paths[i].endsWith("track.wav"));
            new FileOutputStream(paths[i]).close();
            // Reading uris[0] just before the third setPath makes it more recent than uris[1], so
            // the eviction drops b and keeps a's file.
            if (i == 2) {
                map.getPath(uris[0]);
            }
            map.setPath(uris[i], paths[i]);
        }
        assertNotEquals(paths[0], paths[1]);
        final Intent deleted = this.await("DELETED");
        assertEquals(uris[1], deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(paths[1]).exists());
        assertTrue(new File(paths[0]).exists());
        assertFalse(map.contains(uris[1]));
    }

    @Test
    public void cacheWorkersReportMissingMalformedAndUnregisteredFiles() throws Exception {
        final List<Intent> results = AppHost.record("com.cydevia.laguonedirection.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            "com.cydevia.laguonedirection.AudioCacheLoader.broadcast.ERROR", "com.cydevia.laguonedirection.AudioCacheSaver.broadcast.ERROR");
        // A file that does not exist makes the loader send FILE_NOT_FOUND.
        AppHost.start(new Intent(this.context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "absent.cache"));
        AppHost.await(results, "com.cydevia.laguonedirection.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        final FileOutputStream out = this.context.openFileOutput("broken.cache", Context.MODE_PRIVATE);
        // A truncated JSON array makes the loader's parse fail, which must send ERROR and leave
        // nothing registered under that name.
        out.write("[{\"key\": ".getBytes("UTF-8"));
        out.close();
        AppHost.start(new Intent(this.context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "broken.cache"));
        AppHost.await(results, "com.cydevia.laguonedirection.AudioCacheLoader.broadcast.ERROR");
        assertNull(AudioCacheService.getRegisteredCache("broken.cache"));
        // Saving a filename with no registered map sends the saver's ERROR and writes no file.
        AppHost.start(new Intent(this.context, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unregistered.cache"));
        AppHost.await(results, "com.cydevia.laguonedirection.AudioCacheSaver.broadcast.ERROR");
        assertFalse(this.context.getFileStreamPath("unregistered.cache").exists());
    }
}
