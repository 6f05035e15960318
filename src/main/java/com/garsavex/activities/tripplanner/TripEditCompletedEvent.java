/*
 * Carries a place list and two flags: whether the change was an edit and whether it succeeded.
 * There are no setters, so all three are fixed at construction.
 */
package com.garsavex.activities.tripplanner;

import android.support.annotation.NonNull;

import com.garsavex.models.PlaceList;

public final class TripEditCompletedEvent {

    private PlaceList mPlaceList;
    private boolean mEdit;
    private boolean mSuccess;

    public TripEditCompletedEvent(@NonNull PlaceList placeList, boolean edit, boolean success) {
        mPlaceList = placeList;
        mEdit = edit;
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isEdit() {
        return mEdit;
    }

    @NonNull
    public PlaceList getPlaceList() {
        return mPlaceList;
    }
}
