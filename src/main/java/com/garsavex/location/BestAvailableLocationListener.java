package com.garsavex.location;

import android.location.Location;

/**
 * Interface BestAvailableLocationListener - this interface offers a listener
 * which can be called when a more accurate location fix is determined.
 */
public interface BestAvailableLocationListener {

    /**
     * The method will be called whenever a new user location was determined.
     *
     * @param location  determined user location
     */
    void onLocationChanged(Location location);

}
