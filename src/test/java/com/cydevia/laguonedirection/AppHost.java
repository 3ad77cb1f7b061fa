package com.cydevia.laguonedirection;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the start and the tests: runs the services the app starts, each handed
 * its intent, and lets the main looper deliver what other threads post to it.
 */
final class AppHost {
    private AppHost() {
    }

    // The app's statics outlive a test in Robolectric's sandbox, so each test starts them afresh
    static void reset() throws Exception {
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Audio496465_PlaylistManager.setCurrentPlaylist(null);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static ServiceController<? extends Service> start(final Intent intent) throws Exception {
        final Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    static void runStartedServices() throws Exception {
        final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            start(intent);
        }
    }

    // Runs started services and the main looper until the condition holds
    static void waitFor(final Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting");
            }
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    // Stands in for the device's decoder: the player can prepare each URL and its metadata names the artist
    static void decode(final String[] urls, final String artist) {
        for (final String url : urls) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        }
    }

    // Records the local broadcasts of the given actions, in the order they arrive
    static List<Intent> record(final String... actions) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (final String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    // Waits for a recorded broadcast of the action and returns the first one
    static Intent await(final List<Intent> received, final String action) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (final Intent intent : received) {
                    if (action.equals(intent.getAction())) {
                        found[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }
}
