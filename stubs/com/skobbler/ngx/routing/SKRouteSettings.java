// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

public class SKRouteSettings {
    public enum SKRouteMode {
        CAR_SHORTEST, CAR_FASTEST, EFFICIENT, PEDESTRIAN, BICYCLE_FASTEST, BICYCLE_SHORTEST, BICYCLE_QUIETEST
    }

    private SKCoordinate mStart;
    private SKCoordinate mDestination;
    private List<SKViaPoint> mViaPoints = new ArrayList<>();
    private SKRouteMode mRouteMode;

    public SKCoordinate getStartCoordinate() {
        return mStart;
    }

    public void setStartCoordinate(SKCoordinate start) {
        mStart = start;
    }

    public SKCoordinate getDestinationCoordinate() {
        return mDestination;
    }

    public void setDestinationCoordinate(SKCoordinate destination) {
        mDestination = destination;
    }

    public List<SKViaPoint> getViaPoints() {
        return mViaPoints;
    }

    public void setViaPoints(List<SKViaPoint> viaPoints) {
        mViaPoints = viaPoints;
    }

    public SKRouteMode getRouteMode() {
        return mRouteMode;
    }

    public void setRouteMode(SKRouteMode routeMode) {
        mRouteMode = routeMode;
    }

    /**
     * The requested route count is discarded in this stub, while the SDK's setter sets how many
     * alternative routes get calculated.
     */
    public void setNoOfRoutes(int numberOfRoutes) {
    }
}
