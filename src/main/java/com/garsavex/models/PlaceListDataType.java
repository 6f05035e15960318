package com.garsavex.models;

/**
 * Defines type of data associated with a PlaceList, identified by their id's in the database
 */
public enum PlaceListDataType {
    /**
     * A fallback for ids not known here; it is never stored as a real type id.
     */
    UNKNOWN(-1),
    TRIP_START_DATE(1),
    TRIP_END_DATE(2);

    private int mId;

    PlaceListDataType (int id) {
        mId = id;
    }

    public int getId () {
        return mId;
    }

    /**
     * Converts the given id defined in the data source to a PlaceListDataType.
     *
     * @param typeId The id to look for
     *
     * @return The PlaceListDataType represented by the given id, or UNKNOWN if there is none.
     */
    public static PlaceListDataType valueOf (int typeId) {
        // A linear scan, which is enough for so few constants. Overloads the built-in
        // valueOf(String).
        for (PlaceListDataType value : values()) {
            if (value.mId == typeId) {
                return value;
            }
        }

        return UNKNOWN;
    }
}
