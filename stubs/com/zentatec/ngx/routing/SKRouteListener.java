// Stand-in for the vector map SDK (not served).
package com.zentatec.ngx.routing;

public interface SKRouteListener {
    enum SKRoutingErrorCode { NO_ROUTING_ENGINE }

    void onRouteCalculationCompleted(SKRouteInfo routeInfo);

    void onRouteCalculationFailed(SKRoutingErrorCode errorCode);

    void onAllRoutesCompleted();

    void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer answer);

    void onOnlineRouteComputationHanging(int status);
}
