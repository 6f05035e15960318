// Stand-in for the Fabric SDK (not served): with() only records that the kits were set up.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile boolean sInitialized;

    /**
     * Returns nothing, unlike Fabric.with, which returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
