// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.util;

public final class SKLogging {
    private SKLogging() {
    }

    /**
     * Does nothing here, unlike the SDK's logging switch.
     */
    public static void enableLogs(boolean enable) {
    }
}
