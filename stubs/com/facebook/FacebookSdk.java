// Stand-in for the Facebook SDK's FacebookSdk (facebook-android-sdk 4.26.0 asks Facebook's servers
// for its app settings as it initialises): it sets nothing up and reaches no host.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean sInitialized;

    private FacebookSdk() {
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        sInitialized = true;
    }
}
