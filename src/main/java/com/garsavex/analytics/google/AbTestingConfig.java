/*
 * Holds A/B test variant assignments as one shared instance and resolves each key from a stored
 * user override first, then from the loaded entries, then from a caller fallback. initialize must
 * run before the other methods, because it reads the enabled flag from resources and creates the
 * entry map. After that, setEntries can swap the whole map, and setOverride writes both the user
 * preferences and the map.
 */
package com.garsavex.analytics.google;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.ServerConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AbTestingConfig {

    public static final String KEY_BANNER_VS_NATIVE_ADS = "bannerVsNativeAds";
    public static final String KEY_GUIDE_ACCESS_MODEL = "guideAccessModel";

    public static final String GUIDE_ACCESS_MODEL_STANDARD = "standard";
    public static final String GUIDE_ACCESS_MODEL_REAL_FREEMIUM = "realFreemium";
    public static final String GUIDE_ACCESS_MODEL_HYBRID = "hybrid";

    private Context mApplicationContext;
    private boolean mAbTestingEnabled;
    private volatile Map<String, String> mEntries;
    /**
     * Lists the keys that currently have A/B tests, each with its allowed variant values.
     * Insertion order is kept.
     */
    private Map<String, List<String>> ACTIVE_AB_TESTING_KEYS_AND_VALUES;

    /**
     * The instance is created on first use of get(), but its fields stay unset until initialize is
     * called.
     */
    private static final class LazyHolder {
        private static final AbTestingConfig INSTANCE = new AbTestingConfig();
    }

    public void initialize(Context applicationContext, ServerConfig serverConfig) {
        ACTIVE_AB_TESTING_KEYS_AND_VALUES = new LinkedHashMap<>();
        // add all active A/B testing keys to this list
        ACTIVE_AB_TESTING_KEYS_AND_VALUES.put(KEY_BANNER_VS_NATIVE_ADS, Arrays.asList("A", "B"));
        mApplicationContext = applicationContext.getApplicationContext();
        mAbTestingEnabled = mApplicationContext.getResources().getBoolean(R.bool.ab_testing_enabled);
        if (!mAbTestingEnabled) {
            TwLog.i(getClass(), "A/B testing is disabled for this app.");
        }
        // If testing is disabled or there is no server config, the map starts empty, so every
        // lookup falls through to the fallback.
        mEntries = (mAbTestingEnabled && serverConfig != null ? serverConfig.getAbTestEntries() : new HashMap<String, String>());
    }

    public static AbTestingConfig get() {
        return LazyHolder.INSTANCE;
    }

    public String getVariant(String key) {
        return getVariant(key, "");
    }

    public String getVariant(String key, String fallback) {
        String override = DataController.getInstance().getUserSharedPreferences().getAbTestingOverride(key);
        // An empty stored override means none is set for this key.
        if (override.isEmpty()) {
            override = mEntries.get(key);
        }
        // Example: with no override and an entry mapping bannerVsNativeAds to "B", the result is
        // "B". If that entry is missing or empty, the fallback is returned.
        if (override == null || override.isEmpty()) {
            override = fallback;
        }
        return override;
    }

    public void setOverride(String key, String value) {
        DataController.getInstance().getUserSharedPreferences().setAbTestingOverride(key, value);
        // The map is also updated, so a later getVariant sees the new value even if the stored
        // override is empty.
        mEntries.put(key, value);
    }

    /**
     * Ignored while testing is disabled, so a disabled app keeps its empty map. The new map is
     * published through the volatile field for readers on other threads.
     */
    public synchronized void setEntries(Map<String, String> entries) {
        if (mAbTestingEnabled) {
            mEntries = entries;
        }
    }

    /**
     * Returns a fixed value that does not depend on the loaded entries.
     */
    public boolean isRealFreemiumGuideContent() {
        return true;
    }

    public boolean isRealFreemiumDownloadProcedure() {
        return false;
    }

    public Map<String, List<String>> getAllKeysAndValues() {
        return ACTIVE_AB_TESTING_KEYS_AND_VALUES;
    }

    public boolean isAbTestingEnabled() {
        return mAbTestingEnabled;
    }
}
