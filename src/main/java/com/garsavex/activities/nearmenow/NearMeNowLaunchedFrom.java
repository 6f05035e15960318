package com.garsavex.activities.nearmenow;

import java.util.Locale;

/**
 * Enumeration of all possible sources, from which the near me now screen
 * can be launched.
 */
public enum NearMeNowLaunchedFrom {

	/**
	 * SSC.
	 */
	SSC,

	/**
	 * Map.
	 */
	MAP;

	/**
	 * @return The fully lowercased name of this enum value
	 */
	@Override
	public String toString() {
        // Locale.US keeps the lowercasing independent of the device locale. For example, MAP gives
        // "map".
        return name().toLowerCase(Locale.US);
    }
	
}
