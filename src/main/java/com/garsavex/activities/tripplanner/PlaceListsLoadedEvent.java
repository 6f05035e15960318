/*
 * Carries loaded place lists; newPlaceListsCopy returns a new ArrayList on each call, so receivers
 * can edit it without changing the event.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

import java.util.ArrayList;
import java.util.List;

public final class PlaceListsLoadedEvent {
	private List<PlaceList> mPlaceLists;

	public PlaceListsLoadedEvent(List<PlaceList> placeLists) {
		mPlaceLists = placeLists;
	}

	public List<PlaceList> newPlaceListsCopy() {
		return new ArrayList<PlaceList>(mPlaceLists);
	}
}
