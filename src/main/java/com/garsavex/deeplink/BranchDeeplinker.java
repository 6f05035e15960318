/*
 * Deeplinker backed by the Branch SDK. initialize creates the router and the Branch instance, so
 * it must run before handleDeeplink. handleDeeplink opens a Branch session. Its callback prefers a
 * deferred link path from the referring parameters over the launching intent. It then routes the
 * chosen intent on a background task, which reports to the listener. Failures report null so the
 * caller can try elsewhere.
 */
package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class BranchDeeplinker implements Deeplinker {
    /**
     * Referring-parameter key that holds a deferred deeplink URI.
     */
    private static final String ATTR_DEEPLINK_PATH = "$deeplink_path";

    private IntentRouter mIntentRouter;
    private Branch mBranch;

    @Override
    public void handleDeeplink(final Intent intent, final AppCompatActivity activity, final DeeplinkListener listener) {
        mBranch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // An error, or a missing or destroyed activity, ends the attempt with a null
                // result.
                if (error != null || activity == null || activity.getSupportFragmentManager().isDestroyed()) {
                    TwLog.i(getClass(), "Could not receive deeplink. Error: " + error);
                    if (listener != null) {
                        listener.onProcessed(null);
                    }
                    return;
                }

                Intent deferredIntent = null;
                try {
                    String deeplinkUri = null;
                    if (referringParams != null && referringParams.has(ATTR_DEEPLINK_PATH)) {
                        deeplinkUri = referringParams.getString(ATTR_DEEPLINK_PATH);
                    }

                    // Bad JSON or URI syntax is logged and leaves deferredIntent null, so the
                    // launching intent is routed instead.
                    deferredIntent = (deeplinkUri != null) ? Intent.parseUri(deeplinkUri, 0) : null;
                } catch (JSONException | URISyntaxException e) {
                    TwLog.e(getClass(), "Could not get Intent from deferred deeplink!", e);
                }

                TwLog.i(getClass(), "Received deeplink: " + referringParams + "\nIntent: " + intent);
                // Runs on the shared thread pool, so routing, which IntentRouter documents as
                // background-safe, stays off the main thread.
                new RouteIntentAsync(mIntentRouter, deferredIntent == null ? intent : deferredIntent, activity, listener)
                        .executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new Void[0]);

            }
        }, activity.getIntent().getData(), activity);
    }

    @Override
    public void initialize(Context context) {
        mIntentRouter = new UriPathIntentRouter();
        mBranch = Branch.getInstance(context.getApplicationContext(), context.getString(R.string
                .branch_deeplinking_production_api_key));
    }
}
