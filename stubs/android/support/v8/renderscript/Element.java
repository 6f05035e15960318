// Stand-in for the RenderScript support library (not served): forwards to the platform
// android.renderscript classes of the same names.
package android.support.v8.renderscript;

public class Element {
    final android.renderscript.Element mPlatform;

    private Element(android.renderscript.Element platform) {
        mPlatform = platform;
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(android.renderscript.Element.U8_4(rs.mPlatform));
    }
}
