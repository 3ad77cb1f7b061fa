package com.cydevia.laguonedirection;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the audio cache whose work can be stopped: onDestroy, which runs on the
 * main thread when the service is stopped, sets a volatile flag that the work on the worker
 * thread looks at. Results go out as local broadcasts named after the service, such as
 * com.cydevia.laguonedirection.FileDownloader.broadcast.DOWNLOADED.
 */
abstract class CancellableIntentService extends IntentService {
    // Set once the service is stopped
    volatile boolean cancelled;

    private final String broadcastActionPrefix;
    private LocalBroadcastManager broadcastManager;

    CancellableIntentService(final String name) {
        // Name of the worker thread
        super(name);
        this.broadcastActionPrefix = "com.cydevia.laguonedirection." + name + ".broadcast.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    // Broadcasts the action with the extras of the given intent
    final void broadcast(final String action, final Intent extras) {
        final Intent intent = new Intent(this.broadcastActionPrefix + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        this.broadcastManager.sendBroadcast(intent);
    }
}
