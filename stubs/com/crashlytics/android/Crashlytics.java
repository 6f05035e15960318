// Stand-in for the Crashlytics crash reporter (not served): nothing is reported.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static class Builder {
        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
