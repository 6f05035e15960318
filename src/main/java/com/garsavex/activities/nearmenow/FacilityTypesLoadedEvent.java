/*
 * Carries a finished facility type load to the list screen: the model types and their list rows,
 * which the receiver reads by the same index, so both lists must line up position by position.
 */
package com.garsavex.activities.nearmenow;

import com.garsavex.models.FacilityType;

import java.util.List;

final class FacilityTypesLoadedEvent {
    private List<FacilityType> mFacilityTypes;
    private List<FacilityTypeListItem> mFacilityTypeListItems;

    public FacilityTypesLoadedEvent(List<FacilityType> facilityTypes, List<FacilityTypeListItem> facilityTypeListItems) {
        mFacilityTypes = facilityTypes;
        mFacilityTypeListItems = facilityTypeListItems;
    }

    public List<FacilityType> getFacilityTypes() {
        return mFacilityTypes;
    }

    public List<FacilityTypeListItem> getFacilityTypeListItems() {
        return mFacilityTypeListItems;
    }
}
