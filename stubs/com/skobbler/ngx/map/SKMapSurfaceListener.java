// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.map;

import android.graphics.Bitmap;

public interface SKMapSurfaceListener {
    void onSurfaceCreated(SKMapViewHolder mapHolder);

    void onActionPan();

    void onActionZoom();

    void onMapRegionChanged(SKCoordinateRegion region);

    void onMapRegionChangeStarted(SKCoordinateRegion region);

    void onMapRegionChangeEnded(SKCoordinateRegion region);

    void onDoubleTap(SKScreenPoint point);

    void onSingleTap(SKScreenPoint point);

    void onRotateMap();

    void onLongPress(SKScreenPoint point);

    void onInternetConnectionNeeded();

    void onMapActionDown(SKScreenPoint point);

    void onMapActionUp(SKScreenPoint point);

    void onMapPOISelected(SKMapPOI mapPOI);

    void onAnnotationSelected(SKAnnotation annotation);

    void onCustomPOISelected(SKMapCustomPOI customPoi);

    void onCompassSelected();

    void onCurrentPositionSelected();

    void onObjectSelected(int id);

    void onInternationalisationCalled(int result);

    void onBoundingBoxImageRendered(int id);

    void onGLInitializationError(String message);

    void onScreenshotReady(Bitmap screenshot);

    void onPOIClusterSelected(SKPOICluster poiCluster);
}
