/*
 * Creates a place list on a background thread by passing the constructor values, with a final true
 * argument, to TripPlannerDataHelper.createPlaceList; a SQLException is logged with the list name
 * and the task returns nothing.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceListType;

import java.sql.SQLException;
import java.util.Date;

public class CreatePlaceListTask extends AsyncTask<Void, Void, Void> {

    private PlaceListType mType;

    private String mName;

    private Language mLanguage;

    private Date mStartDate, mEndDate;

    private int mColor, mGuideId;

    private long mUserId;

    /**
     * Values are stored as given with no null checks, and the dates are passed through unchanged.
     */
    public CreatePlaceListTask(final PlaceListType type, final String name, final int color, final int guideId, final long userId, final Language language, final Date startDate, final Date endDate) {
        mType = type;
        mName = name;
        mColor = color;
        mGuideId = guideId;
        mUserId = userId;
        mLanguage = language;
        mStartDate = startDate;
        mEndDate = endDate;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            TripPlannerDataHelper.createPlaceList(mType, mName, mColor, mGuideId, mUserId, mLanguage, mStartDate, mEndDate, true);
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not create PlaceList: " + mName, e);
        }

        // After the call, successful or not, the name, language, color, guide id and user id are
        // cleared.
        mName = null;
        mLanguage = null;
        mColor = mGuideId = 0;
        mUserId = 0;
        return null;
    }
}
