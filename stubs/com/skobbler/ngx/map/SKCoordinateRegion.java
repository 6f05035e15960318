// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKCoordinateRegion {
    final SKCoordinate mCenter;
    float mZoomLevel;

    public SKCoordinateRegion(SKCoordinate center, float zoomLevel) {
        mCenter = center;
        mZoomLevel = zoomLevel;
    }

    public void setZoomLevel(float zoomLevel) {
        mZoomLevel = zoomLevel;
    }
}
