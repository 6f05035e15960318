// Stand-in for the RenderScript support library (not served): forwards to the platform
// android.renderscript classes of the same names.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    public static final int USAGE_GRAPHICS_TEXTURE = android.renderscript.Allocation.USAGE_GRAPHICS_TEXTURE;

    /**
     * Only MIPMAP_NONE exists in this stub, unlike the support library, which also offers
     * MIPMAP_FULL and MIPMAP_ON_SYNC_TO_TEXTURE.
     */
    public enum MipmapControl {
        MIPMAP_NONE(android.renderscript.Allocation.MipmapControl.MIPMAP_NONE);

        final android.renderscript.Allocation.MipmapControl mPlatform;

        MipmapControl(android.renderscript.Allocation.MipmapControl platform) {
            mPlatform = platform;
        }
    }

    final android.renderscript.Allocation mPlatform;

    private Allocation(android.renderscript.Allocation platform) {
        mPlatform = platform;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        return new Allocation(android.renderscript.Allocation.createFromBitmap(rs.mPlatform, bitmap, mips.mPlatform, usage));
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(android.renderscript.Allocation.createFromBitmap(rs.mPlatform, bitmap));
    }

    public void copyTo(Bitmap bitmap) {
        mPlatform.copyTo(bitmap);
    }
}
