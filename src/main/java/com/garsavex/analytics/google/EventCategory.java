/*
 * Names the analytics event categories, each carrying a fixed readable label.
 */
package com.garsavex.analytics.google;

import com.garsavex.helpers.StringUtils;

import java.util.Locale;

public enum EventCategory {

    GUIDE(null), PACKAGE_DEAL(null), SETTINGS(null), TOURS(null), HOTELS(null), FLIGHTS(null), TRAVEL_DEALS(null), ADS(null), CUSTOM_AB_TEST_TRACKING("Custom AB test tracking"),
    MAP(null), TRIP_PLANNER(null), USER(null), PARTNER_CAMPAIGN(null);

    private String mReadableName;

    EventCategory(String readableName) {
        // A null argument makes the label from the constant name, lowercased, passed through
        // capitalize, with spaces in place of underscores. CUSTOM_AB_TEST_TRACKING supplies its
        // own label instead.
        mReadableName = (readableName == null ? StringUtils.capitalize(name().toLowerCase(Locale.US)).replace("_", " ") : readableName);
    }

    @Override
    public String toString() {
        return mReadableName;
    }
}
