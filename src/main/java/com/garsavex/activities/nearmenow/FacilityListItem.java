package com.garsavex.activities.nearmenow;

/**
 * A light-weight list item for a {@link com.garsavex.adapters.BaseCollectionViewAdapter} adapter of a
 * {@link android.widget.ListView} that only holds what is needed to display a {@link com.garsavex.models.Facility},
 * so that these objects can be sorted easily.
 */
final class FacilityListItem {
    /**
     * Index of the facility in the original, unsorted list of facilities.
     */
    private int mOriginalIndex;
    /**
     * Only the fields needed for a row are kept, so sorting moves small objects and the full
     * Facility is found again through mOriginalIndex.
     */
    private String mFacilityName;
    private String mFacilityDescription;
    /**
     * Distance to a reference location in meters, or 0 if no distance has been calculated.
     */
    private double mDistance;
    /**
     * Stays 0 unless set, which the adapter treats as no header.
     */
    private double mRangeThreshold;


    /**
     * The float distance widens to double; pass 0 when no distance is known.
     */
    public FacilityListItem(int originalIndex, String facilityName, String facilityDescription, float distance) {
        mOriginalIndex = originalIndex;
        mFacilityName = facilityName;
        mFacilityDescription = facilityDescription;
        mDistance = distance;
    }

    public String getFacilityName() {
        return mFacilityName;
    }

    public String getFacilityDescription() {
        return mFacilityDescription;
    }

    /**
     * Returns the distance between reference location and facility, in meters, that was set before by the last distance calculation.
     *
     * @return The distance between reference location and facility, in meters, or 0, if no distance calculation was performed before.
     */
    public double getDistance() {
        return mDistance;
    }

    /**
     * Sets the distance between facility and a reference location in meters.
     *
     * @param distance Distance between facility and a reference location in meters.
     */
    public void setDistance(double distance) {
        this.mDistance = distance;
    }

    /**
     * Range threshold shown as a header above this item.
     *
     * @return The range threshold in meters, or 0 if no header is shown.
     */
    public double getRangeThreshold() {
        return mRangeThreshold;
    }

    public void setRangeThreshold(double distanceThreshold) {
        this.mRangeThreshold = distanceThreshold;
    }

    public int getOriginalIndex() {
        return mOriginalIndex;
    }
}
