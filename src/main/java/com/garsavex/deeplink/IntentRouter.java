package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;

/**
 * Implementations may block, since they are called off the main thread.
 */
public interface IntentRouter {
    /**
     * Fetches an intent according to the source parameters. Background thread compatible operation.
     *
     * @param source Original intent to base detection on.
     * @param appContext Application context.
     * @return The routed intent, or {@code null} if none was found.
     */
    public Intent routeIntent(Intent source, Context appContext);
}
