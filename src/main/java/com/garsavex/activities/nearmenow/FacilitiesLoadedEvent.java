/*
 * Carries the two lists a loading step produces, the facilities and the display items built from
 * them, as one message; the constructor stores both references and the getters return them
 * unchanged.
 */
package com.garsavex.activities.nearmenow;

import com.garsavex.models.Facility;

import java.util.List;

final class FacilitiesLoadedEvent {
    private List<Facility> mFacilities;
    private List<FacilityListItem> mFacilityListItems;

    public FacilitiesLoadedEvent(List<Facility> facilityTypes, List<FacilityListItem> facilityTypeListItems) {
        mFacilities = facilityTypes;
        mFacilityListItems = facilityTypeListItems;
    }

    public List<Facility> getFacilities() {
        return mFacilities;
    }

    public List<FacilityListItem> getFacilityListItems() {
        return mFacilityListItems;
    }
}
