/*
 * Has no fields; posting it alone signals that place list linking failed.
 */
package com.garsavex.activities.tripplanner;

public final class PlaceListLinkingFailedEvent {

	public PlaceListLinkingFailedEvent() {
	}

}
