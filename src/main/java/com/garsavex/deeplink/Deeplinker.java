package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * A deeplinker handles starting activities that should be launched by deeplinks.
 * <p>
 *     Note that the app can be started by standard deeplinks as well as deferred deeplinks processed by this.
 * </p>
 * <p>
 *     A standard deeplink example: mobile device launches the application to the page derived from the Intent. In
 *     this case {@link #handleDeeplink(android.content.Intent, android.support.v7.app.AppCompatActivity,
 *     com.garsavex.deeplink.DeeplinkListener)} should be called for given Intent.
 * </p>
 * <p>
 *     An example of deferred deeplinking is when an app is installed from a Branch deeplink and then opened the first
 *     time. In this case the link data comes from the Branch deeplinking parameters instead of the intent.
 * </p>
 */
public interface Deeplinker {
    /**
     * Initializes the Deeplinker. Call early on application start.
     *
     * @param context Context to the deeplinking library.
     */
    public void initialize(Context context);

    /**
     * Try to handle the given deeplink intent.
     *
     * @param intent   The intent started the app.
     * @param activity An activity which can be used to launch the new activity.
     * @param listener Deeplink processing callback.
     */
    public void handleDeeplink(Intent intent, AppCompatActivity activity, DeeplinkListener listener);
}
