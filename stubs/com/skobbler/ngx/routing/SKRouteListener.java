// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.routing;

public interface SKRouteListener {
    /**
     * The SDK's enum holds many more codes.
     */
    enum SKRoutingErrorCode { ROUTE_CANNOT_BE_CALCULATED }

    void onRouteCalculationCompleted(SKRouteInfo routeInfo);

    void onRouteCalculationFailed(SKRoutingErrorCode errorCode);

    void onAllRoutesCompleted();

    void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer answer);

    void onOnlineRouteComputationHanging(int status);
}
