/*
 * Holds a list of place lists and hands each caller its own copy, so no reader can change the
 * stored list.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

import java.util.ArrayList;
import java.util.List;

public class MapPlaceListsSelectedEvent {
    private List<PlaceList> mPlaceLists;

    public MapPlaceListsSelectedEvent(List<PlaceList> selectedPlaceLists) {
        mPlaceLists = selectedPlaceLists;
    }

    public List<PlaceList> newPlaceListsCopy() {
        return new ArrayList<>(mPlaceLists);
    }
}
