/*
 * Event object that carries the newly created place list to its subscribers.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

public class PlaceListCreatedEvent
{
    private PlaceList mPlaceList;

    public PlaceListCreatedEvent(PlaceList placeList)
    {
        mPlaceList = placeList;
    }

    public PlaceList getPlaceList()
    {
        return mPlaceList;
    }
}
