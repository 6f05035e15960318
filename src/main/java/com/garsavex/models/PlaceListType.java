package com.garsavex.models;

/**
 * Classification of different types of PlaceList instances in a database.
 */
public enum PlaceListType {
    /**
     * Used as default value in case the PlaceListType cannot be resolved.
     */
    UNKNOWN(-1),
    /**
     * A standard list.
     */
    STANDARD_LIST(1),
    /**
     * "Special" type of list. Used to represent the "My Pins" function
     * for a user.
     */
    MY_PINS_LIST(2);

    private int mId;

    PlaceListType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * Looks up by stored id, not by name; any id without a constant, such as 0, maps to UNKNOWN.
     */
    public static PlaceListType valueOf(int placeListType) {
        for(PlaceListType plt : PlaceListType.values()) {
            if(plt.mId == placeListType) return plt;
        }
        return UNKNOWN;
    }
}
