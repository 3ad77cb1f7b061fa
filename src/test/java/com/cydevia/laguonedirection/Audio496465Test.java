/*
 * Tests the main activity against the stub track host. Each test starts from reset statics and
 * waits for the track list to fill. It then clicks rows and polls through AppHost.waitFor until
 * the player, the dialogs or the toasts reach the expected state. setUp registers every bundled
 * file with the shadow player and retriever so that music tracks decode and report the artist.
 * tearDown stops the host so the fixed port is free for the next test.
 */
package com.cydevia.laguonedirection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio496465Test {
    private HttpServer host;
    /**
     * Bundled track titles; their count is the number of rows the list shows when it starts from
     * the bundled tracks.
     */
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        this.host = TrackHost.start(TrackHost.PORT);
        this.titles = AppHost.context().getResources().getStringArray(R.array.track_titles);
        AppHost.decode(AppHost.context().getResources().getStringArray(R.array.track_files), "The Placeholder Band");
    }

    @After
    public void tearDown() {
        this.host.stop(0);
    }

    /**
     * Builds and sets up the activity, then runs services and the main looper until the list has
     * exactly count rows; a list that never reaches count fails after waitFor's ten-second
     * deadline.
     */
    private static Audio496465 startWithTracks(final int count) throws Exception {
        final Audio496465 activity = Robolectric.buildActivity(Audio496465.class).setup().get();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return trackList(activity).getCount() == count;
            }
        });
        return activity;
    }

    private static ListView trackList(final Audio496465 activity) {
        return (ListView) activity.findViewById(R.id.track_list);
    }

    /**
     * Clicks the row and waits until the activity's player exists and is playing. A track that
     * fails to load never meets this and would time out, so the failure test polls toast counts
     * instead.
     */
    private static void playTrack(final Audio496465 activity, final int position) throws Exception {
        shadowOf(trackList(activity)).performItemClick(position);
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.mediaPlayer != null && activity.mediaPlayer.isPlaying();
            }
        });
    }

    private static String mediaState(final Audio496465 activity) {
        return ((TextView) activity.findViewById(R.id.media_state)).getText().toString();
    }

    // Dialog 3, the loading dialog, is never left open
    private static void assertNoLoadingDialog(final Audio496465 activity) {
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void firstStartSavesTheBundledTracksAndALaterStartLoadsThem() throws Exception {
        final Audio496465 first = startWithTracks(this.titles.length);
        assertEquals(this.titles[2], trackList(first).getItemAtPosition(2));
        // Waiting for SAVED makes sure the playlist file is written before the second start reads
        // it.
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Audio496465_PlaylistManager.getStatus(first) == PlaylistStatus.SAVED;
            }
        });
        // Resetting clears the current playlist, so the second activity has to read the file saved
        // by the first, and its status is expected to be FRESH.
        AppHost.reset();
        final Audio496465 later = startWithTracks(this.titles.length);
        assertEquals(PlaylistStatus.FRESH, Audio496465_PlaylistManager.getStatus(later));
        assertEquals(this.titles[0], trackList(later).getItemAtPosition(0));
    }

    @Test
    public void musicTrackPlaysWithItsTrackInfoUntilStopped() throws Exception {
        final Audio496465 activity = startWithTracks(this.titles.length);
        playTrack(activity, 0);
        // The first bundled row is expected to stream morning.wav straight from the stub host's
        // URL.
        assertEquals(DataSource.toDataSource("http://localhost:8089/morning.wav"), shadowOf(activity.mediaPlayer).getDataSource());
        // The state text joins the title, the artist from the decoded metadata and the description
        // with newlines; the now-playing message holds only the title and artist.
        assertEquals("Morning Theme\nThe Placeholder Band\nA calm opening tune", mediaState(activity));
        assertNoLoadingDialog(activity);
        final AlertDialog nowPlaying = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Morning Theme\nThe Placeholder Band", shadowOf(nowPlaying).getMessage().toString());

        // The player is kept before the click because the activity nulls its field on stop; idling
        // the main looper runs the click, after which the kept player should be released, which is
        // the END state.
        final MediaPlayer player = activity.mediaPlayer;
        nowPlaying.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void speechTrackPlaysWithoutTrackInfo() throws Exception {
        final Audio496465 activity = startWithTracks(this.titles.length);
        playTrack(activity, 1);
        // The concatenation is empty only if all three fields are empty strings, since a null
        // field would add "null"; a speech track reads no artist, album or genre.
        assertEquals("", activity.currentArtist + activity.currentAlbum + activity.currentGenre);
        assertEquals("Welcome\nA short spoken welcome", mediaState(activity));
        assertEquals("Welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void tracksThatCannotBeLoadedShowTheErrorToast() throws Exception {
        final String unreadable = "http://localhost:8089/evening.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        // Each URL fails at a different stage: a path the host lacks, a port named closed, a URL
        // with no host, and a track whose metadata read throws.
        final String[] files = {"http://localhost:8089/missing.wav", "http://localhost:1/closed.wav", "nohost:/x.wav", unreadable};
        // The failedTrackUrl expected after each click: null for the missing path, the URL itself
        // for the next two, and files[2] still in place after the unreadable track, which does not
        // set it.
        final String[] failedUrls = {null, files[1], files[2], files[2]};
        // The broken playlist is saved under the activity's playlist filename before it starts, so
        // the activity loads these four tracks instead of the bundled ones; files doubles as
        // titles and descriptions.
        new Playlist.Storage(new Playlist.Expander("broken", "Broken").expand(files, files, files,
            new String[] {"music", "speech", "music", "music"}).build()).save(AppHost.context(), Audio496465.PLAYLIST_FILENAME);
        final Audio496465 activity = startWithTracks(files.length);
        for (int i = 0; i < files.length; i++) {
            // Each click adds exactly one toast, so the wait counts toasts up to i + 1; matching
            // the text alone would pass on the previous click's toast.
            final int toasts = i + 1;
            shadowOf(trackList(activity)).performItemClick(i);
            AppHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.shownToastCount() == toasts;
                }
            });
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals(failedUrls[i], activity.failedTrackUrl);
            assertNoLoadingDialog(activity);
            assertNull(activity.mediaPlayer);
        }
    }
}
