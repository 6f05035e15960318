/*
 * Decides in the background how to open a tapped point of interest and starts the matching screen.
 * If the current view id differs from one fixed value and the database holds a chapter with
 * children for this location, a guide start screen opens for that chapter. Otherwise, including
 * after a database error, a place detail screen opens for the POI among its sibling POIs. Both
 * paths apply the same checks on the calling activity and the same optional primary color.
 */
package com.garsavex.activities.placedetail;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.garsavex.activities.GuideStartActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public final class OpenPoiAsync extends AsyncTask<Void, Void, Void> {

	private List<? extends Location> allPois;
	private Location location;
	private int currentViewId;
	private Guide guide;
	private ServerSideChapter chapter;
	/**
	 * Held weakly so a pending task does not keep a finished activity in memory; once the activity
	 * is collected, neither screen is opened.
	 */
	private WeakReference<FragmentActivity> caller;
	private final int primaryColor;

	public OpenPoiAsync(final FragmentActivity fragmentActivity, final Location location, final int currentViewId, final Guide guide, final ServerSideChapter chapter, final List<? extends Location> allPois, final int primaryColor) {
		caller = new WeakReference<>(fragmentActivity);
		this.location = location;
		this.currentViewId = currentViewId;
		this.guide = guide;
		this.chapter = chapter;
		this.allPois = allPois;
		this.primaryColor = primaryColor;
	}

	@Override
	protected Void doInBackground(final Void... voids) {
		if (currentViewId != 1000000101) { // not already in a sub-guide; check whether this POI has children
			try {
				final ServerSideChapterDao dao = DBHelperFactory.getHelper().getServerSideChapterDao();
				final ServerSideChapter child = dao.findPoiChapterWithChildren(location.getLocationId(), guide.getGuideId(), guide.getLanguage());

				if (child != null) {
					openAsSubGuide(child);
					return null;
				}
			} catch (final SQLException e) {
				TwLog.e(getClass(), "Could not determine whether this POI is available as a sub-guide!");
			}
		}

		openAsPoi();
		return null;
	}

	/**
	 * A linear search that returns the first position whose location id matches, or -1 when the
	 * list is null or has no match; e.g. id 7 in a list with ids [3, 7, 7] gives 1.
	 */
	private static int indexOfLocationId(final int locationId, final List<? extends Location> locationList) {
		if (locationList != null) {
			final int j = locationList.size();

			for (int i = 0; i < j; i++) {
				if (locationList.get(i).getLocationId() == locationId) {
					return i;
				}
			}
		}

		return -1;
	}

	private void openAsPoi() {
		final FragmentActivity activity = caller.get();

		if (activity != null && !activity.getSupportFragmentManager().isDestroyed()) {
			// Replacing a null or empty list with the current POI alone makes the index computed
			// below 0 in that case.
			allPois = (allPois == null || allPois.isEmpty()) ? Collections.singletonList(location) : allPois; // if connected POIs list is empty, limit list to current POI
			List<PlaceDetailItem> allPoiDetails = PlaceDetailItem.newItemListFromLocations(allPois);

			// The start index is taken from allPois, the same list the detail items were built
			// from, so the index and the items line up.
			final Intent intent = PlaceDetailActivity.newPlaceDetailIntent(activity, guide, chapter, null, allPoiDetails, indexOfLocationId(location.getLocationId(), allPois));

			// A primary color of 0 means none was given, so the intent is left without one.
			if (primaryColor != 0) {
				ActivityHelper.addPrimaryColorToIntent(primaryColor, intent);
			}

			activity.startActivity(intent);
		}
	}

	private void openAsSubGuide(final ServerSideChapter child) {
		final FragmentActivity activity = caller.get();

		if (activity != null && !activity.getSupportFragmentManager().isDestroyed()) {
			final Intent intent = GuideStartActivity.newIntent(guide, child, activity);

			if (primaryColor != 0) {
				ActivityHelper.addPrimaryColorToIntent(primaryColor, intent);
			}

			activity.startActivity(intent);
		}
	}
}
