/*
 * Lets the user put one place, given as a PlaceListItem or as a ServerSideChapter POI, into or out
 * of their trip lists for one guide, and create new trips by name. onCreate reads the guide, user
 * ID and place from the arguments or saved state, registers on the EventBus and starts loading the
 * lists. The onEventMainThread handlers then pick up loaded lists, built row models, created lists
 * and added items on the main thread. Loaded lists lose the My Pins list and are sorted together
 * with their row models, so that mPlaceLists and the adapter's data source stay index-aligned.
 * Tapping a row toggles membership through add or remove tasks, and entering a name creates a list
 * that gets selected once the place is added to it.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.BooleanPropertyExtractor;
import com.garsavex.helpers.ComparatorFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import de.greenrobot.event.EventBus;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ManageTripsFragment extends AbstractFragment
        implements BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
        BaseRecyclerViewAdapter.OnItemIconClickListener, TextView.OnEditorActionListener {
    /**
     * These keys serve both as fragment arguments and as saved-state keys, so parseArguments reads
     * either source the same way; they are package-visible so callers of newInstance can add
     * KEY_PLACE_LIST_ITEM or KEY_POI themselves.
     */
    static final String KEY_GUIDE = "KEY_GUIDE";
    static final String KEY_USER_ID = "KEY_USER_ID";
    static final String KEY_PLACE_LIST_ITEM = "KEY_PLACE_LIST_ITEM";
    static final String KEY_POI = "KEY_POI";

    private String mMyPinsName;
    private Interpolator mInterpolator;
    private Comparator<Map.Entry<PlaceList, PlaceListLinearEntryModel>> mComparator;
    private PlaceListLinearEntryModelAdapter mAdapter;
    private Guide mGuide;
    private long mUserId;
    private PlaceListItem mPlaceListItem;
    private ServerSideChapter mPoi;
    private EditText mTripNameInput;
    private Toolbar mFakeAppBar;
    private View mContentDivider;
    private RecyclerView mRecyclerView;
    private View mLoadingProgress;
    /**
     * Parallel to the adapter's data source: index i in both describes the same list, which
     * onItemPrimaryAction and the ItemAddedToPlaceListEvent handler rely on.
     */
    private List<PlaceList> mPlaceLists;
    /**
     * Set only after a create task is started from the name input, so PlaceListCreatedEvent is
     * acted on only while such a request is pending.
     */
    private boolean mCreatingPlaceList;
    private LoadPlaceListsTask mLoadPlaceListsTask;
    private CreatePlaceListLinearEntryModelsTask mCreatePlaceListLinearEntryModelsTask;
    private GuideInternalInterstitialAdPresenter mInterstitialAdPresenter;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_manage_trips;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMyPinsName = getString(R.string.trip_planner_my_pins_name);
        mInterpolator = new AccelerateDecelerateInterpolator();
        mComparator = ComparatorFactory.newBooleanComparator(new EntrySelectionExtractor(), false);
        mAdapter = new PlaceListLinearEntryModelAdapter(getActivity());
        mAdapter.setOnItemPrimaryActionListener(this);
        mAdapter.setOnItemIconClickListener(this);
        // Must run before loadPlaceListsAsync and the ad presenter, both of which read mGuide, and
        // it throws if the guide, user ID or place is missing.
        parseArguments(savedInstanceState);
        // Registering before the load starts means the loaded-lists event cannot arrive while this
        // fragment is not yet listening.
        EventBus.getDefault().register(this);
        loadPlaceListsAsync();
        mInterstitialAdPresenter = new GuideInternalInterstitialAdPresenter(mGuide, getActivity());
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);
        mRecyclerView = (RecyclerView) findViewById(R.id.ManageTripsFragment_RecyclerView);
        mLoadingProgress = findViewById(R.id.ManageTripsFragment_LoadingProgress);
        mFakeAppBar = (Toolbar) findViewById(R.id.ManageTripsFragment_FakeAppBar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(mFakeAppBar);
        ActionBar supportActionbar = activity.getSupportActionBar();
        if (null != supportActionbar) {
            supportActionbar.setHomeButtonEnabled(true);
            supportActionbar.setDisplayHomeAsUpEnabled(true);
        }
        mContentDivider = findViewById(R.id.ManageTripsFragment_ContentDivider);
        mTripNameInput = (EditText) findViewById(R.id.ManageTripsFragment_TripNameInput);
        mTripNameInput.setOnEditorActionListener(this);
        // On a first creation the adapter is still empty because loading is asynchronous; when
        // only the view is recreated the adapter keeps its models, so the lists are shown at once.
        configureRecyclerView();

        // Show the progress spinner until the place list models are ready
        if (mAdapter.isEmpty()) {
            showLoading(false);
        } else {
            showPlaceLists(true);
        }

        return mContentView;
    }

    private void configureRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onDestroyView() {
        // The fragment outlives its view, so view references are dropped here while the adapter,
        // lists and tasks stay until onDestroy.
        mFakeAppBar = null;
        mContentDivider = null;
        mTripNameInput = null;
        mRecyclerView = null;
        mLoadingProgress = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_GUIDE, mGuide);
        outState.putLong(KEY_USER_ID, mUserId);
        outState.putSerializable(KEY_PLACE_LIST_ITEM, mPlaceListItem);
        outState.putSerializable(KEY_POI, mPoi);
    }

    @Override
    public void onDestroy() {
        // Unregistering first means events posted after this point no longer reach the fragment,
        // so handlers never touch a destroyed adapter.
        EventBus.getDefault().unregister(this);
        mCreatingPlaceList = false;

        if (null != mLoadPlaceListsTask) {
            mLoadPlaceListsTask.cancel(true);
            mLoadPlaceListsTask = null;
        }

        if (null != mCreatePlaceListLinearEntryModelsTask) {
            mCreatePlaceListLinearEntryModelsTask.cancel(true);
            mCreatePlaceListLinearEntryModelsTask = null;
        }

        mAdapter.onDestroy();
        mInterstitialAdPresenter = null;
        super.onDestroy();
    }

    /**
     * Saved state takes priority over the arguments, and onSaveInstanceState writes the same four
     * keys, so a restored fragment sees the same guide, user ID and place.
     */
    private void parseArguments(Bundle savedInstanceState) {
        Bundle bundle;

        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getArguments();
        }

        mGuide = (Guide) bundle.getSerializable(KEY_GUIDE);

        if (null == mGuide) {
            throw new IllegalArgumentException("Must pass guide!");
        }

        // -1 serves as the "not passed" marker, so a real user ID of -1 would be rejected as well.
        mUserId = bundle.getLong(KEY_USER_ID, -1);

        if (mUserId == -1) {
            throw new IllegalArgumentException("Must pass user ID!");
        }

        mPlaceListItem = (PlaceListItem) bundle.getSerializable(KEY_PLACE_LIST_ITEM);
        mPoi = (ServerSideChapter) bundle.getSerializable(KEY_POI);

        // One of the two must be present; when both are, the PlaceListItem wins in every branch
        // that chooses between them.
        if (null == mPlaceListItem && null == mPoi) {
            throw new IllegalArgumentException("Must pass either a PlaceListItem or " +
                    "ServerSideChapter for which to manage trips!");
        }
    }

    private void loadPlaceListsAsync() {
        // Cancelling the previous load keeps at most one in flight; THREAD_POOL_EXECUTOR runs it
        // in parallel instead of on AsyncTask's serial executor.
        if (null != mLoadPlaceListsTask) {
            mLoadPlaceListsTask.cancel(true);
        }

        mLoadPlaceListsTask = new LoadPlaceListsTask(mGuide.getGuideId(), mUserId);
        mLoadPlaceListsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void createPlaceListLinearEntryModelsAsync() {
        if (null != mCreatePlaceListLinearEntryModelsTask) {
            mCreatePlaceListLinearEntryModelsTask.cancel(true);
        }

        // The models are built from the current mPlaceLists, after the My Pins list has been
        // removed, so their count and order match it.
        mCreatePlaceListLinearEntryModelsTask = null != mPlaceListItem ?
                new CreatePlaceListLinearEntryModelsTask(mPlaceLists, mPlaceListItem) :
                new CreatePlaceListLinearEntryModelsTask(mPlaceLists, mPoi);
        mCreatePlaceListLinearEntryModelsTask
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onEventMainThread(PlaceListsLoadedEvent event) {
        // Works on a fresh copy so removing entries cannot alter the list held by the event.
        mPlaceLists = event.newPlaceListsCopy();

        // The My Pins list is not offered here
        Iterator<PlaceList> iterator = mPlaceLists.iterator();

        while (iterator.hasNext()) {
            // Only the first My Pins list found is removed; the loop stops there.
            if (iterator.next().isMyPinsList()) {
                iterator.remove();
                break;
            }
        }

        createPlaceListLinearEntryModelsAsync();
    }

    public void onEventMainThread(PlaceListCreatedEvent event) {
        // Created lists not started by this fragment are ignored, so lists made elsewhere are not
        // added to these rows.
        if (!mCreatingPlaceList) {
            TwLog.i(getClass(), "Received PlaceListCreatedEvent with no pending PlaceList creation. " +
                    "Skipping...");
            return;
        }

        AnalyticsManager.getInstance().logTripCreated(GuideManager.getInstance()
                .getCachedServerListedGuide(mGuide.getGuideId(), mGuide.getLanguage()));
        // The new list joins the shown ones, so the added item below finds and selects it.
        PlaceList placeList = event.getPlaceList();
        // Appending to both mPlaceLists and the data source keeps them aligned, so the new row
        // sits at mPlaceLists.size() - 1; it starts unselected until the add task reports back.
        mPlaceLists.add(placeList);
        mAdapter.getDataSource().add(new PlaceListLinearEntryModel(placeList.getName(),
                placeList.getColor(), false));
        mAdapter.notifyItemInserted(mPlaceLists.size() - 1);

        if (null != mPoi) {
            new AddItemToPlaceListTask(mPoi, event.getPlaceList())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AddItemToPlaceListTask(mPlaceListItem, event.getPlaceList())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void onEventMainThread(ItemAddedToPlaceListEvent event) {
        // Accepted when no POI is set, meaning a PlaceListItem is being managed, or when the event
        // concerns this POI or this item; everything else is logged and skipped.
        if (null == mPoi || event.isFor(mPoi) || event.isFor(mPlaceListItem)) {
            PlaceList listItemToSelectFor = event.getPlaceList();
            int changedIndex = -1;
            List<PlaceListLinearEntryModel> models = mAdapter.getDataSource();

            // Searches from the end, where newly created lists are appended, and matches by place
            // list ID; changedIndex stays -1 when the list is not shown here.
            for (int i = mPlaceLists.size() - 1; i > -1; i--) {
                if (mPlaceLists.get(i).getPlaceListId().equals(
                        listItemToSelectFor.getPlaceListId())) {
                    changedIndex = i;
                    models.get(changedIndex).setIsSelected(true);
                    break;
                }
            }

            if (!isViewDestroyed() && changedIndex != -1) {
                // Notify the change after a short delay
                final int finalChangePosition = changedIndex;
                // The check is repeated inside the Runnable because the view may be destroyed
                // during the 500 ms delay.
                mRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewDestroyed()) {
                            mAdapter.notifyItemChanged(finalChangePosition);
                        }
                    }
                }, 500);

                PlaceListItem addedPlaceListItem = event.getPlaceListItem();

                // Locations are logged by the LocationType derived from their stored type ID and
                // custom pins are logged as the item itself; other kinds are not logged.
                if (addedPlaceListItem.isLocation()) {
                    AnalyticsManager.getInstance().logAddedToTrip(
                            LocationType.getType(addedPlaceListItem.getIntData(
                            PlaceListItemDataType.LOCATION_TYPE_ID)));
                } else if (addedPlaceListItem.isCustomPin()) {
                    AnalyticsManager.getInstance().logAddedToTrip(addedPlaceListItem);
                }
            }
        } else {
            TwLog.i(getClass(), "Received ItemAddedToPlaceListEvent for another item. Skipping...");
        }
    }

    public void onEventMainThread(PlaceListLinearEntryModelsCreatedEvent event) {
        List<PlaceListLinearEntryModel> models = event.getModels();
        // Requires models to hold at least as many entries as mPlaceLists, in the same order,
        // since entry i is paired with list i.
        int listCount = mPlaceLists.size();
        List<Map.Entry<PlaceList, PlaceListLinearEntryModel>> pairs = new ArrayList<>(listCount);

        for (int i = 0; i < listCount; i++) {
            pairs.add(new AbstractMap.SimpleEntry<>(mPlaceLists.get(i), models.get(i)));
        }

        // Sorting the pairs rather than each list alone keeps list and model together;
        // Collections.sort is stable, so lists with equal selection keep their loaded order.
        Collections.sort(pairs, mComparator);
        mPlaceLists.clear();
        models.clear();

        for (Map.Entry<PlaceList, PlaceListLinearEntryModel> entry : pairs) {
            mPlaceLists.add(entry.getKey());
            models.add(entry.getValue());
        }

        // The sorted order is written back into the same two lists, so later positions in
        // mPlaceLists and the adapter still match.
        mAdapter.setDataSource(models);
        showPlaceLists(true);
    }

    private void showPlaceLists(boolean animate) {
        // Called from event handlers that can run after onDestroyView, when the view fields are
        // null.
        if (isViewDestroyed()) {
            return;
        }

        // Show the app bar with the trip name input and the place lists RecyclerView

        if (mRecyclerView.getAdapter() != mAdapter) {
            // The adapter is attached only once, on the first show, which also lets onCreateView
            // show an empty spinner without an adapter.
            mRecyclerView.setAdapter(mAdapter);
        }

        mAdapter.notifyDataSetChanged();

        // Fade the views in after a short delay
        View[] viewsToShow = new View[]{mFakeAppBar, mContentDivider, mRecyclerView};

        // When animated, each view becomes visible at alpha 0 and starts a 300 ms fade after a 300
        // ms delay, so it is fully shown about 600 ms later; without animation only the alpha is
        // reset and visibility is left as it is.
        for (final View view : viewsToShow) {
            if (animate) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0);

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.animate()
                                .alpha(1.0f)
                                .setInterpolator(mInterpolator)
                                .setDuration(300)
                                .start();
                    }
                }, 300);
            } else {
                view.setAlpha(1.0f);
            }
        }

        // Without any place lists the user likely wants to create one, so show the keyboard;
        // otherwise just focus the trip name input
        mTripNameInput.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter.isEmpty()) {
                    showSoftTouchKeyboard(mTripNameInput);
                } else {
                    mTripNameInput.requestFocus();
                }
            }
        });

        // The spinner is hidden at once rather than faded, while the content fades in.
        mLoadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onItemPrimaryAction(int position) {
        // Position indexes both the adapter and mPlaceLists, which the sorting handler keeps
        // aligned.
        PlaceListLinearEntryModel model = mAdapter.getItem(position);
        PlaceList placeList = mPlaceLists.get(position);
        // The tap flips the current selection: an unselected row is added, a selected one is
        // removed.
        boolean isSelected = !model.isSelected();

        if (isSelected) {
            (null != mPlaceListItem ? new AddItemToPlaceListTask(mPlaceListItem, placeList) :
                    new AddItemToPlaceListTask(mPoi, placeList))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // In a preview-restricted guide, show the restriction info every third time the
            // interstitial action count reaches its trigger
            PreviewRestrictionManager restrictionManager =
                    PreviewRestrictionManager.getInstance();

            // Reading the last two clauses with a trigger of 5: an action count of 15 gives 15 % 5
            // == 0 and 15 / 5 = 3, 3 % 3 == 0, so the dialog shows; a count of 5 gives 5 / 5 = 1,
            // 1 % 3 != 0, so it does not.
            if (null != mInterstitialAdPresenter &&
                    mInterstitialAdPresenter.showAd() &&
                    AbTestingConfig.get().isRealFreemiumGuideContent() &&
                    !isRecreatedAfterConfigChange() &&
                    restrictionManager.areGuideRestrictionsLoaded() &&
                    restrictionManager.isCurrentGuide(mGuide) &&
                    !GuideManager.getInstance().getCurrentGuideList()
                    .isPurchased(mGuide.getGuideId(),
                            UserAccountManager.getInstance().getSignedInUserId()) &&
                    restrictionManager.getRestrictedPoiDisplayMode() !=
                    RestrictedPoiDisplayMode.LOCKED &&
                    GuideInternalInterstitialAdPresenter.getActionCount() %
                    GuideInternalInterstitialAdPresenter.getActionCountTrigger()
                    == 0 &&
                    (GuideInternalInterstitialAdPresenter.getActionCount() /
                    GuideInternalInterstitialAdPresenter.getActionCountTrigger()) % 3
                    == 0) {
                showPreviewRestrictionInfoDialog(mGuide, true, false, false, 3);
            }
        } else {
            (null != mPlaceListItem ?
                    new RemoveItemFromPlaceListTask(mPlaceListItem, placeList,
                            getLanguage()) :
                    new RemoveItemFromPlaceListTask(mPoi, placeList))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The row is updated right away, without waiting for the add or remove task to finish.
        model.setIsSelected(isSelected);
        mAdapter.notifyItemChanged(position);
    }

    @Override
    public void onItemIconClick(int position) {
        // Tapping the icon behaves exactly like tapping the row.
        onItemPrimaryAction(position);
    }

    private void showLoading(boolean animate) {
        if (isViewDestroyed()) {
            return;
        }

        // Show the spinner progress bar
        mLoadingProgress.setVisibility(View.VISIBLE);

        // Only the spinner fades in; the app bar and divider are hidden at once and reset to alpha
        // 0 so a later fade can start from transparent.
        if (animate) {
            mLoadingProgress.setAlpha(0f);
            mLoadingProgress.animate()
                    .alpha(1.0f)
                    .setInterpolator(mInterpolator)
                    .setDuration(300)
                    .start();
        } else {
            mLoadingProgress.setAlpha(1.0f);
        }

        // Hide the app bar with the trip name input, and the content divider
        mFakeAppBar.setAlpha(0.0f);
        mFakeAppBar.setVisibility(View.GONE);
        mContentDivider.setAlpha(0.0f);
        mContentDivider.setVisibility(View.GONE);
    }

    /**
     * The caller adds the PlaceListItem or POI to the arguments under KEY_PLACE_LIST_ITEM or KEY_POI.
     */
    public static ManageTripsFragment newInstance(Guide guide, long userId) {
        // Without KEY_PLACE_LIST_ITEM or KEY_POI added to these arguments before onCreate,
        // parseArguments throws; a user ID of -1 is also rejected.
        ManageTripsFragment dialog = new ManageTripsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_GUIDE, guide);
        bundle.putLong(KEY_USER_ID, userId);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts the IME Done action, or a key event that is either a key release or the Enter
        // key.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                null != event && (event.getAction() == KeyEvent.ACTION_UP ||
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            String newName = mTripNameInput.getText().toString().trim();

            if (newName.isEmpty()) {
                // A blank name gets a generated fallback name, which the helper derives from the
                // current lists.
                newName = TripPlannerDataHelper.getNextPlaceListFallbackName(mPlaceLists,
                        getApplicationContext());
            } else if (newName.equalsIgnoreCase(mMyPinsName)) {
                Toast.makeText(getActivity(), R.string.trip_planner_invalid_name_my_pins,
                        Toast.LENGTH_LONG).show();
                return false;
            }

            // Clear the input once the current event has been handled
            mTripNameInput.post(new Runnable() {
                @Override
                public void run() {
                    mTripNameInput.setText("");
                    mTripNameInput.clearFocus();
                }
            });

            // The new list gets the color the decoration helper picks as least used among the
            // current lists.
            new CreatePlaceListTask(PlaceListType.STANDARD_LIST, newName,
                    TripPlannerDecorationHelper.getLeastUsedColor(mPlaceLists),
                    mGuide.getGuideId(), mUserId, getLanguage(), null, null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mCreatingPlaceList = true;
        }

        // Returns false in every case, so the event is not consumed and the default IME handling
        // still runs.
        return false;
    }

    /**
     * Feeds each pair's row-selection flag to the boolean comparator built in onCreate.
     */
    private static final class EntrySelectionExtractor
            implements BooleanPropertyExtractor<Map.Entry<PlaceList, PlaceListLinearEntryModel>> {
        @Override
        public boolean extract(Map.Entry<PlaceList, PlaceListLinearEntryModel> object) {
            return object.getValue().isSelected();
        }
    }
}
