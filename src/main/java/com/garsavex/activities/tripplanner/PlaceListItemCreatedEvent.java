/*
 * Carries a newly created place list item together with a place list, both given at construction
 * and only read afterwards.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

public final class PlaceListItemCreatedEvent {

    private PlaceListItem mPlaceListItem;
    private PlaceList mPlaceList;

    public PlaceListItemCreatedEvent(
            PlaceListItem placeListItem,
            PlaceList placeList) {
        mPlaceListItem = placeListItem;
        mPlaceList = placeList;
    }

    public PlaceListItem getPlaceListItem() {
        return mPlaceListItem;
    }

    public PlaceList getPlaceList() {
        return mPlaceList;
    }
}
