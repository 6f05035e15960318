/*
 * Lists how restricted POIs can be shown, and resolves a name to a constant without throwing.
 */
package com.garsavex.preview;

import com.garsavex.helpers.TwLog;

public enum RestrictedPoiDisplayMode {
    VISIBLE, LOCKED, HIDDEN;

    private RestrictedPoiDisplayMode() {
    }

    /**
     * Matching is exact and case-sensitive; null or unknown names are logged and give null.
     */
    public static RestrictedPoiDisplayMode nullableValueOf(String name) {
        RestrictedPoiDisplayMode[] modes;
        int length = (modes = values()).length;

        for (int i = 0; i < length; ++i) {
            RestrictedPoiDisplayMode value = modes[i];

            if (value.name().equals(name)) {
                return value;
            }
        }

        TwLog.w(RestrictedPoiDisplayMode.class, "Unknown name: " + name);
        return null;
    }
}
