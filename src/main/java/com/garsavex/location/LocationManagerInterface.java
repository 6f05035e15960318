package com.garsavex.location;

import android.content.Context;
import android.location.Location;

/**
 * Interface LocationManagerInterface - definition of public methods of the LocationManager
 * Interface mainly used for test purposes.
 */
public interface LocationManagerInterface {

    /**
     * Implemented by LocationManager and by test doubles; callers should depend on this interface
     * to allow mocking.
     */
    void initialize(Context context);

    Location getLastKnownLocation();

    void setMockLocation(Location location);

    boolean areLocationServicesEnabled();

    boolean isGpsProviderEnabled();

    boolean isGpsLocation(Location location);

    void addListener(BestAvailableLocationListener listener);

    void removeListener(BestAvailableLocationListener listener);

}
