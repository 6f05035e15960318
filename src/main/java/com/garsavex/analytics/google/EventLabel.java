/*
 * Event labels as lowercase text with spaces, for example LONG_TAP becomes "long tap".
 */
package com.garsavex.analytics.google;

import java.util.Locale;

public enum EventLabel {
    FACILITY, PIN, ADDRESS_SEARCH, LONG_TAP;

    @Override
    public String toString() {
        return name().replace("_", " ").toLowerCase(Locale.US);
    }
}
