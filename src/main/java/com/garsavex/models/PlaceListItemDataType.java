/*
 * Enumerates the kinds of value a PlaceListItemData can hold, each tied to the integer id stored
 * in its type column.
 */
package com.garsavex.models;

public enum PlaceListItemDataType {
    UNKNOWN(-1),
    NAME(1),
    LATITUDE(2),
    LONGITUDE(3),
    GUIDE_ID(4),
    LOCATION_ID(5),
    PIN_TYPE_ID(6),
    NOTES(7),
    ADDRESS(8),
    LOCATION_TYPE_ID(9);

    private int mId;

    PlaceListItemDataType (int id) {
        mId = id;
    }

    public int getId () {
        return mId;
    }


    /**
     * Scans the constants in turn; any id without a match, such as 0 or 10, maps to UNKNOWN.
     */
    public static PlaceListItemDataType valueOf (int typeId) {
        for (PlaceListItemDataType value : values()) {
            if (value.mId == typeId) {
                return value;
            }
        }

        return UNKNOWN;
    }
}
