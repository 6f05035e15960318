/*
 * Routes an intent on a background thread and delivers the result from doInBackground itself, so
 * the listener runs on the worker thread, not the main thread.
 */
package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Helper class for {@link com.garsavex.deeplink.DeeplinkManager}.
 */
final class RouteIntentAsync extends AsyncTask<Void, Void, Void> {
    private final IntentRouter router;
    private final Intent source;
    private final Context context;
    /**
     * Held weakly, so a listener that is no longer referenced elsewhere silently misses the
     * result.
     */
    private final WeakReference<DeeplinkListener> listener;

    RouteIntentAsync(IntentRouter router, Intent source, Context context, DeeplinkListener listener) {
        this.router = router;
        this.source = source;
        // Keeps only the application context, not the activity passed in.
        this.context = context.getApplicationContext();
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected Void doInBackground(Void... params) {
        Intent routerResult = router.routeIntent(source, context);
        DeeplinkListener l = listener.get();
        if (l != null) {
            l.onProcessed(routerResult);
        }
        return null;
    }
}
