/*
 * Drives the app end to end under Robolectric. The stub track host serves the tracks, and AppHost
 * feeds the shadow player and metadata retriever. The activity is stepped through its track list
 * and into playback, and its views are drawn to PNG files. The steps must run in order: the list
 * has to fill before a row is clicked, and the player must be playing with a dialog shown before
 * the playing screen and that dialog are captured.
 */
package com.cydevia.laguonedirection;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric is its host. It starts the stub track host, opens
 * Audio496465, plays the first music track and saves screenshots under target/.
 * Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // The host is stopped in the finally block, so a failed wait still releases the port for
        // the next run.
        final HttpServer host = TrackHost.start(TrackHost.PORT);
        try {
            AppHost.reset();
            final String[] files = AppHost.context().getResources().getStringArray(R.array.track_files);
            // Every bundled file is registered with the shadow player and retriever before the
            // activity starts, so preparing a track and reading its artist find media info.
            AppHost.decode(files, "The Placeholder Band");
            final Audio496465 activity = Robolectric.buildActivity(Audio496465.class).setup().get();
            final ListView trackList = (ListView) activity.findViewById(R.id.track_list);
            // The list is filled by work that only advances while AppHost.waitFor runs started
            // services and the main looper, so the test polls until there is one row per bundled
            // file.
            AppHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return trackList.getCount() == files.length;
                }
            });
            screenshot(activity.getWindow().getDecorView(), "target/screen-tracks.png");

            // The first index typed music in track_types is used as the list position, which
            // relies on rows following the order of the bundled arrays; indexOf gives -1 when no
            // type is music.
            final int music = Arrays.asList(AppHost.context().getResources().getStringArray(R.array.track_types)).indexOf("music");
            shadowOf(trackList).performItemClick(music);
            AppHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // getLatestDialog is checked for null first, because no dialog may have been
                    // shown yet when polling starts.
                    return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && activity.mediaPlayer != null && activity.mediaPlayer.isPlaying();
                }
            });
            System.out.println("Playing " + files[music] + ":\n" + ((TextView) activity.findViewById(R.id.media_state)).getText());
            screenshot(activity.getWindow().getDecorView(), "target/screen-playing.png");
            final Dialog nowPlaying = ShadowDialog.getLatestDialog();
            screenshot(nowPlaying.getWindow().getDecorView(), "target/dialog-now-playing.png");
        } finally {
            host.stop(0);
        }
    }

    /**
     * Draws the view at its current size, so it must already be laid out; createBitmap throws for
     * a zero width or height.
     */
    private static void screenshot(final View view, final String path) throws Exception {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so opening the stream fails if target/
        // does not exist there.
        final FileOutputStream out = new FileOutputStream(path);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + path);
    }
}
