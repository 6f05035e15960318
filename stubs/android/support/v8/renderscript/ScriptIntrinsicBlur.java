// Stand-in for the RenderScript support library (not served): forwards to the platform
// android.renderscript classes of the same names.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private final android.renderscript.ScriptIntrinsicBlur mPlatform;

    private ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur platform) {
        mPlatform = platform;
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur.create(rs.mPlatform, element.mPlatform));
    }

    public void setRadius(float radius) {
        mPlatform.setRadius(radius);
    }

    public void setInput(Allocation input) {
        mPlatform.setInput(input.mPlatform);
    }

    public void forEach(Allocation output) {
        mPlatform.forEach(output.mPlatform);
    }
}
