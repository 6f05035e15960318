/*
 * Reports that a place list's items were reordered and carries the item given as its first
 * non-separator child. isFor matches lists by equals.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

public class PlaceListItemsReorderedEvent {
	private PlaceList mPlaceList;
	private PlaceListItem mFirstNonSeparatorChild;

	public PlaceListItemsReorderedEvent(PlaceList placeList, PlaceListItem firstNonSeparatorChild) {
		mPlaceList = placeList;
		mFirstNonSeparatorChild = firstNonSeparatorChild;
	}

	public PlaceListItem getFirstNonSeparatorChild() {
		return mFirstNonSeparatorChild;
	}

	public PlaceList getPlaceList() {
		return mPlaceList;
	}

	public boolean isFor(PlaceList placeList) {
		return mPlaceList.equals(placeList);
	}
}
