// Stand-in for the vector map SDK (not served).
package com.zentatec.ngx.routing;

import com.zentatec.ngx.SKCoordinate;

import java.util.List;

public class SKRouteSettings {
    public enum SKRouteMode {
        CAR_SHORTEST, CAR_FASTEST, EFFICIENT, PEDESTRIAN, BICYCLE_FASTEST, BICYCLE_SHORTEST, BICYCLE_QUIETEST
    }

    public void setStartCoordinate(SKCoordinate start) {
    }

    public void setDestinationCoordinate(SKCoordinate destination) {
    }

    public void setViaPoints(List<SKViaPoint> viaPoints) {
    }

    public void setRouteMode(SKRouteMode routeMode) {
    }

    public void setNoOfRoutes(int numberOfRoutes) {
    }
}
