// Stand-in for the Facebook SDK's AppEventsLogger (the Facebook analyzer is off,
// facebook_analytics_enabled): nothing is sent.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Context context, String applicationId) {
    }

    public static void deactivateApp(Context context, String applicationId) {
    }
}
