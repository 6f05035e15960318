package com.garsavex.helpers;

import java.util.Locale;

/**
 * Types of form factors which this app can identify
 */
public enum FormFactor {
    /**
     * Represents all smart phones
     */
    PHONE,

    /**
     * Represents all tablets
     */
    TABLET,

    /**
     * Represents all wearable devices
     */
    WATCH,

    /**
     * Represents all automotives
     */
    CAR,

    /**
     * Represents all TV devices
     */
    TV;

    /**
     * Convert to title case i.e. "Phone", "Car", etc.
     * @return the name of this form factor in title case
     */
    public String toTitleCase() {
        // Locale.US keeps lowercasing independent of the device locale (for example the Turkish
        // dotless i). "TABLET" becomes "Tablet".
        return StringUtils.capitalize(name().toLowerCase(Locale.US)).replace("_", " ");
    }

    public String toLowerCase() {
        return name().toLowerCase(Locale.US);
    }
}
