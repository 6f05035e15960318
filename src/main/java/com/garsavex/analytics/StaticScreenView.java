package com.garsavex.analytics;

import com.garsavex.helpers.StringUtils;

import java.util.Locale;

/** Static ScreenView implementations. These map to the views we'll want to use */
public enum StaticScreenView implements ScreenView {

    /**
     * Constants with null get a name built from their own name, e.g. TRIP_PLANNER becomes "Trip
     * planner"; POI_DETAIL and POI_FEEDBACK set theirs so "POI" stays uppercase.
     */
    INTRODUCTION(null), WELCOME(null), GUIDES(null), SPECIAL_OFFERS(null), GUIDE_PURCHASE(null),
    PACKAGE_PURCHASE(null), GUIDE_START(null), GUIDE_UPGRADE(null), GUIDE_SEARCH(null),
    TRANSACTION(null), MAP(null), TRIP_PLANNER(null), POI_DETAIL("POI detail"),
    PIN_DETAIL(null), FLIGHTS(null), NEAR_ME_NOW(null), GIFT_A_PACKAGE(null),
    GIFT_A_PACKAGE_VOUCHER_PREVIEW(null), POI_FEEDBACK(
            "POI feedback");

    private final String mScreenName;

    /** A null screen name is derived from the constant's name. */
    StaticScreenView(final String screenName) {
        // Computed once per constant when the enum class loads, so getScreenName does no string
        // work.
        mScreenName =
                screenName == null ? StringUtils.capitalize(name().toLowerCase(Locale.US)).replace("_", " ")
                        : screenName;
    }

    @Override
    public String getScreenName() {
        return mScreenName;
    }
}
