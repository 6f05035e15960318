// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;

public class SKViaPoint {
    private final SKCoordinate mPosition;

    /**
     * This stub drops uniqueId, which the SDK keeps.
     */
    public SKViaPoint(int uniqueId, SKCoordinate position) {
        mPosition = position;
    }

    public SKCoordinate getPosition() {
        return mPosition;
    }
}
