/*
 * Updates item sequences within one place list on a background thread after an item has been
 * moved. The constructor stores the list id, the moved item's id, the first and last affected
 * sequences and a direction flag. doInBackground passes these unchanged to
 * TripPlannerDataHelper.updatePlaceListItemSequenceAfterReorder. A SQLException is only logged,
 * and all fields are reset afterwards.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.UUID;

/**
 * {@link android.os.AsyncTask} implementation that updates the sequences of the {@code PlaceListItem}s following a
 * successful reordering operation. Runs
 * {@code TripPlannerDataHelper#updatePlaceListItemSequenceAfterReorder(UUID, UUID, int, int, boolean)}
 * on a background thread.
 */
public class UpdatePlaceListItemSequenceAfterReorderTask extends AsyncTask<Object, Void, Void> {

    private UUID mPlaceListId;
    private UUID mMovedId;
    private int mFirstAffectedSequence;
    private int mLastAffectedSequence;
    private boolean mIncrement;

    /**
     * The last three parameters have the same names as the fields, so the this. qualifier is
     * required; without it those assignments would write each parameter to itself and leave the
     * fields at 0 and false. The non-negative range is annotated but not checked.
     */
    public UpdatePlaceListItemSequenceAfterReorderTask(
            @NonNull UUID placeListId,
            @NonNull UUID movedId,
            @IntRange(from = 0) int mFirstAffectedSequence,
            @IntRange(from = 0) int mLastAffectedSequence,
            boolean mIncrement) {
        mPlaceListId = placeListId;
        mMovedId = movedId;
        this.mFirstAffectedSequence = mFirstAffectedSequence;
        this.mLastAffectedSequence = mLastAffectedSequence;
        this.mIncrement = mIncrement;
    }

    @Override
    protected Void doInBackground(Object... params) {
        try {
            TripPlannerDataHelper.updatePlaceListItemSequenceAfterReorder(mPlaceListId, mMovedId,
                    mFirstAffectedSequence,
                    mLastAffectedSequence, mIncrement);
        } catch (SQLException sqle) {
            TwLog.w(getClass(), "Could not update sequence for PlaceLists!", sqle);
        }

        // Reset to defaults after the call, so the finished task keeps no ids or range.
        mPlaceListId = null;
        mMovedId = null;
        mFirstAffectedSequence = 0;
        mLastAffectedSequence = 0;
        mIncrement = false;

        return null;
    }
}
