// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.routing;

public class SKRouteInfo {
    private final int mRouteId;
    private final int mDistance;
    private final int mEstimatedTime;

    public SKRouteInfo(int routeId, int distance, int estimatedTime) {
        mRouteId = routeId;
        mDistance = distance;
        mEstimatedTime = estimatedTime;
    }

    public int getRouteID() {
        return mRouteId;
    }

    /** In metres. */
    public int getDistance() {
        return mDistance;
    }

    /** In seconds. */
    public int getEstimatedTime() {
        return mEstimatedTime;
    }
}
