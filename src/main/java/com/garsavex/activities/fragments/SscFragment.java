/*
 * Shows the child chapters of one server-side chapter as a grid of display items, and opens the
 * matching screen when an item is tapped. A background task loads the children, reorders and
 * filters them and inserts tour containers. It then turns them into display items and adds a
 * booking form, plus native ads and upgrade items for guides that are not purchased. It applies
 * the preview restriction state before onPostExecute binds the list to the adapter on the UI
 * thread. When a load finishes it may fetch location details and flight booking info, and a fetch
 * that returns data starts the load again so the new items appear. Restriction and purchase events
 * from the event bus, and onResume, refresh the lock state and drop upgrade items once the guide
 * is bought.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.EssentialsWebViewActivity;
import com.garsavex.activities.LocationChapterActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.PoiGridActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.activities.ServerSideChapterGalleryActivity;
import com.garsavex.activities.SscActivity;
import com.garsavex.activities.ToursGridActivity;
import com.garsavex.activities.developer.DeveloperOptionsFragment;
import com.garsavex.activities.flights.FlightBookingActivity;
import com.garsavex.activities.flights.FlightBookingInfo;
import com.garsavex.activities.nearmenow.FacilityTypeListActivity;
import com.garsavex.activities.placedetail.OpenPoiAsync;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.tripplanner.TripPlannerStartActivity;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.ads.RecyclerViewAdPresenter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.Analyzer;
import com.garsavex.analytics.DynamicScreenView;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.LocationDetailsLoadingHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.BlurTransformation;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.AccommodationBookingProvider;
import com.garsavex.models.Chapter;
import com.garsavex.models.Guide;
import com.garsavex.models.ListItemType;
import com.garsavex.models.LocationDetails;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscTourContainer;
import com.garsavex.models.Tour;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.GetFlightBookingInfoRequest;
import com.garsavex.network.api.GetFlightBookingInfoResponse;
import com.garsavex.network.api.LocationDetailsRequest;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.MissingPreviewRestrictionInformationException;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.sscdisplay.SscAccommodationBookingFormItem;
import com.garsavex.sscdisplay.SscDefaultItem;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscDisplayItemFactory;
import com.garsavex.sscdisplay.SscEssentialsTextItem;
import com.garsavex.sscdisplay.SscNativeAdBannerItem;
import com.garsavex.sscdisplay.SscNativeAdDoubleSpanCardItem;
import com.garsavex.sscdisplay.SscNativeAdSingleSpanCardItem;
import com.garsavex.sscdisplay.SscTourItem;
import com.garsavex.sscdisplay.SscTripPlannerItem;
import com.garsavex.sscdisplay.SscUpgradeItem;
import com.garsavex.sscdisplay.SscVisualIdentity;
import com.garsavex.sscdisplay.SscVisualIdentityManager;
import com.garsavex.view.GridSpacingItemDecoration;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Receives both adapter callbacks: a tap on an item goes to onItemPrimaryAction, a popup menu
 * choice to onItemPopupMenuClicked. Subclasses tune behaviour through protected hooks such as
 * showFlights, showMapAction, showBestSellerTours and onLoadChildChapters, whose defaults here
 * feed this class's own loading code.
 */
