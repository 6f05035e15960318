package com.garsavex.activities.nearmenow;

import android.location.Location;
import android.os.AsyncTask;

import com.garsavex.helpers.ComparatorFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Facility;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Async task (Do <b>NOT</b> execute in UI thread!) for sorting a list of
 * facilities by their distance to a certain location.
 */
public class SortFacilitiesByDistanceTask extends AsyncTask<Object, Void, Void> {

	private static final FacilityListItemDistanceExtractor DISTANCE_EXTRACTOR = new FacilityListItemDistanceExtractor();

	/**
	 * Expects a Location, a List<Facility>, a List<FacilityListItem> and a Double range at indexes
	 * 0 to 3. The sorted copy is posted as a FacilitiesSortedEvent.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Void doInBackground(final Object... params) {
		if (params != null && params.length != 0) {
			final Location location = params[0] instanceof Location ? (Location) params[0] : null;
			List<Facility> facilityList = null;
			List<FacilityListItem> facilityListItemList = null;
			// This is read before any other check, so an array with fewer than four elements
			// throws here. An Integer range fails the instanceof test and is treated as invalid.
			final Double selectedRange = params[3] instanceof Double ? (Double) params[3] : null;

			try {
				facilityList = params[1] != null ? (List<Facility>) params[1] : null;
			} catch (final ClassCastException e) {
				TwLog.w(getClass(), "Invalid facility list: " + params[1]);
			}
			
			try {
				facilityListItemList = params[2] != null ? (List<FacilityListItem>) params[2] : null;
			} catch (final ClassCastException e) {
				TwLog.w(getClass(), "Invalid facility list items: " + params[2]);
			}

			if (location == null || facilityList == null || facilityListItemList == null || selectedRange == null) {
				TwLog.w(getClass(), "Invalid parameters: " + Arrays.toString(params) + ". Expected Location, List<Facility>, List<FacilityListItem> and Integer.");
				return null;
			}

			// A reusable one-element buffer. Location.distanceBetween writes the distance in
			// meters into index 0.
			final float[] distance = new float[1];
			final long start = System.currentTimeMillis();

			// The facility list items do not yet include a distance value, so we need
			// to compute it first
			for (final FacilityListItem item : facilityListItemList) {
				if (isCancelled()) {
					return null;
				}

				// getOriginalIndex must be a valid index into facilityList, so both lists have to
				// come from the same load.
				final Facility facility = facilityList.get(item.getOriginalIndex());

				Location.distanceBetween(
						location.getLatitude(),
						location.getLongitude(),
						facility.getLatitude(),
						facility.getLongitude(),
						distance
				);

				// This changes the caller's items in place, so the unsorted list also gets the
				// distances.
				item.setDistance(distance[0]);
			}

			// Clone the original list, because we don't want to mess with the original order
			// Else we would be unable to view the facility list in its normal order!
			final ArrayList<FacilityListItem> sortedList = new ArrayList<>(facilityListItemList);
			boolean distanceHeaderSet = false;

			Collections.sort(sortedList, ComparatorFactory.newDoubleComparator(DISTANCE_EXTRACTOR, true));

			for (final FacilityListItem sortedListItem : sortedList) {
				if (isCancelled()) {
					return null;
				}

				// Clears any threshold left from an earlier sort, so at most one item carries a
				// range header.
				sortedListItem.setRangeThreshold(0);

				// Marks the first item beyond the range. For example, with a range of 500 and
				// distances 120, 480 and 730, only the 730 item gets the threshold. A range of 0
				// sets no header.
				if (selectedRange != 0 && !distanceHeaderSet && sortedListItem.getDistance() > selectedRange) {
					distanceHeaderSet = true;
					sortedListItem.setRangeThreshold(selectedRange);
				}
			}

			TwLog.i(getClass(), String.format("Sorted facility list items by distance in %d milliseconds", System.currentTimeMillis() - start));
			EventBus.getDefault().post(new FacilitiesSortedEvent(sortedList));
		} else {
			TwLog.w(getClass(), "Can't perform distance sorting for empty parameters!");
		}

		return null;
	}
}
