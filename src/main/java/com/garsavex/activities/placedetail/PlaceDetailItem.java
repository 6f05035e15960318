/*
 * Describes one pager page as a pair of identifying data and the fragment class that renders it,
 * built only through static factories. Location and id factories produce Integer location ids with
 * PoiDetailFragment, and place list entries produce UUIDs with a fragment chosen by type. Equality
 * and hash code cover both fields, which lets the activity find the current page with indexOf.
 */
package com.garsavex.activities.placedetail;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.models.Facility;
import com.garsavex.models.Location;
import com.garsavex.models.PlaceListItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A page of the place detail pager: the data identifying the place and the fragment class that displays it.
 */
public class PlaceDetailItem<T extends Serializable> implements Serializable {

    /**
     * Fixed version id so serialized items stay readable across builds of the class.
     */
    private static final long serialVersionUID = -467133989834743141L;
    private T mData;
    private Class<? extends AbstractFragment> mPageClass;

    /**
     * Private so that items are only made by the factories, which always set the data.
     */
    private PlaceDetailItem() {}

    public T getData() {
        return mData;
    }

    public Class<? extends AbstractFragment> getPageClass() {
        return mPageClass;
    }

    public static PlaceDetailItem<Integer> newItem(Location poi) {
        PlaceDetailItem<Integer> item = new PlaceDetailItem<Integer>();
        item.mData = poi.getLocationId();
        item.mPageClass = PoiDetailFragment.class;
        return item;
    }

    /**
     * Equal to newItem(Location) for a location with the same id, e.g. both give data 5 with
     * PoiDetailFragment.
     */
    public static PlaceDetailItem<Integer> newItem(int locationId) {
        PlaceDetailItem<Integer> item = new PlaceDetailItem<Integer>();
        item.mData = locationId;
        item.mPageClass = PoiDetailFragment.class;
        return item;
    }

    public static PlaceDetailItem<Integer> newItem(Facility facility) {
        PlaceDetailItem<Integer> item = new PlaceDetailItem<Integer>();
        item.mData = facility.getId();
        // Facility items carry no page class.
        item.mPageClass = null;
        return item;
    }

    public static PlaceDetailItem<UUID> newItem(PlaceListItem place) {
        PlaceDetailItem<UUID> item = new PlaceDetailItem<UUID>();
        // Only Garsavex locations and pins have a page. Other types return null, which callers
        // must filter before building a list.
        switch (place.getType()) {
            case GARSAVEX_LOCATION:
                item.mPageClass = PoiDetailFragment.class;
                break;
            case PIN:
                item.mPageClass = PinDetailFragment.class;
                break;
            default:
                return null;
        }
        item.mData = place.getPlaceListItemId();
        return item;
    }

    /**
     * The lists are presized and keep the input order, so page indexes match the source list's
     * indexes.
     */
    public static List<PlaceDetailItem> newItemListFromLocationIds(List<Integer> locationIds) {
        List<PlaceDetailItem> items = new ArrayList<PlaceDetailItem>(locationIds.size());
        for (final Integer locationId : locationIds) {
            items.add(PlaceDetailItem.newItem(locationId.intValue()));
        }
        return items;
    }

    public static List<PlaceDetailItem> newItemListFromLocations(List<? extends Location> locations) {
        List<PlaceDetailItem> items = new ArrayList<PlaceDetailItem>(locations.size());
        for (final Location location : locations) {
            items.add(PlaceDetailItem.newItem(location));
        }
        return items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PlaceDetailItem))
            return false;

        PlaceDetailItem<?> that = (PlaceDetailItem<?>) o;

        // Null-safe field comparison: two items with null data are equal when their page classes
        // also match.
        if (mData != null ? !mData.equals(that.mData) : that.mData != null)
            return false;
        return !(mPageClass != null ? !mPageClass.equals(that.mPageClass) : that.mPageClass != null);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals with the usual 31 multiplier, so equal items hash
        // alike.
        int result = mData != null ? mData.hashCode() : 0;
        result = 31 * result + (mPageClass != null ? mPageClass.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PlaceDetailItem{" + "mData=" + mData + ", mPageClass=" + mPageClass + '}';
    }

}
