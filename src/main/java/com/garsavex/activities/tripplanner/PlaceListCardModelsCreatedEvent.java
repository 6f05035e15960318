/*
 * Carries the results of building place list cards: the card models, the count and the first item
 * of each list's non-separator children, and the IDs of unsynced lists, all keyed by list UUID.
 * The constructor keeps the given collections as they are, and each accessor returns a new shallow
 * copy.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlaceListCardModelsCreatedEvent {

    private List<? extends PlaceListGridCardModel> mPlaceListCardModels;
    private Map<UUID, Integer> mPlaceListIdToNonSeparatorChildCountMap;
    private Map<UUID, PlaceListItem> mPlaceListIdToFirstNonSeparatorChildMap;
    private Set<UUID> mUnsyncedPlaceListIds;

    public PlaceListCardModelsCreatedEvent(List<? extends PlaceListGridCardModel> placeListCardModels,
                                           Map<UUID, Integer> placeListIdToNonSeparatorChildCountMap,
                                           Map<UUID, PlaceListItem> placeListIdToFirstNonSeparatorChildMap,
                                           Set<UUID> unsyncedPlaceListIds)
    {
        mPlaceListCardModels = placeListCardModels;
        mPlaceListIdToNonSeparatorChildCountMap = placeListIdToNonSeparatorChildCountMap;
        mPlaceListIdToFirstNonSeparatorChildMap = placeListIdToFirstNonSeparatorChildMap;
        mUnsyncedPlaceListIds = unsyncedPlaceListIds;
    }

    /**
     * Callers may sort or edit the returned collection without affecting the event or other
     * subscribers, though the elements themselves are shared. A null collection given to the
     * constructor makes the matching accessor throw NullPointerException.
     */
    public List<PlaceListGridCardModel> newPlaceListCardModelsCopy()
    {
        return new ArrayList<>(mPlaceListCardModels);
    }

    public Map<UUID, Integer> newPlaceListIdToNonSeparatorChildCountMapCopy()
    {
        return new HashMap<>(mPlaceListIdToNonSeparatorChildCountMap);
    }

    public Map<UUID, PlaceListItem> newPlaceListIdToFirstNonSeparatorChildMapCopy()
    {
        return new HashMap<>(mPlaceListIdToFirstNonSeparatorChildMap);
    }

    public Set<UUID> newUnsyncedPlaceListIds()
    {
        return new HashSet<>(mUnsyncedPlaceListIds);
    }
}
