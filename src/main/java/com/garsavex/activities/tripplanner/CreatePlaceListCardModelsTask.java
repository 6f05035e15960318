/*
 * Builds one PlaceListCardModel per place list on a background thread and posts them together in a
 * PlaceListCardModelsCreatedEvent on the default EventBus. For each list it reads the
 * non-separator child count and the first non-separator child from TripPlannerDataHelper. It
 * records both in maps keyed by list id and passes them, with the list's unsynced flag, to
 * TripPlannerDecorationHelper. The unsynced set is fetched once, using the first list's guide and
 * user ids, and reused for the rest. Cancellation is checked after each query and ends the task
 * without posting.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CreatePlaceListCardModelsTask extends AsyncTask<Object, Void, Void> {

    private List<PlaceList> mPlaceLists;

    private Context mApplicationContext;

    /**
     * Both arguments are required; only the application context is retained.
     */
    public CreatePlaceListCardModelsTask(final List<PlaceList> placeLists, final Context context) {
        if (placeLists == null)
            throw new IllegalArgumentException("placeLists must not be null!");
        if (context == null)
            throw new IllegalArgumentException("context must not be null!");
        mPlaceLists = placeLists;
        mApplicationContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(final Object... params) {
        final int placeListCount = mPlaceLists.size();
        final List<PlaceListCardModel> placeListCardModels =
                new ArrayList<PlaceListCardModel>(placeListCount);
        // These maps let receivers look up the count and first child by list id without repeating
        // the queries; a repeated list id keeps its last values while both of its models stay in
        // the list.
        final Map<UUID, Integer> listIdToNonSeparatorChildCountMap =
                new HashMap<UUID, Integer>(placeListCount);
        final Map<UUID, PlaceListItem> listIdToFirstNonSeparatorChildMap =
                new HashMap<UUID, PlaceListItem>(placeListCount);

        Set<UUID> unsyncedPlaceListIds = null;

        for (int i = 0; i < placeListCount; i++) {
            final PlaceList placeList = mPlaceLists.get(i);
            final UUID listId = placeList.getPlaceListId();

            // True only on the first iteration; if this lookup fails the whole task stops with no
            // event, since every card needs the unsynced flag.
            if (unsyncedPlaceListIds == null) {
                try {
                    // first, we determine the unsynced place lists (will be used for all following
                    // place lists, no need to do it every time)
                    unsyncedPlaceListIds = TripPlannerDataHelper.getUnsyncedPlaceListIds(
                            placeList.getGuideId(), placeList.getUserId());
                } catch (SQLException e) {
                    TwLog.w(getClass(), "Could not check which PlaceLists have unsynced changes!",
                            e);
                    return null;
                }
            }

            int nonSeparatorChildCount;
            try {
                nonSeparatorChildCount =
                        TripPlannerDataHelper.getNonSeparatorChildCount(placeList);
            } catch (SQLException e) {
                TwLog.w(
                        getClass(),
                        "Could not get child count for PlaceList: "
                                + placeList, e);
                // A list whose count cannot be read is skipped, as is one whose first child cannot
                // be read below, so the posted models can be fewer than the input lists.
                continue;
            }

            if (isCancelled()) {
                clean();
                return null;
            }

            PlaceListItem firstChild;
            try {
                firstChild = TripPlannerDataHelper.getFirstNonSeparatorChild(placeList);
            } catch (SQLException e) {
                TwLog.w(
                        getClass(),
                        "Could not get first child for PlaceList: "
                                + placeList, e);
                continue;
            }

            if (isCancelled()) {
                clean();
                return null;
            }

            listIdToNonSeparatorChildCountMap.put(listId, nonSeparatorChildCount);
            listIdToFirstNonSeparatorChildMap.put(listId, firstChild);

            final PlaceListCardModel placeListCardModel = TripPlannerDecorationHelper
                    .newPlaceListCardModel(placeList,
                                           unsyncedPlaceListIds.contains(listId), firstChild,
                                           nonSeparatorChildCount, mApplicationContext);
            placeListCardModels.add(placeListCardModel);
        }

        // With an empty input the loop never runs, so an empty set is posted in place of null,
        // alongside empty model lists and maps.
        if (unsyncedPlaceListIds == null) unsyncedPlaceListIds = Collections.emptySet();

        if (!isCancelled()) {
            EventBus.getDefault().post(
                    new PlaceListCardModelsCreatedEvent(placeListCardModels,
                                                        listIdToNonSeparatorChildCountMap,
                                                        listIdToFirstNonSeparatorChildMap,
                                                        unsyncedPlaceListIds));
            clean();
        } else clean();

        return null;
    }

    private void clean() {
        mApplicationContext = null;
        mPlaceLists = null;
    }
}
