package com.garsavex.activities.placedetail;

import com.garsavex.R;

/**
 * Represents a form entry that provides information about the current coordinates.
 */
public final class CoordinatesItem extends PoiFeedbackItem {

    private double latitude;
    private double longitude;

    @SuppressWarnings("UseOfArgumentsForDoubles")
    CoordinatesItem(final double latitude, final double longitude) {
        // The value is stored as "lat,lon". For example, 52.5 and 13.4 give "52.5,13.4".
        super(PoiFeedbackItemType.COORDINATES, "", R.drawable.ic_location_searching_black_24dp, toString(latitude, longitude), 0);

        this.latitude = latitude;
        this.longitude = longitude;
    }

    private static String toString(final double latitude, final double longitude) {
        return String.valueOf(latitude) + ',' + String.valueOf(longitude);
    }

    /**
     * Sets a new latitude value.
     * @param latitude The new latitude value
     */
    @SuppressWarnings("AssignmentToMethodParameter")
    public void setLatitude(final double latitude) {
        this.latitude = latitude;
        // Rebuilds the value string so it stays consistent with both fields.
        setValue(toString(latitude, this.longitude));
    }

    /**
     * Sets a new longitude value.
     * @param longitude The new longitude value to set
     */
    @SuppressWarnings("AssignmentToMethodParameter")
    public void setLongitude(final double longitude) {
        this.longitude = longitude;
        setValue(toString(this.latitude, longitude));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * @return <code>true</code> if neither latitude nor longitude is zero
     */

    @SuppressWarnings({"FloatingPointEquality", "BooleanMethodIsAlwaysInverted"})
    public boolean hasValidCoordinates() {
        // A coordinate that is exactly 0.0, such as any point on the equator, counts as invalid.
        return this.latitude != 0.0 && this.longitude != 0.0;
    }
}
