/*
 * Immutable notice of one item removed from one or more place lists, with an optional POI. The
 * isFor overloads match a list, the item, its id or a location id. The location check uses the
 * same rule as ItemAddedToPlaceListEvent.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Posted after an item was removed from one or more place lists. The POI may be null.
 */
public final class ItemRemovedFromPlaceListsEvent {

    private final PlaceListItem mPlaceListItem;
    private final ServerSideChapter mPoi;
    private final List<PlaceList> mPlaceLists;

    public ItemRemovedFromPlaceListsEvent(PlaceListItem placeListItem, ServerSideChapter poi, List<PlaceList> placeLists) {
        mPlaceListItem = placeListItem;
        mPoi = poi;
        // Copied, so later changes to the caller's list do not change the event.
        mPlaceLists = new ArrayList<>(placeLists);
    }

    public ItemRemovedFromPlaceListsEvent(PlaceListItem placeListItem, ServerSideChapter poi, PlaceList placeList) {
        // Wraps a single list so both constructors store the same kind of list.
        this(placeListItem, poi, Collections.singletonList(placeList));
    }

    public PlaceListItem getPlaceListItem() {
        return mPlaceListItem;
    }

    public ServerSideChapter getPoi() {
        return mPoi;
    }

    public List<PlaceList> newPlaceListsCopy() {
        // Hands out a new copy each time, so callers cannot change the event's own list.
        return new ArrayList<>(mPlaceLists);
    }

    public boolean isFor(PlaceList placeList) {
        // Uses PlaceList.equals for each of the stored lists.
        return mPlaceLists.contains(placeList);
    }

    public boolean isFor(PlaceListItem item) {
        return mPlaceListItem.equals(item);
    }

    public boolean isFor(UUID placeListItemId) {
        return mPlaceListItem.getPlaceListItemId().equals(placeListItemId);
    }

    /**
     * True when the removed item is the guide location with the given id.
     */
    public boolean isFor(int locationId) {
        // Passes the possibly null POI, so an item that is no location and has no POI never
        // matches.
        return ItemAddedToPlaceListEvent.isForLocation(mPlaceListItem, mPoi, locationId);
    }
}
