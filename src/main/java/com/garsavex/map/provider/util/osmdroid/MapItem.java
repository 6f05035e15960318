/*
 * Extends an osmdroid overlay item with an integer id and an item number, both fixed at
 * construction, and a type tag set afterwards.
 */
package com.garsavex.map.provider.util.osmdroid;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class MapItem extends OverlayItem {

    public enum MapItemType {
        LOCATION_ITEM,
        OSM_ITEM;
    }


    private int mId = -1;
    private int mItemNumber = 0;

    /**
     * Null until setMapItemType is called, because the constructor never sets it.
     */
    private MapItemType mMapItemType;


    public MapItem(GeoPoint geoPoint, String title, String snippet, int id, int itemNumber) {
        super(title, snippet, geoPoint);

        mId = id;
        mItemNumber = itemNumber;
    }


    /**
     * Returns the inherited marker field as stored, with no fallback when it is unset.
     */
    public Drawable getMarker() {
        return mMarker;
    }


    public int getId () {
        return mId;
    }


    public int getItemNumber() {
        return mItemNumber;
    }


    public MapItemType getMapItemType() {
        return mMapItemType;
    }


    public void setMapItemType(MapItemType type) {
        mMapItemType = type;
    }
}
