// Stand-in for the vector map SDK (not served): a marker with an id, a location and the view it is shown with.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKAnnotation {
    private final int mUniqueId;
    private SKCoordinate mLocation = new SKCoordinate(0, 0);
    private SKAnnotationView mAnnotationView;

    public SKAnnotation(int uniqueId) {
        mUniqueId = uniqueId;
    }

    public int getUniqueID() {
        return mUniqueId;
    }

    public SKCoordinate getLocation() {
        return mLocation;
    }

    public void setLocation(SKCoordinate location) {
        mLocation = location;
    }

    /**
     * This is ignored here; in the SDK the annotation is hidden below this zoom level.
     */
    public void setMininumZoomLevel(int zoomLevel) {
    }

    public SKAnnotationView getAnnotationView() {
        return mAnnotationView;
    }

    public void setAnnotationView(SKAnnotationView annotationView) {
        mAnnotationView = annotationView;
    }

    public void setOffset(SKScreenPoint offset) {
    }
}
