/*
 * Names the analytics event actions and turns each one into readable text for reporting.
 */
package com.garsavex.analytics.google;

import com.garsavex.helpers.StringUtils;

import java.util.Locale;

public enum EventAction {
    PURCHASE_CLICKED, UPGRADE_CLICKED, COUPON_CLICKED, MAP_DOWNLOAD_CLICKED, PREVIEW_CLICKED, RESTORE_PURCHASE_CLICKED,
    DELETE_GUIDE_CLICKED, GUIDE_UPDATE_CLICKED, FULL_DOWNLOAD_CLICKED, PHOTO_DOWNLOAD_CLICKED, EVENT_DISCOUNT_CLICKED,
    PERMISSION_GRANTED, VARIANT_ASSIGNED, CLICKED_OUT, NAVIGATION_STARTED, TRIP_CREATED, ADDED_TO_TRIP, PIN_CREATED, SIGNED_UP,
    SIGNED_IN, SIGNED_OUT, GARSAVEX_RECOMMENDS_CHAPTER_CLICKED, COUPON_REDEEMED, GIFT_A_PACKAGE_PERSONALIZE_CLICKED, GIFT_A_PACKAGE_LOST_VOUCHER_CLICKED;

    @Override
    public String toString() {
        // Example: PURCHASE_CLICKED becomes "purchase_clicked", is passed to
        // StringUtils.capitalize, and then its underscores become spaces.
        return StringUtils.capitalize(name().toLowerCase(Locale.US)).replace("_", " ");
    }
}
