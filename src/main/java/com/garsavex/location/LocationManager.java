package com.garsavex.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class LocationManager - provides convenient method for retrieving the last known
 * position of the user plus listening for location updates. Listening for GPS-/and location
 * updates is only possible if the user granted the corresponding permissions.
 *
 * Call the initialize(context) method when initializing the application context
 * in order to make function calls correctly work.
 *
 * Offers methods for positioning start up related tasks:
 * - checking whether Location Services are enabled/disabled
 * - checking whether RuntimePermissions are granted to the LocationManager
 * - retrieving the last known determined user position
 * - updating the LocationManager when the user granted RuntimePermissions
 * - registering BestAvailableLocationListeners
 *
 */
public class LocationManager
        implements GpsStatus.Listener, LocationManagerInterface {
    /**
     * Also the freshness window: a cached location younger than 2 * 3000 = 6000 ms is returned
     * without querying providers.
     */
    private static final long LOCATION_UPDATE_TIME = 3000L; // ms

    private static final float LOCATION_UPDATE_DISTANCE = 10F; // m

    // garsavex office location in vienna, usable as mocked location
    public static final Location GARSAVEX_OFFICE_LOCATION =  newLocation(48.186825, 16.355263);
    // mocked location is used when simulating online and offline localization
    private Location mMockLocation;

    private volatile boolean mIsListeningForLocation;

    private android.location.LocationManager mLocationManager;

    private Context mApplicationContext;

    /** current location instance, do not access externally! Use getLastKnownLocation() instead! */
    private Location mCurrentLocation;

    /**
     * Copy-on-write so listeners can add or remove themselves while being notified in
     * onLocationChanged.
     */
    private final List<BestAvailableLocationListener> mListeners =
            new CopyOnWriteArrayList<>();

    /**
     * Keyed by provider name so each provider is registered at most once; only accessed without
     * locking.
     */
    private Map<String, LocationUpdateListener> mProviderRegistrations = new HashMap<>();


    // Instance initializer on demand for the singleton pattern
    private static final class LazyHolder {
        private static final LocationManager INSTANCE = new LocationManager();
    }


    public static LocationManager getInstance() {
        return LazyHolder.INSTANCE;
    }


    private LocationManager() {

    }


    /**
     * Initializes the lcoation-manager with an application context.
     * It is needed for listening to and providing observers with new- and changed location
     * information.
     *
     * @param applicationContext    application context for the region on which the
     *                              location-related functionality should be applied to
     */
    public synchronized void initialize(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException(
                    "Cannot initialize the LocationManager on a null context!");
        }
        // Keeps the application context rather than an activity, so the singleton does not hold an
        // activity alive.
        mApplicationContext = applicationContext.getApplicationContext();
        mLocationManager = (android.location.LocationManager)
                mApplicationContext.getSystemService(Context.LOCATION_SERVICE);
        // start listening for GPS status changes if permitted
        listenForLocationIfPermitted();
    }


    /**
     * Retrieves the best available position of the user. The last known position is taken into
     * consideration.
     *
     * @return  user location/position
     */
    public Location getLastKnownLocation() {
        // A mock location overrides everything, including the permission check.
        if (mMockLocation != null) {
            return mMockLocation;
        }
        // Returns null whenever fine-location permission is missing, even if a location was cached
        // earlier.
        if (!listenForLocationIfPermitted()) {
            return null;
        }

        // need to check LocationManager here since it may be still null - if initialize()
        // was not called yet.
        if (mLocationManager == null) {
            return mCurrentLocation;
        }

        // if current location is null or outdated we refresh lastKnownLocation
        if (mCurrentLocation != null && (System.currentTimeMillis() - mCurrentLocation.getTime()
                <= 2*LOCATION_UPDATE_TIME)) {
            return mCurrentLocation;
        }

        try {
            float bestAccuracy = Float.MAX_VALUE;
            long bestTime = Long.MIN_VALUE;

            // compare to last known locations
            List<String> matchingProviders = mLocationManager.getAllProviders();
            for (String provider: matchingProviders) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null) {
                    float accuracy = location.getAccuracy();
                    long time = location.getTime();
                    // Comparing against 3000 treats a fix time of at most 3 seconds after the
                    // epoch as unset; such fixes are only used when no timed fix has been seen,
                    // picking the newest.
                    if (time > LOCATION_UPDATE_TIME && accuracy < bestAccuracy) {
                        mCurrentLocation = location;
                        bestAccuracy = accuracy;
                        bestTime = time;
                    } else if (time < LOCATION_UPDATE_TIME && bestAccuracy == Float.MAX_VALUE
                            && time > bestTime) {
                        mCurrentLocation = location;
                        bestTime = time;
                    }
                }
            }

        } catch (Exception e) {
            TwLog.e(getClass(), "Could not determine location!", e);
        }
        return mCurrentLocation;
    }


    /**
     * Set (mock) garsavex location for simulating the online and offline behavior of the app.
     * E.g. offline behavior can be simulated by setting a location out of Vienna and only
     * displaying guides which are downloaded.
     *
     * @param location  new mock location
     */
    public void setMockLocation(Location location) {
        mMockLocation = location;
    }


    /**
     * Just checks whether a location permission has been granted or not.
     *
     * @return  false if permission has been revoked.
     */
    public boolean hasLocationPermission() {
        // Throws if initialize() was not called, since the context is still null.
        return ContextCompat.checkSelfPermission(mApplicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Checks whether Location Services are enabled for garsavex.
     *
     * @return  true if Location Services are enabled, false otherwise
     */
    public boolean areLocationServicesEnabled() {
        boolean isEnabled = false;
        if (mLocationManager != null) {
            List<String> enabledProviders = mLocationManager.getProviders(true);
            // Only the passive provider enabled counts as disabled, because passive gets no fixes
            // on its own.
            isEnabled = !enabledProviders.contains("null")
                    && !(enabledProviders.size() == 1
                    && enabledProviders.get(0).equals("passive"));
        }
        return isEnabled;
    }


    /**
     * Check whether the GPS location provider is enabled and thus GPS-location
     * positioning is possible.
     *
     * @return  true if GPS provider is enabled, false otherwise
     */
    public boolean isGpsProviderEnabled() {
        boolean isGpsProviderEnabled;
        List<String> enabledProviders = (mLocationManager == null) ? null :
                mLocationManager.getProviders(true);
        isGpsProviderEnabled = enabledProviders != null
                && enabledProviders.contains(android.location.LocationManager.GPS_PROVIDER);
        return isGpsProviderEnabled;
    }


    /**
     * Retrieve boolean value specifying whether user's location is located inside the given
     * {@link Guide}.
     *
     * @param guide  selected guide
     * @return  returns true if user's location is inside selected guide, otherwise false
     */
    public boolean isUserLocationInGuide(Guide guide) {
        if (mCurrentLocation != null) {
            float distanceToGarsaVexOffice = mCurrentLocation.distanceTo(guide.getAndroidLocation());
            // Within 40000 metres of the guide's location counts as inside; uses the cached
            // location without refreshing it.
            return distanceToGarsaVexOffice <= 40000;
        } else {
            return false;
        }
    }


    @Override
    public boolean isGpsLocation(Location location) {
        return android.location.LocationManager.GPS_PROVIDER.equals(location.getProvider());
    }


    private synchronized boolean listenForLocationIfPermitted() {
        if (!hasLocationPermission()) {
            return false;
        }

        // Adds the GNSS/GPS status listener only once; later calls just confirm permission.
        if (!mIsListeningForLocation) {
            // listen for gps status changes to register the best provider (GnssStatus from SDK 24,
            // on the main looper as callers may have none; SDK 31 and later refuse GpsStatus)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mLocationManager.registerGnssStatusCallback(new GnssStatus.Callback() {
                    @Override
                    public void onStarted() {
                        onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
                    }
                }, new Handler(Looper.getMainLooper()));
            } else {
                mLocationManager.addGpsStatusListener(this);
            }
        }
        mIsListeningForLocation = true;
        return true;
    }


    private boolean registerAtAvailableProviders() {
        // Providers are only registered while someone is listening, matching the unregistration in
        // removeListener.
        if (mLocationManager == null || mListeners.isEmpty()) {
            return false;
        }
        Criteria criteria = new Criteria();
        // Asks for both a coarse and a fine provider; when both criteria yield the same provider,
        // the registration map prevents a second request.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // actively registers at first location provider
        registerAtProvider(criteria);

        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // actively registers at second location provider
        registerAtProvider(criteria);

        return true;
    }

    private void registerAtProvider(Criteria criteria) {
        String bestPositionProvider = mLocationManager.getBestProvider(criteria, true);
        if (bestPositionProvider != null
                && mProviderRegistrations.get(bestPositionProvider) == null) {
            TwLog.i(getClass(), "registering at location provider " + bestPositionProvider);
            LocationUpdateListener updateListener =
                    new LocationUpdateListener(bestPositionProvider);

            // request location updates from location provider if permitted
            if (hasLocationPermission()) {
                mLocationManager.requestLocationUpdates(bestPositionProvider,
                        LOCATION_UPDATE_TIME, LOCATION_UPDATE_DISTANCE, updateListener);
                mProviderRegistrations.put(bestPositionProvider, updateListener);
                // May set the cached location to null when the provider has no last fix yet.
                mCurrentLocation = mLocationManager.getLastKnownLocation(bestPositionProvider);
            }
        }
    }


    private void unregisterAllListeners() {
        // unregister all listeners if permitted
        if (ContextCompat.checkSelfPermission(
                mApplicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Collection<LocationUpdateListener> listenerCollection
                    = mProviderRegistrations.values();
            for (LocationUpdateListener listener: listenerCollection) {
                mLocationManager.removeUpdates(listener);
                TwLog.i(getClass(), "unregistered from location provider " + listener);
            }
            // Clears only when permission is granted; otherwise registrations stay recorded and
            // will not be re-requested.
            mProviderRegistrations.clear();
        }
    }


    /**
     * Add {@link BestAvailableLocationListener} which will be notified of
     * new user locations. The listener is also registered at available location providers
     * (GPS_PROVIDER/NETWORK_PROVIDER) and stopped to receive any updates if all listeners
     * are removed again.
     * If the correct RuntimePermissions have not been granted (after using the
     * DialogManager#LocationRequiredDialog, the listener will not be added to the list of
     * listeners.
     *
     * @param listener  listener which is notified of user locations
     */
    @Override
    public void addListener(BestAvailableLocationListener listener) {
        // Duplicate listeners are ignored so each gets one callback per update.
        if (!listenForLocationIfPermitted() || mListeners.contains(listener)) {
            return;
        }
        mListeners.add(listener);
        TwLog.i(getClass(), "LocationManager#add has now " + mListeners.size() + " listeners ");
        registerAtAvailableProviders();
    }


    /**
     * Remove the BestAvailableLocationListener from the list of registered listeners. If there
     * are no Listeners left, the BestAvailableLocationListener removes its registration from
     * all available location providers (GPS_PROVIDER/NETWORK_PROVIDER).
     * If the correct RuntimePermissions have not been granted (after using the
     * DialogManager#LocationRequiredDialog), the listener will not be removed from the list
     * of listeners.
     *
     * @param listener  listener to be removed
     */
    @Override
    public void removeListener(BestAvailableLocationListener listener) {
        if (!listenForLocationIfPermitted()) {
            return;
        }
        mListeners.remove(listener);
        TwLog.i(getClass(), "LocationManager#remove has now " + mListeners.size() + " listeners");
        // The last listener leaving stops all provider updates to save power.
        if (mListeners.size() == 0) {
            unregisterAllListeners();
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            // Event 0 is handled like GPS_EVENT_STARTED, so either one triggers provider
            // registration.
            case 0:
            case GpsStatus.GPS_EVENT_STARTED:
                registerAtAvailableProviders();
                break;
        }
    }


    /**
     * Calculate the distance between current user location and the given location.
     *
     * @param location  location that should be checked against
     * @return  the distance to the user location
     */
    public static float calculateDistance(com.garsavex.models.Location location) {
        return (location == null) ? 0
                : calculateDistance(location.getLatitude(), location.getLongitude());
    }

    /**
     * Calculate the distance between current user location and the passed coordinates.
     *
     * @param latitude targets latitude
     * @param longitude targets longitude
     * @return the distance to the user location
     */
    public static float calculateDistance(double latitude, double longitude) {
        // Coordinates 0,0 count as unknown and give distance 0, as does a missing user location; 0
        // does not mean "at the same place".
        return (latitude == 0 && longitude == 0) ? 0 : calculateDistance(LocationManager
                .getInstance().getLastKnownLocation(), longitude, latitude);
    }

    /**
     * Calculate the distance between passed location and the passed coordinates.
     *
     * @param location targets location
     * @param latitude targets latitude
     * @param longitude targets longitude
     * @return the distance to the user location
     */
    public static float calculateDistance(Location location, double longitude, double latitude) {
        // Parameter order is longitude then latitude, unlike the other overloads.
        float distance;
        if (location == null) {
            distance = 0;
        } else {
            float[] results = new float[1];
            Location.distanceBetween(latitude, longitude, location.getLatitude(),
                    location.getLongitude(), results);
            distance = results[0];
        }
        return distance;
    }


    /**
     * Calculate the bearing between current user location and given location.
     *
     * @param targetLatitude  targeted latitude
     * @param targetLongitude  targeted longitude
     * @return  the bearing to the user location
     */
    public static double getBearingToLocation(double currentUserHeading, double targetLatitude, double targetLongitude) {
        Location currentLocation = getInstance().getLastKnownLocation();
        if (currentLocation == null) {
            // -1 marks an unknown user location; valid results lie in [0, 360).
            return -1;
        } else {
            return normalizeDegree(currentLocation.bearingTo(
                    LocationManager.newLocation(targetLatitude, targetLongitude)) - currentUserHeading);
        }
    }

    private static double normalizeDegree(double value){
        // bearingTo yields -180..180 and heading is subtracted, e.g. 10 - 90 = -80 becomes 280;
        // values below -360 are not fully normalized.
        if(value >= 0.0){
            return value;
        }else{
            return value + 360.0;
        }
    }

    /**
     * Very basic method for instantiating Location objects.
     *
     * @param latitude double value
     * @param longitude double value
     * @return Location object
     */
    public static Location newLocation(double latitutude, double longitude) {
        Location location = new Location("garsavex");
        location.setLatitude(latitutude);
        location.setLongitude(longitude);
        return location;
    }


    /**
     * LocationUpdateListener class implements LocationListener and is used by LocationManager
     * to register at location providers and update all registered BestAvailableLocationListeners
     * on new locations.
     */
    private class LocationUpdateListener implements LocationListener {

        private String mProviderName;


        public LocationUpdateListener(String providerName) {
            mProviderName = providerName;
        }


        @Override
        public final void onLocationChanged(Location location) {
            synchronized (LocationManager.this) {
                // only notify if the current location is null or the new location is better than
                // the old one
                boolean locationFound = false;
                if (mCurrentLocation == null) {
                    mCurrentLocation = location;
                    locationFound = true;
                    if (location != null) {
                        TwLog.i(getClass(), "received location update, lng="+ location
                                .getLongitude() + ", lat=" + location.getLatitude());
                    }
                } else {
                    // mCurrentLocation is known non-null here, so the null check below never
                    // applies.
                    long timeDiff = location.getTime() - mCurrentLocation.getTime();
                    TwLog.i(getClass(), "received location update, time diff=" + timeDiff
                            + ", old accuracy=" + mCurrentLocation.getAccuracy()
                            + " new accuracy = " + location.getAccuracy() + " new height="
                            + location.getAltitude());
                    // Accepts a newer fix more than 6000 ms after the current one even if less
                    // accurate, so a stale accurate fix cannot block updates forever.
                    if (mCurrentLocation == null
                            || timeDiff > 2 * LOCATION_UPDATE_TIME
                            || location.getAccuracy() < mCurrentLocation.getAccuracy()) {
                        mCurrentLocation = location;
                        locationFound = true;
                    }
                }
                if (locationFound) {
                    // Listeners run while holding the manager's lock, so a listener that removes
                    // itself re-enters the same lock on this thread.
                    for (BestAvailableLocationListener listener: mListeners) {
                        listener.onLocationChanged(location);
                    }
                }
            }
        }


        @Override
        public void onProviderDisabled(String s) {
            // if a location provider is disabled we just try all available providers again
            registerAtAvailableProviders();
        }


        @Override
        public void onProviderEnabled(String s) {
            // if a location provider is enabled we just try all available providers once more
            registerAtAvailableProviders();
        }


        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    // check if there are other providers available
                    registerAtAvailableProviders();
                    break;
                case LocationProvider.AVAILABLE:
                    break;
                default:
                    break;
            }
        }


        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }

            LocationUpdateListener that = (LocationUpdateListener) object;
            // Equality by provider name only, so two listeners for the same provider count as
            // equal.
            return mProviderName.equals(that.mProviderName);
        }


        @Override
        public int hashCode() {
            return mProviderName.hashCode();
        }


        @Override
        public String toString() {
            return mProviderName;
        }
    }

}
