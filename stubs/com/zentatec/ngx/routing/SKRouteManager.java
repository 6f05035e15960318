// Stand-in for the vector map SDK (not served): there is no routing engine, so every
// calculation fails (reported on the main thread) and no route has coordinates.
package com.zentatec.ngx.routing;

import android.os.Handler;
import android.os.Looper;

import com.zentatec.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

public class SKRouteManager {
    private static final SKRouteManager INSTANCE = new SKRouteManager();

    private volatile SKRouteListener mListener;

    public static SKRouteManager getInstance() {
        return INSTANCE;
    }

    public void setRouteListener(SKRouteListener listener) {
        mListener = listener;
    }

    public void calculateRoute(SKRouteSettings settings) {
        final SKRouteListener listener = mListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onRouteCalculationFailed(SKRouteListener.SKRoutingErrorCode.NO_ROUTING_ENGINE);
                }
            });
        }
    }

    public List<SKCoordinate> getCoordinatesForRoute(int routeId) {
        return new ArrayList<>();
    }

    public void clearCurrentRoute() {
    }

    public void clearAllRoutesFromCache() {
    }
}
