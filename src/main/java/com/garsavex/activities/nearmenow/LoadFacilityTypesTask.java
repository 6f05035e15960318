/*
 * Builds the list rows for one guide's facility types: it reads the guide's non-empty types from
 * the database, gives each a row with icon, name, optional group header and a selected flag, and
 * posts a FacilityTypesLoadedEvent on the default EventBus. Parameters are positional: a Guide, a
 * List of selected type ids, and a Context. With fewer than three, or a wrong type in any slot, it
 * logs a warning and posts nothing.
 */
package com.garsavex.activities.nearmenow;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.FacilityType;
import com.garsavex.models.FacilityTypeGroup;
import com.garsavex.models.Guide;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Async task (Do <b>NOT</b> execute in UI thread!) for loading a list of facility types.
 */
final class LoadFacilityTypesTask extends AsyncTask<Object, Void, Void> {

	@SuppressWarnings("unchecked")
	@Override
	protected Void doInBackground(final Object... params) {
		if (params == null || params.length < 3) {
			TwLog.w(getClass(), "Can't load facility types for empty parameters!");
			return null;
		}

		final Guide guide = params[0] instanceof Guide ? (Guide) params[0] : null;
		final Context context = params[2] instanceof Context ? (Context) params[2] : null;
		List<Integer> selectedFacilityTypeIds = null;

		try {
			// The generic cast only checks that the object is a List, so a non-List value is
			// caught here and leaves the list null, which the check below rejects. An empty list
			// is accepted and marks no type as selected.
			selectedFacilityTypeIds = params[1] != null ? (List<Integer>) params[1] : null;
		} catch (final ClassCastException e) {
			TwLog.w(getClass(), "Invalid selected type list: " + params[1]);
		}

		if (guide == null || context == null || selectedFacilityTypeIds == null) {
			TwLog.w(getClass(), "Invalid parameters: " + Arrays.toString(params) + ". Expected Guide, Context and List<FacilityType>.");
			return null;
		}

		if (!isCancelled()) {
			try {
				final List<FacilityType> facilityTypeList = DBHelperFactory.getHelper().getFacilityTypeDao().getNonEmptyTypesForGuide(
						guide.getGuideId(),
						guide.getTripId(),
						guide.getLanguage()
				);

				if (!isCancelled()) {
					final Set<Integer> facilityTypeGroupIds = new HashSet<>(30);
					final List<FacilityTypeListItem> facilityTypeListItems = new ArrayList<>(facilityTypeList.size());

					for (final FacilityType facilityType : facilityTypeList) {
						if (isCancelled()) {
							return null;
						}

						final FacilityTypeGroup facilityTypeGroup = facilityType.getFacilityTypeGroup();
						final Integer facilityTypeGroupId = facilityTypeGroup.getFacilityGroupId();
						final Integer facilityTypeId = facilityType.getTypeId();
						final String facilityTypeGroupName;

						// Only the first type seen in each group carries the group name as a
						// header, and later ones get null, so headers follow the DAO's result
						// order: types A and B in group 1, then C in group 2, give headers "group
						// 1", null, "group 2".
						if (facilityTypeGroupIds.contains(facilityTypeGroupId)) {
							facilityTypeGroupName = null;
						} else {
							facilityTypeGroupIds.add(facilityTypeGroupId);
							facilityTypeGroupName = facilityTypeGroup.getName();
						}

						// The selected flag compares this type id by Integer equality against the
						// ids passed in params[1].
						facilityTypeListItems.add(new FacilityTypeListItem(
								facilityTypeId,
								FacilityTypeDecorationHelper.getFacilityTypeListItemIconResId(facilityType.getTypeId(), context),
								facilityType.getName(),
								facilityTypeGroupName,
								selectedFacilityTypeIds.contains(facilityTypeId)
						));
					}

					EventBus.getDefault().post(new FacilityTypesLoadedEvent(facilityTypeList, facilityTypeListItems));
				}
			} catch (final SQLException e) {
				TwLog.w(getClass(), "Could not load facility types from database!", e);
			}
		}

		return null;
	}
}
