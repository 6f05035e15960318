/*
 * Loads, off the UI thread, the facilities of one facility type within a guide and trip, and
 * builds one display item per facility. Results go out as a FacilitiesLoadedEvent on the default
 * EventBus, carrying both the raw facilities and the items, while doInBackground itself always
 * returns null, so callers must be subscribed to receive anything.
 */
package com.garsavex.activities.nearmenow;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Guide;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Async task (Do <b>NOT</b> execute in UI thread!) for loading a list of facilities.
 */
final class LoadFacilitiesTask extends AsyncTask<Object, Void, Void> {

	@Override
	protected Void doInBackground(final Object... params) {
		if (params != null && params.length != 0) {
			final Guide guide = params[0] instanceof Guide ? (Guide) params[0] : null;
			final FacilityType type = params[1] instanceof FacilityType ? (FacilityType) params[1] : null;

			if (guide == null || type == null) {
				TwLog.w(getClass(), "Invalid parameters: " + Arrays.toString(params) + ". Expected Guide and Context.");
				return null;
			}

			if (!isCancelled()) {
				try {
					// A facility is returned only if it matches all three of guide id, trip id and
					// facility type id.
					final List<Facility> facilityList = DBHelperFactory.getHelper().getFacilityDao().queryBuilder().where().eq("guideId", guide.getGuideId()).and().eq("tripId",
							guide.getTripId()).and().eq("facilityTypeId", type.getTypeId()).query();

					// A cancel seen after the query or during the loop ends the task without
					// posting any event.
					if (!isCancelled()) {
						final int facilityCount = facilityList.size();
						final List<FacilityListItem> facilityListItems = new ArrayList<>(facilityList.size());

						for (int i = 0; i < facilityCount; i++) {
							if (isCancelled()) {
								return null;
							}

							final Facility facility = facilityList.get(i);

							// Each item stores its position i in facilityList so later code can
							// find the matching Facility. A facility with an empty or null name is
							// listed under the type's name instead, e.g. an unnamed facility of a
							// type named "Parking" shows as "Parking".
							facilityListItems.add(new FacilityListItem(
									i,
									(TextUtils.isEmpty(facility.getFacilityName())) ? type.getName() : facility.getFacilityName(),
									facility.getFacilityDescription(),
									0
							));
						}

						EventBus.getDefault().post(new FacilitiesLoadedEvent(facilityList, facilityListItems));
					}
				} catch (final SQLException e) {
					TwLog.w(getClass(), "Could not load facilities from database!", e);
				}
			}
		} else {
			TwLog.w(getClass(), "Can't load facility types for empty parameters!");
		}

		return null;
	}
}
