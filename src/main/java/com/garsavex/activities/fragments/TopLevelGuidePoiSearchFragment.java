/*
 * Builds the point-of-interest list for a search grid over either a whole guide or one sub-guide,
 * chosen by the mode read from KEY_MODE. In guide mode each guide location, ordered by
 * added_to_trip_count, is wrapped as a chapter and kept if it is a POI. In sub-guide mode the
 * parent chapter's tree is walked recursively, keeping one POI per location id. The top-level
 * chapters used for filtering are computed lazily and cached in mParentChapters. SQL errors are
 * printed and yield an empty list, and the search view opens expanded and focused.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.garsavex.models.GuideLocation;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TopLevelGuidePoiSearchFragment extends PoiGridFragment {

    public static final String KEY_MODE = "MODE";

    private GuideStartFragment.DisplayMode mMode;
    private List<ServerSideChapter> mParentChapters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mMode must be set here, before any load, because onLoadOriginalChildChapters and
        // getTopLevelChapters both switch on it.
        parseArguments(getArguments());
    }

    @Override
    protected void parseArguments(Bundle savedInstanceState) {
        super.parseArguments(savedInstanceState);
        // A non-null bundle wins, otherwise the arguments are read, so a state written by
        // onSaveInstanceState restores the same mode.
        Bundle data = (savedInstanceState != null) ? savedInstanceState : getArguments();
        mMode = (GuideStartFragment.DisplayMode) data.getSerializable(KEY_MODE);

        // Failing at creation surfaces a missing mode at once rather than as a null switch during
        // loading.
        if (mMode == null) {
            throw new IllegalArgumentException("You must pass mode extra (guide or subguide) to this fragment");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key parseArguments reads, so recreation keeps the mode.
        outState.putSerializable(KEY_MODE, mMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected List<ServerSideChapter> onLoadOriginalChildChapters(boolean initialLoading) {
        // Any mode other than GUIDE or SUB_GUIDE falls through to an empty list.
        switch (mMode) {
            case GUIDE:
                return loadAllGuidePois();

            case SUB_GUIDE:
                return loadAllChapterPois(getParentChapter());
        }
        return Collections.emptyList();
    }

    /**
     * Collects POIs depth-first. Each call has its own distinctPoisIds, so a nested call's result
     * is filtered again against this level's set by getDistinctPois. For example, if two child
     * branches each hold a POI with location 7, the first branch's copy registers 7 and the second
     * branch's copy is dropped.
     */
    private List<ServerSideChapter> loadAllChapterPois(ServerSideChapter childChapter) {
        List<? extends ServerSideChapter> tmpChildChapters = null;
        try {
            tmpChildChapters = childChapter.getChildChapters();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
        List<? extends ServerSideChapter> childChapters = tmpChildChapters;
        Set<Integer> distinctPoisIds = new HashSet<>();
        List<ServerSideChapter> result = new ArrayList<>();
        // The chapter itself is checked first, so its location id blocks any descendant with the
        // same location.
        if (childChapter.isPoi() && shouldAddDistinctPoi(childChapter, distinctPoisIds)) {
            result.add(childChapter);
        }
        for (ServerSideChapter childChapter1 : childChapters) {
            // Children that may have children are recursed into, and leaf POIs are added only if
            // their location id is new.
            if (childChapter1.getPossibleChildCount() > 0) {
                List<ServerSideChapter> pois = loadAllChapterPois(childChapter1);
                pois = getDistinctPois(distinctPoisIds, pois);
                result.addAll(pois);
            } else if (childChapter1.isPoi() && shouldAddDistinctPoi(childChapter1, distinctPoisIds)) {
                result.add(childChapter1);
            }
        }
        return result;
    }

    private List<ServerSideChapter> getDistinctPois(Set<Integer> distinctPoisIds, List<ServerSideChapter> pois) {
        List<ServerSideChapter> result = new ArrayList<>();
        for (ServerSideChapter poi : pois) {
            if (shouldAddDistinctPoi(poi, distinctPoisIds)) {
                result.add(poi);
            }
        }

        return result;
    }

    @Override
    protected boolean showBestSellerTours() {
        return false;
    }

    @Override
    protected boolean showAccommodationBookingForm() {
        return false;
    }

    /**
     * Let's remove duplicate pois from path, so we will list them only once
     */
    private boolean shouldAddDistinctPoi(ServerSideChapter poi, Set<Integer> addedPoisLocationIds) {
        // Set.add returns false for an id already present, so the first POI seen for a location is
        // kept and the id is recorded in the same step.
        return addedPoisLocationIds.add(poi.getLocationId());
    }

    private List<ServerSideChapter> loadAllGuidePois() {
        List<ServerSideChapter> result = null;
        try {
            // No duplicate check is applied here, unlike loadAllChapterPois; every location that
            // becomes a POI chapter is listed.
            List<GuideLocation> locations = getParentChapter().getGuide().getSortedLocations("added_to_trip_count", false);
            result = new ArrayList<>();
            for (GuideLocation l : locations) {
                ServerSideChapter chapter = new ServerSideChapter(l);
                if (chapter.isPoi()) {
                    result.add(chapter);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
            result = Collections.emptyList();
        }

        return result;
    }

    @Override
    protected boolean isHardFactFilteringEnabled() {
        // Hard-fact filtering is on for city guides and for every sub-guide.
        return getGuide().isCity() || mMode == GuideStartFragment.DisplayMode.SUB_GUIDE;
    }

    @Override
    protected List<ServerSideChapter> getParentChaptersForFiltering() {
        return getTopLevelChapters();
    }

    /**
     * Computed on the first call and then returned from the cache; an SQLException returns an
     * empty list for that call.
     */
    public List<ServerSideChapter> getTopLevelChapters() {
        if (mParentChapters == null) {
            try {
                switch (mMode) {
                    case GUIDE:
                        mParentChapters = getParentChapter().getGuide().getServerSideChapters();
                        break;

                    case SUB_GUIDE:
                        // Copied into a new list because the loop below removes entries from it.
                        mParentChapters = new ArrayList<>(getParentChapter().getChildChapters());
                        break;
                }

                // Chapters with no child POIs are dropped so that filtering offers only chapters
                // that can match.
                for (Iterator<ServerSideChapter> it = mParentChapters.iterator(); it.hasNext(); ) {
                    ServerSideChapter chapter = it.next();
                    if (!chapter.hasChildPois()) {
                        it.remove();
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return Collections.emptyList();
            }
        }

        return mParentChapters;
    }


    @Override
    protected void onSearchViewCreated(SearchView searchView, MenuItem searchItem) {
        super.onSearchViewCreated(searchView, searchItem);
        // Opening the field expanded and focused lets the user type at once.
        searchView.setIconified(false);
        MenuItemCompat.expandActionView(searchItem);
        searchView.requestFocus();
    }
}
