package com.garsavex.activities.nearmenow;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garsavex.R;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Guide;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A fragment that loads a list of {@link com.garsavex.models.Facility} for a certain
 * {@link com.garsavex.models.FacilityType}. Requires the following arguments: the
 * {@link com.garsavex.models.Guide} of which the facilities shall be shown, and the
 * {@link com.garsavex.models.FacilityType} describing which type of facilities to show.
 * <p/>
 * If the user's location lies within the guide, the list is sorted by distance to the user,
 * otherwise by distance to the guide's location.
 */
public class FacilityListFragment extends AbstractFragment implements AdapterView.OnItemClickListener,
        BestAvailableLocationListener {
    /**
     * Keys for arguments
     */
    static final String KEY_GUIDE = "KEY_GUIDE";  // Expects a Serializable
    static final String KEY_SELECTED_TYPE = "KEY_FACILITY_TYPE_ID"; // Expects a Serializable
    static final String KEY_SELECTED_RANGE = "KEY_SELECTED_RANGE";
    /**
     * Minimum amount of distance between current location and last update to sort the list again.
     */
    private static final int LOCATION_UPDATE_DISTANCE_THRESHOLD_METERS = 10;
    static final String KEY_NEAR_ME_NOW_LAUNCHED_FROM = "KEY_NEAR_ME_NOW_LAUNCHED_FROM";
    /**
     * Adapter in charge of displaying data about certain facilities.
     */
    private FacilityListAdapter mAdapter;
    /**
     * Keeps an internal, unsorted List of all facilities available in our guide.
     */
    private List<Facility> mAllFacilities;
    /**
     * Keeps an internal, possibly sorted, List of the reduced information required by our adapter to show facility names, distance, and descriptions.
     */
    private List<FacilityListItem> mAllFacilityListItems;
    /**
     * Holds the guide where our facilities reside.
     */
    private Guide mGuide;
    /**
     * Task that loads the facilities async.
     */
    private LoadFacilitiesTask mLoadFacilitiesTask;
    /**
     * Task that sort a list of {@link com.garsavex.models.Facility} by distance async.
     */
    private SortFacilitiesByDistanceTask mSortFacilitiesByDistanceTask;
    /**
     * Last location where this fragment has updated facility's distance to the user.
     */
    private Location mLastUpdatedLocation;
    /**
     * Indicates that everything is loaded and ready to show the views.
     */
    private volatile boolean mIsLoadingComplete;
    /**
     * Indicates that this activity has been started for a result.
     */
    private boolean mStartedForResult;
    /**
     * The range we've currently filtered.
     */
    private double mSelectedRange;
    /**
     * The type of {@link com.garsavex.models.Facility} we display in this list.
     */
    private FacilityType mSelectedType;
    /**
     * Indicates where this activity was started from.
     */
    private NearMeNowLaunchedFrom mLaunchedFrom;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_facility_list;
    }

    /**
     * Registration on the bus and location manager here is paired with removal in onDestroy;
     * moving one without the other leaks this fragment or misses events.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null calling activity means startActivityForResult was used, so map actions return
        // a result instead of opening MapActivity.
        mStartedForResult = getActivity().getCallingActivity() != null;
        parseArguments(savedInstanceState);
        // Register self as listener for location changes
        setLoadingComplete(false);
        EventBus.getDefault().register(this);
        LocationManager.getInstance().addListener(this);
        mAdapter = new FacilityListAdapter(getActivity(), DecorationHelper.getDefaultDistanceFormatter());
        mLoadFacilitiesTask = new LoadFacilitiesTask();
        // The thread pool executor keeps this load from queuing behind other AsyncTasks on the
        // serial default executor.
        mLoadFacilitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mGuide, mSelectedType);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Configure our list
        ListView listView = (ListView) findViewById(R.id.FacilityListFragment_ListView);
        // The loading indicator doubles as the empty view, so it shows until the adapter gets
        // data.
        listView.setEmptyView(findViewById(R.id.FacilityListFragment_LoadingIndicator));
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);
        // Load may finish before the view exists, for example after recreation; the list is filled
        // here in that case.
        if (mIsLoadingComplete) {
            showFacilityList();
        }
        return mContentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved state takes precedence over the arguments when parsed again in onCreate()
        outState.putSerializable(KEY_NEAR_ME_NOW_LAUNCHED_FROM, mLaunchedFrom);
        outState.putSerializable(KEY_GUIDE, mGuide);
        outState.putSerializable(KEY_SELECTED_TYPE, mSelectedType);
        outState.putDouble(KEY_SELECTED_RANGE, mSelectedRange);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroy() {
        LocationManager.getInstance().removeListener(this);
        EventBus.getDefault().unregister(this);
        if (mLoadFacilitiesTask != null && mLoadFacilitiesTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadFacilitiesTask.cancel(true);
            mLoadFacilitiesTask = null;
        }
        if (mSortFacilitiesByDistanceTask != null && mSortFacilitiesByDistanceTask.getStatus() != AsyncTask.Status.FINISHED) {
            mSortFacilitiesByDistanceTask.cancel(true);
            mSortFacilitiesByDistanceTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The map action appears only after loading, since it needs the loaded type and guide; the
        // menu is invalidated when loading completes.
        if (isAdded() && mIsLoadingComplete) {
            inflater.inflate(R.menu.menu_action_map, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_map: {
                AnalyticsManager.getInstance().logNearMeNowApplied(getActivity(), mLaunchedFrom);
                Intent intent = new Intent();
                intent.putExtra("facility_types", new ArrayList(Collections.singletonList(mSelectedType.getTypeId())));
                intent.putExtra("facility_display_range", mSelectedRange);
                intent.putExtra("current_guide", mGuide);
                if (mStartedForResult) {
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    intent.setClass(getActivity(), MapActivity.class);
                    startActivity(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    /**
     * Parses the arguments passed in the state Bundle or arguments Bundle (if state is null) and assigns them to this fragment's properties.
     *
     * @param savedInstanceState Instance state of this fragment
     */
    private void parseArguments(Bundle savedInstanceState) {
        // Saved state wins over arguments so the values survive recreation; a Bundle with neither
        // would fail on source being null.
        Bundle source;
        if (savedInstanceState != null) {
            source = savedInstanceState;
        } else {
            source = getArguments();
        }
        mLaunchedFrom = (NearMeNowLaunchedFrom) source.getSerializable(KEY_NEAR_ME_NOW_LAUNCHED_FROM);
        mGuide = (Guide) source.getSerializable(KEY_GUIDE);
        if (mGuide == null) {
            throw new IllegalArgumentException("Must pass a guide!");
        }
        mSelectedType = (FacilityType) source.getSerializable(KEY_SELECTED_TYPE);
        if (mSelectedType == null) {
            throw new IllegalArgumentException("Must pass facility type!");
        }
        // A missing range reads as 0.0.
        mSelectedRange = source.getDouble(KEY_SELECTED_RANGE);
    }

    /**
     * Sets the internal loading state. This is thread-safe.
     *
     * @param isLoadingComplete True if loading has been completed and we can show all views,
     *                          false if loading is in progress.
     */
    public void setLoadingComplete(boolean isLoadingComplete) {
        // volatile because this flag is read on the main thread and may be set from others.
        mIsLoadingComplete = isLoadingComplete;
    }

    /**
     * Handles loaded facilities and starts sorting them by distance.
     *
     * @param event {@link com.garsavex.activities.nearmenow.FacilitiesLoadedEvent} passed.
     */
    public void onEventMainThread(FacilitiesLoadedEvent event) {
        // Invalidating the menu makes onCreateOptionsMenu run again now that loading is complete.
        if (isAdded()) {
            getActivity().supportInvalidateOptionsMenu();
        }
        mAllFacilities = event.getFacilities();
        mAllFacilityListItems = event.getFacilityListItems();
        setLoadingComplete(true);

        // Sort list in background thread (if possible) by user location
        Location referenceLocation = LocationManager.getInstance().getLastKnownLocation();
        if (!LocationManager.getInstance().isUserLocationInGuide(mGuide)) {
            referenceLocation = mGuide.getAndroidLocation();
        }
        sortFacilitiesByDistanceAsync(referenceLocation);
    }

    /**
     * Handler for a {@link com.garsavex.activities.nearmenow.FacilitiesSortedEvent}: Assigns the sorted list to our
     * adapter.
     *
     * @param event {@link com.garsavex.activities.nearmenow.FacilitiesSortedEvent} passed.
     */
    public void onEventMainThread(FacilitiesSortedEvent event) {
        // The list is changed in place because the adapter was given this same list instance in
        // showFacilityList.
        mAllFacilityListItems.clear();
        mAllFacilityListItems.addAll(event.getFacilityListItems());
        if (!isViewDestroyed()) {
            // A non-empty adapter already holds this list, so a refresh is enough; otherwise it
            // gets the data source for the first time.
            if (!mAdapter.isEmpty()) {
                mAdapter.notifyDataSetChanged();
            } else {
                showFacilityList();
            }
        }
    }

    /**
     * Sorts our facility list by distance async, posting a {@link com.garsavex.activities.nearmenow.FacilitiesSortedEvent}, if succeeded.
     *
     * @param reference Reference location to measure the distance from
     */
    private void sortFacilitiesByDistanceAsync(Location reference) {
        // Only the newest sort matters; an older running one is cancelled so its result does not
        // overwrite a newer order.
        if (mSortFacilitiesByDistanceTask != null && mSortFacilitiesByDistanceTask.getStatus() != AsyncTask.Status.FINISHED) {
            mSortFacilitiesByDistanceTask.cancel(true);
        }
        mSortFacilitiesByDistanceTask = new SortFacilitiesByDistanceTask();
        // The task gets the live lists, so they must not be replaced while a sort runs.
        mSortFacilitiesByDistanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reference, mAllFacilities, mAllFacilityListItems, mSelectedRange);
    }

    /**
     * Populates the already created list view with data (without re-create it).
     */
    private void showFacilityList() {
        mAdapter.setDataSource(mAllFacilityListItems);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AnalyticsManager.getInstance().logNearMeNowApplied(getActivity(), mLaunchedFrom);
        Intent intent = new Intent();
        intent.putExtra("facility_display_range", mSelectedRange);
        intent.putExtra("facility_types", new ArrayList(Collections.singletonList(mSelectedType.getTypeId())));
        // Since we may have re-ordered list items, make sure to get the index of the item in the original list again so we show the right facility in our map
        intent.putExtra("facility", mAllFacilities.get(mAllFacilityListItems.get(position).getOriginalIndex()));
        if (mStartedForResult) {
            getActivity().setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            intent.setClass(getActivity(), MapActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Resorting happens only for users inside the guide and after loading; a move of more than
        // 10 meters from the last sort point is needed, which limits sort tasks.
        if (LocationManager.getInstance().isUserLocationInGuide(mGuide) && mIsLoadingComplete) {
            if (mLastUpdatedLocation == null
                    || location.distanceTo(mLastUpdatedLocation) > LOCATION_UPDATE_DISTANCE_THRESHOLD_METERS) {
                mLastUpdatedLocation = location;
                sortFacilitiesByDistanceAsync(mLastUpdatedLocation);
            }
        }
    }

    /**
     * Convenience method to create a new instance of this fragment with the following arguments.
     *
     * @param guide        Guide in which we have to show facilities of type selectedType
     * @param selectedType Type of facilities to show
     * @return A new instance of this fragment
     */
    public static FacilityListFragment newInstance(Guide guide, FacilityType selectedType) {
        // Only guide and type are set; launch source and range stay unset, so the range reads as
        // 0.
        FacilityListFragment fragment = new FacilityListFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_GUIDE, guide);
        fragment.setArguments(arguments);
        fragment.getArguments().putSerializable(KEY_SELECTED_TYPE, selectedType);
        return fragment;
    }
}
