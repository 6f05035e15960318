package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListDataType;

import java.util.Collections;
import java.util.List;

/**
 * Upon being posted, this event indicates that the given {@link PlaceList} has
 * been updated. {@link #getUpdatedTypes()} indicates the portions
 * of the {@link PlaceList} that were updated.
 */
public class PlaceListUpdatedEvent {
	private PlaceList mPlaceList;
	private final List<PlaceListDataType> mUpdatedTypes;

	public PlaceListUpdatedEvent(final PlaceList placeList) {
		// No updated types means the portions that changed are not specified.
		this(placeList, Collections.<PlaceListDataType>emptyList());
	}

	public PlaceListUpdatedEvent(final PlaceList placeList, final List<PlaceListDataType> updatedTypes) {
		mPlaceList = placeList;
		mUpdatedTypes = updatedTypes;
	}

	public PlaceList getPlaceList() {
		return mPlaceList;
	}

	public List<PlaceListDataType> getUpdatedTypes() {
		return mUpdatedTypes;
	}

	public boolean isFor(PlaceList placeList) {
		return mPlaceList.equals(placeList);
	}
}
