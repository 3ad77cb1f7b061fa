/*
 * Robolectric tests that drive the playlist manager service only through intents: each test builds
 * a request, hands it to AppHost.start, waits for one of the broadcasts AppHost records, then
 * checks the manager's current playlist, its stored status and the files left in app storage.
 * Before every test, setUp resets AppHost and registers the five broadcast actions to record.
 * Tests that wait for more than one reply with the same action clear the recorded list in between,
 * so the next await cannot match an earlier broadcast.
 */
package com.cydevia.laguonedirection;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * request appends "action." and a verb to this prefix, so a save request carries the action
     * PREFIX + "action.SAVE".
     */
    private static final String PREFIX = "com.cydevia.laguonedirection.Audio496465.PlaylistManager.";
    private List<Intent> broadcasts;
    /**
     * Reads the files and shared preferences the service writes, through the same context AppHost
     * gives the service.
     */
    private final ContextWrapper context = new ContextWrapper(AppHost.context());

    @Before
    public void setUp() throws Exception {
        // Resetting before record starts each test with an empty broadcast list and no state left
        // by the previous test.
        AppHost.reset();
        this.broadcasts = AppHost.record(Audio496465_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
            Audio496465_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio496465_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
            Audio496465_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Audio496465_PlaylistManager.BROADCAST_ERROR);
    }

    /**
     * Builds an explicit intent aimed at the manager class; filename may be null, as in the cancel
     * test.
     */
    private static Intent request(final String action, final String filename) {
        return new Intent(PREFIX + "action." + action, null, AppHost.context(), Audio496465_PlaylistManager.class)
            .putExtra(Audio496465_PlaylistManager.EXTRA_FILENAME, filename);
    }

    private static Intent expandRequest() {
        // The four extras pass resource array ids rather than strings; with
        // EXTRA_SAVE_AFTER_EXPANDING set, the result lands in expanded.json.
        return request("EXPAND", "expanded.json")
            .putExtra(Audio496465_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
            .putExtra(Audio496465_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
            .putExtra(Audio496465_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
            .putExtra(Audio496465_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
    }

    /**
     * Passes the same array as files, titles, descriptions and types, so every field of a track
     * equals its file name; "kept" gets the name "kept name".
     */
    private static Playlist playlist(final String id, final String... files) {
        final Playlist.Expander expander = new Playlist.Expander(id, id + " name");
        expander.title = "A title";
        return expander.expand(files, files, files, files).build();
    }

    private String awaitStatus(final String action) throws Exception {
        // Returns the status extra as a plain string, so callers compare against enum names.
        return AppHost.await(this.broadcasts, action).getStringExtra(Audio496465_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // SAVE writes whatever playlist is current, so one must be set first; the last test shows
        // the error path without one.
        Audio496465_PlaylistManager.setCurrentPlaylist(playlist("saved", "a", "b"));
        AppHost.start(request("SAVE", "saved.json"));
        AppHost.await(this.broadcasts, Audio496465_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        assertEquals(PlaylistStatus.SAVED, Audio496465_PlaylistManager.getStatus(this.context));
        assertTrue(this.context.getFileStreamPath("saved.json").length() > 0);
    }

    @Test
    public void loadReadsTheSavedPlaylistBackWhole() throws Exception {
        // Writes the file through Storage directly, so the load path reads exactly what Storage
        // produced.
        new Playlist.Storage(playlist("kept", "one", "two")).save(this.context, "kept.json");
        AppHost.start(Audio496465_PlaylistManager.createLoadIntent(this.context, "kept.json"));
        final Intent loaded = AppHost.await(this.broadcasts, Audio496465_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        assertEquals("kept", loaded.getStringExtra(Audio496465_PlaylistManager.EXTRA_PLAYLIST_ID));
        final Playlist current = Audio496465_PlaylistManager.getCurrentPlaylist();
        assertEquals("kept name", current.name);
        assertEquals("A title", current.title);
        assertEquals(2, current.tracks.size());
        assertEquals("two", current.tracks.get(1).file);
        assertEquals("two", current.tracks.get(1).trackType);
        assertEquals(PlaylistStatus.FRESH, Audio496465_PlaylistManager.getStatus(this.context));
    }

    @Test
    public void expandAddsOneTrackPerResourceEntryAndSaves() throws Exception {
        Audio496465_PlaylistManager.setCurrentPlaylist(playlist("grown", "old"));
        // The save flag makes the service send two broadcasts in order: expanded, then saved.
        AppHost.start(expandRequest().putExtra(Audio496465_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        AppHost.await(this.broadcasts, Audio496465_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        AppHost.await(this.broadcasts, Audio496465_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        final Playlist current = Audio496465_PlaylistManager.getCurrentPlaylist();
        assertEquals("grown", current.id);
        // The expanded playlist must be the very object handed to AudioService, not a copy.
        assertSame(current, AudioService.playlist);
        assertEquals("A title", current.title);
        final String[] titles = this.context.getResources().getStringArray(R.array.track_titles);
        // The count equals the resource array length, so the earlier "old" track does not add to
        // it.
        assertEquals(titles.length, current.tracks.size());
        assertEquals(titles[1], current.tracks.get(1).title);
        assertEquals("speech", current.tracks.get(1).trackType);
        assertTrue(this.context.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void cancelStopsQueuedLoadingAndExpanding() throws Exception {
        new Playlist.Storage(playlist("kept", "one")).save(this.context, "kept.json");
        Audio496465_PlaylistManager.setCurrentPlaylist(playlist("current", "a"));
        // Starts the service with CANCEL and keeps the instance, so the next two requests go
        // straight to onStartCommand with start ids 2 and 3.
        final Audio496465_PlaylistManager manager = (Audio496465_PlaylistManager) AppHost.start(request("CANCEL", null)).get();
        manager.onStartCommand(Audio496465_PlaylistManager.createLoadIntent(this.context, "kept.json"), 0, 2);
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), this.awaitStatus(Audio496465_PlaylistManager.BROADCAST_ERROR));
        // Without this clear, the second await could match the first error broadcast.
        this.broadcasts.clear();
        manager.onStartCommand(expandRequest(), 0, 3);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), this.awaitStatus(Audio496465_PlaylistManager.BROADCAST_ERROR));
        // Neither cancelled request replaced the current playlist.
        assertEquals("current", Audio496465_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void statusChecksFollowTheStoredStatus() {
        // With no status stored yet, getStatus yields UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio496465_PlaylistManager.getStatus(this.context));
        final String[] statuses = {"EXPANDING", "LOADING", "SAVING", "SAVED"};
        // Each row gives isBusyLoading, isBusySaving and isExpanding for one status: EXPANDING
        // sets all three, LOADING only loading, SAVING only saving, SAVED none.
        final boolean[][] busy = {{true, true, true}, {true, false, false}, {false, true, false}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            // Writes the status straight into the manager's preferences under key STATUS; commit
            // is synchronous, so the checks below already see it.
            this.context.getSharedPreferences("com.cydevia.laguonedirection.Audio496465.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", statuses[i]).commit();
            assertEquals(busy[i][0], Audio496465_PlaylistManager.isBusyLoading(this.context));
            assertEquals(busy[i][1], Audio496465_PlaylistManager.isBusySaving(this.context));
            assertEquals(busy[i][2], Audio496465_PlaylistManager.isExpanding(this.context));
        }
    }

    @Test
    public void loadReportsMissingStaleMalformedAndUnnamedFiles() throws Exception {
        AppHost.start(Audio496465_PlaylistManager.createLoadIntent(this.context, "missing.json"));
        assertEquals("NOT_FOUND", this.awaitStatus(Audio496465_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));

        new Playlist.Storage(playlist("old", "one")).save(this.context, "old.json");
        // Sleeping 20 ms and then allowing a maximum age of 10 ms makes the file older than the
        // limit, giving STALE.
        Thread.sleep(20);
        this.broadcasts.clear();
        AppHost.start(request("LOAD", "old.json").putExtra(Audio496465_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", this.awaitStatus(Audio496465_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));

        final FileOutputStream out = this.context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        // Truncated JSON, cut off inside the tracks array, to force a parse failure.
        out.write("{\"id\": \"broken\", \"tracks\": [".getBytes("UTF-8"));
        out.close();
        this.broadcasts.clear();
        AppHost.start(Audio496465_PlaylistManager.createLoadIntent(this.context, "broken.json"));
        assertEquals("ERROR_LOADING", this.awaitStatus(Audio496465_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));

        this.broadcasts.clear();
        // An empty file name reports ERROR_LOADING on the error broadcast instead of the
        // not-loaded one.
        AppHost.start(Audio496465_PlaylistManager.createLoadIntent(this.context, ""));
        assertEquals("ERROR_LOADING", this.awaitStatus(Audio496465_PlaylistManager.BROADCAST_ERROR));
        assertEquals(null, Audio496465_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAndSaveFailWithoutACurrentPlaylist() throws Exception {
        AppHost.start(expandRequest());
        assertEquals("ERROR_EXPANDING", this.awaitStatus(Audio496465_PlaylistManager.BROADCAST_ERROR));
        this.broadcasts.clear();
        AppHost.start(request("SAVE", "nothing.json"));
        assertEquals("ERROR_SAVING", this.awaitStatus(Audio496465_PlaylistManager.BROADCAST_ERROR));
        // A failed save leaves no file behind.
        assertFalse(this.context.getFileStreamPath("nothing.json").exists());
    }
}
