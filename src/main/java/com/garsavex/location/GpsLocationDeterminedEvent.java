package com.garsavex.location;

import android.location.Location;

/**
 * Class GpsLocationDeterminedEvent - used to propagate a new user location object
 * to its observers. The location may be null.
 */
public class GpsLocationDeterminedEvent {
    /**
     * May be null; observers must check before use.
     */
    private Location mLocation;


    public GpsLocationDeterminedEvent(Location location) {
        this.mLocation = location;
    }


    public Location getLocation() {
        return mLocation;
    }

}
