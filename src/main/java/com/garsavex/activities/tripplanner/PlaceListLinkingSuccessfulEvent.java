/*
 * Has no fields; posting it alone signals that place list linking succeeded.
 */
package com.garsavex.activities.tripplanner;

public final class PlaceListLinkingSuccessfulEvent {

	public PlaceListLinkingSuccessfulEvent() {
	}

}
