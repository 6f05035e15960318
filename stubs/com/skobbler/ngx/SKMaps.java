// Stand-in for the vector map SDK (not served): there is no map engine; initialisation is only recorded.
package com.skobbler.ngx;

import android.content.Context;

public class SKMaps {
    public enum SKDistanceUnitType { DISTANCE_UNIT_KILOMETER_METERS, DISTANCE_UNIT_MILES_FEET }

    public enum SKLanguage { LANGUAGE_EN, LANGUAGE_DE, LANGUAGE_ES, LANGUAGE_FR, LANGUAGE_IT }

    private static final SKMaps INSTANCE = new SKMaps();

    private volatile boolean mInitialized;

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    public boolean isSKMapsInitialized() {
        return mInitialized;
    }

    /**
     * Only sets the flag, ignoring both arguments, where the map SDK starts its engine.
     */
    public void initializeSKMaps(Context context, SKMapsInitSettings settings) {
        mInitialized = true;
    }

    public void destroySKMaps() {
        mInitialized = false;
    }

    public void setApiKey(String apiKey) {
    }

    public void setConnectivityMode(byte connectivityMode) {
    }
}