public class SscFragment extends AbstractFragment implements BaseRecyclerViewAdapter.OnItemPopupMenuListener,
        BaseRecyclerViewAdapter.OnItemPrimaryActionListener {

    /**
     * Saved-state key; parseArguments reads it back into mInitialFilterableItemCountRestored, not
     * into mInitialLoadingCompleted, so a recreated fragment loads its chapters again but keeps
     * the first filterable count.
     */
    public static final String STATE_INITIAL_LOADING_COMPLETED = "STATE_INITIAL_LOADING_COMPLETED";

    /**
     * Saved-state key for the number of filterable items counted during the first completed load.
     */
    public static final String STATE_INITIAL_FILTERABLE_ITEMS_COUNT = "STATE_INITIAL_FILTERABLE_ITEMS_COUNT";

    private static final String STATE_LOCATION_DETAILS = "STATE_LOCATION_DETAILS";

    private static final String STATE_FLIGHT_BOOKING_INFO = "STATE_FLIGHT_BOOKING_INFO";

    /**
     * Argument and saved-state key for the Guide; parseArguments throws IllegalStateException when
     * it is absent.
     */
    public static final String KEY_GUIDE = "KEY_GUIDE";

    /**
     * Argument and saved-state key for the chapter whose children fill the grid; most loading code
     * dereferences it without a null check, so it must be present.
     */
    public static final String KEY_PARENT_CHAPTER = "KEY_PARENT_CHAPTER";

    /**
     * Index of the first tour inserted by appendBestsellerTours when the location details carry no
     * display offset.
     */
    private static final int TOUR_DEFAULT_OFFSET = 2;

    /**
     * Gap in list positions between inserted tours when the location details carry no repeat rate;
     * with both defaults tours are tried at positions 2, 13, 24 and so on.
     */
    private static final int TOUR_DEFAULT_REPEAT_RATE = 11;

    /**
     * Rotation interval handed to the banner ad presenter: 15 * 1000 = 15000 ms.
     */
    private static final int SSC_AD_ROTATION_INTERVAL_MILLISECONDS = 15 * 1000;

    private Guide mGuide;

    private ServerSideChapter mParentChapter;

    /**
     * Children from the latest load after post-processing, so it can include inserted
     * SscTourContainer entries; replaced by a new list on every load and nulled in onDestroy.
     */
    private List<ServerSideChapter> mChildChapters;

    /**
     * Display items from the latest load, including booking form, native ad and upgrade items;
     * this is the list handed to the adapter in setupViewsPostLoading.
     */
    private List<SscDisplayItem> mGridDisplayItems;

    /**
     * At most one loader runs at a time; startChapterLoading only replaces this one once it has
     * reached FINISHED.
     */
    private LoadChildChaptersTask mLoadChaptersTask;

    /**
     * Null until fetched or restored; while it is null loadLocationDetails may start a request,
     * and once set the tours and the booking form can be built from it.
     */
    private LocationDetails mLocationDetails;

    /**
     * Flags for the location details request; appendAccommodationBookingForm adds FORCE_HOTELS
     * here during a load, before loadLocationDetails passes this same set to a new helper.
     */
    private Set<LocationDetailsRequest.Flag> mLocationDetailsFlags;

    /**
     * Null until fetched or restored; while it is null the flights chapter can't be opened.
     */
    private FlightBookingInfo mFlightBookingInfo;

    private SscGridAdapter mAdapter;

    private MenuItem mMapMenuItem;

    private LocationDetailsLoadingHelper mLocationDetailsLoadingHelper;

    private RecyclerView mRecyclerView;

    private View mLoadingIndicator;

    private TextView mEmptyMessage;

    /**
     * Decided once in onCreate; when false a banner ad presenter is used instead of native ad
     * items inside the grid.
     */
    private boolean mNativeAdsEnabled;

    private RecyclerViewAdPresenter mBannerAdPresenter;

    private GuideInternalInterstitialAdPresenter mInterstitialAdPresenter;

    /**
     * Written at the start of doInBackground and read in onChildChaptersLoadingCompleted to log
     * how long the load took.
     */
    private long mChapterLoadingStart;

    /**
     * Volatile and accessed through synchronized accessors because the background task and
     * UI-thread callbacks both consult it; onDestroy resets it to false.
     */
    private volatile boolean mInitialLoadingCompleted;

    /**
     * Number of filterable display items in the first load; recounted only while no earlier count
     * was restored from saved state.
     */
    private int mInitialFilterableItemCount;

    /**
     * True when the saved state reported a completed first load, which keeps
     * mInitialFilterableItemCount from being recounted.
     */
    private boolean mInitialFilterableItemCountRestored;

    /**
     * Developer preference read in onCreate: when true, each tap on a chapter shows a toast with
     * its location ID.
     */
    private boolean mShowChapterIdOnTap;

    /**
     * Developer preference read in onCreate: when true, each opened chapter ID is passed to
     * DeveloperOptionsFragment.syncGuideNavigation.
     */
    private boolean mSyncGuideNavigation;

    /**
     * An upgrade item follows every this-many non-header items; the value comes from a resource
     * and is used as a modulo divisor, so it must be positive.
     */
    private int mUpgradeItemFrequency;

    /**
     * Kept so setSpanCount can remove the previous spacing decoration before adding a new one;
     * without that the spacing would stack each time the column count changes.
     */
    private RecyclerView.ItemDecoration mDividerItemDecoration;

    /**
     * Stores the details at once, then hops to the UI thread for onLocationDetailsLoaded because
     * that method changes the adapter.
     */
    private LocationDetailsLoadingHelper.OnLocationDetailsLoadedListener mLocationDetailsLoadedListener =
            new LocationDetailsLoadingHelper.OnLocationDetailsLoadedListener() {
                @Override
                public void onLoaded(@NonNull LocationDetails locationDetails) {
                    mLocationDetails = locationDetails;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLocationDetailsLoaded(mLocationDetails);
                        }
                    });
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first: the code below, such as the interstitial presenter, reads mGuide.
        parseArguments(savedInstanceState);

        mLocationDetailsFlags = new HashSet<>();

        mUpgradeItemFrequency = getResources().getInteger(R.integer.poi_grid_upgrade_item_frequency);

        // Native ads need the variant "B" of the bannerVsNativeAds test and the current language
        // key being listed in native_ads_enabled_languages; any other variant value keeps banner
        // ads.
        mNativeAdsEnabled =
                "B".equals(AbTestingConfig.get().getVariant("bannerVsNativeAds"))
                        && Arrays.asList(getResources().getStringArray(R.array.native_ads_enabled_languages))
                        .contains(getLanguage().getKey());

        mChildChapters = new ArrayList<>();
        mGridDisplayItems = new ArrayList<>();

        // The adapter exists before any view, so the loader and event callbacks can use it even
        // when onCreateView has not run yet.
        mAdapter = new SscGridAdapter(getActivity());
        mAdapter.setOnItemPopupMenuListener(this);
        mAdapter.setOnItemPrimaryActionListener(this);

        mInterstitialAdPresenter = new GuideInternalInterstitialAdPresenter(mGuide, getActivity());

        UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
        mShowChapterIdOnTap = prefs.shouldShowChapterIdOnTap();
        mSyncGuideNavigation = prefs.shouldSyncGuideNavigation();

        setHasOptionsMenu(true);
    }

    /**
     * Parses passed arguments.
     */
    protected void parseArguments(Bundle savedInstanceState) {
        // Saved state takes priority over arguments because onSaveInstanceState writes the same
        // keys; absent entries read as null, 0 or false, so a fresh start has no details, no
        // flight info and a zero count.
        Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();

        mLocationDetails = (LocationDetails) arguments.getSerializable(STATE_LOCATION_DETAILS);

        mFlightBookingInfo = (FlightBookingInfo) arguments.getSerializable(STATE_FLIGHT_BOOKING_INFO);

        mGuide = (Guide) arguments.getSerializable(KEY_GUIDE);
        if (mGuide == null) {
            throw new IllegalStateException("Passed Guide must not be null!");
        }
        // Makes this guide the DataController's current guide as soon as the fragment is created
        // or recreated.
        DataController.getInstance().setCurrentGuide(mGuide);

        mParentChapter = (ServerSideChapter) arguments.getSerializable(KEY_PARENT_CHAPTER);

        mInitialFilterableItemCount = arguments.getInt(STATE_INITIAL_FILTERABLE_ITEMS_COUNT);
        mInitialFilterableItemCountRestored = arguments.getBoolean(STATE_INITIAL_LOADING_COMPLETED);
    }

    /**
     * Starts at most one fetch: nothing happens when details are already present or this helper's
     * request is still running, which also keeps the reload triggered by onLocationDetailsLoaded
     * from fetching again.
     */
    private void loadLocationDetails() {
        boolean requestRunning =
                mLocationDetailsLoadingHelper != null && mLocationDetailsLoadingHelper.isRequestRunning();

        if (mLocationDetails == null && !requestRunning) {
            // Fall back to the parent view if the current view isn't a POI
            int searchChapterId = mParentChapter.getCurrentViewId();
            if (!ServerSideChapter.isPoi(searchChapterId)) {
                searchChapterId = mParentChapter.getParentViewId();
            }

            // A new helper is built per fetch with the current flag set, so FORCE_HOTELS added by
            // appendAccommodationBookingForm during the load that led here is included in the
            // request.
            mLocationDetailsLoadingHelper = new LocationDetailsLoadingHelper(
                    getApplicationContext(),
                    getNetworkManager(),
                    searchChapterId,
                    String.valueOf(mParentChapter.getLocationId()),
                    mLocationDetailsFlags);

            mLocationDetailsLoadingHelper.startFetch(mLocationDetailsLoadedListener, getLanguage());
        }
    }

    protected final FlightBookingInfo getFlightBookingInfo() {
        return mFlightBookingInfo;
    }

    /**
     * Requests flight booking info for the guide's location with the last known device position,
     * preferred currency and language; cancellation and errors are ignored so the grid still
     * shows.
     */
    private void loadFlightBookingInfo(int guideLocationId) {
        GetFlightBookingInfoRequest request = new GetFlightBookingInfoRequest(
                guideLocationId,
                LocationManager.getInstance().getLastKnownLocation(),
                DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode(),
                getActivity(),
                getLanguage());

        getAsync(request, new ConnectionListener<GetFlightBookingInfoResponse>() {
            @Override
            public void onStart(Request<GetFlightBookingInfoResponse> request) {
                // Nothing to do here on start
            }

            @Override
            public void onCancel(Request<GetFlightBookingInfoResponse> request) {
                // Nothing to do here
            }

            @Override
            public void onError(Request<GetFlightBookingInfoResponse> request, Exception exception) {
                // Loading of optional flight info failed, but fragment should still load displays
            }

            @Override
            public void onFinish(Request<GetFlightBookingInfoResponse> request,
                                 GetFlightBookingInfoResponse response) {

                // A response without info leaves mFlightBookingInfo null, so no reload happens and
                // the next completed load tries again.
                mFlightBookingInfo = response.getFlightBookingInfo();

                if (mFlightBookingInfo != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onFlightBookingInfoLoaded(mFlightBookingInfo);
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts a fresh load now that the info is present; if a load is already running, no second
     * one starts and the running one finishes as is.
     */
    protected void onFlightBookingInfoLoaded(FlightBookingInfo flightBookingInfo) {
        // Only restart loading if no loading is in progress
        if (!isChildChapterLoadingInProgress()) {
            // New display items are generated
            startChapterLoading();
        }
    }

    /**
     * Inserts the booking form straight into the adapter's current items for an immediate update,
     * then reloads so appendBestsellerTours and the rest of the pipeline run with the details; the
     * reload does not refetch because mLocationDetails is now set.
     */
    protected void onLocationDetailsLoaded(LocationDetails locationDetails) {
        appendAccommodationBookingForm(mAdapter.getDataSource());

        mAdapter.notifyDataSetChanged();

        // Check if chapter loading is already in progress
        if (!isChildChapterLoadingInProgress()) {
            startChapterLoading();
        }
    }

    /**
     * Rebinds every visible item without rebuilding the list.
     */
    protected void updateViews() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes under the keys parseArguments reads, so recreation restores guide, parent
        // chapter, fetched details and flight info without new requests.
        outState.putSerializable(KEY_GUIDE, mGuide);
        outState.putSerializable(KEY_PARENT_CHAPTER, mParentChapter);
        outState.putBoolean(STATE_INITIAL_LOADING_COMPLETED, isInitialLoadingCompleted());
        outState.putInt(STATE_INITIAL_FILTERABLE_ITEMS_COUNT, getInitialFilterableItemCount());
        outState.putSerializable(STATE_LOCATION_DETAILS, mLocationDetails);
        outState.putSerializable(STATE_FLIGHT_BOOKING_INFO, mFlightBookingInfo);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The primary color comes from the host activity; the adapter is only refreshed here when
        // no load is pending, since a running load refreshes it in onPostExecute.
        if (getActivity() instanceof AbstractFragmentActivity && mAdapter != null) {
            mAdapter.setPrimaryColor(((AbstractFragmentActivity) getActivity()).getPrimaryColor());

            if (!isChildChapterLoadingInProgress()) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    protected final synchronized boolean isInitialLoadingCompleted() {
        return mInitialLoadingCompleted;
    }

    private synchronized void setInitialLoadingCompleted(boolean completed) {
        mInitialLoadingCompleted = completed;
    }

    /**
     * True from the creation of a loader until it reaches FINISHED; a loader that was never
     * started, or was cancelled and cleared, counts as not loading.
     */
    protected final synchronized boolean isChildChapterLoadingInProgress() {
        return (mLoadChaptersTask != null && mLoadChaptersTask.getStatus() != AsyncTask.Status.FINISHED);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes lock state and upgrade items on every resume after the first load, since
        // restrictions or purchases may have changed on another screen; missing restriction data
        // restarts the main activity.
        if (isInitialLoadingCompleted()) {
            try {
                updateRestrictionDependentViews(PreviewRestrictionManager.getInstance().isGuideRestricted(),
                        GuideManager.getInstance()
                                .getCurrentGuideList()
                                .isPurchased(getParentChapter().getGuideId(),
                                        UserAccountManager.getInstance().getSignedInUserId()));
            } catch (MissingPreviewRestrictionInformationException e) {
                TwLog.e(getClass(), "Could not load preview restrictions!", e);
                CrashLogger.getInstance().logException(e);
                MainActivity.restartMainActivity(getActivity());
            }
        }
    }

    /**
     * Removes through the iterator, which avoids ConcurrentModificationException while scanning
     * the same list.
     */
    private void removeUpgradeItems() {
        ListIterator<SscDisplayItem> iter = mGridDisplayItems.listIterator();
        while (iter.hasNext()) {
            if (iter.next() instanceof SscUpgradeItem) {
                iter.remove();
            }
        }
    }

    /**
     * Does nothing before the first load completes, because the items don't exist yet and the
     * loader applies the restriction flag itself.
     */
    private void updateRestrictionDependentViews(boolean isGuideRestricted, boolean isGuidePurchased) {
        if (!isInitialLoadingCompleted()) {
            return;
        }

        // Upgrade items are only removed here, never added back; a guide that becomes restricted
        // keeps its current items and only the adapter's lock state changes.
        if (isGuidePurchased) {
            removeUpgradeItems();
        }

        // For simplicity, we just set the values on the adapter (which potentially needs to update all views anyways,
        // for example when the user purchases the guide we need to hide all upgrade items) and notify it to
        // update
        mAdapter.setGuideRestricted(isGuideRestricted);
        mAdapter.setPrimaryColor(getPrimaryColor());

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        logScreenView();

        if (!mNativeAdsEnabled) {
            mBannerAdPresenter.onStart();
        }

        // Starts the first load when the fragment becomes visible; after recreation
        // mInitialLoadingCompleted is false again, so the chapters are loaded anew.
        if (!mInitialLoadingCompleted && !isChildChapterLoadingInProgress()) {
            startChapterLoading();
        }
    }

    @Override
    public void onStop() {
        // The banner presenter only exists when native ads are disabled, matching its creation in
        // onCreateView.
        if (!mNativeAdsEnabled) {
            mBannerAdPresenter.onStop();
        }

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The superclass inflates the layout from getContentViewResourceId, so findViewById only
        // works after its onCreateView.
        mRecyclerView = (RecyclerView) findViewById(R.id.SscGridFragment_RecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Installs the grid layout manager; later code such as getMaxSpanCount and newNativeAd
        // reads the column layout from mRecyclerView.
        setSpanCount(getResources().getInteger(R.integer.full_width_grid_column_count));

        mRecyclerView.setAdapter(mAdapter);

        mLoadingIndicator = findViewById(R.id.SscGridFragment_LoadingIndicator);
        mEmptyMessage = (TextView) findViewById(R.id.SscGridFragment_EmptyMessage);

        // On a first creation no loader exists yet, so this binds the empty list; the loader
        // started in onStart then hides the empty message and shows the indicator.
        if (!isChildChapterLoadingInProgress()) {
            // Loading already finished, setup views again here.
            setupViewsPostLoading();
        }

        loadGuideCover();

        if (!mNativeAdsEnabled) {
            // Create and bind ad presenter to views
            mBannerAdPresenter = new RecyclerViewAdPresenter(getActivity(),
                    mGuide, mParentChapter,
                    (ViewGroup) findViewById(R.id.TwBannerAdContainer),
                    mRecyclerView, true, true, SSC_AD_ROTATION_INTERVAL_MILLISECONDS);
        }

        // Registered here and unregistered in onDestroyView, so the restriction and purchase
        // events only arrive while the views exist.
        EventBus.getDefault().register(this);

        PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();

        // The dialog is shown only on a first creation for an unpurchased guide whose restrictions
        // are loaded and not LOCKED, and only when the action count is a multiple of the trigger
        // whose quotient is a multiple of 3; with a trigger of 5, counts 0, 15 and 30 qualify, 5
        // and 10 do not.
        if (showPreviewInfoAdUpsellOnCreate()
                && AbTestingConfig.get().isRealFreemiumGuideContent()
                && !isRecreatedAfterConfigChange()
                && restrictionManager.areGuideRestrictionsLoaded()
                && restrictionManager.isCurrentGuide(mGuide)
                && !GuideManager.getInstance()
                    .getCurrentGuideList()
                    .isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())
                && restrictionManager.getRestrictedPoiDisplayMode() != RestrictedPoiDisplayMode.LOCKED
                && GuideInternalInterstitialAdPresenter.getActionCount()
                    % GuideInternalInterstitialAdPresenter.getActionCountTrigger() == 0
                && (GuideInternalInterstitialAdPresenter.getActionCount()
                    / GuideInternalInterstitialAdPresenter.getActionCountTrigger()) % 3 == 0) {
            showPreviewRestrictionInfoDialog(mGuide, true, false, false, 3);
        }

        return mContentView;
    }

    /**
     * Replaces the layout manager and spacing for a new column count; the span lookup comes from
     * the adapter, so each item can take its own number of columns.
     */
    protected final void setSpanCount(int spanCount) {
        GridLayoutManager manager = new GridLayoutManager(getActivity(), spanCount);
        manager.setSpanSizeLookup(getAdapter().newSpanSizeLookup(spanCount));

        mRecyclerView.setLayoutManager(manager);

        if (mDividerItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mDividerItemDecoration);
        }

        mDividerItemDecoration =
                new GridSpacingItemDecoration(spanCount,
                        getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider),
                        false);

        mRecyclerView.addItemDecoration(mDividerItemDecoration);
        // Re-attaching the adapter and notifying rebinds all items under the new manager.
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Determines whether the information dialog for partially restricted guides should be shown in {@link
     * #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     */
    protected boolean showPreviewInfoAdUpsellOnCreate() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (isAdded()) {
            inflater.inflate(R.menu.menu_action_map, menu);

            mMapMenuItem = menu.findItem(R.id.action_map);

            // The map will be hidden initially and only shown when all chapters are loaded.
            mMapMenuItem.setVisible(false);

            updateMenuItems();
        }
    }

    /**
     * Acts only once loading has finished and the fragment is attached; the map item is shown when
     * the subclass allows it or the force_map_action_in_ssc_lists resource is true.
     */
    private void updateMenuItems() {
        if (mMapMenuItem != null && !isChildChapterLoadingInProgress() && isAdded()) {
            // The focused view is requested again after the visibility change, so toggling the
            // menu item does not leave focus on another view.
            View focusedView = getActivity().getCurrentFocus();

            mMapMenuItem.setVisible(showMapAction() ||
                    getResources().getBoolean(R.bool.force_map_action_in_ssc_lists));

            if (focusedView != null) {
                focusedView.requestFocus();
            }

            onUpdateMenuItems();
        }
    }

    protected void onUpdateMenuItems() {
        // Do nothing in default implementation
    }

    /**
     * Only the map item is handled, passing the guide under the "current_guide" extra; other items
     * return false so the host can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_map:
                Guide guide = mGuide;
                if (guide != null) {
                    Intent intent = new Intent(getApplicationContext(), MapActivity.class);
                    intent.putExtra("current_guide", guide);
                    startActivity(intent);
                    handled = true;
                } else {
                    TwLog.e(getClass(), "Could not determine current guide, can't open map!");
                    showGenericErrorToast();
                }

                break;
        }

        return handled;
    }

    /**
     * Loads the guide cover blurred into the guide_cover view and removes the content view's
     * background 1000 ms after the image is ready; both listener methods return false, so Glide
     * still delivers the image or error to the view as usual.
     */
    protected void loadGuideCover() {
        String coverPath = PhotoManager.getGuideCoverImagePath(getApplicationContext(), mParentChapter.getGuideId());
        Glide.with(getApplicationContext())
                .load(coverPath)
                .diskCacheStrategy(PhotoManager.getDiskCacheStrategy(coverPath))
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(
                            Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource,
                                                   String model,
                                                   Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        ViewHelper.removeViewBackgroundWithDelay(mContentView, 1000);

                        return false;
                    }
                })
                .transform(new BlurTransformation(getApplicationContext()))
                .into((ImageView) findViewById(R.id.guide_cover));
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_ssc_grid;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registration in onCreateView; view references are dropped so they aren't
        // held once the views are gone.
        EventBus.getDefault().unregister(this);

        mBannerAdPresenter = null;
        mRecyclerView = null;
        mLoadingIndicator = null;
        mEmptyMessage = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cancels the details fetch and the chapter loader and drops the lists, parent chapter and
        // adapter; code running after this must not expect them.
        mInitialLoadingCompleted = false;

        if (mLocationDetailsLoadingHelper != null) {
            mLocationDetailsLoadingHelper.cancelLoading();
        }

        mLocationDetailsLoadingHelper = null;

        if (mLoadChaptersTask != null) {
            mLoadChaptersTask.cancel(true);
            mLoadChaptersTask = null;
        }

        if (mChildChapters != null) {
            mChildChapters.clear();
            mChildChapters = null;
        }

        if (mGridDisplayItems != null) {
            mGridDisplayItems.clear();
            mGridDisplayItems = null;
        }

        mParentChapter = null;

        mAdapter = null;

        super.onDestroy();
    }

    /**
     * Recursively checks if a ServerSideChapter contains only a single item and returns that item if so.
     */
    private ServerSideChapter getSingleChildChapter(ServerSideChapter chapter) {
        // Collapses a chain of single-child chapters so a tap opens the final content directly.
        // Only chapters with 1 or 2 possible children of the three listed types are inspected, and
        // they collapse only when the actual child list has exactly one entry. Example: a
        // LocationListItem whose only child is an EssentialsQuestionsItem whose only child is an
        // EssentialsTextItem yields that text item. Otherwise, and on SQLException, the chapter
        // passed in is returned.
        int maxChildren = 2;

        if (chapter.getPossibleChildCount() > 0 && chapter.getPossibleChildCount() <= maxChildren) {
            if (chapter.getItemType() == ListItemType.EssentialsQuestionsItem
                    || chapter.getItemType() == ListItemType.WebViewItem
                    || chapter.getItemType() == ListItemType.LocationListItem) {

                try {
                    List<? extends ServerSideChapter> result = chapter.getChildChapters();

                    if (!result.isEmpty() && result.size() == 1) {
                        ServerSideChapter firstChild = result.get(0);

                        // Text and web view children are returned directly
                        if (firstChild.getItemType() == ListItemType.EssentialsTextItem
                                || firstChild.getItemType() == ListItemType.WebViewItem) {

                            return firstChild;
                        }

                        // Otherwise, check if it contains only one item
                        return getSingleChildChapter(firstChild);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return chapter;
    }

    @Override
    public void onItemPrimaryAction(int position) {
        // Restricted items only block navigation in LOCKED mode; in other modes they open like any
        // other item.
        SscDisplayItem displayItem = mAdapter.getItem(position);

        if (displayItem.isRestricted()) {
            if (PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode() ==
                    RestrictedPoiDisplayMode.LOCKED) {
                showPreviewRestrictionInfoDialog(mGuide, true, false);
                return;
            }
        }

        ServerSideChapter chapter = displayItem.getChapter();

        // Handle non-Chapter-Items (i.e. the Upgrade-Item)
        if (chapter == null) {
            onNonChapterSscDisplayItemClick(displayItem);
        } else {
            // Log statistics for Chapter-Items (but don't log it for non-Chapter-Items)
            SscVisualIdentity visualIdentity = SscVisualIdentityManager.getInstance()
                    .getIdentity(chapter.getLocationId(), -1, chapter.getGuideId());

            // Only chapters whose visual identity has an icon are logged, with the identity name
            // and grid position.
            if (visualIdentity.hasIcon()) {
                AnalyticsManager.getInstance()
                        .logChapterClicked(visualIdentity.getName(), position, chapter.getGuideId());
            }

            if (mShowChapterIdOnTap) {
                Toast.makeText(getActivity(),
                        "Opened SSC with ID: " + chapter.getLocationId(), Toast.LENGTH_LONG)
                        .show();
            }

            if (mSyncGuideNavigation) {
                DeveloperOptionsFragment.syncGuideNavigation(getActivity(), chapter.getLocationId());
            }

            // Flight chapters are only opened when network connection is available
            if (chapter.isFlights() && !isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                return;
            }

            // Keeps the tapped chapter, since the collapse below may replace chapter with a
            // descendant; it is passed as the parentChapter argument of getIntentForChapterClick.
            ServerSideChapter clickedChapter = chapter;

            // Check if chapter only contains single entry
            chapter = getSingleChildChapter(chapter);

            Intent intent = null;

            // Display chapters are handled by separate activity
            if (chapter.isPoi()) {
                // POIs open asynchronously with the POI children of this list, the parent chapter
                // and the primary color, and no intent or interstitial is used.
                new OpenPoiAsync(getActivity(), chapter, chapter.getCurrentViewId(), mGuide, mParentChapter,
                        getChildPois(), getPrimaryColor())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
            // Other chapters are handled by the local method
            else {
                // Every null result from getIntentForChapterClick ends here with the unknown-type
                // toast.
                intent = getIntentForChapterClick(chapter, clickedChapter, displayItem);

                if (intent == null) {
                    showUnknownItemTypeMessage();
                    return;
                }
            }

            if (chapter.isInGarsavexRecommends()) {
                AnalyticsManager.getInstance().logGarsavexRecommendsChapterClicked(chapter);
            }

            // The interstitial presenter gets the chapter and intent first; only when it shows no
            // ad is the activity started here.
            if (!mInterstitialAdPresenter.showAd(chapter, intent)) {
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Branch order matters: near-me-now, flights, tour items, tour and deal lists, chapters with
     * child POIs, and finally the item type. parentChapter is the chapter actually tapped, before
     * getSingleChildChapter, and equals chapter when nothing collapsed.
     */
    private Intent getIntentForChapterClick(ServerSideChapter chapter,
                                            ServerSideChapter parentChapter,
                                            SscDisplayItem item) {

        Intent intent = null;

        // Near-me-now chapters fall through to the later branches when the guide doesn't support
        // that screen.
        if (chapter.isNearMeNow() && FacilityTypeListActivity.supportsNearMeNow(mGuide)) {
            intent = FacilityTypeListActivity.newIntent(mGuide, getActivity());
            ActivityHelper.addPrimaryColorToIntent(item.getPrimaryColor(), intent);
        } else if (chapter.isFlights()) {
            // Without loaded flight booking info the flights chapter can't be opened
            if (mFlightBookingInfo == null) {
                return null;
            }

            intent = FlightBookingActivity.newIntent(chapter, mFlightBookingInfo, getActivity());
            ActivityHelper.addPrimaryColorToIntent(item.getPrimaryColor(), intent);
        } else {
            // Chapters in the Tours & Activities chapter hierarchy (or a POI detailed view) should show a tour
            // detailed page when clicked
            Analyzer.TourEventLabel tourEventLabel = null;

            // Tour items log a booking click labelled by where the list is shown; the label stays
            // set for the web view branch below.
            if (item instanceof SscTourItem) {
                SscTourItem tourItem = (SscTourItem) item;
                SscTourContainer tourContainer = (SscTourContainer) tourItem.getChapter();

                if (!mParentChapter.isTravelDealsChapter()) {
                    String launchActivity = getLaunchedFromActivityName();

                    if (RelatedToursListFragment.class.getName().equals(getClass().getName())) {
                        // Case 1: The tour is displayed on the "Related Tours" list
                        tourEventLabel = Analyzer.TourEventLabel.RelatedTours;
                    } else if (tourContainer.isRelatedTour()) {
                        // Case 2: The tour is a related tour
                        tourEventLabel = Analyzer.TourEventLabel.SSCBestTour;
                    } else if (PlaceDetailActivity.class.getName().equals(launchActivity)) {
                        // Case 3: The tour is displayed on the POI detail screen
                        tourEventLabel = Analyzer.TourEventLabel.POIDetail_GuidedTours;
                    } else {
                        // Case 4: The tour is displayed on the guide's "Tours & Activities" list
                        tourEventLabel = Analyzer.TourEventLabel.GuidedTours;
                    }

                    try {
                        Guide guide = mParentChapter.getGuide();
                        AnalyticsManager.getInstance()
                                .logTourBookingClicked(tourEventLabel, guide, tourContainer.getTour());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                } else {
                    AnalyticsManager.getInstance().logTravelDealBookingClicked(mGuide, chapter);
                }

                // Related tours return a tour details intent at once; other tour items continue to
                // the chapter checks below with tourEventLabel set.
                if (tourContainer.isRelatedTour()) {
                    // Related tour display items must be checked for web connection
                    if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                        return null;
                    }

                    return ActivityHelper
                            .createTourDetailsIntent(tourContainer.getTour(), tourEventLabel, getActivity());
                }
            }

            // Tour, travel-deal and partner city chapters open in the tours grid rather than the
            // generic grid.
            if (chapter.isGuidedToursChapter() || chapter.isTravelDealsChapter()
                    || chapter.isInMasterCardPricelessCityChapter()) {
                intent = ToursGridActivity.newIntent(mGuide, chapter, getActivity());
                ActivityHelper.addPrimaryColorToIntent(item.getPrimaryColor(), intent);
            } else if (chapter.hasChildPois()) {
                intent = PoiGridActivity.newIntent(getGuide(), chapter, getActivity());
                ActivityHelper.addPrimaryColorToIntent(item.getPrimaryColor(), intent);
            } else {
                // Web view items open their URL in an external viewer when a URL exists and a
                // network is connected; otherwise the chapter is shown in LocationChapterActivity.
                if (chapter.getItemType() == ListItemType.WebViewItem) {
                    intent = new Intent(getApplicationContext(), LocationChapterActivity.class);

                    // Checks both the tapped chapter's parent and the opened chapter's parent, so
                    // a web view reached through a collapsed chain still counts as a tour page.
                    int parentParentChapterId = parentChapter.getParentViewId();
                    int parentChapterId = chapter.getParentViewId();

                    // Tours & activities chapter
                    boolean isToursAndActivities =
                            parentParentChapterId == 1000000122
                                    || parentChapterId == 1000000122;

                    // Guided tours chapter
                    boolean isGuidedTours =
                            parentParentChapterId == 1000000607
                                    || parentChapterId == 1000000607;

                    boolean isTourWebView = isToursAndActivities || isGuidedTours;

                    // Dynamic tracking
                    String title = parentChapter.getCommonName();
                    if (!TextUtils.isEmpty(title)) {
                        AnalyticsManager.getInstance().logScreenView(new DynamicScreenView(title));
                    }

                    Chapter wvChapter = null;
                    try {
                        wvChapter = chapter.getChapter(chapter.getLanguage(), 1);

                        String url = wvChapter.getUrl();

                        if (url != null && getNetworkManager().isActiveNetworkConnected()) {
                            intent = new Intent(Intent.ACTION_VIEW);

                            // The tag is the label name plus the tour_booking_source_postfix
                            // string, followed by "_guide_access_model_ab_" and the variant when
                            // the guideAccessModel test has one; it replaces the placeholder in
                            // the URL.
                            if (isTourWebView && tourEventLabel != null) {
                                String launchedFrom = tourEventLabel.name() +
                                        getString(R.string.tour_booking_source_postfix);

                                String abCase = AbTestingConfig.get().getVariant("guideAccessModel");

                                if (!abCase.isEmpty()) {
                                    launchedFrom += "_guide_access_model_ab_" + abCase;
                                }

                                url = StringUtils.replaceTourLaunchedFromPlaceholder(url, launchedFrom);
                            }

                            intent.setData(Uri.parse(url));
                            return intent;
                        } else {
                            intent.putExtra("LocationChapterActivity_Chapter", wvChapter);
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // Only the in-app LocationChapterActivity path reaches this, including after
                    // an SQLException; the external-view path has already returned.
                    intent.putExtra("LocationChapterActivity_B64_Deflate", true);

                    ActivityHelper.addPrimaryColorToIntent(item.getPrimaryColor(), intent);
                } else if (chapter.getItemType() == ListItemType.GalleryParentItem
                        || chapter.getItemType() == ListItemType.GalleryItem) {
                    // Gallery items pass the opened chapter itself as the gallery parent.
                    intent =
                            new Intent(getApplicationContext(), ServerSideChapterGalleryActivity.class);
                    intent.putExtra("SSC_Gallery__ParentChapter", chapter);
                } else if (chapter.getItemType() == ListItemType.EssentialsTextItem) {
                    intent =
                            new Intent(getApplicationContext(), EssentialsWebViewActivity.class);

                    // The title falls back from the opened chapter to the tapped chapter to the
                    // display item, skipping empty values.
                    String webviewTitle;

                    if (!TextUtils.isEmpty(chapter.getTitle())) {
                        webviewTitle = chapter.getTitle();
                    } else if (!TextUtils.isEmpty(parentChapter.getTitle())) {
                        webviewTitle = parentChapter.getTitle();
                    } else {
                        webviewTitle = item.getTitle();
                    }

                    webviewTitle = TextUtils.isEmpty(webviewTitle) ? item.getTitle() : webviewTitle;

                    intent.putExtra("webview_title", webviewTitle);

                    // A failed read leaves the content extra null rather than aborting the tap.
                    String text = null;
                    try {
                        text = chapter.getTexts(chapter.getLanguage()).getDescription();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("webview_content", text);
                    intent.putExtra("CHAPTER", chapter);
                    // This branch uses the fragment's primary color, while the other branches use
                    // the item's.
                    ActivityHelper.addPrimaryColorToIntent(getPrimaryColor(), intent);
                } else if (chapter.getPossibleChildCount() > 0) {
                    // Any other chapter with children opens another grid of this kind; a chapter
                    // without children leaves the intent null.
                    intent = SscActivity.newIntent(mGuide, chapter, getActivity());
                    ActivityHelper.addPrimaryColorToIntent(item.getPrimaryColor(), intent);
                }
            }
        }

        return intent;
    }

    /**
     * Should be overridden in derived classes that support handling click actions on items with null- Chapter
     * references.
     *
     * @param displayItem Tapped SscDisplayItem with null Chapter reference.
     */
    public void onNonChapterSscDisplayItemClick(SscDisplayItem displayItem) {
        // Upgrade items open the purchase screen for the guide; trip planner items log a click at
        // position 0 and open the trip planner; anything else gets the unknown-type toast.
        if (displayItem instanceof SscUpgradeItem) {
            Intent purchaseIntent = new Intent(getApplicationContext(), PurchaseActivity.class);
            purchaseIntent.putExtra("KEY_PURCHASABLE_ITEM", mGuide);
            startActivity(purchaseIntent);
        } else if (displayItem instanceof SscTripPlannerItem) {
            AnalyticsManager.getInstance()
                    .logChapterClicked("Trip planner", 0, mParentChapter.getGuideId());

            Intent intent = TripPlannerStartActivity.newIntent(mGuide, getActivity());
            ActivityHelper.addPrimaryColorToIntent(displayItem.getPrimaryColor(), intent);
            startActivity(intent);
        } else {
            showUnknownItemTypeMessage();
        }
    }

    protected void showUnknownItemTypeMessage() {
        Toast.makeText(getActivity(), R.string.ssc_unknown_chapter_type_toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns quietly when the views are not bound, since a loader can start while the fragment
     * has no view.
     */
    private void setupViewsPreLoading() {
        if ((mRecyclerView == null) || (mLoadingIndicator == null) || (mEmptyMessage == null)) {
            return;
        }

        mEmptyMessage.setVisibility(View.GONE);

        // The indicator only appears for the first load; later reloads update the grid without
        // showing it.
        if (!isInitialLoadingCompleted()) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void setupViewsPostLoading() {
        if ((mRecyclerView == null) || (mLoadingIndicator == null) || (mEmptyMessage == null)) {
            return;
        }

        // Binds the newly built list; the empty message text is set every time so subclasses can
        // vary it, but it is only shown when the adapter has no items.
        mAdapter.setDataSource(mGridDisplayItems);

        mEmptyMessage.setText(onGetEmptyMessage());
        mAdapter.notifyDataSetChanged();

        mLoadingIndicator.setVisibility(View.INVISIBLE);

        if (isDataListEmpty()) {
            mEmptyMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the adapter, which at this point holds the just-bound list.
     */
    protected boolean isDataListEmpty() {
        return mAdapter.isEmpty();
    }

    /**
     * Default hides the map action unless the force_map_action_in_ssc_lists resource is true.
     */
    protected boolean showMapAction() {
        return false;
    }

    protected boolean headersContainsData() {
        return true;
    }

    public SscGridAdapter getAdapter() {
        return mAdapter;
    }

    protected RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * Reads the column count from whichever grid manager is set, falling back to 1 for any other
     * manager.
     */
    protected final int getMaxSpanCount() {
        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();

        int spanCount;

        if (manager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) manager).getSpanCount();
        } else if (manager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) manager).getSpanCount();
        } else {
            spanCount = 1;
        }

        return spanCount;
    }

    protected final List<ServerSideChapter> getChildChapters() {
        // Read-only views over the current lists; they follow changes to those lists until a new
        // load replaces them.
        return Collections.unmodifiableList(mChildChapters);
    }

    protected final List<ServerSideChapter> getChildPois() {
        // Filters the current children down to POI chapters through
        // ServerSideChapter.getPoiChapters.
        return ServerSideChapter.getPoiChapters(mChildChapters);
    }

    protected final List<SscDisplayItem> getGridDisplayItems() {
        return Collections.unmodifiableList(mGridDisplayItems);
    }

    protected final int getInitialFilterableItemCount() {
        return mInitialFilterableItemCount;
    }

    protected final ServerSideChapter getParentChapter() {
        return mParentChapter;
    }

    protected final Guide getGuide() {
        return mGuide;
    }

    /**
     * Ignored while a loader is running, so callbacks may call it freely; the thread pool executor
     * lets it run alongside other AsyncTasks instead of on the serial default.
     */
    protected void startChapterLoading() {
        if (mLoadChaptersTask == null || mLoadChaptersTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoadChaptersTask = new LoadChildChaptersTask();
            mLoadChaptersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * cancel(true) may interrupt the background thread; clearing the field lets
     * startChapterLoading start a new loader at once.
     */
    protected void cancelChapterLoading() {
        if (mLoadChaptersTask != null) {
            mLoadChaptersTask.cancel(true);
            mLoadChaptersTask = null;
        }
    }

    /**
     * Default reads the parent's children from the database; on SQLException an empty list is
     * returned so the load still completes.
     */
    protected List<ServerSideChapter> onLoadChildChapters(boolean initialLoading) {
        List<ServerSideChapter> childChildren;

        try {
            //noinspection unchecked
            childChildren = (List<ServerSideChapter>) mParentChapter.getChildChapters();
        } catch (SQLException e) {
            e.printStackTrace();
            childChildren = Collections.emptyList();
        }

        return childChildren;
    }

    /**
     * Runs in the background task in this order: move the essentials introduction first, insert
     * tours, then drop blacklisted, unknown and unhandled stub chapters; removals after the
     * insertion can shift where the tours end up.
     */
    protected void onPostProcessChildChapters(ServerSideChapter parentChapter,
                                              List<ServerSideChapter> childChapters) {
        reorderEssentialsIntroduction(parentChapter, childChapters);

        appendBestsellerTours(childChapters);

        removeUnknownAndBlacklistedItems(childChapters);
    }

    private void reorderEssentialsTextItems(ServerSideChapter parentChapter,
                                            List<SscDisplayItem> displayItems) {
        // Only for essentials question chapters; the stable sort moves text items ahead of all
        // others.
        if (parentChapter.isEssentialsQuestion()) {
            Collections.sort(displayItems, new DisplayItemComparator());
        }
    }

    /**
     * Checks run in the order blacklist, unknown type, unhandled stub, and each removal is logged
     * with the chapter title.
     */
    private void removeUnknownAndBlacklistedItems(List<ServerSideChapter> chapters) {
        ServerConfig serverConfig = AppState.getInstance().getServerConfig();

        Iterator<ServerSideChapter> iter = chapters.iterator();
        while (iter.hasNext()) {
            ServerSideChapter currentChapter = iter.next();

            if (serverConfig.isChapterBlacklisted(currentChapter.getLocationId())) {
                TwLog.w(getClass(), "Hiding blacklisted chapter: " + currentChapter.getTitle());
                iter.remove();
            } else if (currentChapter.getItemType() == ListItemType.UNKNOWN) {
                TwLog.w(getClass(), "Hiding chapter of unknown ListItemType: " + currentChapter.getTitle());
                iter.remove();
            } else if (currentChapter.isStub() && !isStubHandled(currentChapter)) {
                TwLog.w(getClass(), "Hiding unhandled chapter of type STUB: " + currentChapter.getTitle());
                iter.remove();
            }
        }
    }

    /**
     * Checks if a chapter of type STUB is directly handled at any other place. Stub might appear as regular chapters
     * but are handled as non child chapters in various places. Those chapters will not be filtered out in {@link
     * #removeUnknownAndBlacklistedItems(List)}.
     */
    protected boolean isStubHandled(ServerSideChapter stubChapter) {
        // True for stub chapters that dedicated code opens: near-me-now, flights and three
        // partner-specific chapter kinds.
        return
                stubChapter.isAustrianAirlinesChapter() ||
                        stubChapter.isNearMeNow() ||
                        stubChapter.isFlights() ||
                        stubChapter.isMasterCardPricelessCityChapter() ||
                        stubChapter.isMasterCardAustriaChapter();
    }

    /**
     * Adds the booking form only when at least half of all items are accommodation POIs; every
     * item counts toward the total, including non-POI and header items. Example: 10 items with 5
     * accommodations gives 10 >= 10, so FORCE_HOTELS is set; with 4 it is 8 < 10 and nothing
     * happens.
     */
    private void appendAccommodationBookingForm(List<SscDisplayItem> ssciList) {
        if (!showAccommodationBookingForm()) {
            return;
        }

        int results = 0;
        int accommodationsCount = 0;

        for (SscDisplayItem displayItem : ssciList) {
            ServerSideChapter chapter = displayItem.getChapter();

            if (chapter != null && chapter.isPoi()) {
                if (chapter.isAccommodation()) {
                    accommodationsCount++;
                }

                results++;
            } else {
                results++;
            }
        }

        if (results != 0 && (accommodationsCount * 2) >= results) {
            mLocationDetailsFlags.add(LocationDetailsRequest.Flag.FORCE_HOTELS);

            // The form itself needs loaded details whose provider is not NONE; until the details
            // arrive only the flag is set, and the form comes with the reload after the fetch.
            if (mLocationDetails != null
                    && mLocationDetails.getAccommodationBookingProvider() != AccommodationBookingProvider.NONE) {

                // Inserted at index 0 so it appears at the top of the grid.
                ssciList.add(0, new SscAccommodationBookingFormItem(
                        mLocationDetails.getAccommodationBookingProvider(),
                        mLocationDetails.getAccommodationBookingFromPrice(),
                        mGuide.getGuideId(),
                        mLocationDetails.getAccommodationBookingCurrencyCode(),
                        mLocationDetails.getAccommodationBookingUrl()));
            }
        }
    }

    /**
     * Inserts one SscTourContainer per tour at offset, offset + repeatRate and so on, stopping at
     * the first position past the current last index. Example with the defaults, 20 chapters and 3
     * tours: tours go to 2 (size 21) and 13 (size 22); 24 > 21, so the third tour is left out.
     */
    private void appendBestsellerTours(List<ServerSideChapter> childChapters) {
        if (mLocationDetails != null &&
                DataController.getInstance().getUserSharedPreferences().areTourRecommendationsEnabled() &&
                showBestSellerTours()) {

            int offset = mLocationDetails.getDisplayOffset() == null
                    ? TOUR_DEFAULT_OFFSET
                    : mLocationDetails.getDisplayOffset();
            int repeatRate = mLocationDetails.getDisplayRepeatRate() == null
                    ? TOUR_DEFAULT_REPEAT_RATE
                    : mLocationDetails.getDisplayRepeatRate();
            int currentPosition = offset;

            for (Tour tour : mLocationDetails.getTours()) {
                if (currentPosition <= childChapters.size() - 1) {
                    SscTourContainer container = new SscTourContainer(tour);
                    childChapters.add(currentPosition, container);

                    currentPosition += repeatRate;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Default true; both appendBestsellerTours and the location details fetch depend on it.
     */
    protected boolean showBestSellerTours() {
        return true;
    }

    protected boolean showAccommodationBookingForm() {
        return true;
    }

    /**
     * Creates display items from child chapters. Exposed to subclasses for possibly having to create display items
     * completely on their own.
     *
     * @param parentChapter The parent chapter of the passed childChapters.
     */
    protected final List<SscDisplayItem> createDisplayItems(ServerSideChapter parentChapter,
                                                            List<ServerSideChapter> childChapters,
                                                            int primaryColor) {

        // Delegates to SscDisplayItemFactory; final, so subclasses can call it but not change it.
        return SscDisplayItemFactory.makeDisplayItems(parentChapter, childChapters, primaryColor);
    }

    /**
     * Allows subclasses to modify display items generated by {@link #createDisplayItems(ServerSideChapter, List, int)}.
     */
    protected void onPostProcessDisplayItems(List<SscDisplayItem> recyclerViewItems) {
        // Runs the essentials sort and the booking form first, then native ads and upgrade items
        // only for guides the signed-in user has not purchased.
        reorderEssentialsTextItems(getParentChapter(), recyclerViewItems);
        appendAccommodationBookingForm(recyclerViewItems);

        Guide guide = mGuide;
        boolean nonFreemiumItem = GuideManager.getInstance()
                .getCurrentGuideList()
                .isPurchased(guide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());

        if (!nonFreemiumItem) {
            int count = 0;
            int up = 0;

            // The column count comes from the RecyclerView's current layout manager as set by
            // setSpanCount.
            int spanCount = getMaxSpanCount();
            int spanSum = 0;

            // Column widths of one native ad and one upgrade item at the current column count,
            // computed once for the whole pass.
            int nativeAdSpanCount = newNativeAd().getSpanCount(spanCount);
            int upgradeItemSpanCount = new SscUpgradeItem(getGuide()).getSpanCount(spanCount);

            int lastNativeAdSpanSum = 0;

            // The first ad is placed after the first two rows.
            int firstNativeAdPos = spanCount * 2 + 1;

            // Additionally, minimize the number of interleaving rows
            int minNativeAdDistance = spanCount * 4;

            // ListIterator.add inserts before the cursor, so added ads and upgrade items sit right
            // after the current item and are never returned by next(); count and up therefore only
            // count original items.
            ListIterator<SscDisplayItem> iter = recyclerViewItems.listIterator();
            while (iter.hasNext()) {
                ++count;
                SscDisplayItem item = iter.next();

                // Only non-header items and essentials text items take up cells in this tally;
                // other headers are skipped.
                if (!item.isHeader() || item instanceof SscEssentialsTextItem) {
                    spanSum += item.getSpanCount(spanCount);
                }

                if (mNativeAdsEnabled) {
                    // An ad follows an eligible item either as the first ad, when exactly two rows
                    // are filled, or later when its span stays within the current row (or a
                    // full-width ad starts on a row boundary) and at least four rows have passed
                    // since the last ad. Example with 2 columns, single-span items and ads and no
                    // upgrade items: the first ad comes at spanSum 4, making it 5, and the next at
                    // 14, since 13 + 1 would reach a new row.
                    if ((!item.isHeader() || item instanceof SscEssentialsTextItem)
                            && (lastNativeAdSpanSum == 0 && spanSum + 1 == firstNativeAdPos
                                || (spanSum / spanCount == (spanSum + nativeAdSpanCount) / spanCount
                                    || (nativeAdSpanCount == spanCount
                                        && (spanSum + nativeAdSpanCount) % spanCount == 0))
                                    && spanSum - lastNativeAdSpanSum >= minNativeAdDistance)) {

                        SscDisplayItem nativeAdItem = newNativeAd();
                        iter.add(nativeAdItem);
                        spanSum += nativeAdSpanCount;
                        // Recorded after adding the ad's span, so the distance to the next ad is
                        // measured from the end of this one.
                        lastNativeAdSpanSum = spanSum;
                    }
                }

                // Every mUpgradeItemFrequency-th non-header item gets an upgrade item after it,
                // also tallied in spanSum; with a frequency of 10 and 25 items, upgrade items
                // follow the 10th and 20th.
                if (!item.isHeader()) {
                    up++;
                    if (up % mUpgradeItemFrequency == 0) {
                        SscUpgradeItem upgradeItem = new SscUpgradeItem(mGuide);
                        iter.add(upgradeItem);
                        spanSum += upgradeItemSpanCount;
                    }
                }
            }

            // Short lists that never reached the frequency still get one upgrade item at the end;
            // a list of only headers qualifies too, since count > 0 and up is 0, while an empty
            // list gets none.
            if (count > 0 && up < mUpgradeItemFrequency) {
                recyclerViewItems.add(new SscUpgradeItem(mGuide));
            }
        }
    }

    /**
     * Prefers a single-span card, then a double-span card, and falls back to a banner item when
     * neither canFit check passes for this RecyclerView.
     */
    private SscDisplayItem newNativeAd() {
        return SscNativeAdSingleSpanCardItem.canFit(
                mRecyclerView, R.dimen.grid_view_item_divider, false)
                    ? new SscNativeAdSingleSpanCardItem(getParentChapter())
                    : SscNativeAdDoubleSpanCardItem.canFit(
                            mRecyclerView, R.dimen.grid_view_item_divider, false)
                        ? new SscNativeAdDoubleSpanCardItem(getParentChapter())
                        : new SscNativeAdBannerItem(getParentChapter());
    }

    /**
     * Runs on the UI thread after every load. Location details are requested unless this is a
     * partner chapter or both tours and booking form are disabled; flight info only when the
     * subclass shows flights and none is loaded. Both only fetch missing data, so the reloads they
     * trigger don't fetch again.
     */
    protected void onChildChaptersLoadingCompleted(boolean initialLoading) {
        if (mParentChapter != null) {
            TwLog.i(getClass(), "Chapter loading for chapter " + mParentChapter.getTitle() + " completed in " +
                    (System.currentTimeMillis() - mChapterLoadingStart) + " ms.");
        }

        if ((showBestSellerTours() || showAccommodationBookingForm()) && !isPartnerChapter()) {
            loadLocationDetails();
        }

        if (showFlights() && mFlightBookingInfo == null) {
            loadFlightBookingInfo(getGuide().getLocationId());
        }
    }

    /**
     * True for the partner city chapter itself or any chapter inside it.
     */
    private boolean isPartnerChapter() {
        // Partner chapters don't load location details
        return mParentChapter.isMasterCardPricelessCityChapter()
                || mParentChapter.isInMasterCardPricelessCityChapter();
    }

    /**
     * Default false, so flight info is never fetched unless a subclass enables it.
     */
    protected boolean showFlights() {
        return false;
    }

    protected String onGetEmptyMessage() {
        return getString(R.string.results_empty_default_message);
    }

    private void reorderEssentialsIntroduction(ServerSideChapter parentChapter,
                                               List<ServerSideChapter> childChapters) {
        // Moves a trailing introduction text to the front of an essentials question list, only
        // when it is the only text item at the end. Example: [Q1, Q2, T] becomes [T, Q1, Q2]; [Q1,
        // T1, T2] stays because the second-to-last is also text.
        if (parentChapter.getItemType() == ListItemType.EssentialsQuestionsItem
                && childChapters.size() > 1
                && childChapters.get(childChapters.size() - 1).getItemType() == ListItemType.EssentialsTextItem
                && childChapters.get(childChapters.size() - 2).getItemType() != ListItemType.EssentialsTextItem) {
            ServerSideChapter introductionText = childChapters.get(childChapters.size() - 1);
            childChapters.remove(childChapters.size() - 1);
            childChapters.add(0, introductionText);
        }
    }

    /**
     * Determines whether this fragments loads preview restrictions while loading chapters and thus reflects the
     * "unlocked" state of items in the respective adapter.
     */
    protected boolean loadPreviewRestrictions() {
        return true;
    }

    @Override
    public boolean onItemPopupMenuClicked(int position, MenuItem item) {
        boolean handled = false;

        SscDisplayItem displayItem = mAdapter.getItem(position);

        switch (item.getItemId()) {
            case R.id.action_copyright:
                if (displayItem instanceof SscDefaultItem) {
                    SscDefaultItem defaultItem = (SscDefaultItem) displayItem;

                    String copyrightInfo = defaultItem.getCopyrightInfo();

                    if (!TextUtils.isEmpty(copyrightInfo)) {
                        getDialogManager().showInfo(
                                getString(R.string.common_copyright),
                                copyrightInfo);
                        handled = true;
                    } else {
                        TwLog.w(getClass(),
                                "Copyright button was tapped but copyright info is null or empty for chapter: " +
                                        defaultItem.getChapter());
                    }
                }

                break;
        }

        return handled;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(GuideRestrictedEvent ev) {
        // Delivered by EventBus on the main thread; for this guide the items are marked restricted
        // without touching purchase state, and the dialog appears only when the user can see the
        // fragment.
        Guide guide = mGuide;
        if (ev.getGuideId() == guide.getGuideId()) {
            updateRestrictionDependentViews(true, false);

            if (isVisibleToUser()) {
                showPreviewRestrictionInfoDialog(guide, true, false);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ItemPurchasedEvent ev) {
        // Initial data load might not be finished at this point!
        if (ev.getInAppProductId().equals(mGuide.getInAppProductId())) {
            // A hidden fragment skips the update and picks up the purchase in onResume, which
            // reads the purchase state again.
            if (isVisibleToUser()) {
                updateRestrictionDependentViews(false, true);
            }
        }
    }

    /**
     * Wraps any failure while loading restrictions in a RuntimeException whose message lists
     * language, whether this is the first load, guide and parent chapter details, with N/A for
     * missing values; the original exception is kept as the cause.
     */
    private void loadGuideRestrictionsOrThrow(Guide guide) {
        try {
            PreviewRestrictionManager.getInstance().loadGuideRestrictions(guide);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();

            builder.append("Failed loading guide restrictions!");
            builder.append("\nLanguage: ").append(isAdded() ? getLanguage() : "N/A");

            builder.append("\nInitial chapter loading: ").append(!isInitialLoadingCompleted());

            builder.append("\nGuide: ");

            if (guide == null) {
                builder.append(mParentChapter != null ? mParentChapter.getGuideId() : "N/A");
            } else {
                builder.append(guide.getName())
                        .append("|")
                        .append(guide.getGuideId())
                        .append("|")
                        .append(guide.getLanguage());
            }

            builder.append("\nParent chapter: ");

            if (mParentChapter == null) {
                builder.append("N/A");
            } else {
                builder.append(mParentChapter.getTitle())
                        .append("|")
                        .append(mParentChapter.getLocationId())
                        .append("|")
                        .append(mParentChapter.getLanguage());
            }

            builder.append("\n");

            throw new RuntimeException(builder.toString(), e);
        }
    }

    /**
     * Logs the chapter's common name as a screen view, or the visual identity name when there is
     * no common name and the identity has an icon; otherwise nothing is logged.
     */
    protected void logScreenView() {
        if (mParentChapter != null) {
            String commonName = mParentChapter.getCommonName();
            if (!TextUtils.isEmpty(commonName)) {
                AnalyticsManager.getInstance().logScreenView(new DynamicScreenView(commonName));
            } else {
                SscVisualIdentity identity = SscVisualIdentityManager.getInstance()
                        .getIdentity(mParentChapter.getLocationId(), -1, mParentChapter.getGuideId());

                if (identity.hasIcon()) {
                    AnalyticsManager.getInstance().logScreenView(new DynamicScreenView(identity.getName()));
                }
            }
        }
    }

    /**
     * Runs one load: onPreExecute and onPostExecute on the UI thread, doInBackground on a pool
     * thread. The background step replaces mChildChapters and mGridDisplayItems with new lists, so
     * the adapter keeps its previous data until onPostExecute binds the new list.
     */
    private class LoadChildChaptersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            setupViewsPreLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mChapterLoadingStart = System.currentTimeMillis();

            Guide guide = mGuide;

            // The argument is true only while the first load has not completed.
            mChildChapters = onLoadChildChapters(!isInitialLoadingCompleted());
            onPostProcessChildChapters(mParentChapter, mChildChapters);

            mGridDisplayItems = createDisplayItems(mParentChapter, mChildChapters, getPrimaryColor());
            onPostProcessDisplayItems(mGridDisplayItems);

            boolean restricted;

            try {
                // Subclasses that return false get every item unlocked without consulting the
                // restriction manager.
                if (loadPreviewRestrictions()) {
                    PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
                    loadGuideRestrictionsOrThrow(guide);
                    restricted = manager.isGuideRestricted();
                } else {
                    restricted = false;
                }
            } catch (MissingPreviewRestrictionInformationException e) {
                TwLog.e(getClass(), "Could not load preview restrictions!", e);
                CrashLogger.getInstance().logException(e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.restartMainActivity(getActivity());
                    }
                });
                return null;
            }

            // Example: a fresh start counts from zero; recreation after a completed load keeps the
            // restored count; a reload after a completed load leaves it unchanged.
            boolean countFilterable = !isInitialLoadingCompleted() && !mInitialFilterableItemCountRestored;
            if (countFilterable) {
                mInitialFilterableItemCount = 0;
            }

            for (SscDisplayItem mGridDisplayItem : mGridDisplayItems) {
                SscDisplayItem displayItem = mGridDisplayItem;

                displayItem.setGuideRestricted(restricted);
                displayItem.setPrimaryColor(getPrimaryColor());

                // Filterable items are counted from zero only during the first load, unless the
                // count of a completed first load was restored from saved state (that load may
                // now be filtered); later reloads do not grow it.
                if (countFilterable && displayItem.isFilterable()) {
                    ++mInitialFilterableItemCount;
                }
            }

            // The adapter's lock state is set here from the background thread, before
            // onPostExecute notifies it.
            mAdapter.setGuideRestricted(restricted);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Captured before the flag is set, so onChildChaptersLoadingCompleted can tell the
            // first load from reloads.
            boolean initialLoading = !isInitialLoadingCompleted();

            setupViewsPostLoading();

            setInitialLoadingCompleted(true);

            onChildChaptersLoadingCompleted(initialLoading);

            // Delay menu update in case loading was fast and views are not correctly initialized when this runs.
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateMenuItems();
                }
            }, 50);
        }
    }

    /**
     * Orders essentials text items before all other items and treats items within each group as
     * equal; with the stable Collections.sort each group keeps its original order.
     */
    private static final class DisplayItemComparator implements Comparator<SscDisplayItem> {
        @Override
        public int compare(SscDisplayItem lhs, SscDisplayItem rhs) {
            boolean lhsIsEssentialsTextItem = lhs instanceof SscEssentialsTextItem;
            boolean rhsIsEssentialsTextItem = rhs instanceof SscEssentialsTextItem;

            if ((lhsIsEssentialsTextItem && rhsIsEssentialsTextItem) || (!lhsIsEssentialsTextItem && !rhsIsEssentialsTextItem)) {
                return 0;
            }

            return lhsIsEssentialsTextItem ? -1 : 1;
        }
    }
}
