// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.map;

public class SKBoundingBox {
    private final double mTopLeftLatitude;
    private final double mTopLeftLongitude;
    private final double mBottomRightLatitude;
    private final double mBottomRightLongitude;

    public SKBoundingBox(double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude,
            double bottomRightLongitude) {
        mTopLeftLatitude = topLeftLatitude;
        mTopLeftLongitude = topLeftLongitude;
        mBottomRightLatitude = bottomRightLatitude;
        mBottomRightLongitude = bottomRightLongitude;
    }

    public double getTopLeftLatitude() {
        return mTopLeftLatitude;
    }

    public double getTopLeftLongitude() {
        return mTopLeftLongitude;
    }

    public double getBottomRightLatitude() {
        return mBottomRightLatitude;
    }

    public double getBottomRightLongitude() {
        return mBottomRightLongitude;
    }
}
