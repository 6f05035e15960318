/*
 * Reloads one PlaceList's fields from the database through its DAO on AsyncTask's background
 * thread. On success it posts a PlaceListRefreshedEvent to the default EventBus; on SQLException
 * it only logs, and nothing is posted.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

class RefreshPlaceListTask extends AsyncTask<Void, Void, Void> {

	private PlaceList placeList;

	RefreshPlaceListTask(PlaceList placeList) {
		this.placeList = placeList;
	}

	@Override
	protected Void doInBackground(Void... voids) {

		try {
			DBHelperFactory.getHelper().getPlaceListDao().refresh(this.placeList);
			// The post happens on the background thread, so subscribers that use EventBus's
			// default mode run there too.
			EventBus.getDefault().post(new PlaceListRefreshedEvent(placeList));
		} catch (SQLException e) {
			TwLog.e(getClass(),"Failed to refresh PlaceList: "+this.placeList);
		}

		// Dropping the reference keeps a finished task from holding the list in memory.
		placeList = null;

		return null;
	}
}
