// Stand-in for the vector map SDK (not served): there is no routing engine and no road data, so a
// route is the straight line from the start through the via points to the destination. Its
// distance is the length of that line, its time that length at a plain speed for the route mode.
// A route without start, destination or mode, or with the start on the destination, can't be made:
// the calculation fails. Results are reported on the main thread.
package com.skobbler.ngx.routing;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SKRouteManager {
    private static final SKRouteManager INSTANCE = new SKRouteManager();

    private static final double WALKING_METRES_PER_SECOND = 5 / 3.6;
    private static final double CYCLING_METRES_PER_SECOND = 15 / 3.6;
    private static final double DRIVING_METRES_PER_SECOND = 50 / 3.6;

    private volatile SKRouteListener mListener;
    private final Map<Integer, List<SKCoordinate>> mRoutes = new HashMap<>();
    private int mLastRouteId;

    public static SKRouteManager getInstance() {
        return INSTANCE;
    }

    public void setRouteListener(SKRouteListener listener) {
        mListener = listener;
    }

    public void calculateRoute(SKRouteSettings settings) {
        final SKRouteListener listener = mListener;
        final List<SKCoordinate> line = new ArrayList<>();
        line.add(settings.getStartCoordinate());
        if (settings.getViaPoints() != null) {
            for (SKViaPoint viaPoint : settings.getViaPoints()) {
                line.add(viaPoint.getPosition());
            }
        }
        line.add(settings.getDestinationCoordinate());
        final SKRouteInfo routeInfo = route(line, settings.getRouteMode());
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (routeInfo == null) {
                        listener.onRouteCalculationFailed(SKRouteListener.SKRoutingErrorCode.ROUTE_CANNOT_BE_CALCULATED);
                    } else {
                        listener.onRouteCalculationCompleted(routeInfo);
                        listener.onAllRoutesCompleted();
                    }
                }
            });
        }
    }

    /** Keeps the line as a new route and describes it, or null when it can't be made. */
    private synchronized SKRouteInfo route(List<SKCoordinate> line, SKRouteSettings.SKRouteMode mode) {
        SKCoordinate start = line.get(0);
        SKCoordinate destination = line.get(line.size() - 1);
        if (start == null || destination == null || mode == null || line.contains(null)
                || (start.getLatitude() == destination.getLatitude() && start.getLongitude() == destination.getLongitude())) {
            return null;
        }
        double metres = 0;
        float[] result = new float[1];
        for (int i = 1; i < line.size(); i++) {
            Location.distanceBetween(line.get(i - 1).getLatitude(), line.get(i - 1).getLongitude(),
                    line.get(i).getLatitude(), line.get(i).getLongitude(), result);
            metres += result[0];
        }
        mRoutes.put(++mLastRouteId, line);
        return new SKRouteInfo(mLastRouteId, (int) Math.round(metres), (int) Math.round(metres / speed(mode)));
    }

    private static double speed(SKRouteSettings.SKRouteMode mode) {
        switch (mode) {
            case PEDESTRIAN:
                return WALKING_METRES_PER_SECOND;
            case BICYCLE_FASTEST:
            case BICYCLE_SHORTEST:
            case BICYCLE_QUIETEST:
                return CYCLING_METRES_PER_SECOND;
            default:
                return DRIVING_METRES_PER_SECOND;
        }
    }

    /** The route's line, start to destination; empty for a route not (or no longer) kept. */
    public synchronized List<SKCoordinate> getCoordinatesForRoute(int routeId) {
        List<SKCoordinate> line = mRoutes.get(routeId);
        return line == null ? new ArrayList<SKCoordinate>() : new ArrayList<>(line);
    }

    /**
     * This does nothing here, so kept lines stay until clearAllRoutesFromCache; the SDK removes
     * the current route from its map.
     */
    public void clearCurrentRoute() {
    }

    public synchronized void clearAllRoutesFromCache() {
        mRoutes.clear();
    }
}
