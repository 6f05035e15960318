package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

/**
 * Upon being posted, this event indicates that the given {@link PlaceList} has
 * finished refreshing (that is, updating its data) and is ready for
 * whoever posted in the first place to reference it.
 */
class PlaceListRefreshedEvent {
	public final PlaceList placeList;

	/* package */ PlaceListRefreshedEvent(final PlaceList placeList) {
		this.placeList = placeList;
	}
}
