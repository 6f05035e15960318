/*
 * Event object that carries the deleted place list to its subscribers.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

public class PlaceListDeletedEvent
{
	private PlaceList mPlaceList;

	public PlaceListDeletedEvent(PlaceList placeList)
	{
		mPlaceList = placeList;
	}

	public PlaceList getPlaceList()
	{
		return mPlaceList;
	}
}
