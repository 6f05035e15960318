/*
 * Creates a custom pin on a background thread by handing every constructor value to
 * TripPlannerDataHelper.createCustomPin; a SQLException is logged with the pin name and nothing is
 * reported back.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceItemPinType;

import java.sql.SQLException;

public class CreateCustomPinTask extends AsyncTask<Void, Void, Void> {

    private PlaceItemPinType mPinType;

    private String mName;

    private double mLatitude, mLongitude;

    private String mAddress, mNotes;

    private Guide mGuide;

    private long mUserId;

    private Context mApplicationContext;

    public CreateCustomPinTask(final PlaceItemPinType pinType, final String name,
                               final double latitude, final double longitude, final String address, final String notes,
                               final Guide guide, final long userId, final Context context) {
        mPinType = pinType;
        mName = name;
        mLatitude = latitude;
        mLongitude = longitude;
        mAddress = address;
        mNotes = notes;
        mGuide = guide;
        mUserId = userId;
        // Only the application context is kept, so the task does not hold on to an activity;
        // context must be non-null because it is dereferenced here.
        mApplicationContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            TripPlannerDataHelper.createCustomPin(mPinType, mName, mLatitude, mLongitude,
                    mAddress, mNotes, mGuide, mUserId, mApplicationContext);
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not create custom pin: " + mName, e);
        }
        // Every field is reset after the helper call returns or fails, releasing the guide, the
        // strings and the context.
        mPinType = null;
        mName = null;
        mLatitude = mLongitude = 0;
        mAddress = mNotes = null;
        mGuide = null;
        mUserId = 0;
        mApplicationContext = null;
        return null;
    }
}
