/*
 * Reports which data types changed on one place list item. The constructor copies the given list
 * and newUpdateTypesList returns a fresh copy each call, so neither the sender nor any receiver
 * can change the stored list.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;

import java.util.ArrayList;
import java.util.List;

public class PlaceListItemDataUpdatedEvent {
    private PlaceListItem mPlaceListItem;
    private List<PlaceListItemDataType> mUpdatedTypes;

    public PlaceListItemDataUpdatedEvent(
            PlaceListItem placeListItem,
            List<PlaceListItemDataType> updatedTypes) {
        mPlaceListItem = placeListItem;
        mUpdatedTypes = new ArrayList<>(updatedTypes);
    }

    public PlaceListItem getPlaceListItem() {
        return mPlaceListItem;
    }

    public List<PlaceListItemDataType> newUpdateTypesList() {
        return new ArrayList<>(mUpdatedTypes);
    }

    /**
     * Matching uses PlaceListItem.equals, so the result depends on how that class defines
     * equality.
     */
    public boolean isFor(PlaceListItem item) {
        return mPlaceListItem.equals(item);
    }
}
