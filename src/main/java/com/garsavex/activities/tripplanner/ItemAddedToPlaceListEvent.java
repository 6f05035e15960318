/*
 * Immutable notice of one item added to a place list, carrying the mapping row, the list, the item
 * and an optional POI. The isFor overloads let a receiver check whether the event concerns a given
 * list, item, item id, POI or location id. Location matching goes through the static
 * isForLocation, which ItemRemovedFromPlaceListsEvent uses too, so both events match locations the
 * same way.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.util.UUID;

/**
 * Posted after an item was added to a place list. The POI is null for items that are no guide
 * location or whose location was not found.
 */
public final class ItemAddedToPlaceListEvent {

    private final PlaceListToPlaceListItem mMapping;
    private final PlaceList mPlaceList;
    private final PlaceListItem mPlaceListItem;
    private final ServerSideChapter mPoi;

    public ItemAddedToPlaceListEvent(PlaceListToPlaceListItem mapping, PlaceList placeList,
                                     PlaceListItem placeListItem, ServerSideChapter poi) {
        mMapping = mapping;
        mPlaceList = placeList;
        mPlaceListItem = placeListItem;
        mPoi = poi;
    }

    public PlaceListToPlaceListItem getMapping() {
        return mMapping;
    }

    public PlaceList getPlaceList() {
        return mPlaceList;
    }

    public PlaceListItem getPlaceListItem() {
        return mPlaceListItem;
    }

    public ServerSideChapter getPoi() {
        return mPoi;
    }

    public boolean isFor(PlaceList placeList) {
        // Compares with PlaceList.equals, not by reference.
        return mPlaceList.equals(placeList);
    }

    public boolean isFor(PlaceListItem item) {
        return mPlaceListItem.equals(item);
    }

    public boolean isFor(UUID placeListItemId) {
        // Matches by the item's UUID, so an item object loaded separately still matches.
        return mPlaceListItem.getPlaceListItemId().equals(placeListItemId);
    }

    public boolean isFor(ServerSideChapter poi) {
        // Compares location ids, so different ServerSideChapter objects for the same place match.
        return isFor(poi.getLocationId());
    }

    /**
     * True when the added item is the guide location with the given id.
     */
    public boolean isFor(int locationId) {
        return isForLocation(mPlaceListItem, mPoi, locationId);
    }

    /**
     * A present POI decides by its location id. Otherwise only a location item with a LOCATION_ID
     * value can match. For example, a null POI with a non-location item gives false.
     */
    static boolean isForLocation(PlaceListItem item, ServerSideChapter poi, int locationId) {
        if (poi != null) {
            return poi.getLocationId() == locationId;
        }
        final Integer itemLocationId = item.isLocation() ? item.getIntData(PlaceListItemDataType.LOCATION_ID) : null;
        // The Integer is unboxed after the null check, so values are compared, not references.
        return itemLocationId != null && itemLocationId == locationId;
    }
}
