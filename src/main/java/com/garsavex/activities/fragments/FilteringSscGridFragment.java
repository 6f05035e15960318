package com.garsavex.activities.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;

import com.j256.ormlite.stmt.Where;
import com.garsavex.R;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.DistinctChildCategoryDao;
import com.garsavex.database.dao.HardFactValueDao;
import com.garsavex.helpers.DeveloperOptionsTriggerHelper;
import com.garsavex.helpers.ModelHelper;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.SscSearch;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.models.DistinctChildCategory;
import com.garsavex.models.FactType;
import com.garsavex.models.HardFactValue;
import com.garsavex.models.LocationType;
import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.SSCFilterable;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscSortOption;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.view.filtering.FilterValuesValidator;
import com.garsavex.view.filtering.IFilterItemDecorator;
import com.garsavex.view.filtering.SscFiltersItem;
import com.garsavex.view.filtering.SscSortItemContainer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *         <p/>
 *         Extender for {@link SscFragment} that enabled filtering.
 *         <p/>
 *         Should be used by subclassing and overriding specific filtering options enables.
 */
public class FilteringSscGridFragment extends SscFragment implements SscFiltersItem.OnOptionsChangedListener,
        SearchView.OnQueryTextListener {
    private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_SORT_BY_DISTANCE = 1;

    public static final String STATE_FILTERED_CHAPTERS_IDS = "STATE_FILTERED_CHAPTERS_IDS";
    protected static final String STATE_FILTER_ITEMS = "STATE_FILTER_ITEMS";
    protected static final String STATE_SORT_ITEM_CONTAINER = "STATE_SORT_ITEM_CONTAINER";
    protected static final String STATE_SEARCH_QUERY = "STATE_SEARCH_QUERY";

    /** Search is shown if the original child chapter count exceeds this value. */
    private static final int MINIMUM_SEARCHABLE_ITEM_COUNT = 15;

    /** Filtering is only enabled if the initial chapter count reaches this value. */
    private static final int MINIMUM_FILTERABLE_ITEM_COUNT = 15;

    private SscFiltersItem mSscFilterItem;
    private List<SSCFilterItemContainer> mFilterContainers;
    private SscSortItemContainer mSscSortItemContainer;
    private SscSearch mSscSearch;

    /** Search query submitted to the search view. */
    private String mSearchQuery;

    /** The search view of the fragment. */
    private SearchView mSearchView;

    private List<ServerSideChapter> mOriginalItems;
    private PermissionHelper mPermissionHelper;
    private HashMap<Integer, Integer> mFilteredChaptersIds;

    /** Helper used to enable Developer Options early. */
    private DeveloperOptionsTriggerHelper mDeveloperOptionsHelper;

    private boolean mShouldRunSearchOnLoadComplete;

    /** Clear the search view focus when the chapter loading is complete. */
    private boolean mShouldClearSearchViewFocus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mPermissionHelper = new PermissionHelper();
    }

    @Override
    protected void parseArguments(Bundle savedInstanceState) {
        super.parseArguments(savedInstanceState);
        mDeveloperOptionsHelper = new DeveloperOptionsTriggerHelper(getActivity());

        Bundle stateBundle;

        // Saved state wins over the arguments. The arguments can therefore preset filters, sort,
        // filtered IDs or a query only on the first creation.
        if (savedInstanceState != null) {
            stateBundle = savedInstanceState;
        } else {
            stateBundle = getArguments();
        }

        mFilterContainers = (List<SSCFilterItemContainer>) stateBundle.getSerializable(STATE_FILTER_ITEMS);
        mSscSortItemContainer = (SscSortItemContainer) stateBundle.getSerializable(STATE_SORT_ITEM_CONTAINER);
        // The sort container must never be null, because the loading and filter paths call it
        // without checks.
        mSscSortItemContainer = mSscSortItemContainer != null ? mSscSortItemContainer : new SscSortItemContainer();
        mFilteredChaptersIds = (HashMap<Integer, Integer>) stateBundle.getSerializable(STATE_FILTERED_CHAPTERS_IDS);
        mSearchQuery = stateBundle.getString(STATE_SEARCH_QUERY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Once the filter item exists, its filters and sort item hold the current choices and take
        // precedence over the fields. Filtered IDs are saved only in this case, so a restore
        // before filtering existed reloads the unfiltered list.
        if (mSscFilterItem != null) {
            outState.putSerializable(STATE_FILTER_ITEMS, new ArrayList<>(mSscFilterItem.getFilterItems()));
            outState.putSerializable(STATE_SORT_ITEM_CONTAINER, mSscFilterItem.getSortItem());

            if (mFilteredChaptersIds != null) {
                outState.putSerializable(STATE_FILTERED_CHAPTERS_IDS, mFilteredChaptersIds);
            }
        } else {
            if (mFilterContainers != null) {
                outState.putSerializable(STATE_FILTER_ITEMS, new ArrayList<>(mFilterContainers));
            }
            if (mSscSortItemContainer != null) {
                outState.putSerializable(STATE_SORT_ITEM_CONTAINER, mSscSortItemContainer);
            }
        }

        // The query is always saved, even when null, so the search view can be re-expanded with
        // the same text.
        outState.putString(STATE_SEARCH_QUERY, mSearchQuery);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (!isTextSearchEnabled()) {
            return;
        }

        inflater.inflate(R.menu.fragment_poi_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        setupSearchView(mSearchView, searchItem);
        onSearchViewCreated(mSearchView, searchItem);
    }

    private void setupSearchView(final SearchView searchView, MenuItem searchItem) {
        searchView.setQueryHint(getString(R.string.action_search));

        // Set IME options to search.
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        if (!TextUtils.isEmpty(mSearchQuery)) {
            // Set the search query to the search view.
            searchView.setIconified(false);
            MenuItemCompat.expandActionView(searchItem);
            searchView.setQuery(mSearchQuery, false);
            searchView.clearFocus();
        }

        searchView.setOnQueryTextListener(this);
    }

    @Override
    protected boolean headersContainsData() {
        return false;
    }

    @Override
    protected void onPostProcessDisplayItems(List<SscDisplayItem> displayItems) {
        super.onPostProcessDisplayItems(displayItems);

        if (isFilteringEnabled()) {
            // Filtering is enabled, so add the filtering item to the item list.

            if (mSscFilterItem == null) {
                // The item was not restored from the fragment state, create a new instance.
                mSscFilterItem = new SscFiltersItem(mSscSortItemContainer, null, mFilterContainers,
                        getFilterValueDecorator(), this);
            }

            // Find the first not-header item in the list and insert the item before it.
            int headerBreak = 0;
            // headerBreak ends as the index of the first non-header item. If every item is a
            // header it becomes the size, and for an empty list it stays 0. Headers at positions 0
            // and 1 give an insert at 2.
            final int itemCount = displayItems.size();
            for (int i = 0; i < itemCount; i++) {
                if (!displayItems.get(i).isHeader()) {
                    headerBreak = i;
                    break;
                } else {
                    headerBreak = i + 1;
                }
            }
            displayItems.add(headerBreak, mSscFilterItem);
        }
    }

    @Override
    @SuppressLint("UseSparseArrays")
    protected final List<ServerSideChapter> onLoadChildChapters(boolean isInitialLoading) {
        // The restored ID map is used only for membership: chapters are taken in the order of the
        // original list and then re-sorted. The stored positions are not used to restore the
        // order.
        final List<ServerSideChapter> originalChapters = getOriginalChapters(isInitialLoading);
        List<ServerSideChapter> filteredChapters;

        if (mFilteredChaptersIds != null) {
            // Filtered IDs are restored from the saved state, create a new list from them.
            filteredChapters = new ArrayList<>();

            // An empty restored map means the last filter or search matched nothing, so the result
            // stays empty rather than falling back to the full list.
            if (!mFilteredChaptersIds.isEmpty()) {
                int originalChaptersSize = originalChapters.size();
                for (int i = 0; i < originalChaptersSize; i++) {
                    ServerSideChapter originalChapter = originalChapters.get(i);
                    Integer idIndex = mFilteredChaptersIds.get(originalChapter.getLocationId());
                    if (idIndex != null) {
                        filteredChapters.add(originalChapter);
                    }
                }

                // If there are sort values, sort the chapters according to the sort option.
                if (!mSscSortItemContainer.getValues().isEmpty()) {
                    // subList is a view on filteredChapters, so sorting it reorders the backing
                    // list in place while index 0 stays fixed. For the list [intro, b, a], only
                    // [b, a] is sorted.
                    List<ServerSideChapter> sortList =
                            keepFirstChapterPosition(filteredChapters) ?
                                    filteredChapters.subList(1, filteredChapters.size()) :
                                    filteredChapters;
                    // Sorting runs only when sort options exist. Without them, the original order
                    // is kept.
                    ModelHelper.sortServerSideChapters(sortList, getLanguage(),
                            mSscSortItemContainer.getSelectedSortOption());
                }
            }
        } else {
            // With no SscSearch yet, no filter or query has been applied, so every original
            // chapter is shown.
            if (mSscSearch == null) {
                // IDs were not restored, so the list does not have to be modified. However, sorting is
                // still required.

                // Create a list from the original list.
                filteredChapters = new ArrayList<>(originalChapters);

                if (!mSscSortItemContainer.getValues().isEmpty()) {
                    List<ServerSideChapter> sortList =
                            keepFirstChapterPosition(filteredChapters) ?
                                    filteredChapters.subList(1, filteredChapters.size()) :
                                    filteredChapters;
                    ModelHelper.sortServerSideChapters(sortList, getLanguage(),
                            mSscSortItemContainer.getSelectedSortOption());
                }
            } else {
                // Text search query is used, search for chapters according to it.
                filteredChapters = new ArrayList<>(mSscSearch.doSearch());
            }

            // The map is rebuilt from the result so it can be saved and restored. Each value is
            // the position in the shown list: location IDs 7, 3 and 9 give {7:0, 3:1, 9:2}. If two
            // chapters share a location ID, the later position overwrites the earlier one.
            mFilteredChaptersIds = new HashMap<>();

            final int filteredChaptersSize = filteredChapters.size();
            for (int i = 0; i < filteredChaptersSize; i++) {
                final ServerSideChapter chapter = filteredChapters.get(i);
                mFilteredChaptersIds.put(chapter.getLocationId(), i);
            }
        }

        return filteredChapters;
    }

    /**
     * Returns true when the first chapter, or its only child when getPossibleChildCount() is 1, is
     * an introduction, trip introduction or essentials question. Such a chapter stays at the top
     * while the rest of the list is sorted. An empty list returns false.
     */
    private boolean keepFirstChapterPosition(final List<? extends ServerSideChapter> chapterList) {
        final int chapterCount = chapterList.size();
        final ServerSideChapter firstChapter = chapterCount != 0 ? chapterList.get(0) : null;
        ServerSideChapter firstChildChapter = null;
        try {
            final List<? extends ServerSideChapter> firstChapterChildren = firstChapter != null
                    && firstChapter.getPossibleChildCount() == 1 ? firstChapter.getChildChapters()
                    : Collections.<ServerSideChapter>emptyList();
            firstChildChapter = !firstChapterChildren.isEmpty() ? firstChapterChildren.get(0) : null;
        } catch (SQLException e) {
            TwLog.i(getClass(), "Failed to load child chapter: ", e);
        }
        return (firstChapter != null && (
                firstChapter.isIntroductionChapter() || firstChapter.isTripIntroductionChapter() ||
                        firstChapter.isEssentialsQuestion())) ||
                (firstChildChapter != null && (
                        firstChildChapter.isIntroductionChapter() || firstChildChapter.isTripIntroductionChapter() ||
                                firstChildChapter.isEssentialsQuestion()));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Remove the focus from the search view.
        mSearchView.clearFocus();

        // Do not handle query submit. The search will be run after the query is changed.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        final String queryTrimmed = newText.trim();

        // Comparing the trimmed text means whitespace-only edits do not restart the search.
        // mSearchQuery starts as null, so the first change, even to empty text, always runs a
        // search.
        if (!queryTrimmed.equals(mSearchQuery)) {
            // Check whether the user just entered the Developer Options keyword. If yes, enable
            // Developer Options.
            mDeveloperOptionsHelper.enableOptionsIfKeywordValid(queryTrimmed);

            // Update the query.
            mSearchQuery = queryTrimmed;

            // Execute the search and reset the list with the new results.
            mFilteredChaptersIds = null;

            // If the loading of chapters is in progress, the search must be started after the
            // loading is complete.
            if (isChildChapterLoadingInProgress()) {
                // Starting a load while another one is running is avoided. The search is picked up
                // in onChildChaptersLoadingCompleted instead.
                mShouldRunSearchOnLoadComplete = true;
            } else {
                startSearchWithQuery();
            }
        }

        return false;
    }

    private void startSearchWithQuery() {
        mFilteredChaptersIds = null;
        if (mSscSearch != null) {
            mSscSearch.setSearchQuery(mSearchQuery);
            // When filtering has not been used yet, there is no SscSearch. The else branch creates
            // one through startChapterLoadingByFilterOptions, so the query still applies.
            startChapterLoading();
        } else {
            // Fake a filter change to get the search box working without Hardfacts
            startChapterLoadingByFilterOptions(mFilterContainers, mSscSortItemContainer.getValues().isEmpty()
                    ? SscSortOption.Invalid : mSscSortItemContainer.getSelectedSortOption());
        }
    }

    /**
     * Creates the instance of an {@link SscSearch} implementation with the original item list.
     * <p/>
     * Overriding is not recommended. Use only if you want to provide another implementation of
     * {@link SscSearch} class for filtering.
     */
    protected SscSearch onCreateSscSearch(List<ServerSideChapter> originalItems) {
        return new SscSearch(getApplicationContext(), originalItems);
    }


    /**
     * Method that returns the list of child categories for filtering. This method returns the
     * distinct list of child category values of the original child chapters that have a
     * sub-category name and a known location type.
     * <p/>
     * If child categories are not filled in, this list of child categories for filtering is empty.
     *
     * @return The distinct list of child location sub categories if they exist.
     */
    protected List<DistinctChildCategory> getChildCategoriesForFiltering() {
        List<DistinctChildCategory> distinctChildCategories = new ArrayList<>();

        Set<DistinctChildCategory> categoriesSet = new HashSet<>();
        for (ServerSideChapter child : getOriginalChapters(false)) {
            String categoryValue = child.getCategorySubName();
            // Children without a sub-category name or with an unknown location type add no
            // category.
            if (!TextUtils.isEmpty(categoryValue) && child.getLocationType() != LocationType.UNKNOWN) {
                DistinctChildCategory category = new DistinctChildCategory();
                category.setId(child.getCategorySubId());
                category.setValue(categoryValue);
                // Duplicates are removed through the Set, which relies on DistinctChildCategory
                // equality. The order of the returned list comes from the HashSet and is not
                // defined.
                categoriesSet.add(category);
            }
        }

        distinctChildCategories.addAll(categoriesSet);
        return distinctChildCategories;
    }

    /**
     * Check whether the user has active text query filtering the chapter list.
     */
    protected boolean textSearchActive() {
        return !TextUtils.isEmpty(mSearchQuery);
    }

    protected HardFactValue getDefaultFilterableValue_All() {
        HardFactValue value = new HardFactValue();
        // The "All" value uses fact type ID 0.
        value.setFactTypeId(0);
        value.setValue(getString(R.string.common_all));
        return value;
    }

    protected void startChapterLoadingByFilterOptions(List<SSCFilterItemContainer> filterItems,
                                                      SscSortOption sscSortOption) {
        if (mSscSearch == null) {
            // If the filtering class was not created yet, create it now.
            mSscSearch = onCreateSscSearch(getOriginalChapters(false));
        }

        mSscSearch.setFilterParameters(getLanguage(), sscSortOption, filterItems);
        // Passing the searchQuery to give some text search while having filters available
        if (mSearchView != null) {
            // The current search view text is passed along, so filters and the text query apply
            // together.
            mSscSearch.setSearchQuery(String.valueOf(mSearchView.getQuery()));
        }
        if (mSscSearch.requiresLocation()) {
            final LocationRequiredDialog locationRequiredDialog = new LocationRequiredDialog(LocationManager
                    .getInstance(), getActivity(), null);
            final Runnable startChapterLoading = new Runnable() {
                @Override
                public void run() {
                    startChapterLoading();
                }
            };
            // When the location is missing, the dialog runs the Runnable later and loading is not
            // started here, which avoids a second load.
            if (!locationRequiredDialog.checkLocationAvailability(true, false, startChapterLoading)) {
                // The location is not available, a dialog will be shown to the user.
                return;
            }
        }

        startChapterLoading();
    }

    @Override
    public boolean onFilterOptionsChanged(List<SSCFilterItemContainer> filterItems, SscSortOption sortOption) {

        // Sort by distance needs fine location. Without the permission, the change is rejected
        // here and retried from onRequestPermissionsResult once the permission is granted.
        if (sortOption == SscSortOption.Distance) {
            // The user selected sort by distance. Check permissions.
            if (!mPermissionHelper.checkAndRequest(Manifest.permission.ACCESS_FINE_LOCATION,
                    PERMISSION_REQUEST_CODE_LOCATION_FOR_SORT_BY_DISTANCE,
                    getString(R.string.permission_rationale_location),
                    getString(R.string.error_location_unknown), this)) {
                // Returning false reports that the list was not changed.
                return false;
            }
        }

        // Keep the current filter values.
        mFilterContainers = filterItems;

        // Set the selected option to the sort item container and notify the change so that the
        // sort item is updated.
        mSscSortItemContainer.setSelected(sortOption);
        // The adapter is refreshed first so that the sort item shows the new selection before the
        // reload finishes.
        getRecyclerView().getAdapter().notifyDataSetChanged();

        // Filter and sort the child location list according to the new filters.
        mFilteredChaptersIds = null;
        startChapterLoadingByFilterOptions(filterItems, sortOption);

        // Sorting set the focus to the filter view, close the keyboard when the loading is complete.
        mShouldClearSearchViewFocus = mSearchView != null && !mSearchView.isFocused();

        return true; // The filter options changed the list.
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Get the permission result object.
        final PermissionHelper.PermissionCheckResult result =
                mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        if (result.isValid(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The result is additionally validated for location permission.

            final boolean isGranted = result.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);

            if (isGranted) {
                // The permission was granted, so retrieve the last known location to start the
                // location provider. Otherwise, the location may be unknown at the time of search
                // and the request may fail.
                LocationManager.getInstance().getLastKnownLocation();

                // Update the view and perform the sort.
                mSscFilterItem.setSelectedSortOption(SscSortOption.Distance);
                onFilterOptionsChanged(mFilterContainers, SscSortOption.Distance);
            }

            // Analytics: Log permission result.
            if (isGranted ||  // If the permission was granted, log the event
                    result.isPermissionRationaleShown() || // If the user has been asked once for the permission, log the event
                    !result.isDontAskAgainChecked()) { // If the user has not checked the "Don't ask again" option, log the event
                AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION, "SSC",
                        "SORT_BY_DISTANCE", isGranted);
            }
        }
    }

    @Override
    protected void onChildChaptersLoadingCompleted(boolean isInitialLoading) {
        super.onChildChaptersLoadingCompleted(isInitialLoading);

        // Whether search is available depends on the original item count, which is known only
        // after loading. The menu is rebuilt only when this availability and the presence of the
        // search view disagree.
        if ((isTextSearchEnabled() && mSearchView == null) || (!isTextSearchEnabled() && mSearchView != null)) {
            // The activity options menu must be invalidated so that the search view updates.
            getActivity().supportInvalidateOptionsMenu();
        }
        if (mShouldClearSearchViewFocus && mSearchView != null) {
            mSearchView.clearFocus();
            mShouldClearSearchViewFocus = false;
        }
        // This runs a query that was typed while a load was in progress.
        if (mShouldRunSearchOnLoadComplete) {
            startSearchWithQuery();
            mShouldRunSearchOnLoadComplete = false;
        }
    }

    @Override
    protected void onPostProcessChildChapters(ServerSideChapter parentChapter, List<ServerSideChapter> childChapters) {
        super.onPostProcessChildChapters(parentChapter, childChapters);

        // Filter containers are built only once per fragment instance. If the database read fails,
        // the field stays null and the build is retried on the next post-processing.
        if (mFilterContainers == null) {
            // If the filter list of this implementation has not been read, load it now.
            try {
                // Get the distinct value list for filtering.
                final List<HardFactValue> distinctFactValues = getDistinctHardFactValuesForFiltering();
                final HashMap<Integer, SSCFilterItemContainer> filterContainersMap =
                        getHardfactsForFiltering(distinctFactValues);

                // Prepare the new filter containers list from the container map.
                mFilterContainers = new ArrayList<>(filterContainersMap.values());
                // Values are sorted before the subclass hook runs, so containers or values added
                // in onPostProcessFilterItemContainers keep the order they were added in.
                prepareFilterItemsContainers(mFilterContainers);
                onPostProcessFilterItemContainers(mFilterContainers);

                // Notify the creation of the filter item containers list.
                onFilterItemContainersCreated(mFilterContainers);

                // Get the sort options and set them to the sort item container.
                List<SSCFilterable> sortList = new ArrayList<>();
                // Sort options come from the fact type IDs that actually produced containers.
                // Containers added later by subclasses are not part of this set.
                sortList.addAll(onPrepareSortOptions(filterContainersMap.keySet()));

                mSscSortItemContainer.setValues(sortList);
            } catch (SQLException e) {
                // On failure the sort container keeps its previous values, which may be none.
                e.printStackTrace();
            }
        }
    }

    private List<HardFactValue> getDistinctHardFactValuesForFiltering() throws SQLException {
        final List<HardFactValue> originalHardfactList;

        // Do not retrieve the hardfacts for filtering if it has been disabled.
        if (!isHardFactFilteringEnabled()) {
            originalHardfactList = Collections.emptyList();
        } else {
            // Get the parent chapter.
            final ServerSideChapter parentChapter = getParentChapter();

            // Get the child category DAO.
            final DistinctChildCategoryDao childCategoryDao =
                    DBHelperFactory.getHelper().getDistinctChildCategoryDao();

            // Get the basic where query for the child categories.
            Where<ServerSideChapter, Void> basicDistinctCategoryWhere = childCategoryDao
                    .constructMainSelectionWhere(parentChapter.getGuideId(), parentChapter.getTripId(),
                            parentChapter.getLanguage());

            // Create the value ID and parent view ID lists.
            List<Integer> valueIds = new ArrayList<>();
            List<Integer> parentViewIds = new ArrayList<>();

            // Add the parent chapters' IDs to the lists.
            for (ServerSideChapter chapter : getParentChaptersForFiltering()) {
                valueIds.add(chapter.getChildViewId());
                parentViewIds.add(chapter.getCurrentViewId());
            }

            // Hardfacts are limited to child views of the filtering parent chapters. Both lists
            // are built in the same loop, so the positions of the two lists correspond.
            basicDistinctCategoryWhere.and().in("currentViewId", valueIds).and().
                    in("parentViewId", parentViewIds);

            // Retrieve the distinct child categories from the database.
            final String rawSelectQuery =
                    childCategoryDao.prepareQuery(basicDistinctCategoryWhere.getStatement());
            final List<DistinctChildCategory> childCategories = childCategoryDao.executeRawSelectQuery(rawSelectQuery);

            // This stores the distinct child categories on the parent chapter as a side effect of
            // building the filters.
            parentChapter.setDistinctChildCategories(childCategories);


            // Get the fact IDs list for filtering.
            List<String> factValueIdList = new ArrayList<>();
            for (int factId : FactType.FILTERABLE_FACTS) {
                factValueIdList.add(String.valueOf(factId));
            }
            // The starting-price fact is queried only for accommodation chapters.
            if (parentChapter.isAccommodationsChapter()) {
                factValueIdList.add(String.valueOf(FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS.getId()));
            }

            final HardFactValueDao hardfactValuesDao = DBHelperFactory.getHelper().getHardfactValueDao();

            // Apply the distinct chapter where clause and retrieve the original hardfacts for
            // filtering.
            originalHardfactList = hardfactValuesDao.findByIdRange(factValueIdList, basicDistinctCategoryWhere);
        }

        return originalHardfactList;
    }

    /**
     * Get the parent chapters of this SSC for filtering. Usually, the fragment has a single parent
     * chapter passed into it as argument. However, some implementations can add additional
     * categories if they also wish to enable filtering by these categories. In such case, the
     * filtering is applied to all child locations of all parent categories as if all these
     * categories are part of a single location list.
     * <p/>
     * By default this method returns the list with one item which is the parent chapter that the
     * fragment has been started with.
     *
     * @return The list of parent chapter this SSC should apply the filtering to.
     */
    protected List<ServerSideChapter> getParentChaptersForFiltering() {
        return Collections.singletonList(getParentChapter());
    }

    private void prepareFilterItemsContainers(List<SSCFilterItemContainer> filterList) {
        // Classification, price level and tour duration filter use numeric sort, everything else alphabetically
        for (SSCFilterItemContainer container : filterList) {
            if (container.getId() == FactType.CLASSIFICATION.getId() ||
                    container.getId() == FactType.PRICE_LEVEL.getId() ||
                    container.getId() == FactType.TOUR_DURATION_FILTERING.getId()
                    ) {
                container.sortValues(getNumericFilterComparator());
            } else {
                container.sortValues(getAlphabetFilterComparator());
            }
        }
    }

    @Override
    protected boolean showBestSellerTours() {
        // Do not show best-seller items if currently a filter option is selected or a text search
        // is active.
        return !areFilteringOptionsSelected() && !textSearchActive();
    }

    @Override
    protected boolean showAccommodationBookingForm() {
        // Do not show the form if currently a filter option is selected or a text search is active.
        return !areFilteringOptionsSelected() && !textSearchActive();
    }

    private HashMap<Integer, SSCFilterItemContainer> getHardfactsForFiltering(List<HardFactValue>
                                                                                      distinctFactValues) {
        // Create the filter map.
        final HashMap<Integer, SSCFilterItemContainer> filterContainersMap = new HashMap<>();

        // Go through all hardfact values.
        for (HardFactValue hardfactValue : distinctFactValues) {
            final int factTypeId = hardfactValue.getFactTypeId();
            if (shouldFilterByFactType(factTypeId)) {
                // Get the filter container object to register this hardfact value.
                SSCFilterItemContainer hardfactContainer = filterContainersMap.get(factTypeId);

                // One container exists per fact type ID, and its "All" value is always added
                // first. A container is still created when shouldAddFilterValue rejects every
                // value, leaving it with only "All".
                if (hardfactContainer == null) {
                    // The hardfact container is not present, create a new item.
                    hardfactContainer = new SSCFilterItemContainer(SSCFilterItemContainer.SSCFilterItemType
                            .Hardfact);
                    hardfactContainer.setId(factTypeId);
                    hardfactContainer.setName(hardfactValue.getName(getApplicationContext()));
                    hardfactContainer.addValue(getDefaultFilterableValue_All());
                    filterContainersMap.put(factTypeId, hardfactContainer);
                }

                // Check whether the hardfact should be added to the filter.
                if (shouldAddFilterValue(hardfactValue)) {
                    hardfactContainer.addValue(hardfactValue);
                }
            }
        }

        return filterContainersMap;
    }

    protected Comparator<SSCFilterable> getNumericFilterComparator() {
        return new Comparator<SSCFilterable>() {
            @Override
            public int compare(SSCFilterable lhs, SSCFilterable rhs) {
                int result;

                final Integer lhsInt = parseFilterNumber(lhs);
                final Integer rhsInt = parseFilterNumber(rhs);
                if (lhsInt != null && rhsInt != null) {
                    // The result is the difference of the parsed values: "3" against "5" gives -2,
                    // so "3" sorts first.
                    result = lhsInt - rhsInt;
                } else if (lhsInt == null && rhsInt == null) {
                    // Two non-numeric values compare as equal and keep their relative order.
                    result = 0;
                } else {
                    // A non-numeric value such as "All" is set to the start of the list, where
                    // it is the default selection.
                    result = lhsInt == null ? -1 : 1;
                }

                return result;
            }
        };
    }

    private Integer parseFilterNumber(SSCFilterable filterable) {
        try {
            return Integer.valueOf(filterable.getValue(getApplicationContext()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected Comparator<SSCFilterable> getAlphabetFilterComparator() {
        return new Comparator<SSCFilterable>() {
            @Override
            public int compare(SSCFilterable lhs, SSCFilterable rhs) {
                int result;

                // A value with ID 0 sorts before all others. If both have ID 0, the result is
                // still -1.
                if (lhs.getId() == 0) {
                    result = -1;
                } else if (rhs.getId() == 0) {
                    result = 1;
                } else {
                    // Named values are compared case-insensitively, so "bar" and "Bar" compare as
                    // equal.
                    result = lhs.getValue(getApplicationContext())
                            .compareToIgnoreCase(rhs.getValue(getApplicationContext()));
                }

                return result;
            }
        };
    }

    /**
     * Check whether the filter should have the specific {@link HardFactValue}. By default,
     * classification values must be star ratings, price level values must be price levels and
     * every other value is acceptable.
     * <p>
     *     Overriding this method is preferred to reduce the available list of values in the
     *     filter.
     * </p>
     */
    protected boolean shouldAddFilterValue(final HardFactValue hardfactValue) {
        final int factTypeId = hardfactValue.getFactTypeId();

        boolean valueAccepted = true; // Accept by default.
        if (factTypeId == FactType.CLASSIFICATION.getId()) {
            valueAccepted =
                    FilterValuesValidator.isStarRatingValue(hardfactValue.getValue(getApplicationContext()));
        } else if (factTypeId == FactType.PRICE_LEVEL.getId()) {
            valueAccepted = FilterValuesValidator.isPriceLevel(hardfactValue.getValue(getApplicationContext()));
        }

        return valueAccepted;
    }

    /**
     * Check whether the filterable values should be collected for the specific fact type. This is
     * performed before calling {@link #shouldAddFilterValue(HardFactValue)}. By default all values
     * are checked.
     */
    protected boolean shouldFilterByFactType(int factTypeId) {
        return true;
    }

    /**
     * Enables the SscFilterItemContainer list post-processing after the list is initialized with
     * hard-facts. This is useful if you want to add new items to this list while its size is taken
     * into account. When filling the sort list, the filter list is also accessible.
     *
     * @param filterItems The list of filter options.
     */
    protected void onPostProcessFilterItemContainers(List<SSCFilterItemContainer> filterItems) {
    }

    /**
     * Check whether the Hard Fact filtering is enabled for this fragment. Filtering is enabled by default.
     */
    protected boolean isHardFactFilteringEnabled() {
        return true;
    }

    /**
     * Called when the SearchView is created in the options menu. This is used only within the
     * onCreateOptionsMenu method. This can be overridden to do additional configuration on the
     * SearchView. By default no operation is done.
     *
     * @param searchView Created search view in the options menu.
     * @param searchItem The search view item in the options menu.
     */
    protected void onSearchViewCreated(SearchView searchView, MenuItem searchItem) {
    }

    protected boolean isTextSearchEnabled() {
        // Search needs more than 15 items, so at least 16. Filtering needs at least 15, so a list
        // of exactly 15 can be filtered but not searched.
        return mOriginalItems != null && mOriginalItems.size() > MINIMUM_SEARCHABLE_ITEM_COUNT;
    }

    /**
     * Called when the filter item containers list is created. Items added to the list will be
     * displayed in the filter menu. Override this to add your own filter items.
     *
     * @param filterItems  The original filter item containers list.
     */
    protected void onFilterItemContainersCreated(List<SSCFilterItemContainer> filterItems) {
    }

    /**
     * Check whether the user has selected at least one filtering option.
     *
     * @return {@code true} if the user has selected a filtering option from one or more filter item
     * containers. Returns {@code false} if the user has not selected any of the filtering options.
     */
    protected boolean areFilteringOptionsSelected() {

        // Check if there are at least one valid filter option in one of the item containers.
        if (mFilterContainers != null) {
            for (SSCFilterItemContainer container : mFilterContainers) {
                if (container.isValid()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check whether any filtering is enabled in the current TW configuration.
     * <p>
     *     For filtering to be enabled the initial filterable item count returned by
     *     #getInitialFilterableItemCount must be at least {@link #MINIMUM_FILTERABLE_ITEM_COUNT}.
     * </p>
     *
     * @return {@code true} if filtering can be done for this configuration. Returns {@code false}
     * if no filtering can be done.
     */
    protected boolean isFilteringEnabled() {
        // The resource switch and the item count must both allow filtering.
        return getResources().getBoolean(R.bool.enable_filtering)
                && getInitialFilterableItemCount() >= MINIMUM_FILTERABLE_ITEM_COUNT;
    }

    private List<ServerSideChapter> getOriginalChapters(boolean isInitialLoading) {
        // The original list is loaded once and cached. isInitialLoading matters only on the first
        // call.
        if (mOriginalItems == null) {
            mOriginalItems = onLoadOriginalChildChapters(isInitialLoading);
        }
        return mOriginalItems;
    }

    /**
     * Load the original item list of this SSC. Used by filtering to determine the items in the list.
     * By default, it returns the child chapter list of the parent chapter, or an empty list if
     * loading fails.
     * <p/>
     * The original chapter list includes all child chapters loaded from the database without
     * applying any criteria to them.
     *
     * @return The original list of child chapters loaded from the parent chapter.
     */
    protected List<ServerSideChapter> onLoadOriginalChildChapters(boolean isInitialLoading) {
        List<ServerSideChapter> list;

        try {
            // Return the child location list.
            list = (List<ServerSideChapter>) getParentChapter().getChildChapters();
        } catch (SQLException e) {
            e.printStackTrace();
            // On failure the list is empty and immutable, so it is never cleared in onDestroy.
            list = Collections.emptyList();
        }

        return list;
    }

    /**
     * Called when filter items are created and the list of sort options is requested.
     *
     * @param hardFactSet The fact type IDs of the created hardfact filter containers.
     * @return The list of sort items to be used with these filter items.
     */
    protected List<SscSortOption> onPrepareSortOptions(Set<Integer> hardFactSet) {
        return new ArrayList<>();
    }

    /**
     * Return a decorator object for filter item values. Default implementation returns no
     * decorator.
     *
     * @return The filter item decorator used by the filter item.
     */
    protected IFilterItemDecorator getFilterValueDecorator() {
        return null;
    }

    @Override
    public void onDestroyView() {
        // The filter item belongs to the view and is rebuilt with the next display items. The
        // containers outlive it in the fields.
        mSscFilterItem = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mSscSearch = null;
        if (mFilterContainers != null) {
            // The lists are cleared as well as released, because other holders may still reference
            // them.
            mFilterContainers.clear();
            mFilterContainers = null;
        }
        mSscSortItemContainer = null;
        
        if (mOriginalItems != null) {
        	mOriginalItems.clear();
        	mOriginalItems = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;

        // If the user is currently searching (nothing is shown on screen) and presses on back, this
        // closes the SearchView and let's the user see content again.
        if (mSearchView != null && !mSearchView.isIconified()) {
            mSearchView.onActionViewCollapsed();
            mSearchView.setIconified(true);
            mSearchView.clearFocus();
            handled = true;
        } else {
            handled = super.onBackPressed();
        }

        return handled;
    }

}
