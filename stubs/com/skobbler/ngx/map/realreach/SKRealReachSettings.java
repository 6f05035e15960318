// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.map.realreach;

import com.skobbler.ngx.SKCoordinate;

public class SKRealReachSettings {
    public enum SKRealReachMeasurementUnit { METER }

    public enum SKRealReachVehicleType { PEDESTRIAN }

    private SKCoordinate mLocation;
    private float mRange;

    public SKCoordinate getLocation() {
        return mLocation;
    }

    public void setLocation(SKCoordinate location) {
        mLocation = location;
    }

    /** In the measurement unit (only metres here). */
    public float getRange() {
        return mRange;
    }

    public void setRange(float range) {
        mRange = range;
    }

    /**
     * Unit and transport mode are ignored here, so the range is always read as metres.
     */
    public void setMeasurementUnit(SKRealReachMeasurementUnit unit) {
    }

    public void setTransportMode(SKRealReachVehicleType vehicleType) {
    }
}
