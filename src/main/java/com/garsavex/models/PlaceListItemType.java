package com.garsavex.models;

/**
 * Defines the type of an item
 */
public enum PlaceListItemType {
    /**
     * Returned for ids that are not recognised, so callers see this rather than null.
     */
    UNKNOWN(-1),
    GARSAVEX_LOCATION(1),
    SEPARATOR(2),
    PIN(3);

    private int mId;

    PlaceListItemType (int id) {
        mId = id;
    }

    public int getId () {
        return mId;
    }

    /**
     * Converts the given id defined in the data source to a PlaceListItemType
     *
     * @param typeId The id to look for
     *
     * @return The PlaceListItemType represented by the given id, or UNKNOWN if there is none.
     */
    public static PlaceListItemType valueOf (int typeId) {
        // Shadows Enum.valueOf(String) by taking an int; the name string overload still exists.
        for (PlaceListItemType value : values()) {
            if (value.mId == typeId) {
                return value;
            }
        }

        return UNKNOWN;
    }
}
