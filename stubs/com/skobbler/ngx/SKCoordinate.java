// Stand-in for the vector map SDK (not served): a longitude/latitude pair.
package com.skobbler.ngx;

public class SKCoordinate {
    private double mLongitude;
    private double mLatitude;

    public SKCoordinate(double longitude, double latitude) {
        mLongitude = longitude;
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }
}
