/*
 * Builds one PlaceListLinearEntryModel per place list, carrying the list's name, its color and
 * whether a given item or POI is already in it. The models are posted in a
 * PlaceListLinearEntryModelsCreatedEvent on the default EventBus. Membership is checked through
 * PlaceListToPlaceListItemDao, obtained once before the loop. Each public constructor requires the
 * lists plus exactly one of an item or a POI. Cancellation before or during the loop clears the
 * fields and returns without posting.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CreatePlaceListLinearEntryModelsTask extends AsyncTask<Void, Void, Void> {

    private List<PlaceList> mPlaceLists;

    private PlaceListItem mPlaceListItem;

    private ServerSideChapter mPoi;

    private CreatePlaceListLinearEntryModelsTask(final List<PlaceList> placeLists) {
        if (placeLists == null)
            throw new IllegalArgumentException("PlaceLists must not be null!");
        mPlaceLists = placeLists;
    }

    public CreatePlaceListLinearEntryModelsTask(final List<PlaceList> placeLists,
                                                final PlaceListItem placeListItem) {
        this(placeLists);
        if (placeListItem == null)
            throw new IllegalArgumentException("placeListItem must not be null!");
        mPlaceListItem = placeListItem;
    }

    public CreatePlaceListLinearEntryModelsTask(final List<PlaceList> placeLists,
                                                final ServerSideChapter poi) {
        this(placeLists);
        if (poi == null)
            throw new IllegalArgumentException("poi must not be null!");
        mPoi = poi;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        final int placeListCount = mPlaceLists.size();
        final List<PlaceListLinearEntryModel> result =
                new ArrayList<PlaceListLinearEntryModel>(placeListCount);

        PlaceListToPlaceListItemDao placeListToPlaceListItemDao = null;
        // If the DAO cannot be obtained, the loop still runs with a null DAO and every entry is
        // built unchecked.
        if (mPlaceListItem != null || mPoi != null) try {
            placeListToPlaceListItemDao =
                    DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao();
        } catch (SQLException exc) {
            TwLog.w(getClass(), "Could not access PlaceListToPlaceListItemDao!");
        }
        if (!isCancelled()) for (int i = 0; i < placeListCount; i++) {
            boolean checked = false;
            final PlaceList placeList = mPlaceLists.get(i);

            if (placeListToPlaceListItemDao != null) try {
                // The item check comes first; the POI branch is reached only when no item matches,
                // which for the POI constructor means mPlaceListItem is null.
                if (mPlaceListItem != null
                        && placeListToPlaceListItemDao.isItemInList(mPlaceListItem,
                                                                    placeList)) {
                    checked = true;
                } else if (mPoi != null && placeListToPlaceListItemDao.isPoiInList(mPoi,
                                                                                      placeList))
                    checked = true;
            } catch (SQLException exc) {
                // A failed membership query leaves checked false but still adds the entry, so the
                // result keeps one entry per input list unless the task is cancelled.
                TwLog.w(getClass(), "Could not check if item "
                        + (mPoi != null ? mPoi : mPlaceListItem) + " is in list: "
                        + placeList);
            }

            if (isCancelled()) {
                clean();
                return null;
            }
            final PlaceListLinearEntryModel model = new PlaceListLinearEntryModel(
                    placeList.getName(),
                                                                                  placeList.getColor(),
                                                                                  checked);
            result.add(model);
        }
        else {
            clean();
            return null;
        }

        // A cancel arriving after the last iteration still suppresses the event.
        if (!isCancelled()) {
            EventBus.getDefault().post(new PlaceListLinearEntryModelsCreatedEvent(result));
            clean();
        } else clean();
        return null;
    }

    /**
     * Drops the lists and the item or POI so that a finished or cancelled task holds no models;
     * every exit from doInBackground calls it.
     */
    private void clean() {
        mPlaceListItem = null;
        mPlaceLists = null;
        mPoi = null;
    }
}
