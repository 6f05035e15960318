/*
 * Known flight-booking providers, each with a lowercase name, and UNKNOWN as the fallback.
 */
package com.garsavex.activities.flights;

import java.util.Locale;

public enum FlightBookingProvider {

    UNKNOWN(null),

    SKYSCANNER("skyscanner");


    private final String name;


    FlightBookingProvider(String name) {

        this.name = name;
    }

    public String getName() {

        return name;
    }

    public static FlightBookingProvider get(String name) {

        FlightBookingProvider match = UNKNOWN;

        for (FlightBookingProvider value : values()) {
            // Matching ignores case through a Locale.US lowercase, so "SkyScanner" resolves to
            // SKYSCANNER, while null or unmatched names give UNKNOWN.
            if (name != null && name.toLowerCase(Locale.US).equals(value.name)) {
                match = value;
                break;
            }
        }

        return match;
    }
}
