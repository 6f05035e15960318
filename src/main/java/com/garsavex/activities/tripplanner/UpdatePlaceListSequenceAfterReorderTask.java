/*
 * Updates place list sequences on a background thread after a place list has been moved. The
 * constructor stores a guide id, a user id, the moved list's id, the first and last affected
 * sequences and a direction flag. doInBackground passes these unchanged to
 * TripPlannerDataHelper.updatePlaceListSequenceAfterReorder. A SQLException is only logged, and
 * every field is reset to its default afterwards.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.UUID;

/**
 * {@link android.os.AsyncTask} implementation that updates the sequences of the {@code PlaceList}s following a
 * successful reordering operation. Runs
 * {@code TripPlannerDataHelper#updatePlaceListSequenceAfterReorder(int, long, UUID, int, int, boolean)} on a
 * background thread.
 */
public class UpdatePlaceListSequenceAfterReorderTask extends AsyncTask<Object, Void, Void> {

    private int mGuideId;
    private long mUserId;
    private UUID mMovedId;
    private int mFirstAffectedSequence;
    private int mLastAffectedSequence;
    private boolean mIncrement;

    /**
     * The two sequence parameters have the same names as their fields, so this. is needed for
     * them; increment has a different name and is assigned directly. The annotated ranges are not
     * checked.
     */
    public UpdatePlaceListSequenceAfterReorderTask(
            @IntRange(from = 0) int guideId, long userId,
            @NonNull UUID movedId,
            @IntRange(from = 0) int mFirstAffectedSequence,
            @IntRange(from = 0) int mLastAffectedSequence,
            boolean increment) {
        mGuideId = guideId;
        mUserId = userId;
        mMovedId = movedId;
        this.mFirstAffectedSequence = mFirstAffectedSequence;
        this.mLastAffectedSequence = mLastAffectedSequence;
        mIncrement = increment;
    }

    @Override
    protected Void doInBackground(Object... params) {
        try {
            TripPlannerDataHelper.updatePlaceListSequenceAfterReorder(mGuideId, mUserId, mMovedId,
                    mFirstAffectedSequence,
                    mLastAffectedSequence, mIncrement);
        } catch (SQLException sqle) {
            TwLog.w(getClass(), "Could not update sequence for PlaceLists!", sqle);
        }

        // Cleared after the call, whether it finished or failed, so the task keeps no ids once
        // done.
        mGuideId = 0;
        mUserId = 0;
        mMovedId = null;
        mFirstAffectedSequence = 0;
        mLastAffectedSequence = 0;
        mIncrement = false;

        return null;
    }
}
