// Stand-in for the vector map SDK (not served).
package com.zentatec.ngx.routing;

public class SKRouteInfo {
    private final int mRouteId;
    private final int mEstimatedTime;

    public SKRouteInfo(int routeId, int estimatedTime) {
        mRouteId = routeId;
        mEstimatedTime = estimatedTime;
    }

    public int getRouteID() {
        return mRouteId;
    }

    /** In seconds. */
    public int getEstimatedTime() {
        return mEstimatedTime;
    }
}
