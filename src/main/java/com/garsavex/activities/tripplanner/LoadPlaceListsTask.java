/*
 * Loads all place lists for the given guide and user through TripPlannerDataHelper on a background
 * thread, discarding the result. An SQLException is only logged, and the stored ids are reset to
 * zero in either case.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;

import java.sql.SQLException;

/**
 * Background task for preloading the {@link PlaceList}s associated with a {@link Guide}.
 */
public class LoadPlaceListsTask extends AsyncTask<Void, Void, Void>
{
	private int mGuideId;
	private long mUserId;
	
	public LoadPlaceListsTask( int guideId, long userId )
	{
		mGuideId = guideId;
		mUserId = userId;
	}
	
	@Override
	protected Void doInBackground( Void... params )
	{
		try
		{
			TripPlannerDataHelper.getAllPlaceLists( mGuideId, mUserId );
		}
		catch (SQLException e)
		{
			TwLog.w( getClass(), "Could not load PlaceLists for guide " + mGuideId + " and user " + mUserId + ".", e );
		}
		mGuideId = 0;
		mUserId = 0;
		return null;
	}
}
