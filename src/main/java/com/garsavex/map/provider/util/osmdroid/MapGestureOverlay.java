/*
 * Turns a confirmed single tap on an osmdroid map into a callback. The tap's screen pixels are
 * projected to a geographic point and passed, together with the pixels, to the listener given at
 * construction. The overlay draws nothing itself.
 */
package com.garsavex.map.provider.util.osmdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.garsavex.map.provider.MapProvider;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapGestureOverlay extends Overlay {

    private MapProvider.MapViewEventListener mListener;


    public MapGestureOverlay(final Context context, MapProvider.MapViewEventListener listener) {
        super(context);

        mListener = listener;
    }


    @Override
    protected void draw(Canvas c, MapView osmv, boolean shadow) {
    }


    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {

        if (mListener != null) {

            float x = e.getX();
            float y = e.getY();
            MapView.Projection projection = mapView.getProjection();

            // fromPixels returns the library's point interface, and the cast expects a GeoPoint;
            // latitude and longitude are then passed on in microdegrees (E6).
            GeoPoint geoPoint = (GeoPoint) projection.fromPixels(x, y);

            mListener.onMapTapped(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6(), x, y);

            // Returning true consumes the tap, so later overlays do not get it; with no listener
            // the tap is left for them.
            return true;
        } else {
            return false;
        }
    }
}
