// Stand-in for the RenderScript support library (not served): forwards to the platform
// android.renderscript classes of the same names.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    final android.renderscript.RenderScript mPlatform;

    private RenderScript(android.renderscript.RenderScript platform) {
        mPlatform = platform;
    }

    /** Throws an IllegalStateException where the platform has no RenderScript. */
    public static RenderScript create(Context context) {
        android.renderscript.RenderScript platform = null;
        try {
            platform = android.renderscript.RenderScript.create(context);
        } catch (Throwable e) {
            throw new IllegalStateException("RenderScript is not available", e);
        }
        if (platform == null) {
            throw new IllegalStateException("RenderScript is not available");
        }
        return new RenderScript(platform);
    }
}
