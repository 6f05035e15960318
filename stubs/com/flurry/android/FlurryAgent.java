// Stand-in for the Flurry analytics SDK (the served 12.x lacks onStartSession(Context, String),
// onPageView() and setUseHttps): nothing is sent.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onPageView() {
    }

    public static void setUseHttps(boolean useHttps) {
    }

    public static void setUserId(String userId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
