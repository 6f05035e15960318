// Stand-in for the vector map SDK (not served): there is no engine to report positions to.
package com.zentatec.ngx.positioner;

public class SKPositionerManager {
    private static final SKPositionerManager INSTANCE = new SKPositionerManager();

    public static SKPositionerManager getInstance() {
        return INSTANCE;
    }

    public void reportNewGPSPosition(SKPosition position) {
    }
}
