/*
 * Wraps one list of FacilityListItem in a single message object; the getter returns the same list
 * reference the constructor stored.
 */
package com.garsavex.activities.nearmenow;

import java.util.List;

public class FacilitiesSortedEvent {
    private List<FacilityListItem> mFacilityListItems;

    public FacilitiesSortedEvent(List<FacilityListItem> facilityListItems) {
        mFacilityListItems = facilityListItems;
    }

    public List<FacilityListItem> getFacilityListItems() {
        return mFacilityListItems;
    }
}
