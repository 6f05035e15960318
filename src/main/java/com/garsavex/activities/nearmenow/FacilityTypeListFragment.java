/*
 * Lets the user pick facility types and a search range around a guide, then returns the choice to
 * the calling activity or opens MapActivity with it. onCreate reads arguments or saved state and
 * starts a background load whose result arrives as a FacilityTypesLoadedEvent on the main thread.
 * The list is shown then, or in onCreateView if the view did not yet exist. Long press or icon tap
 * toggles a type, a plain tap opens FacilityListActivity for one type, and the seek bar sets the
 * range. hasChanges compares the current choice with the launch values to enable the apply button.
 */
package com.garsavex.activities.nearmenow;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.helpers.CollectionHelper;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Guide;
import com.garsavex.tutorial.MultiChoiceOnIconTapTutorial;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialDisplayCountTracker;
import com.garsavex.tutorial.TutorialOverlayProviderFactory;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FacilityTypeListFragment extends AbstractFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, FacilityTypeListAdapter.OnIconClickListener {
    /**
     * Bundle keys for arguments and saved state; KEY_SELECTED_TYPES and KEY_SELECTED_RANGE are
     * also the extra names of the intent built in onClick for the result or for MapActivity.
     */
    static final String KEY_GUIDE = "KEY_GUIDE";
    static final String KEY_SELECTED_TYPES = "facility_types";
    static final String KEY_SELECTED_RANGE = "facility_display_range";
    /**
     * Request code used for FacilityListActivity when this screen was itself started for a result;
     * handled in onActivityResult.
     */
    private static final int REQUEST_CODE_SELECT_SINGLE_FACILITY = 1;
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;
    private static final String KEY_ORIGINAL_SELECTED_TYPES = "KEY_ORIGINAL_SELECTED_TYPES";
    private static final String KEY_ORIGINAL_SELECTED_RANGE = "KEY_ORIGINAL_SELECTED_RANGE";
    /**
     * Loaded model types and their list rows are read with the same index, so both lists must line
     * up position by position; both are null until the load event arrives.
     */
    private List<FacilityType> mAllFacilityTypes;
    private List<FacilityTypeListItem> mAllFacilityTypeListItems;
    private ListView mListView;
    private FacilityTypeListAdapter mAdapter;
    private TextView mIntroductionHeader;
    private View mMultiChoiceTutorialHeader;
    private TutorialDisplayCountTracker mTutorialDisplayCountTracker;
    private Tutorial mMultiChoiceOnIconTapTutorial;
    /**
     * Ids of the selected types; hasChanges compares this list with mOriginalSelectedTypes without
     * regard to order.
     */
    private ArrayList<Integer> mSelectedFacilityTypes;
    private Guide mGuide;
    private Button mShowOnMapButton;
    private Button mClearSelectionButton;
    private View mBottomControlContainer;
    private View mBottomShadow;
    private LoadFacilityTypesTask mLoadFacilityTypesTask;
    /**
     * Written under synchronized setLoadingComplete and read on the main thread in onCreateView.
     */
    private volatile boolean mIsLoadingComplete;
    /**
     * True when the hosting activity was launched for a result, which switches the apply button
     * and item clicks to returning a result instead of opening MapActivity.
     */
    private boolean mStartedForResult;
    private DistanceFormatter mDistanceFormatter;
    private TextView mDistanceLabel;
    private SeekBar mRangeSeekBar;
    /**
     * Range bounds and seek bar step, all in meters whatever unit the user prefers; see
     * prepareUnits.
     */
    private double mMinimumRange;
    private double mMaximumRange;
    private double mRangeStepSize;

    /**
     * Range in meters, where 0 means no limit; used while no seek bar exists, otherwise the seek
     * bar position is the source of truth.
     */
    private double mSelectedRange;
    /**
     * Selection and range as first passed in, preserved across recreation so hasChanges keeps
     * comparing against the launch state.
     */
    private ArrayList<Integer> mOriginalSelectedTypes;
    private double mOriginalSelectedRange;

    private String mRangeTextAll;

    private PermissionHelper mPermissionHelper;

    /**
     * Bounds in the user's unit; the feet values are converted to meters in prepareUnits.
     */
    private static final int MINIMUM_RANGE_FEET = 300;
    private static final int MINIMUM_RANGE_METERS = 100;
    private static final int MAXIMUM_RANGE_FEET = 5000;
    private static final int MAXIMUM_RANGE_METERS = 1500;
    private static final int RANGE_STEP_SIZE_FEET = 20;
    private static final int RANGE_STEP_SIZE_METERS = 5;


    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_facility_type_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissionHelper = new PermissionHelper();
        mTutorialDisplayCountTracker = TutorialOverlayProviderFactory.newDefaultDisplayCountTracker();
        mMultiChoiceOnIconTapTutorial = new MultiChoiceOnIconTapTutorial();

        if (savedInstanceState == null) {
            logNearMeNowOpened();
        }

        // getCallingActivity is non-null only for an activity started with startActivityForResult.
        mStartedForResult = getActivity().getCallingActivity() != null;
        mRangeTextAll = getString(R.string.common_range) + ": " + getString(R.string.common_max);
        mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();

        // Must run before parseArguments, which checks the stored range against mMinimumRange and
        // mMaximumRange.
        prepareUnits();
        parseArguments(savedInstanceState);

        // Registered before the load starts so the FacilityTypesLoadedEvent handled in
        // onEventMainThread is not missed; unregistered in onDestroy.
        EventBus.getDefault().register(this);

        mAdapter = new FacilityTypeListAdapter(getActivity(), this);
        setLoadingComplete(false);
        // The load starts in onCreate rather than onCreateView, so it runs once per fragment
        // instance, not once per view; it receives the guide, the current selection and the
        // application context.
        mLoadFacilityTypesTask = new LoadFacilityTypesTask();
        mLoadFacilityTypesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mGuide, mSelectedFacilityTypes, getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mBottomControlContainer = findViewById(R.id.FacilityListFragment_ControlContainer);
        mBottomShadow = findViewById(R.id.FacilityListFragment_BottomShadow);
        // Controls stay hidden until showFacilityTypeList finds a non-empty list.
        mBottomControlContainer.setVisibility(View.GONE);
        mBottomShadow.setVisibility(View.GONE);

        mListView = (ListView) findViewById(R.id.FacilityTypeListFragment_ListView);
        // While the adapter has no rows, the loading indicator is shown in place of the list.
        mListView.setEmptyView(findViewById(R.id.FacilityTypeListFragment_LoadingIndicator));
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // Headers are only inflated here; showFacilityTypeList adds them to the list.
        mIntroductionHeader = (TextView) inflater.inflate(R.layout.common_grid_header_text, mListView, false);

        // The tutorial header exists only while the tracker still wants it shown; its close button
        // is handled in onClick.
        if (mTutorialDisplayCountTracker.shouldDisplay(mMultiChoiceOnIconTapTutorial)) {
            mMultiChoiceTutorialHeader = inflater.inflate(R.layout.tutorial_header_multi_choice_icon_tap, mListView, false);
            mMultiChoiceTutorialHeader.findViewById(R.id.TutorialMultiChoiceIconTap_Close).setOnClickListener(this);
        }

        mIntroductionHeader.setText(R.string.near_me_now_introduction);

        mShowOnMapButton = (Button) findViewById(R.id.FacilityTypeListFragment_ShowOnMap);
        mShowOnMapButton.setText(mStartedForResult ? R.string.common_apply : R.string.ssc_show_on_map);
        mShowOnMapButton.setOnClickListener(this);
        mClearSelectionButton = (Button) findViewById(R.id.FacilityTypeListFragment_ClearSelection);
        mClearSelectionButton.setOnClickListener(this);

        mDistanceLabel = (TextView) findViewById(R.id.FacilityTypeListFragment_DistanceLabel);
        mRangeSeekBar = (SeekBar) findViewById(R.id.FacilityTypeListFragment_DistanceSeekBar);
        // One step past the maximum is the no-limit position. Metric example: 1500 / 5 + 1 = 301;
        // progress 301 gives 1505 m, which getSelectedRange maps to 0.
        mRangeSeekBar.setMax((int) ((mMaximumRange / mRangeStepSize) + 1));
        // A stored range of 0 puts the thumb at the no-limit end; otherwise, for example, 500 m /
        // 5 m gives progress 100.
        mRangeSeekBar.setProgress(mSelectedRange != 0 ? (int) (mSelectedRange / mRangeStepSize) : mRangeSeekBar.getMax());
        mRangeSeekBar.setOnSeekBarChangeListener(new RangeSeekBarListener());

        updateButtonState();
        updateRangeLabel();

        // If the load finished before this view existed, for example after the view was recreated,
        // the event handler did not show the list, so it is shown here.
        if (mIsLoadingComplete) {
            showFacilityTypeList();
        }

        // The location hints are shown only on first creation, not after recreation.
        if (savedInstanceState == null) {
            checkUserLocation();
        }

        return mContentView;
    }


    @SuppressWarnings("MagicConstant")
    @Override
    public void onStart() {
        super.onStart();
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.NEAR_ME_NOW);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_GUIDE, mGuide);
        // After onDestroyView the seek bar is gone and mSelectedRange holds the last value read
        // from it.
        outState.putDouble(KEY_SELECTED_RANGE, mRangeSeekBar != null ? getSelectedRange() : mSelectedRange);
        // A separate ArrayList is saved so later edits to the selection do not touch the bundle.
        outState.putSerializable(KEY_SELECTED_TYPES, new ArrayList<>(mSelectedFacilityTypes));

        outState.putSerializable(KEY_ORIGINAL_SELECTED_RANGE, mOriginalSelectedRange);
        outState.putSerializable(KEY_ORIGINAL_SELECTED_TYPES, new ArrayList<>(mOriginalSelectedTypes));

    }

    @Override
    public void onDestroyView() {
        mListView = null;
        mIntroductionHeader = null;
        mMultiChoiceTutorialHeader = null;
        mBottomControlContainer = null;
        mBottomShadow = null;
        // Must be read before mRangeSeekBar is cleared, because getSelectedRange reads the seek
        // bar.
        mSelectedRange = getSelectedRange();
        mRangeSeekBar = null;
        mDistanceLabel = null;
        mShowOnMapButton = null;
        mClearSelectionButton = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // A load still running is cancelled so it does not outlive the fragment.
        if (mLoadFacilityTypesTask != null && mLoadFacilityTypesTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadFacilityTypesTask.cancel(true);
            mLoadFacilityTypesTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with no data intent or no extras are only logged, whatever the request code.
        if (data != null && data.getExtras() != null) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_SINGLE_FACILITY:
                    // A single chosen facility either becomes this screen's result or is forwarded
                    // to MapActivity with the same extras; the screen closes in both cases.
                    if (mStartedForResult) {
                        getActivity().setResult(Activity.RESULT_OK, data);
                    } else {
                        data.setClass(getActivity(), MapActivity.class);
                        startActivity(data);
                    }

                    getActivity().finish();
                    break;
            }
        } else {
            TwLog.w(getClass(), "Received result with not extras!");
        }
    }

    private void logNearMeNowOpened() {
        AnalyticsManager.getInstance().logNearMeNowOpened(getActivity(), getLaunchedFrom());
    }

    private NearMeNowLaunchedFrom getLaunchedFrom() {
        // Any launcher other than GuideStartActivity is counted as MAP.
        return isLaunchedFrom(GuideStartActivity.class) ? NearMeNowLaunchedFrom.SSC : NearMeNowLaunchedFrom.MAP;
    }

    private void parseArguments(Bundle savedInstanceState) {
        Bundle sourceArguments;
        // Saved state wins over the original arguments, so a recreated fragment keeps the user's
        // edits.
        if (savedInstanceState != null) {
            sourceArguments = savedInstanceState;
        } else {
            sourceArguments = getArguments();
        }

        mGuide = (Guide) sourceArguments.getSerializable(KEY_GUIDE);
        // A guide is required in both sources; without it the fragment fails in onCreate.
        if (mGuide == null) {
            throw new IllegalArgumentException("Must pass a guide!");
        }

        mSelectedFacilityTypes = (ArrayList<Integer>) sourceArguments.getSerializable(KEY_SELECTED_TYPES);
        // A missing selection becomes an empty list, so later code can add and remove ids without
        // null checks.
        mSelectedFacilityTypes = mSelectedFacilityTypes == null ? new ArrayList<Integer>() : mSelectedFacilityTypes;

        // A missing key reads as 0, meaning no limit, and any value outside the bounds is treated
        // the same way; for example 50 m against a 100 m minimum becomes 0.
        mSelectedRange = sourceArguments.getDouble(KEY_SELECTED_RANGE);
        if (mSelectedRange < mMinimumRange || mSelectedRange > mMaximumRange) {
            mSelectedRange = 0;
        }

        mOriginalSelectedTypes = (ArrayList<Integer>) sourceArguments.getSerializable(KEY_ORIGINAL_SELECTED_TYPES);
        // On first creation the originals are copies of the incoming selection and range; after
        // recreation the saved originals are used.
        mOriginalSelectedTypes = mOriginalSelectedTypes != null ? mOriginalSelectedTypes : new ArrayList<>(mSelectedFacilityTypes);
        mOriginalSelectedRange = sourceArguments.getDouble(KEY_ORIGINAL_SELECTED_RANGE, mSelectedRange);
    }

    private void prepareUnits() {
        boolean useMetricSystem = DataController.getInstance().getUserSharedPreferences().shouldUseMetricSystem();

        // Every range field is kept in meters, so getSelectedRange and the distance formatter
        // always work in one unit.
        if (useMetricSystem) {
            mMinimumRange = MINIMUM_RANGE_METERS;
            mMaximumRange = MAXIMUM_RANGE_METERS;
            mRangeStepSize = RANGE_STEP_SIZE_METERS;
        } else {
            mMinimumRange = DistanceUnit.METERS.convert(MINIMUM_RANGE_FEET, DistanceUnit.FEET);
            mMaximumRange = DistanceUnit.METERS.convert(MAXIMUM_RANGE_FEET, DistanceUnit.FEET);
            mRangeStepSize = DistanceUnit.METERS.convert(RANGE_STEP_SIZE_FEET, DistanceUnit.FEET);
        }
    }

    private synchronized void setLoadingComplete(boolean isLoadingComplete) {
        this.mIsLoadingComplete = isLoadingComplete;
    }

    /**
     * Positions from the list include header rows, so getRealIndex converts them to data indices
     * before the type is looked up.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Launch FacilityListActivity
        Intent facilityListIntent = FacilityListActivity.newIntent(mGuide,
                mAllFacilityTypes.get(getRealIndex(position)), getSelectedRange(), getLaunchedFrom(), getActivity());
        // When started for a result, the chosen facility comes back through onActivityResult.
        if (mStartedForResult) {
            startActivityForResult(facilityListIntent, REQUEST_CODE_SELECT_SINGLE_FACILITY);
        } else {
            startActivity(facilityListIntent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The same data index addresses both the row and the model type.
        int dataPosition = getRealIndex(position);
        FacilityTypeListItem item = mAllFacilityTypeListItems.get(dataPosition);
        // The new state is the inverse of the row's current state, and the id is added to or
        // removed from the selection to match.
        boolean selected = !item.isSelected();
        if (selected) {
            mSelectedFacilityTypes.add(mAllFacilityTypes.get(dataPosition).getTypeId());
        } else {
            // The Integer cast selects remove(Object), so the id value is removed rather than the
            // element at that index.
            mSelectedFacilityTypes.remove((Integer) mAllFacilityTypes.get(dataPosition).getTypeId());
        }

        item.setSelected(selected);
        // Animated because this change comes from a user gesture.
        item.setAnimateSelectionChange(true);
        mAdapter.notifyDataSetChanged();

        updateButtonState();
        // Returning true consumes the long press so no item click follows.
        return true;
    }

    @Override
    public void onIconClick(int position) {
        // Adapter positions exclude headers, so the header count is added back to match what
        // onItemLongClick expects; parent and view are not read there.
        onItemLongClick(null, null, position + mListView.getHeaderViewsCount(), 0);
    }

    private int getRealIndex(int position) {
        return position - mListView.getHeaderViewsCount();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.FacilityTypeListFragment_ClearSelection:
                // Deselect all and reset the range
                mSelectedFacilityTypes.clear();
                // No animation for a bulk reset.
                for (FacilityTypeListItem item : mAllFacilityTypeListItems) {
                    item.setSelected(false);
                    item.setAnimateSelectionChange(false);
                }

                // Progress at max means no range limit; updateButtonState is also called directly
                // for the case where the thumb is already there.
                mRangeSeekBar.setProgress(mRangeSeekBar.getMax());
                mAdapter.notifyDataSetChanged();
                updateButtonState();
                break;

            case R.id.FacilityTypeListFragment_ShowOnMap:
                // Return the selected facility types as result or show them in MapActivity
                AnalyticsManager.getInstance().logNearMeNowApplied(getActivity(), getLaunchedFrom());
                Intent mapIntent = new Intent();

                // The selection, range and guide travel as extras both in the result and in the
                // MapActivity intent.
                mapIntent.putExtra(KEY_SELECTED_TYPES, mSelectedFacilityTypes);
                mapIntent.putExtra(KEY_SELECTED_RANGE, getSelectedRange());
                mapIntent.putExtra("current_guide", mGuide);

                if (mStartedForResult) {
                    getActivity().setResult(Activity.RESULT_OK, mapIntent);
                    finish();
                } else {
                    mapIntent.setClass(getActivity(), MapActivity.class);
                    startActivity(mapIntent);
                }
                break;

            case R.id.TutorialMultiChoiceIconTap_Close:
                // Counting the close lets the tracker decide whether the tutorial header appears
                // on later visits.
                mTutorialDisplayCountTracker.incrementDisplayCount(mMultiChoiceOnIconTapTutorial);

                // detach the adapter while removing the header, keeping the list's scroll state
                Parcelable listViewState = mListView.onSaveInstanceState();
                mListView.setAdapter(null);
                mListView.removeHeaderView(mMultiChoiceTutorialHeader);
                mListView.setAdapter(mAdapter);
                mListView.onRestoreInstanceState(listViewState);

                break;
        }
    }

    public static FacilityTypeListFragment newInstance(Guide guide) {
        FacilityTypeListFragment fragment = new FacilityTypeListFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_GUIDE, guide);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only the type ids are stored in the arguments.
     */
    public static FacilityTypeListFragment newInstance(Guide guide, List<FacilityType> selectedTypes) {
        FacilityTypeListFragment fragment = FacilityTypeListFragment.newInstance(guide);
        ArrayList<Integer> selectedTypeIds = new ArrayList<>();
        for (FacilityType selectedType : selectedTypes) {
            selectedTypeIds.add(selectedType.getTypeId());
        }
        fragment.getArguments().putSerializable(KEY_SELECTED_TYPES, selectedTypeIds);
        return fragment;
    }

    public static FacilityTypeListFragment newInstance(Guide guide, List<FacilityType> selectedTypes, int distance) {
        FacilityTypeListFragment fragment = FacilityTypeListFragment.newInstance(guide, selectedTypes);
        // parseArguments reads this as meters, and a value outside the range bounds becomes no
        // limit.
        fragment.getArguments().putDouble(KEY_SELECTED_RANGE, distance);
        return fragment;
    }

    /**
     * EventBus calls this on the main thread once the facility types are loaded.
     */
    public void onEventMainThread(FacilityTypesLoadedEvent event) {
        mAllFacilityTypes = event.getFacilityTypes();
        mAllFacilityTypeListItems = event.getFacilityTypeListItems();

        // Pre-select important types
        if (!isRecreatedAfterConfigChange() && getLaunchedFrom() == NearMeNowLaunchedFrom.SSC && mSelectedFacilityTypes.isEmpty()) {
            Set<Integer> preselectedFacilityTypes = CollectionHelper.intArrayToSet(
                    getResources().getIntArray(R.array.map_preferred_preselected_facility_types));
            Set<Integer> fallbackPreselectedFacilityTypes = CollectionHelper.intArrayToSet(
                    getResources().getIntArray(R.array.map_fallback_preselected_facility_types));

            List<FacilityTypeListItem> listItems = new ArrayList<>();
            List<FacilityTypeListItem> fallbackListItems = new ArrayList<>();

            for (FacilityTypeListItem listItem : mAllFacilityTypeListItems) {
                int itemFacilityTypeId = listItem.getFacilityTypeId();

                // A type listed in both arrays counts as preferred only.
                if (preselectedFacilityTypes.contains(itemFacilityTypeId)) {
                    listItems.add(listItem);
                } else if (fallbackPreselectedFacilityTypes.contains(itemFacilityTypeId)) {
                    fallbackListItems.add(listItem);
                }
            }

            // Fallback types are selected only when none of the preferred types are present; for
            // example, if the list holds no preferred ids but two fallback ids, those two are
            // selected.
            for (FacilityTypeListItem listItem : !listItems.isEmpty() ? listItems : fallbackListItems) {
                listItem.setSelected(true);
                mSelectedFacilityTypes.add(listItem.getFacilityTypeId());
            }
        }

        // Set even when the view is gone, so onCreateView shows the list later.
        setLoadingComplete(true);
        if (!isViewDestroyed()) {
            showFacilityTypeList();
        }
    }

    private void showFacilityTypeList() {
        // With no types the controls and headers stay hidden and an error toast appears, while the
        // loading indicator stays as the empty view.
        if (!mAllFacilityTypeListItems.isEmpty()) {
            mBottomControlContainer.setVisibility(View.VISIBLE);
            mBottomShadow.setVisibility(View.VISIBLE);

            // Headers are added before setAdapter, as older ListView versions require, and are not
            // selectable.
            mListView.addHeaderView(mIntroductionHeader, null, false);

            if (mMultiChoiceTutorialHeader != null) {
                mListView.addHeaderView(mMultiChoiceTutorialHeader, null, false);
            }

        } else {
            showGenericErrorToast();
        }

        mListView.setAdapter(mAdapter);
        mAdapter.setDataSource(mAllFacilityTypeListItems);
        mAdapter.notifyDataSetChanged();
        updateButtonState();
    }

    private void updateRangeLabel() {
        double range = getSelectedRange();
        // 0 is the no-limit value returned by getSelectedRange.
        if (range == 0) {
            mDistanceLabel.setText(mRangeTextAll);
        } else {
            mDistanceLabel.setText(mDistanceFormatter.format(range, DistanceUnit.METERS));
        }
    }

    private void updateButtonState() {
        boolean hasSelectedTypes = !mSelectedFacilityTypes.isEmpty();

        // Clear is enabled when there is something to reset: a selected type or a range other than
        // no limit.
        mClearSelectionButton.setEnabled(hasSelectedTypes || mRangeSeekBar.getProgress() != mRangeSeekBar.getMax());
        // Apply needs a change from the launch values; outside result mode it also needs at least
        // one type, while as a result an empty selection may be returned.
        mShowOnMapButton.setEnabled(hasChanges() && (mStartedForResult || hasSelectedTypes));
    }

    private class RangeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Both depend on getSelectedRange, which reads the current progress.
            updateRangeLabel();
            updateButtonState();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private void checkUserLocation() {
        // The hints only run when checkAndRequest reports the permission as available.
        if (mPermissionHelper.checkAndRequest(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_CODE_LOCATION,
                                              getString(R.string.permission_rationale_location), getString(R.string.error_location_unknown), this)) {
            LocationManager locationManager = LocationManager.getInstance();

            Location lastLocation = locationManager.getLastKnownLocation();
            // A missing location is reported only when no fix is cached and location services are
            // off.
            if (lastLocation == null && !locationManager.areLocationServicesEnabled()) {
                getDialogManager().showInfo(getString(R.string.dialog_info_title), getString(R.string.near_me_now_prompt_location_unavailable));
            } else if (lastLocation != null && lastLocation.distanceTo(mGuide.getAndroidLocation()) > 40000) {
                getDialogManager().showInfo(getString(R.string.dialog_info_title), getString(R.string.near_me_now_prompt_far_from_guide));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.PermissionCheckResult permissionCheckResult = mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        if (permissionCheckResult.isValid(Manifest.permission.ACCESS_FINE_LOCATION)) {
            boolean permissionGranted = permissionCheckResult.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionGranted) {
                // query the location now that access is granted
                LocationManager.getInstance().getLastKnownLocation();
            }

            // log event if permission was just granted or if we asked kindly
            if (permissionGranted || permissionCheckResult.isPermissionRationaleShown() || !permissionCheckResult.isDontAskAgainChecked()) {
                AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION, "NEAR_ME_NOW", "START", permissionGranted);
            }
        }
    }

    private boolean hasChanges() {
        // Order-independent comparison of the selections plus the range: sizes first, then
        // containment both ways. For example, [3,5] against [5,3] is unchanged, while [3] against
        // [3,5] differs by size.
        return mSelectedFacilityTypes.size() != mOriginalSelectedTypes.size() || !mSelectedFacilityTypes.containsAll(mOriginalSelectedTypes) ||
                !mOriginalSelectedTypes.containsAll(mSelectedFacilityTypes) || getSelectedRange() != mOriginalSelectedRange;
    }

    private double getSelectedRange() {
        // Progress times step, then clamped. Metric example: progress 10 gives 50 m, which is
        // raised to the 100 m minimum; progress 300 gives 1500 m; progress 301 gives 1505 m, above
        // the maximum, so 0 (no limit) is returned.
        int barPosition = mRangeSeekBar.getProgress();
        double range = barPosition * mRangeStepSize;
        if (range < mMinimumRange) {
            range = mMinimumRange;
        } else if (range > mMaximumRange) {
            range = 0;
        }
        return range;
    }
}
