// Stand-in for the G+J EMS mobile ad SDK (not served).
package de.guj.ems.mobile.sdk.util;

import android.content.Context;

public final class SdkUtil {
    private SdkUtil() {
    }

    public static void setContext(Context context) {
    }
}
