/*
 * Each constant caches a display name: its lower-cased name, passed through
 * StringUtils.capitalize, with underscores turned into spaces.
 */
package com.garsavex.analytics;

import com.garsavex.helpers.StringUtils;

import java.util.Locale;

public enum PurchaseSource {
    GUIDE_PURCHASE,
    SPECIAL_OFFERS,
    SALES_PUSH,
    UPSELL_INTENT;

    private final String mName;

    PurchaseSource() {
        mName = StringUtils.capitalize(name().toLowerCase(Locale.US)).replace("_", " ");
    }

    public String getName() {
        return mName;
    }
}
