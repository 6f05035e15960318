package com.garsavex.helpers;

import com.garsavex.R;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscSortOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Some convenience methods for handling the model objects.
 *
 *
 */
public class ModelHelper {

	public static final int FILTER_DISTANCE_ALL = -1;

	/**
	 * Maps an author id to its logo drawable. Unknown ids, and ids 3 to 6 and 23, get
	 * R.drawable.empty.
	 */
	public static int authorImageResourceForAuthorId(int authorId) {
		
		int resId = R.drawable.empty;
		
		switch (authorId) {
		case 1:
			resId = R.drawable.descriptionlogotripwolf_x2;
			break;
		case 2:
			resId = R.drawable.descriptionlogotripwolf_x2;
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			resId = R.drawable.empty;
			break;
		case 10:
			resId = R.drawable.descriptionlogowikipedia_x2;
			break;
		case 12:
			resId = R.drawable.descriptionlogohotelscombined_x2;
			break;
		case 13:
			resId = R.drawable.descriptionlogovarta_x2;
			break;
		case 14:
			resId = R.drawable.descriptionlogofootprint_x2;
			break;
		case 17:
			resId = R.drawable.descriptionlogoeulatitude_x2;
			break;
		case 22:
			resId = R.drawable.descriptionlogotripwolf_x2;
			break;
		case 23:
		default:
			resId = R.drawable.empty;
			break;
		// Reachable even though it follows default, because case labels match regardless of their
		// order.
		case 26:
			resId = R.drawable.descriptionlogooehv_x2;
			break;
		}
		
		return resId;
	}

    /**
     * Filters by the distance of the Location override in ServerSideChapter.
     * @param list 			The list to be filtered
     * @param distance 	        Maximum distance to keep in the filtered list
     * @return a filtered list
     */
	public static <T extends Location> List<T> distanceFilter(List<T> list, int distance) {

		// Filtering works on a copy, so the caller's list is never modified.
		ArrayList<T> retVal = new ArrayList<>(list);

		// Nothing to filter in an empty list.
		if (list == null || list.isEmpty()) {
			return retVal;
		}

		// FILTER_DISTANCE_ALL returns the unfiltered copy.
		if (distance == FILTER_DISTANCE_ALL) {
			return retVal;
		}

		Iterator<T> iter = retVal.iterator();

		while (iter.hasNext()) {

            Location l = iter.next();

			// For a chapter, the distance is measured to the location it wraps.
			if (l instanceof ServerSideChapter) {
				l = ((ServerSideChapter) l).getLocation();
			}

            float tempDist = LocationManager.calculateDistance(l);

            // A distance of 0 becomes Float.MAX_VALUE, so such entries are always removed,
            // whatever the limit.
            if (tempDist == 0f) {
                tempDist = Float.MAX_VALUE;
            }

            if (tempDist > distance) {
                if (!retVal.isEmpty()) {
                    iter.remove(); // Use iterator's remove()
                }
            }

		}

		return retVal;
	}

    /**
     * Sorts the ServerSideChapters according to the given sort option.
     * @param filteredList the list to be sorted
     * @param appLanguage the language used for the comparison
     * @param currentSelection the selected sort option
     */
    public static void sortServerSideChapters(List<? extends ServerSideChapter> filteredList, Language appLanguage, SscSortOption currentSelection) {

		if (filteredList == null || filteredList.isEmpty()) {
			return;
		}

		// We will not sort the list if the user has invalid selection.
		if (currentSelection == SscSortOption.Invalid) {
			return;
		}

		// Sorts in place in the caller's list, using the language for the comparison.
		FilterComparator comp = new FilterComparator(appLanguage);
		comp.setCategoryType(currentSelection);

		Collections.sort(filteredList, comp);
    }
}
