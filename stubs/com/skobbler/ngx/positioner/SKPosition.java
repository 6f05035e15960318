// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.positioner;

import com.skobbler.ngx.SKCoordinate;

public class SKPosition {
    private final SKCoordinate mCoordinate;

    public SKPosition(SKCoordinate coordinate) {
        mCoordinate = coordinate;
    }

    public SKCoordinate getCoordinate() {
        return mCoordinate;
    }
}
