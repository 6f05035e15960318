// Stand-in for the vector map SDK (not served): a plain view that draws no map. It keeps the
// centre, zoom level, annotations, lines, heading and real reach handed in and hands them back,
// converts between coordinates and screen points with the Web Mercator projection (256 pixel
// tiles), and reports a tap (on the nearest annotation within 24 dp, else on the map) and a long
// press to the map's listener.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.realreach.SKRealReachListener;
import com.skobbler.ngx.map.realreach.SKRealReachSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SKMapSurfaceView extends View {
    public enum SKOrientationIndicatorType { CUSTOM_IMAGE }

    private static final double TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double METERS_PER_DEGREE_LATITUDE = 111320;
    private static final float MAX_ZOOM_LEVEL = 19;
    private static final float TAP_RADIUS_DP = 24;

    private final SKMapSettings mMapSettings = new SKMapSettings();
    private final Map<Integer, SKAnnotation> mAnnotations = new LinkedHashMap<>();
    private final Set<SKPolyline> mPolylines = new LinkedHashSet<>();
    private SKCoordinate mCenter = new SKCoordinate(0, 0);
    private float mZoomLevel = 1;
    private SKRealReachSettings mRealReachSettings;
    private SKRealReachListener mRealReachListener;
    private double mHeading;
    SKMapSurfaceListener mMapSurfaceListener;
    private final GestureDetector mGestures;

    public SKMapSurfaceView(Context context) {
        super(context);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                SKScreenPoint point = new SKScreenPoint(event.getX(), event.getY());
                SKAnnotation annotation = annotationAt(point);
                if (mMapSurfaceListener != null && annotation != null) {
                    mMapSurfaceListener.onAnnotationSelected(annotation);
                } else if (mMapSurfaceListener != null) {
                    mMapSurfaceListener.onSingleTap(point);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                if (mMapSurfaceListener != null) {
                    mMapSurfaceListener.onLongPress(new SKScreenPoint(event.getX(), event.getY()));
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event);
    }

    /** The annotation nearest to the point within the tap radius, or null. */
    private SKAnnotation annotationAt(SKScreenPoint point) {
        SKAnnotation nearest = null;
        double nearestDistance = TAP_RADIUS_DP * getResources().getDisplayMetrics().density;
        for (SKAnnotation annotation : mAnnotations.values()) {
            SKScreenPoint at = coordinateToPoint(annotation.getLocation());
            double distance = Math.hypot(at.getX() - point.getX(), at.getY() - point.getY());
            if (distance <= nearestDistance) {
                nearest = annotation;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /** The annotations on the map, in the order they were added or brought to the front. */
    public List<SKAnnotation> getAnnotations() {
        return new ArrayList<>(mAnnotations.values());
    }

    /** The lines on the map, in the order they were added. */
    public List<SKPolyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    /** The last heading reported, in degrees. */
    public double getHeading() {
        return mHeading;
    }

    public SKMapSettings getMapSettings() {
        return mMapSettings;
    }

    /**
     * The animation settings are ignored here, so no pin drop ever plays; the SDK animates the
     * newly added annotation with them.
     */
    public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animationSettings) {
        mAnnotations.put(annotation.getUniqueID(), annotation);
    }

    public void updateAnnotation(SKAnnotation annotation) {
        mAnnotations.put(annotation.getUniqueID(), annotation);
    }

    public void deleteAnnotation(int uniqueId) {
        mAnnotations.remove(uniqueId);
    }

    public void bringToFrontAnnotationWithID(int uniqueId) {
        SKAnnotation annotation = mAnnotations.remove(uniqueId);
        if (annotation != null) {
            mAnnotations.put(uniqueId, annotation);
        }
    }

    public void deleteAllAnnotationsAndCustomPOIs() {
        mAnnotations.clear();
    }

    public void addPolyline(SKPolyline polyline) {
        mPolylines.add(polyline);
    }

    public void clearAllOverlays() {
        mPolylines.clear();
    }

    public void setRealReachListener(SKRealReachListener listener) {
        mRealReachListener = listener;
    }

    public void displayRealReachWithSettings(SKRealReachSettings settings) {
        mRealReachSettings = settings;
        if (mRealReachListener != null) {
            mRealReachListener.onRealReachCalculationCompleted(getRealReachBoundingBox());
        }
    }

    public void clearRealReachDisplay() {
        mRealReachSettings = null;
    }

    /** The box around the real reach range (in metres) from its location, null while none is shown. */
    public SKBoundingBox getRealReachBoundingBox() {
        if (mRealReachSettings == null || mRealReachSettings.getLocation() == null) {
            return null;
        }
        SKCoordinate location = mRealReachSettings.getLocation();
        double latitudeSpan = mRealReachSettings.getRange() / METERS_PER_DEGREE_LATITUDE;
        double longitudeSpan = latitudeSpan / Math.cos(Math.toRadians(location.getLatitude()));
        return new SKBoundingBox(location.getLatitude() + latitudeSpan, location.getLongitude() - longitudeSpan,
                location.getLatitude() - latitudeSpan, location.getLongitude() + longitudeSpan);
    }

    public SKCoordinate getMapCenter() {
        return new SKCoordinate(mCenter.getLongitude(), mCenter.getLatitude());
    }

    public void centerMapOnPosition(SKCoordinate position) {
        mCenter = new SKCoordinate(position.getLongitude(), position.getLatitude());
    }

    /**
     * This moves at once and ignores the duration, where the SDK animates the move over
     * durationMillis; setZoomSmooth below does the same with the zoom.
     */
    public void centerMapOnPositionSmooth(SKCoordinate position, int durationMillis) {
        centerMapOnPosition(position);
    }

    public float getZoomLevel() {
        return mZoomLevel;
    }

    public void setZoom(float zoomLevel) {
        mZoomLevel = zoomLevel;
    }

    public void setZoomSmooth(float zoomLevel, int durationMillis) {
        setZoom(zoomLevel);
    }

    public SKCoordinateRegion getCurrentMapRegion() {
        return new SKCoordinateRegion(getMapCenter(), mZoomLevel);
    }

    public SKBoundingBox getBoundingBoxForRegion(SKCoordinateRegion region) {
        double scale = worldSize(region.mZoomLevel);
        double centerX = x(region.mCenter.getLongitude());
        double centerY = y(region.mCenter.getLatitude());
        double halfWidth = surfaceWidth() / 2.0 / scale;
        double halfHeight = surfaceHeight() / 2.0 / scale;
        return new SKBoundingBox(latitude(centerY - halfHeight), longitude(centerX - halfWidth),
                latitude(centerY + halfHeight), longitude(centerX + halfWidth));
    }

    /** Centres the box and zooms in as far as it fits inside the padding, at most to level 19. */
    public void fitBoundingBox(SKBoundingBox boundingBox, int paddingX, int paddingY) {
        double left = x(boundingBox.getTopLeftLongitude());
        double right = x(boundingBox.getBottomRightLongitude());
        double top = y(boundingBox.getTopLeftLatitude());
        double bottom = y(boundingBox.getBottomRightLatitude());
        mCenter = new SKCoordinate(longitude((left + right) / 2), latitude((top + bottom) / 2));
        double scale = Math.min(Math.max(surfaceWidth() - 2 * paddingX, 1) / Math.abs(right - left),
                Math.max(surfaceHeight() - 2 * paddingY, 1) / Math.abs(bottom - top));
        mZoomLevel = (float) Math.min(MAX_ZOOM_LEVEL, Math.log(scale / TILE_SIZE) / Math.log(2));
    }

    public SKScreenPoint coordinateToPoint(SKCoordinate coordinate) {
        double scale = worldSize(mZoomLevel);
        return new SKScreenPoint(
                (float) (surfaceWidth() / 2.0 + (x(coordinate.getLongitude()) - x(mCenter.getLongitude())) * scale),
                (float) (surfaceHeight() / 2.0 + (y(coordinate.getLatitude()) - y(mCenter.getLatitude())) * scale));
    }

    public SKCoordinate pointToCoordinate(SKScreenPoint point) {
        double scale = worldSize(mZoomLevel);
        return new SKCoordinate(
                longitude(x(mCenter.getLongitude()) + (point.getX() - surfaceWidth() / 2.0) / scale),
                latitude(y(mCenter.getLatitude()) + (point.getY() - surfaceHeight() / 2.0) / scale));
    }

    /**
     * The four rotation calls do nothing here, and reportNewHeading only stores the value; the
     * SDK's map view turns its map with them.
     */
    public void rotateTheMapToNorth() {
    }

    public void rotateTheMapToNorthSmooth(int durationMillis) {
    }

    public void rotateMapWithAngle(float angle) {
    }

    public void rotateMapWithAngleSmooth(float angle, int durationMillis) {
    }

    public void reportNewHeading(double heading) {
        mHeading = heading;
    }

    /**
     * This ignores all its arguments here; the SDK takes the position as the current one and, when
     * center is true, centres the map on it.
     */
    public void setPositionAsCurrent(SKCoordinate position, float accuracy, boolean center) {
    }

    private int surfaceWidth() {
        return Math.max(getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels, 1);
    }

    private int surfaceHeight() {
        return Math.max(getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels, 1);
    }

    private static double worldSize(float zoomLevel) {
        return TILE_SIZE * Math.pow(2, zoomLevel);
    }

    /** Longitude to the x of a world of width 1. */
    private static double x(double longitude) {
        return (Math.max(-180, Math.min(180, longitude)) + 180) / 360;
    }

    /** Latitude to the y of a world of height 1 (north at 0). */
    private static double y(double latitude) {
        double radians = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2;
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
