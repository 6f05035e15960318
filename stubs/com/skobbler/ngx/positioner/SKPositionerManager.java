// Stand-in for the vector map SDK (not served): keeps the last position reported, as the map's
// current position.
package com.skobbler.ngx.positioner;

public class SKPositionerManager {
    private static final SKPositionerManager INSTANCE = new SKPositionerManager();

    private volatile SKPosition mCurrentPosition;

    public static SKPositionerManager getInstance() {
        return INSTANCE;
    }

    public void reportNewGPSPosition(SKPosition position) {
        mCurrentPosition = position;
    }

    /** The last position reported, or null. */
    public SKPosition getCurrentGPSPosition() {
        return mCurrentPosition;
    }
}
