/*
 * Shows a guide's map in a fragment. Arguments or saved state are read first, then the map
 * provider is initialized and its view created. After that, POIs, waypoints, tracks, facilities
 * and trip place lists are loaded by a background task for the visible bounding box and pushed
 * into the provider. Most tap callbacks set one highlighted object, clear the others, and show a
 * preview panel whose click behaviour is stored in mMapPreviewAction. Trip-planner events arriving
 * through EventBus edit two cross-indexed membership maps and set a pending flag that onResume
 * applies. Compass sensors feed the heading to the provider and the search adapter, and banner or
 * native ads push the map controls up and down.
 */
package com.garsavex.activities.fragments;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.nearmenow.FacilityListActivity;
import com.garsavex.activities.nearmenow.FacilityTypeListActivity;
import com.garsavex.activities.placedetail.OpenPoiAsync;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.activities.tripplanner.CreateCustomPinTask;
import com.garsavex.activities.tripplanner.ItemAddedToPlaceListEvent;
import com.garsavex.activities.tripplanner.ItemRemovedFromPlaceListsEvent;
import com.garsavex.activities.tripplanner.MapPlaceListsSelectedEvent;
import com.garsavex.activities.tripplanner.MapTripSelectorActivity;
import com.garsavex.activities.tripplanner.PlaceListCreatedEvent;
import com.garsavex.activities.tripplanner.PlaceListDeletedEvent;
import com.garsavex.activities.tripplanner.PlaceListItemDataUpdatedEvent;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.activities.tripplanner.TripSyncSuccessfulEvent;
import com.garsavex.adapters.NodeIndexAdapter;
import com.garsavex.adapters.PlaceMapPreviewAdapter;
import com.garsavex.ads.AdType;
import com.garsavex.ads.BannerAdRotationPresenter;
import com.garsavex.ads.Placement;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.map.CompassSmoother;
import com.garsavex.map.LazyLoadMapDataTask;
import com.garsavex.map.MapDataLoadedEvent;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProvider.TransportType;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationType;
import com.garsavex.models.MapBoundaries;
import com.garsavex.models.MapNodeItem;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.osm.OsmSearchItem;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.preview.MissingPreviewRestrictionInformationException;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.tutorial.GuideIdTutorialDisplayCondition;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialBuilder;
import com.garsavex.view.NodeIndexAutoCompleteTextView;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The fragment itself receives the map provider's view and initialization callbacks, location
 * updates, search view callbacks and view clicks, so all of them share these fields. The provider
 * is looked up from MapProviderFactory on each getMapProvider() call rather than stored.
 */
public class MapFragment extends AbstractFragment implements View.OnClickListener, AdapterView.OnItemClickListener, BestAvailableLocationListener, MapProvider.MapViewEventListener, MapProvider.MapProviderInitializationListener, SearchView.OnQueryTextListener, View.OnTouchListener, MenuItemCompat.OnActionExpandListener, View.OnFocusChangeListener {

	/**
	 * Tutorial id for the long-press hint. The builder in scheduleDropPinTutorialOverlay caps it
	 * at two displays in total, with a per-guide display condition.
	 */
	private static final String TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN = "TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN";

	/**
	 * Duration in milliseconds shared by map-control, ad and app-bar animations, so the controls
	 * and the ad container move in step.
	 */
	private static final int MAP_FRAGMENT_ANIMATION_DURATION = 500;
	/**
	 * Rotation interval in milliseconds for MapFragmentAdPresenter. It is only used when native
	 * ads are disabled.
	 */
	private static final int MAP_BANNER_AD_ROTATION_INTERVAL = 15000;

	/**
	 * Request code for FacilityTypeListActivity. onActivityResult re-reads the near-me-now
	 * selection only for this code.
	 */
	private static final int REQUEST_CODE_SELECT_FACILITIES = 1;

	/**
	 * Argument keys. onSaveInstanceState writes under the same keys, so parseArguments restores
	 * saved state and reads fresh arguments through one path.
	 */
	public static final String KEY_CURRENT_GUIDE = "current_guide";
	public static final String KEY_PARENT_CHAPTER = "parent_chapter";
	public static final String KEY_SERVER_SIDE_CHAPTER = "server_side_chapter";
	public static final String KEY_SHOW_FILTER = "show_filter";
	public static final String KEY_LOCATION_IDS = "location_ids";
	public static final String KEY_SHOW_ITEM_NUMBER = "show_poi_number";
	public static final String KEY_DISABLE_NON_TRIP_POIS = "disable_non_trip_pois";
	public static final String KEY_SHOW_BACK_BUTTON = "show_back_button";
	public static final String KEY_OPENED_FROM_DETAIL = "OPENED_FROM_DETAIL";
	public static final String KEY_PRESELECTED_LOCATION_ID = "preselected_location_id";
	public static final String KEY_PRESELECTED_PLACE_LIST_ITEM = "preselected_place_list_item";
	public static final String KEY_ROUTE_TO_SELECTED_ON_OPEN = "route_to_selected_on_open";
	public static final String KEY_SELECTED_TAB = "selectedTab";
	public static final String KEY_SELECTED_PLACE_LISTS = "enabled_place_lists";
	public static final String KEY_PRESELECTED_PLACE_LIST = "preselected_place_list";
	public static final String KEY_PRESELECTED_FACILITY = "facility";
	public static final String KEY_SELECTED_FACILITY_TYPES = "facility_types";
	public static final String KEY_SELECTED_FACILITY_RANGE = "facility_display_range";
	public static final String KEY_PENDING_SHOW_ROUTE_FROM_MAP_POINT = "key_pending_show_route_from_map_point";

	/**
	 * Radius in metres used by isLocationInsideBoundaries only when no MapBoundaries were loaded
	 * for the guide.
	 */
	public static final int DISTANCE_FROM_GUIDE_CENTER_THRESHOLD_METERS = 40000;
	
	/**
	 * HIGH is the zoom applied by updateMapForNearMeNow when the user location is valid. LOW is
	 * the minimum zoom at which facility type filters are passed to the load task; at zoom 9, for
	 * example, both filter lists are sent empty.
	 */
	public static final int ZOOM_LEVEL_NEAR_ME_NOW_HIGH = 16;
	public static final int ZOOM_LEVEL_NEAR_ME_NOW_LOW = 10;

	/**
	 * onLocationChanged dismisses the shown route once the user comes within this many metres of
	 * mRouteTarget.
	 */
	public static final int ROUTE_TARGET_REACHED_THRESHOLD_METERS = 20;

	/**
	 * Zoom levels chosen by getZoomLevelForLocationType. COUNTRY is also the first zoom set in
	 * onMapViewCreated, and CITY becomes the offline max zoom when the boundaries report a max
	 * zoom of exactly 0.
	 */
	public static final int DEFAULT_ZOOM_LEVEL_REGION = 10;
	public static final int DEFAULT_ZOOM_LEVEL_COUNTRY = 7;
	public static final int DEFAULT_ZOOM_LEVEL_CITY = 14;
	public static final int DEFAULT_ZOOM_LEVEL_POI = 18;
	
	/**
	 * The same three transport types are tagged on the walking, cycling and driving buttons in
	 * setUpMapContainer.
	 */
	public static final List<TransportType> SUPPORTED_TRANSPORT_TYPES = Arrays.asList(TransportType.PEDESTRIAN, TransportType.BICYCLE_FASTEST, TransportType.CAR_FASTEST);

	/**
	 * onLocateMeClicked treats the map centre and the user location as the same point when both
	 * latitude and longitude differ by at most this value. For example, a 0.0000005 degree
	 * difference counts as equal and switches to follow mode.
	 */
	private static final double LOCATION_EQUALITY_THRESHOLD = 0.000001; // Determines the accuracy level of lat/lon pairs

	/**
	 * Stored in each Route. A click on the starting-point label flips it: USER_LOCATION asks for a
	 * tapped map point, and OTHER_LOCATION routes from the user again.
	 */
	private enum RouteStartingPointType {
		USER_LOCATION,
		OTHER_LOCATION
	}
	
	/**
	 * Minimum milliseconds between search-list redraws caused by heading changes in
	 * MagneticFieldListener.
	 */
	public static final int NODE_INDEX_LIST_DIRECTION_ARROW_REDRAW_DELAY = 500;

	/**
	 * Permission request codes. After a grant, onRequestPermissionsResult re-runs the action that
	 * asked: locate-me or route.
	 */
	private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME = 1;
	private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE = 2;

	/**
	 * What a tap on the preview's location container does. Tap handlers and preview methods set
	 * it, and onMapPreviewShown turns null into HIDE_PREVIEW.
	 */
	private enum MapPreviewAction {
		OPEN_POI_DETAIL,
		HIDE_PREVIEW,
		SAVE_CUSTOM_PIN,
		SAVE_ADDRESS_PIN,
		OPEN_TRIP_ITEM_DETAIL,
		SHOW_LOCATION_UNAVAILABLE_WARNING
	}
	
	/**
	 * The guide may come from arguments, saved state or DataController's current guide.
	 * onCreateView dereferences it, so it must be set by then.
	 */
	protected Guide mGuide;
	protected ServerSideChapter mCurrentChapter;
	protected ServerSideChapter mParentChapter;

	/**
	 * Replaced as a whole by each MapDataLoadedEvent. mListItemMap (list to items) and
	 * mItemListMap (item to lists) describe the same membership from both sides, and every trip
	 * event handler must keep both in step. mItemHasLocationMap records for location items whether
	 * a matching POI exists.
	 */
	private List<GuideLocation> mAllPois;
	private List<MapWayPoint> mWayPoints;
	private List<MapTrack> mTracks;
	private List<Facility> mFacilities;
	private Map<PlaceList, List<PlaceListItem>> mListItemMap;
	private Map<PlaceListItem, List<PlaceList>> mItemListMap;
	private HashMap<PlaceListItem, Boolean> mItemHasLocationMap;

	/**
	 * 0 means no preselected POI. MapDataLoadedEvent may convert it into mPreselectedPlaceListItem
	 * and reset it to 0.
	 */
	private int mPreselectedLocationId;
	private PlaceList mPreselectedPlaceList;
	private PlaceListItem mPreselectedPlaceListItem;

	/**
	 * Highlight state. 0 or null means nothing is highlighted. showLastTappedLocationPreview
	 * restores the first one set, in the order POI, trip item, waypoint, facility, address pin.
	 */
	private int mHighlightedPoi;
	private PlaceList mHighlightedTrip;
	private PlaceListItem mHighlightedTripItem;

	private MapWayPoint mHighlightedWaypoint;
	private Facility mHighlightedFacility;
	private Facility mPreselectedFacility;
	private OsmSearchItem mUnsavedAddressPin;
	private String mUnsavedPinName;

	/**
	 * mIsLoadingMapData is true from the moment a task starts until its MapDataLoadedEvent is
	 * handled or cancelLoading runs. mUpdatingModels is true only while updateAllMapModels pushes
	 * data, so tap callbacks fired by the provider during that push don't treat a repeat selection
	 * as a toggle-off.
	 */
	private LazyLoadMapDataTask mLoadMapDataTask;
	private boolean mIsLoadingMapData;
	private boolean mUpdatingModels;

	/**
	 * Both lists go to the load task. The fallback list is non-empty only when the defaults come
	 * from resources in parseNearMeNowArguments.
	 */
	private ArrayList<Integer> mPreferredFacilityTypes;
	private ArrayList<Integer> mFallbackFacilityTypes;

	/**
	 * mSavedBoundingBox is captured in onPause and restored by zoomToSpan when the map view is
	 * recreated. mLastPanBoundingBox is the box of the last pan- or zoom-triggered load.
	 */
	private BoundingBox mSavedBoundingBox;
	private BoundingBox mLastPanBoundingBox;
	private List<Integer> mLocationIds;
	private boolean mShowItemNumbers;
	private ViewGroup mMapContainer;
	private ViewGroup mMapControlsContainer;
	private ViewGroup mPreviewContainer;
	private ImageView[] mTransportTypeButtons;
	private TextView mRoutingStartingPointLabel;
	private View mLazyLoadingIndicator;
	
	private boolean mDisableNonTripPois;
	
	private Dialog mWaitingDialog;
	private View mAppBarBackground;
	private View mAppBarShadowCompat;
	private Rect mSearchViewIconRect;
	private boolean mIsAppBarHeaderBackgroundVisible;
	/**
	 * mDisplayedRoute is non-null while a route is shown and is cleared in onRouteDismissed.
	 * mLastTappedLocation is written through the synchronized setter and serves as the route end
	 * and as the saved pin's coordinates.
	 */
	private Route mDisplayedRoute;
	private volatile Location mLastTappedLocation;

	private MapBoundaries mBoundaries;
	private boolean mIsFollowingUser;
	private PermissionHelper mPermissionHelper;
	private DistanceFormatter mDistanceFormatter;

	/**
	 * The handler debounces loads: loadMapDataAsync removes the previous runnable before posting a
	 * new one.
	 */
	private Handler mMapLoadingHandler;
	private Runnable mMapLoadingRunnable;
	/**
	 * Set right before displayMap is requested, so onMapViewCreated does its one-time camera and
	 * data setup only for a display this fragment asked for.
	 */
	private boolean mIsMapViewCreateStarted;
	/**
	 * False until the first showMapAfterLoad finishes the initial camera placement. Pans and zooms
	 * trigger loads only after that.
	 */
	private boolean mInitialMapDataShown;
	private BoundingBox mInitialMapBoundingBox;
	private Location mMapStartReferenceLocation;
	private boolean mInitialUserLocationValid;
	private List<PlaceList> mSelectedPlaceLists;

	private BannerAdRotationPresenter mAdPresenter;
	private boolean mOpenedFromDetail;
	
	/**
	 * Sensor state. AccelerometerListener writes mAccelerometerValues, and MagneticFieldListener
	 * reads it to build the rotation matrix and writes mLatestUserHeading.
	 */
	private SensorManager mSensorManager = null;
	private float[] mAccelerometerValues = null;
	private CompassSmoother mSmoother = new CompassSmoother();
	private float mLatestUserHeading = 0f;
	private MapPreviewAction mMapPreviewAction;
	private AccelerometerListener mAccelerometerListener = null;
	private MagneticFieldListener mMagneticFieldListener = null;

	private TextView mNearMeNowTitle;
	private TextView mNearMeNowSubtitle;
	private ViewGroup mNearMeNowSwitchContainer;
	private ImageView mFabLocateMe;
	private ImageView mFabPinSwitch;
	
	private ImageView mTripSelector;

	private NodeIndexAutoCompleteTextView mNodeIndexSearchTextView;

	private ImageView mCompass;

	private NodeIndexAdapter mNodeIndexAdapter;

	/**
	 * Whether the Map Fragment has been opened with explicit intention to do routing.
	 */
	private boolean mRouteToSelectedOnOpen;

	private long mNodeIndexListLastUpdateTime;

	/**
	 * True when the facility types came from resource defaults rather than from arguments. In that
	 * case onResume and showMapAfterLoad skip the near-me-now camera update.
	 */
	private boolean mNearMeNowDefaultsSelected;

	/**
	 * Route end used for arrival detection, set only when routing starts from the user location.
	 */
	private volatile Location mRouteTarget;

	private PlaceMapPreviewAdapter mPreviewAdapter;

	/**
	 * 0 means no range is selected. isNearMeNowEnabled reports true for any positive value.
	 */
	private double mFacilityDisplayRange;

	/**
	 * Set in onCreate and when facility selection returns, cleared at the start of
	 * updateMapForNearMeNow.
	 */
	private boolean mNearMeNowUpdatePending;

	private boolean mDisplayNodeIndex;

	/**
	 * Set by MapPlaceListsSelectedEvent so the deferred model update in onResume also re-fits the
	 * zoom to the newly selected lists.
	 */
	private boolean mPendingModelUpdateChangedBoundingBox;

	private SearchView mSearchView;

	private boolean mNativeAdsEnabled;

	private FrameLayout mNativeAdContainer;

	private PlaceList mMyPinsTrip;

	/**
	 * Set by the trip-planner event handlers. onResume applies the update later, because the
	 * events may arrive while another screen is in front.
	 */
	private boolean mIsPendingModelUpdate;

	/**
	 * While true, the next tap anywhere on the map becomes the route start point instead of a
	 * selection, through checkPendingRouteFromMapPoint.
	 */
	private boolean mPendingShowRouteFromMapPoint;

	/**
	 * When a full offline map exists, showMapAfterLoad tells the provider not to make network
	 * requests.
	 */
	private boolean mIsFullOfflineMapAvailable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMapLoadingHandler = new Handler();
		
		// A/B test: native ads instead of banner ads
		mNativeAdsEnabled = "B".equals(AbTestingConfig.get().getVariant("bannerVsNativeAds")) && Arrays.asList(
				getResources().getStringArray(R.array.native_ads_enabled_languages)).contains(
				getLanguage().getKey());
		
		// The provider comes from a factory using the application context and is not owned by this
		// fragment. Destroying it here means the initialize and display calls later in the
		// lifecycle don't build on whatever state it still holds.
		getMapProvider().destroy();
		mPermissionHelper = new PermissionHelper();
		mInitialMapDataShown = false;
		// Starts pending so the first resume or data load can apply a near-me-now selection passed
		// in the arguments.
		mNearMeNowUpdatePending = true;
		mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();

		// Must run before the boundaries lookup because it assigns mGuide.
		parseArguments(savedInstanceState);
		
		try {
			if (mGuide != null) {
				// Only the first boundaries entry is used. On failure mBoundaries stays null,
				// which makes isLocationInsideBoundaries fall back to the 40 km radius and makes
				// setUpMaxZoomLevel skip the offline limit.
				mBoundaries = mGuide.getMapBoundaries().get(0);
			}
		} catch (Exception e) {
			TwLog.e(getClass(), "Could not load map boundaries from database!: " + e);
			e.printStackTrace();
		}
		
		setHasOptionsMenu(true);
		
		// Unregistered in onDestroy rather than onDestroyView, so events can arrive while the view
		// is gone; handlers that touch views check isViewDestroyed.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected int getContentViewResourceId() {
		return R.layout.map_layout;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		applySurfaceViewClippingFix();

		mLazyLoadingIndicator = findViewById(R.id.loading_indicator);
		// Starts invisible at alpha 0, so loadMapDataAsync can fade it in from fully transparent.
		mLazyLoadingIndicator.setVisibility(View.INVISIBLE);
		mLazyLoadingIndicator.setAlpha(0f);

		mNativeAdContainer = (FrameLayout) findViewById(R.id.native_ad_banner);

		// Starts empty and is replaced by the copy from each MapDataLoadedEvent.
		mFacilities = new ArrayList<Facility>();

		Toolbar appBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
		mAppBarBackground = findViewById(R.id.MapFragment_AppBarBackground);
		mAppBarShadowCompat = findViewById(R.id.MapFragment_AppBarShadowCompat);

		final AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();
		activity.setTitle(getString(R.string.guide_map_title, mGuide.getName()));
		activity.setSupportActionBar(appBar);

		final ActionBar supportActionbar = activity.getSupportActionBar();
		if (supportActionbar != null) {
			supportActionbar.setHomeButtonEnabled(true);
			supportActionbar.setDisplayHomeAsUpEnabled(true);
			// The action bar text is cleared; the guide name is set only as the activity title.
			supportActionbar.setTitle("");
		}

		setUpMapContainer();

		// Exactly one ad path is set up. mAdPresenter stays null when native ads are on, so every
		// later ad call branches on mNativeAdsEnabled first.
		if (!mNativeAdsEnabled) {
			mAdPresenter = new MapFragmentAdPresenter(getActivity(), mGuide, mCurrentChapter,
				(ViewGroup) findViewById(R.id.TwBannerAdContainer), MAP_BANNER_AD_ROTATION_INTERVAL);
		} else {
			loadNativeAd(mNativeAdContainer);
		}
		
		return mContentView;

	}

	/**
	 * Adds a native ad view to the given container, unless the guide has been purchased.
	 */
	@SuppressWarnings("deprecation")
	private void loadNativeAd(final FrameLayout itemView) {
		// Purchased guides get no ad view at all, and animateNativeAdShown and
		// animateNativeAdHidden repeat the same check.
		if (!GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
			final NativeExpressAdView adView = new NativeExpressAdView(itemView.getContext());
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			adView.setLayoutParams(params);
			itemView.addView(adView);
			// Posted so the container has been laid out before its width is read.
			itemView.post(new Runnable() {
				
				@Override
				public void run() {
					adView.setAdUnitId(AdsHelper.getAdUnit(adView.getContext().getApplicationContext(), Placement.GUIDE, AdType.NATIVE_BANNER, false));
					// The ad width is converted from pixels to dp. For example, a 1080 px
					// container at density 3 gives a 360 dp by 80 dp ad.
					adView.setAdSize(new AdSize((int) (itemView.getWidth() / itemView.getResources().getDisplayMetrics().density), 80));
					adView.setAdListener(new AdListener() {
						
						@Override
						public void onAdLoaded() {
							// The ad can finish loading after the view has been destroyed, so the
							// slide-in is skipped then.
							if (!isViewDestroyed()) {
								animateNativeAdShown(itemView);
							}
						}
					});
					adView.loadAd(new AdRequest.Builder().build());
				}
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The search menu exists only when node-index search is available. showMapAfterLoad,
		// onMapViewCreated and the street-index task handler invalidate the menu after that flag
		// may have changed.
		if (mDisplayNodeIndex) {
			inflater.inflate(R.menu.fragment_map_address_search, menu);
			final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
			mSearchView = (SearchView) searchMenuItem.getActionView();
			mSearchView.setIconified(true);
			mSearchView.setIconifiedByDefault(true);
			mSearchView.setOnQueryTextListener(this);
			mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mSearchView.setSubmitButtonEnabled(false);
			mSearchView.setQueryHint(getString(R.string.node_index_search_hint));
			mSearchView.setOnQueryTextFocusChangeListener(this);
			MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
			// A freshly inflated search view starts collapsed, so the flag is reset to let the
			// next expand run the reveal animation.
			mIsAppBarHeaderBackgroundVisible = false;
		}
	}

	@Override
	public boolean onMenuItemActionCollapse(final MenuItem item) {
		showSearchBackground(false);
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(final MenuItem item) {
		showSearchBackground(true);
		return true;
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// SearchView only takes the typing; the results list lives on mNodeIndexSearchTextView,
		// which onQueryTextChange keeps filled with the same text. Focus shows that dropdown and
		// loss of focus closes it.
		if (v.getId() == R.id.action_search) {
			if (!hasFocus && mNodeIndexSearchTextView.isPopupShowing()) {
				mNodeIndexSearchTextView.dismissDropDown();
			} else if (hasFocus) {
				mNodeIndexSearchTextView.showDropDown();
				mNodeIndexSearchTextView.performCompletion();
			}
		}
	}

	private void applySurfaceViewClippingFix() {
		((ViewGroup) mContentView).addView(new View(getActivity()));
	}

	/**
	 * Called from onMapViewCreated, showMapAfterLoad and the street-index install handler. Each
	 * call builds a new adapter seeded with the latest compass heading.
	 */
	private void initNodeIndexSearch() {
		if (mDisplayNodeIndex) {
			mNodeIndexAdapter = new NodeIndexAdapter(getActivity());
			mNodeIndexAdapter.setActivity(getActivity());
			mNodeIndexAdapter.setGuideID(mGuide.getLocationId());
			mNodeIndexAdapter.setUserHeading(mLatestUserHeading);
			mNodeIndexAdapter.setOnClickListener(this);
			mNodeIndexSearchTextView.setOnItemClickListener(this);
			mNodeIndexSearchTextView.setAdapter(mNodeIndexAdapter);
			// A threshold of 1 makes suggestions appear after the first typed character.
			mNodeIndexSearchTextView.setThreshold(1);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsManager.getInstance().logScreenView(StaticScreenView.MAP);
		
		// While a preview is showing, ads stay hidden because the preview occupies the bottom of
		// the screen; hideMapPreview starts them again.
		if (!mPreviewAdapter.isShowing()) {
			if (!mNativeAdsEnabled) {
				mAdPresenter.startAdRotation();
			} else {
				animateNativeAdShown(mNativeAdContainer);
			}
		}
		AnalyticsManager.getInstance().onViewChange(getActivity(), getActivity().getClass().getName(), mGuide, mCurrentChapter);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results without extras, which includes a plain back press from the picker, leave the
		// current near-me-now selection unchanged.
		if (data == null || data.getExtras() ==  null) {
			TwLog.w(getClass(), "Received result with no extras!");
		} else {
			switch (requestCode) {
				
				case REQUEST_CODE_SELECT_FACILITIES:
					// Marked pending before parsing, so the next onResume repositions the map for
					// the newly chosen types and range.
					mNearMeNowUpdatePending = true;
					parseNearMeNowArguments(data.getExtras());
					setNearMeNowSelected(isNearMeNowEnabled());
				break ;
			}
		}
	}
	
	private void upgradeGuide() {
		Guide guide = null;

		try {
			// Uses mGuide, falling back to the current chapter's guide. A database error leaves it
			// null, and then no dialog is shown.
			guide = mGuide != null ? mGuide : (mCurrentChapter != null ? mCurrentChapter.getGuide() : null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (guide != null) {
			showPreviewRestrictionInfoDialog(guide, true, false);
		}
	}

	private void setUpMapContainer() {

		mNodeIndexSearchTextView = (NodeIndexAutoCompleteTextView) findViewById(R.id.MapActivity__NodeIndexSearch);

		mAppBarBackground.setVisibility(View.INVISIBLE);
		mAppBarShadowCompat.setAlpha(0f);

		mMapContainer = (ViewGroup) findViewById(R.id.MapActivity_MapWidgetContainer);
		mMapControlsContainer = (ViewGroup) findViewById(R.id.MapFragment_MapControlsContainer);
		mPreviewContainer = (ViewGroup) findViewById(R.id.MapActivity__Preview);

		mPreviewContainer.findViewById(R.id.MapLocationPreview_LocationContainer).setOnClickListener(this);
		final View routingTransportMethodContainer = mPreviewContainer.findViewById(R.id.Routing_TransportTypeContainer);
		mRoutingStartingPointLabel = (TextView) mPreviewContainer.findViewById(R.id.Routing_StartingPoint_Label);
		mPreviewContainer.findViewById(R.id.Routing_StartingPoint).setOnClickListener(this);

		// Each button's tag carries its TransportType. onClick reads the tag, and
		// updateTransportMethodSelection compares tags by identity, which works because they are
		// enum constants.
		mTransportTypeButtons = new ImageView[3];
		mTransportTypeButtons[0] = (ImageView) routingTransportMethodContainer.findViewById(R.id.Routing_TransportTypeWalking);
		mTransportTypeButtons[0].setTag(TransportType.PEDESTRIAN);
		mTransportTypeButtons[1] = (ImageView) routingTransportMethodContainer.findViewById(R.id.Routing_TransportTypeCycling);
		mTransportTypeButtons[1].setTag(TransportType.BICYCLE_FASTEST);
		mTransportTypeButtons[2] = (ImageView) routingTransportMethodContainer.findViewById(R.id.Routing_TransportTypeDriving);
		mTransportTypeButtons[2].setTag(TransportType.CAR_FASTEST);

		mPreviewAdapter = new PlaceMapPreviewAdapter(mGuide, mPreviewContainer);

		for (final View v : mTransportTypeButtons) {
			v.setOnClickListener(this);
		}

		mPreviewContainer.findViewById(R.id.Fab_Route).setOnClickListener(this);

		mFabLocateMe = (ImageView) findViewById(R.id.Fab_LocateMe);
		mFabPinSwitch = (ImageView) findViewById(R.id.Fab_PinSwitch);
		mCompass = (ImageView) findViewById(R.id.MapFragment_Compass);
		mNearMeNowSwitchContainer = (ViewGroup) findViewById(R.id.MapFragment_NearMeNow_container);
		mNearMeNowTitle = (TextView) findViewById(R.id.MapFragment_NearMeNow_title);
		mNearMeNowSubtitle = (TextView) findViewById(R.id.MapFragment_NearMeNow_subtitle);

		// mutate() gives this ImageView its own drawable state, so the tint doesn't spread to
		// other users of the same resource.
		final Drawable tripSelectorDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_tw_suitcase_white_small).mutate();
		tripSelectorDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.map_transport_type_container_icon_color), PorterDuff.Mode.MULTIPLY);
		mTripSelector = (ImageView) findViewById(R.id.MapFragment_TripSelector);
		mTripSelector.setImageDrawable(tripSelectorDrawable);
		mTripSelector.setOnClickListener(this);
		// Stays hidden until updateTripSelectorButtonVisibility finds at least one non-empty place
		// list.
		mTripSelector.setVisibility(View.GONE);

		updateNearMeNowButtonVisibility();
	}

	private void updateNearMeNowButtonVisibility() {
		// The near-me-now switch is shown only when markers are visible, the map wasn't opened
		// from the facility screens, and the guide supports near-me-now.
		mNearMeNowSwitchContainer.setVisibility(getMapProvider().areMarkersVisible() && !isLaunchedFrom(FacilityTypeListActivity.class) && !isLaunchedFrom(FacilityListActivity.class) && FacilityTypeListActivity.supportsNearMeNow(mGuide) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Registers the click and location listeners, then setMapProvider either starts initialization
	 * or displays the map directly. Initialization continues in onMapProviderInitialized and then
	 * onMapViewCreated.
	 */
	private void prepareMapProvider() {
		final MapProviderFactory.MapProviderName preferredProviderName = MapProviderFactory.getSelectedMapProviderName(getApplicationContext());
		mFabPinSwitch.setOnClickListener(this);
		mFabLocateMe.setOnClickListener(this);
		mNearMeNowSwitchContainer.setOnClickListener(this);
		LocationManager.getInstance().addListener(this);

		setMapProvider(preferredProviderName);

		setNearMeNowSelected(isNearMeNowEnabled());
	}

	private boolean isNearMeNowEnabled() {
		// For example, range 0, no preferred types and no preselected facility gives false.
		// parseNearMeNowArguments guarantees mPreferredFacilityTypes is non-null.
		return mFacilityDisplayRange > 0d || !mPreferredFacilityTypes.isEmpty() || mPreselectedFacility != null;
	}

	@Override
	public void onNewIntent(Bundle arguments) {
		super.onNewIntent(arguments);

		// A null bundle falls back to the fragment's own arguments. The map is then prepared again
		// from scratch with a waiting dialog.
		parseArguments(arguments == null ? getArguments() : arguments);
		showWaitingDialog();
		prepareMapProvider();
	}

	private void parseArguments(final Bundle savedInstanceState) {
		// A saved state bundle takes precedence over the fragment arguments. If neither exists,
		// every field keeps its previous value.
		final Bundle arguments = savedInstanceState == null ? getArguments() : savedInstanceState;

		if (arguments != null) {
			mGuide = (Guide) arguments.getSerializable(KEY_CURRENT_GUIDE);
			mGuide = (mGuide == null) ? DataController.getInstance().getCurrentGuide() : mGuide;

			mCurrentChapter = (ServerSideChapter) arguments.getSerializable(KEY_SERVER_SIDE_CHAPTER);
			mParentChapter = (ServerSideChapter) arguments.getSerializable(KEY_PARENT_CHAPTER);
			mLocationIds = arguments.getIntegerArrayList(KEY_LOCATION_IDS);
			mShowItemNumbers = arguments.getBoolean(KEY_SHOW_ITEM_NUMBER, false);
			// A missing chapter falls back to the guide's equivalent chapter, so mGuide must
			// already be resolved at this point.
			mCurrentChapter = (mCurrentChapter == null) ? mGuide.getSscEquivalent() : mCurrentChapter;
			mOpenedFromDetail = arguments.getBoolean(KEY_OPENED_FROM_DETAIL, false);
			mPreselectedLocationId = arguments.getInt(KEY_PRESELECTED_LOCATION_ID, 0);
			mPreselectedPlaceListItem = (PlaceListItem) arguments.get(KEY_PRESELECTED_PLACE_LIST_ITEM);
			mRouteToSelectedOnOpen = arguments.getBoolean(KEY_ROUTE_TO_SELECTED_ON_OPEN, false);
			mDisableNonTripPois = arguments.getBoolean(KEY_DISABLE_NON_TRIP_POIS, false);

			mSelectedPlaceLists = (ArrayList<PlaceList>) arguments.getSerializable(KEY_SELECTED_PLACE_LISTS);
			// After this line mSelectedPlaceLists is never null; later code calls isEmpty, size
			// and add on it directly.
			mSelectedPlaceLists = (mSelectedPlaceLists != null) ? mSelectedPlaceLists : new ArrayList<PlaceList>(Collections.<PlaceList> emptyList());

			mPreselectedPlaceList = (PlaceList) arguments.getSerializable(KEY_PRESELECTED_PLACE_LIST);

			// A single selected list becomes the preselected one. For example, selected [A] with
			// no explicit preselection makes A preselected.
			if (mPreselectedPlaceList == null && mSelectedPlaceLists.size() == 1) {
				mPreselectedPlaceList = mSelectedPlaceLists.get(0);
			}
			
			mPreselectedFacility = (Facility) arguments.getSerializable(KEY_PRESELECTED_FACILITY);
			
			parseNearMeNowArguments(arguments);
			
			// The default is false, so a bundle without the key cancels any pending "route from
			// map point".
			mPendingShowRouteFromMapPoint = arguments.getBoolean(KEY_PENDING_SHOW_ROUTE_FROM_MAP_POINT);

			TwLog.d(getClass(), "Facility types, passed to map fragment: " + mPreferredFacilityTypes);
			
		}
	}

	private void parseNearMeNowArguments(Bundle arguments) {
		mPreferredFacilityTypes = (ArrayList<Integer>) arguments.getSerializable(KEY_SELECTED_FACILITY_TYPES);

		// Resource defaults apply only when no types were passed and non-trip POIs are enabled.
		// Otherwise the passed list, or an empty one, is used, and the fallback list is empty.
		if (mPreferredFacilityTypes == null && !mDisableNonTripPois) {
			mNearMeNowDefaultsSelected = true;
			final int[] preferredTypeIds = getResources().getIntArray(R.array.map_preferred_preselected_facility_types);
			final int[] fallbackTypeIds =  getResources().getIntArray(R.array.map_fallback_preselected_facility_types);
			final int preferredSize = preferredTypeIds.length;
			final int fallbackSize = fallbackTypeIds.length;
			mPreferredFacilityTypes = new ArrayList<Integer>(preferredSize);
			mFallbackFacilityTypes= new ArrayList<Integer>(fallbackSize);

			for (int i = 0; i < preferredSize; i++) {
				mPreferredFacilityTypes.add(preferredTypeIds[i]);
			}

			for (int i = 0; i < fallbackSize; i++) {
				mFallbackFacilityTypes.add(fallbackTypeIds[i]);
			}
		} else {
			mNearMeNowDefaultsSelected = false;
			mFallbackFacilityTypes = new ArrayList<Integer>(0);
			mPreferredFacilityTypes = mPreferredFacilityTypes != null ? mPreferredFacilityTypes : new ArrayList<Integer>(0);
		}
		
		// A missing key yields 0.0, which means no range.
		mFacilityDisplayRange = arguments.getDouble(KEY_SELECTED_FACILITY_RANGE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(KEY_CURRENT_GUIDE, mGuide);
		outState.putSerializable(KEY_SERVER_SIDE_CHAPTER, mCurrentChapter);
		outState.putSerializable(KEY_PARENT_CHAPTER, mParentChapter);
		outState.putSerializable(KEY_PRESELECTED_PLACE_LIST_ITEM, mPreselectedPlaceListItem);
		outState.putSerializable(KEY_PRESELECTED_PLACE_LIST, mPreselectedPlaceList);
		// The list is copied into an ArrayList so the stored value is Serializable regardless of
		// the runtime list type.
		outState.putSerializable(KEY_SELECTED_PLACE_LISTS,
				mSelectedPlaceLists != null ? new ArrayList<PlaceList>(mSelectedPlaceLists) : null);
		
		outState.putInt(KEY_PRESELECTED_LOCATION_ID, mPreselectedLocationId);
		outState.putBoolean(KEY_SHOW_ITEM_NUMBER, mShowItemNumbers);
		outState.putBoolean(KEY_OPENED_FROM_DETAIL, mOpenedFromDetail);
		outState.putBoolean(KEY_ROUTE_TO_SELECTED_ON_OPEN, mRouteToSelectedOnOpen);
		outState.putBoolean(KEY_DISABLE_NON_TRIP_POIS, mDisableNonTripPois);
		outState.putDouble(KEY_SELECTED_FACILITY_RANGE, mFacilityDisplayRange);

		// Absent values are simply not written. parseArguments then reads null or the getter
		// defaults for them.
		if (mPreselectedFacility != null) {
			outState.putSerializable(KEY_PRESELECTED_FACILITY, mPreselectedFacility);
		}

		if (mPreferredFacilityTypes != null) {
			outState.putSerializable(KEY_SELECTED_FACILITY_TYPES, mPreferredFacilityTypes);
		}

		if (mLocationIds != null) {
			outState.putIntegerArrayList(KEY_LOCATION_IDS, new ArrayList<Integer>(mLocationIds));
		}
	}

	private void setNearMeNowSelected(final boolean selected) {
		mNearMeNowSubtitle.setText(selected ? R.string.common_on : R.string.common_off);
	}

	/**
	 * Debounces loading: any running task and any not-yet-run request are cancelled, and a new
	 * request fires after 500 ms. Three pans within 300 ms therefore start only one task, for the
	 * last bounding box.
	 */
	protected void loadMapDataAsync(final BoundingBox boundingBox) {
		cancelLoading();
		mMapLoadingHandler.removeCallbacks(mMapLoadingRunnable);
		// The zoom is sampled when the request is made, not when it runs. Below
		// ZOOM_LEVEL_NEAR_ME_NOW_LOW no facility type filters are sent.
		final boolean filterFacilities = getMapProvider().getCurrentZoomLevel() >= ZOOM_LEVEL_NEAR_ME_NOW_LOW;

		mMapLoadingRunnable = new Runnable() {

			@Override
			public void run() {
				// The delayed runnable can fire after the fragment has lost its view or been
				// detached.
				if (!isViewDestroyed() && isAdded()) {
					
					// Disable "show route from point" when new load is triggered
					mPendingShowRouteFromMapPoint = false;
					
					mIsLoadingMapData = true;
					mLoadMapDataTask = new LazyLoadMapDataTask(mGuide, mParentChapter, mCurrentChapter, mLocationIds,
							filterFacilities ? mPreferredFacilityTypes : Collections.<Integer>emptyList(),
							filterFacilities ? mFallbackFacilityTypes : Collections.<Integer>emptyList(),
							mHighlightedPoi, mHighlightedFacility != null ? mHighlightedFacility.getId() : 0,
							LocationManager.getInstance(), mDisableNonTripPois, mOpenedFromDetail,
							getResources().getBoolean(R.bool.map_show_all_tracks_on_top_level),
							getResources().getBoolean(R.bool.map_show_parent_tracks_on_poi_detail),
							boundingBox, getMapProvider().getCurrentZoomLevel());

					mLazyLoadingIndicator.setVisibility(View.VISIBLE);
					mLazyLoadingIndicator.animate()
							.alpha(1f)
							.setDuration(250L)
							.setInterpolator(new AccelerateInterpolator())
							.start();

					// Runs on the shared thread pool so it does not queue behind other AsyncTasks.
					// Its result arrives as MapDataLoadedEvent on the main thread.
					mLoadMapDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

		};

		// The 500 ms delay is what lets quick successive pans collapse into a single load.
		mMapLoadingHandler.postDelayed(mMapLoadingRunnable, 500L);
	}

	private void cancelLoading() {
		// Clearing mIsLoadingMapData makes onEventMainThread(MapDataLoadedEvent) ignore a result
		// that still arrives from the cancelled task while no other load is running.
		if (mLoadMapDataTask != null) {
			mLoadMapDataTask.cancel(true);
			mLoadMapDataTask = null;
			mIsLoadingMapData = false;
		}
	}

	@Override
	public void onDestroyView() {
		// Drops references to views of the detached hierarchy so they aren't kept alive between
		// onDestroyView and onDestroy.
		Arrays.fill(mTransportTypeButtons, null);
		mTransportTypeButtons = null;
		mFacilities = null;
		mMapControlsContainer = null;
		mPreviewContainer = null;
		mRoutingStartingPointLabel = null;
		mAdPresenter =  null;
		mSearchViewIconRect =  null;
		mSearchView =  null;

		// The dialog is tied to the activity window, so it is dismissed together with the view.
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
			mWaitingDialog =	null;
		}
		
		mFabPinSwitch = null;
		mFabLocateMe =  null;
		mNearMeNowSubtitle =  null;
		mNearMeNowTitle =  null;
		mNearMeNowSwitchContainer =  null;
		mTripSelector =  null;

		mNodeIndexAdapter =  null;
		mNodeIndexSearchTextView =  null;
		mMapContainer =  null;
		
		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		removeTutorialOverlays(true);
	}

	@Override
	public void onDestroy() {
		// Ends everything registered for the fragment's lifetime: event bus, location listener,
		// the shared map provider and any pending load.
		EventBus.getDefault().unregister(this);
		LocationManager.getInstance().removeListener(this);
		getMapProvider().destroy();
		cancelLoading();
		
		super.onDestroy();
	}

	@Override
	public void onStop() {
		if (!mNativeAdsEnabled) {
			mAdPresenter.stopAdRotation();
		} else {
			animateNativeAdHidden(mNativeAdContainer);
		}
		
		// Without a preview, the controls return to their base position because the ad is sliding
		// out.
		if (!mPreviewAdapter.isShowing()) {
			mMapControlsContainer.setTranslationY(0);
		}
		
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears any waiting dialog left from before the pause. One is shown again below if setup
		// still has to run.
		dismissWaitingDialog();
		LocationManager.getInstance().addListener(this);

        // Sensors are registered on every resume and unregistered in onPause, so the compass runs
        // only while the fragment is visible.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        
        final Sensor aSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
       	final Sensor mfSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        
        mAccelerometerListener = new AccelerometerListener();
        // A missing sensor or a failed registration sets the listener field to null, which tells
        // onPause there is nothing to unregister.
        if (aSensor == null || ! mSensorManager.registerListener(
        		mAccelerometerListener, aSensor, SensorManager.SENSOR_DELAY_UI)) {
        	TwLog.d(getClass(), "registration of acceleration sensor failed");
        	mAccelerometerListener = null;
        }
        mMagneticFieldListener = new MagneticFieldListener();
        if (mfSensor == null || ! mSensorManager.registerListener(
        		mMagneticFieldListener, mfSensor, SensorManager.SENSOR_DELAY_UI)) {
        	TwLog.d(getClass(), "registration of magnetic field sensor failed");
        	mMagneticFieldListener = null;
        }

		clearSearchViewFocus();

		final MapProvider mapProvider = getMapProvider();

		// While the provider initializes or a load is running, their own callbacks
		// (onMapViewCreated, MapDataLoadedEvent) finish the setup, so resume does nothing more.
		if (mapProvider.isInitializing() || mIsLoadingMapData) {
			return;
		}

		// The first resume, or a resume after the provider was destroyed, runs the full chain:
		// initialize, display, create view, load data.
		if (!mapProvider.isInitialized()) {
			showWaitingDialog();
			prepareMapProvider();
		} else {
			mapProvider.resume();

			// The map view already exists in the container. If the first data set was never shown,
			// an initial load over the whole area (null box) is started.
			if (mMapContainer.getChildCount() != 0 && mapProvider.isMapViewCreated()) {
				if (!mIsLoadingMapData && !mInitialMapDataShown) {
					showWaitingDialog();
					loadMapDataAsync(null);
				} else if (isNearMeNowEnabled() && !mNearMeNowDefaultsSelected && (mNearMeNowUpdatePending || isLaunchedFrom(FacilityTypeListActivity.class) || isLaunchedFrom(FacilityListActivity.class))) {
					// Runs for a user-chosen near-me-now selection that is pending or comes from
					// the facility screens. The reference point is the user when inside the guide,
					// otherwise the guide's own location.
					final LocationManager locationManager = LocationManager.getInstance();
					final boolean isUserLocationValid = locationManager.isUserLocationInGuide(mGuide);
					updateMapForNearMeNow(isUserLocationValid, isUserLocationValid ? locationManager.getLastKnownLocation() : mGuide.getAndroidLocation());
				} else if (mIsPendingModelUpdate) {
					// Trip changes collected from events are pushed after 250 ms, and the visible
					// POI refresh runs at 500 ms, after the push.
					updateTripSelectorButtonVisibility();
					mContentView.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (isAdded() && mapProvider.isInitialized()) {
								updateAllMapModels(mapProvider, !mInitialMapDataShown);
								mIsPendingModelUpdate = false;
								
								if (mPendingModelUpdateChangedBoundingBox) {
									mPendingModelUpdateChangedBoundingBox = false;
									//map bounds may have changed due to changes in item list; update zoom level
									mapProvider.zoomToFitCurrentItems();
									confirmMarkersVisible();
								}
							}
						}
					}, 250L);
					
					mContentView.postDelayed(new Runnable() {

						@Override
						public void run() {
							mapProvider.updateVisiblePois();
						}
					}, 500L);
					
				}
			} else {
				// The provider is initialized but has no map view in the container, for example
				// after the view was recreated, so the map is displayed again.
				showWaitingDialog();
				displayMapOrThrow();
			}
		}
	}

	private void updateMapForNearMeNow(final boolean isUserLocationValid, final Location reference) {
		final MapProvider mapProvider = getMapProvider();

		// Cleared first, so a reload triggered below doesn't repeat this update.
		mNearMeNowUpdatePending = false;

		// With a valid user location the range is measured around the user; otherwise it is
		// measured around the given reference point.
		if (isUserLocationValid) {
			mapProvider.setFacilityRange(mFacilityDisplayRange);
		} else {
			mapProvider.setFacilityRange(mFacilityDisplayRange, reference);
		}

		// Zooming close only makes sense once the initial camera is placed and the user's position
		// is usable.
		if (mInitialMapDataShown && isUserLocationValid) {
			mapProvider.setZoomLevel(ZOOM_LEVEL_NEAR_ME_NOW_HIGH, false);
		}
		
		// A preselected facility is centred. With a valid user location the map zooms to maximum
		// and then zooms out until the reference point is also visible, so both end up on screen.
		if (mPreselectedFacility != null) {
			
			mapProvider.centerOnLocation(mPreselectedFacility.getAndroidLocation(), false);
			
			if (isUserLocationValid) {
				mapProvider.setZoomLevel(mapProvider.getAbsoluteMaxZoomLevel(), false);
				mapProvider.zoomOutToFitLocation(reference, false);
			}
			
		} else if (mInitialMapDataShown && isUserLocationValid) {
			mapProvider.centerOnLocation(reference, false);
		}

		// Posted so the bounding box is read after the camera changes above have taken effect.
		mMapContainer.post(new Runnable() {
			@Override
			public void run() {
				loadMapDataAsync(mapProvider.getCurrentBoundingBox());
			}
		});
	}

	/**
	 * Safety check after an automatic zoom. If, 500 ms later, the zoom is below the marker
	 * visibility minimum, the map recentres on the initial box and zooms in to that minimum. For
	 * example, a fit that ends at zoom 8 with markers needing 11 is moved to 11.
	 */
	private void confirmMarkersVisible() {
		if (!isViewDestroyed() && mInitialMapBoundingBox != null) {
			mContentView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!isViewDestroyed() && mInitialMapBoundingBox != null) {
						final MapProvider provider = getMapProvider();
						
						if (provider != null) {
							final float mapZoomLevel = provider.getCurrentZoomLevel();
							final float minimumMarkerVisibilityZoomLevel = provider.getMinimumZoomLevelForMarkerVisibility();
							
							// Written as a negated >=, so a NaN zoom is also treated as too low.
							if (!(mapZoomLevel >= minimumMarkerVisibilityZoomLevel)) {
								Location mapCenter = mInitialMapBoundingBox.getCenterLocation();
								provider.centerOnLocation(mapCenter, false);
								provider.setZoomLevel(minimumMarkerVisibilityZoomLevel, false);
							}
						}
					}
				}
			}, 500L);
		}
	}

	@Override
	public void onPause() {
		// Loading stops while paused. The location listener and sensors are released to stop
		// updates arriving in the background.
		cancelLoading();
		
		LocationManager.getInstance().removeListener(this);

		if (mMagneticFieldListener != null) {
			mSensorManager.unregisterListener(mMagneticFieldListener);
		}
		if (mAccelerometerListener != null) {
			mSensorManager.unregisterListener(mAccelerometerListener);
		}
		
		final MapProvider mapProvider = getMapProvider();

		if (mapProvider.isInitialized()) {
			mapProvider.pause();

			if (mapProvider.isMapViewCreated()) {
				// Restored by zoomToSpan in onMapViewCreated when the map view is recreated after
				// the initial data was shown.
				mSavedBoundingBox = mapProvider.getCurrentBoundingBox();
			}
		}

		super.onPause();
	}

	public int getZoomLevelForLocationType(final LocationType type) {
		// For example, CITY gives 14, ISLAND gives 10, and any type not listed falls through to
		// the POI level 18.
		switch (type) {
			case COUNTRY:
				return DEFAULT_ZOOM_LEVEL_COUNTRY;
			case ISLAND:
			case REGION:
			case SUBREGION:
				return DEFAULT_ZOOM_LEVEL_REGION;
			case CITY:
				return DEFAULT_ZOOM_LEVEL_CITY;
		}

		return DEFAULT_ZOOM_LEVEL_POI;
	}

	private void moveToCurrentPosition(final boolean showDialog) {
		final LocationManager locationManager = LocationManager.getInstance();
		final Location location = locationManager.getLastKnownLocation();
		
		// A known location is passed to the provider first so its marker is current. The camera
		// only jumps there directly when the location lies within the guide area; otherwise the
		// user must confirm, and confirming also zooms to POI level.
		if (location != null) {
			getMapProvider().notifyLocationChanged(location);
			
			if (isLocationInsideBoundaries(location.getLatitude(), location.getLongitude())) {
				getMapProvider().centerOnLocation(location, true);
			} else {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							getMapProvider().setZoomLevel(DEFAULT_ZOOM_LEVEL_POI, true);
							getMapProvider().centerOnLocation(location, true);
							Toast.makeText(getActivity(), R.string.map_follow_user_hint, Toast.LENGTH_LONG).show();
						}
					}
				};
				
				getDialogManager()
					.showQuestion(getString(R.string.dialog_info_title), getString(R.string.common_current_location_far_from_guide), getString(R.string.dialog_yes), getString(R.string.dialog_no))
					.setOnClickListener(listener);
			}
		} else if (showDialog){
			// With no location, the availability dialog retries once with showDialog false, so a
			// second failure ends silently instead of reopening the dialog.
			final LocationRequiredDialog dialog = new LocationRequiredDialog(locationManager, getActivity(), null);
			
			dialog.checkLocationAvailability(true, false, new Runnable() {

				@Override
				public void run() {
					moveToCurrentPosition(false);
				}
			});
		}
	}

	@Override
	public void onClick(final View v) {
		// Every click first hides the search keyboard.
		clearSearchViewFocus();
		TwLog.v(getClass(), "DDEBUG onClick map");

		switch (v.getId()) {
			case R.id.Fab_PinSwitch:
				// Toggles the markers. The icon shows the new state, and the trip selector and
				// near-me-now switch are re-evaluated because both depend on marker visibility.
				final boolean showPins = !getMapProvider().areMarkersVisible();
                mFabPinSwitch.setImageResource(showPins ? R.drawable.ic_place_black_24dp : R.drawable.ic_place_grey400_24dp);
                getMapProvider().showMarkers(showPins);
                updateTripSelectorButtonVisibility();
                updateNearMeNowButtonVisibility();
			break;
			
			case R.id.Fab_LocateMe:
				onLocateMeClicked();
			break;
			
			case R.id.MapFragment_NearMeNow_container:
				if (mPreviewAdapter.isShowing()) {
					hideMapPreview();
				}
				
				final Intent intent;
				
				// The picker starts from the current selection: no types gives a plain picker,
				// types without a range pass only the types, and types with a range pass both. The
				// choice returns through onActivityResult.
				if (mPreferredFacilityTypes.isEmpty()) {
					intent = FacilityTypeListActivity.newIntent(mGuide, getActivity());
				} else if (mFacilityDisplayRange == 0) {
					intent = FacilityTypeListActivity.newIntent(mGuide, mPreferredFacilityTypes, getActivity());
				} else {
					intent = FacilityTypeListActivity.newIntent(mGuide, mPreferredFacilityTypes, mFacilityDisplayRange, getActivity());
				}
				startActivityForResult(intent, REQUEST_CODE_SELECT_FACILITIES);
			break;
			
			case R.id.MapFragment_TripSelector:
				if (mPreviewAdapter.isShowing()) {
					hideMapPreview();
				}
				
				final Activity activity = getActivity();
				
				startActivity(MapTripSelectorActivity.newIntent(mGuide.getGuideId(),
						UserAccountManager.getInstance().getSignedInUserId(), 
						getNonEmptyLists(), mSelectedPlaceLists, activity));				
				ActivityHelper.transitionSlideUp(activity);
			break;
			
			// "Take over" copies the suggestion text into both search fields and places the cursor
			// at its end, without selecting the result.
			case R.id.NodeIndexListItemView__ButtonTakeOver:
				final OsmSearchItem osmData = ((OsmSearchItem) v.getTag());
				mNodeIndexSearchTextView.setText(osmData.getDisplayName());
				mSearchView.setQuery(osmData.getDisplayName(), false);
				mNodeIndexSearchTextView.setSelection(osmData.getDisplayName().length());
			break;

			case R.id.Routing_StartingPoint:
				// Switches the route origin: from the user location to waiting for a tapped point,
				// or back to the user location.
				if (mDisplayedRoute.getStartingPointType() == RouteStartingPointType.USER_LOCATION) {
					startRoutingFromAnyMapPoint();
				} else if (mDisplayedRoute.getStartingPointType() == RouteStartingPointType.OTHER_LOCATION) {
					startRoutingFromUserLocation();
				}
			break;
			
			case R.id.Routing_TransportTypeWalking:
			case R.id.Routing_TransportTypeCycling:
			case R.id.Routing_TransportTypeDriving:
				// Changing the transport type stores it as the preference, and updateRoute
				// recalculates with the same start and end.
				final TransportType type =  (TransportType) v.getTag();
				updateTransportMethodSelection(type);
				updateRoute();
			break;

			case R.id.MapLocationPreview_LocationContainer:
				try {
					// Runs whatever action the last shown preview registered.
					handleMapPreviewAction(mMapPreviewAction);
				} catch (final SQLException e) {
					TwLog.w(getClass(), "Could not open Detail screen!", e);
				}
			break;

			case R.id.Fab_Route:
				onRouteClicked();
			break;
			
			case R.id.ServerSideChapterActivity_UpgradeBtn:
				upgradeGuide();
			break;
		}
	}

	private void handleMapPreviewAction(final MapPreviewAction currentAction) throws SQLException {
		switch (currentAction) {
			case OPEN_POI_DETAIL:
				
				// A POI preview without loaded data just closes.
				if (mPreviewAdapter.getCurrentLocation() == null) {
					hideMapPreview();
				} else {
					try {
						final PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();
						
						// Restricted POIs in a locked, restricted guide lead to the upgrade dialog
						// instead of the detail screen.
						if (mPreviewAdapter.getCurrentLocation().isPreviewRestrictable() &&
								restrictionManager.isGuideRestricted() &&
								restrictionManager.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED) {
							upgradeGuide();
						} else {
							
							// When the map was opened from a detail screen, finishing returns to
							// that screen instead of stacking another one.
							if (mOpenedFromDetail) {
								finish();
							} else {
								new OpenPoiAsync(getActivity(), mPreviewAdapter.getCurrentLocation(), 0, 
									mGuide, mCurrentChapter, mAllPois, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					} catch (final MissingPreviewRestrictionInformationException e) {
						TwLog.e(getClass(), "Could not load preview restrictions!", e);
						CrashLogger.getInstance().logException(e);
						showGenericErrorToast();
					}
				}
			break;

			case HIDE_PREVIEW:
				hideMapPreview();
			break;

			case SAVE_CUSTOM_PIN:
			case SAVE_ADDRESS_PIN:
				final String name;
				final String address;
				final PlaceItemPinType pinType;
				
				// An address pin is named after the search result, and its address adds the
				// boundary, as in "Main St 1, District". A custom pin uses the generated name and
				// has no address.
				if (currentAction == MapPreviewAction.SAVE_ADDRESS_PIN) {
					name = mUnsavedAddressPin.getDisplayName();
					address = mUnsavedAddressPin.getBoundary() != null ? name + ", " + mUnsavedAddressPin.getBoundary().getBoundaryName() : name;
					pinType = PlaceItemPinType.HOUSE;
				} else {
					name = mUnsavedPinName;
					address = null;
					pinType = PlaceItemPinType.DEFAULT;
				}
				
				// The pin's coordinates come from mLastTappedLocation. When an
				// ItemAddedToPlaceListEvent for a My Pins list is handled, that handler hides the
				// preview and opens the detail screen.
				new CreateCustomPinTask(pinType, name,
					mLastTappedLocation.getLatitude(), mLastTappedLocation.getLongitude(), address,
					null, mGuide, UserAccountManager.getInstance().getSignedInUserId(),
					getApplicationContext())
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;

			case OPEN_TRIP_ITEM_DETAIL:
				// Opening a trip item requires both the item and its list to be highlighted;
				// otherwise the tap does nothing.
				if (mHighlightedTripItem != null && mHighlightedTrip != null) {
					
					if (mOpenedFromDetail) {
						finish();
					} else {
						showPlaceDetailActivity(mHighlightedTrip,
								mListItemMap.get(mHighlightedTrip), mHighlightedTripItem);
					}
				}
				break ;
				
			case SHOW_LOCATION_UNAVAILABLE_WARNING:
				
				getDialogManager().showInfo(getString(R.string.trip_planner_place_unavailable));
				
			break;
		}
	}
	
	public void onEventMainThread(final MapDataLoadedEvent event) {
		// Results are accepted only while a load is marked as running; cancelLoading clears that
		// mark.
		if (mIsLoadingMapData) {
			mLazyLoadingIndicator.animate()
				.alpha(0f)
				.setDuration(250L)
				.setInterpolator(new AccelerateInterpolator())
				.start();
			// The indicator becomes invisible only after the 250 ms fade-out has finished.
			mLazyLoadingIndicator.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mLazyLoadingIndicator.setVisibility(View.INVISIBLE);
				}
			}, 250L);
			
			mIsLoadingMapData = false;
			// Each load replaces every model wholesale with the event's own copies.
			mAllPois = event.newAllPoisCopy();
			mWayPoints = event.newWayPointsCopy();
			mTracks = event.newTracksCopy();
			mFacilities = event.newFacilitiesCopy();
			mListItemMap = event.newListItemMapCopy();
			mItemListMap = event.newItemListMapCopy();
			mItemHasLocationMap = event.newItemHasLocationMapCopy();
			mMyPinsTrip = event.getMyPinsTrip();
			// The search needs both the resource switch and a downloaded street index.
			mDisplayNodeIndex = getResources().getBoolean(R.bool.enable_node_index) && event.isStreetIndexAvailable();

			// The initial box is fixed once. The markers' box is used unless database boundaries
			// exist and the markers spill outside them, in which case the boundary box is used.
			if (!mInitialMapDataShown) {
				final BoundingBox calculatedBoundingBox = event.newAllMarkersBoundingBoxCopy();
				final BoundingBox databaseBoundingBox = mBoundaries != null ? mBoundaries.getBoundingBox() : null;

				mInitialMapBoundingBox = databaseBoundingBox == null || calculatedBoundingBox.containedIn(databaseBoundingBox) ?
					calculatedBoundingBox : databaseBoundingBox;
			}

			mMapStartReferenceLocation = event.newMapStartReferenceLocationCopy();
			mInitialUserLocationValid = event.isUserLocationValid();
			mIsFullOfflineMapAvailable = event.isFullOfflineMapAvailable();
			final boolean hasSelectedPlaceLists = !mSelectedPlaceLists.isEmpty();

			// A POI preselected inside a preselected list is converted into that list's item, and
			// the id is reset so the POI is highlighted as a trip item rather than a plain POI.
			if (mPreselectedPlaceList != null && mPreselectedPlaceListItem == null && mPreselectedLocationId != 0) {
				mPreselectedPlaceListItem = getItemForPoi(mPreselectedLocationId);
				mPreselectedLocationId = 0;
			}

			// When no lists were selected, the map shows the preselected list alone, or else every
			// non-empty list.
			if (!hasSelectedPlaceLists && mPreselectedPlaceList != null) {
				mSelectedPlaceLists = new ArrayList<PlaceList>(Collections.singletonList(mPreselectedPlaceList));
			} else if (!hasSelectedPlaceLists) {
				mSelectedPlaceLists = getNonEmptyLists();
			}

			if (!isViewDestroyed()) {
				// The event can arrive after the view is gone, in which case the data is kept but
				// nothing is shown.
				showMapAfterLoad(mInitialMapBoundingBox, mMapStartReferenceLocation, mInitialUserLocationValid, mIsFullOfflineMapAvailable);
			}
		}
		
	}

	private void showMapAfterLoad(final BoundingBox allMarkersBoundingBox, final Location reference,
			final boolean isUserLocationValid, final boolean isFullOfflineMapAvailable) {
		

		final MapProvider mapProvider = getMapProvider();
		updateTripSelectorButtonVisibility();
		// A full offline map turns network tile requests off; onNetworkStatusChanged can change
		// this later.
		mapProvider.allowNetworkRequests(!isFullOfflineMapAvailable);
		final boolean hasHighlight;

		// Only one preselection becomes the highlight, in the order POI id, facility, trip item.
		if (mPreselectedLocationId != 0) {
			mHighlightedPoi = mPreselectedLocationId;
			hasHighlight = true;
		} else if (mPreselectedFacility != null) {
			mHighlightedFacility = mPreselectedFacility;
			hasHighlight = true;
		} else if (mPreselectedPlaceListItem != null) {
			mHighlightedTripItem = mPreselectedPlaceListItem;
			mHighlightedTrip = mPreselectedPlaceList;
			hasHighlight = true;
		} else {
			hasHighlight = false;
		}

		// On the first display the highlighted object's preview is also opened.
		updateAllMapModels(mapProvider, !mInitialMapDataShown);
		final boolean isNearMeNowEnabled = isNearMeNowEnabled();

		if (!mInitialMapDataShown) {
			int	zoomLevel = DEFAULT_ZOOM_LEVEL_POI;
			Location centerLocation = null;
			boolean hasSingleItem = false;
			
			// One POI, or a highlighted one, is centred at the zoom for its location type.
			// getPoiForLocationId returns null when the id isn't among the loaded POIs.
			if (mAllPois.size() == 1 || mHighlightedPoi != 0) {
				final GuideLocation centeredItem = mHighlightedPoi != 0 ? getPoiForLocationId(mHighlightedPoi) : mAllPois.get(0);
				centerLocation = centeredItem.getAndroidLocation();
				zoomLevel = getZoomLevelForLocationType(centeredItem.getLocationType());
				hasSingleItem = true;
			} else if (mDisableNonTripPois && mSelectedPlaceLists.size() == 1) {
				List<PlaceListItem> itemList = getEnabledListItemMap().get(mSelectedPlaceLists.get(0));

				if (itemList.size() == 1) {
					hasSingleItem = true;
					final PlaceListItem listItem = itemList.get(0);
					
					if (listItem.isLocation()) {
						// Location items take the zoom of their location type; other items keep
						// POI zoom 18.
						zoomLevel = getZoomLevelForLocationType(LocationType.getType(listItem.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID)));
					}
					
					centerLocation = listItem.getAndroidLocation();
				}
			}
			
			if (hasSingleItem) {
				mapProvider.setZoomLevel(zoomLevel, false);
				mapProvider.centerOnLocation(centerLocation, false);
			} else if (isLaunchedFrom(FacilityTypeListActivity.class) || isLaunchedFrom(FacilityListActivity.class)) {
				updateMapForNearMeNow(isUserLocationValid, reference);
			} else {
				// Fits all markers, then checks 500 ms later that the resulting zoom still shows
				// them.
				mapProvider.zoomToSpan(allMarkersBoundingBox);
				confirmMarkersVisible();
			}
			
			if (shouldAllowPinSaving()) {
				scheduleDropPinTutorialOverlay();
			}
			
			initNodeIndexSearch();
			getActivity().supportInvalidateOptionsMenu();
			// Set last, so pans and zooms caused by the camera moves above don't trigger extra
			// loads.
			mInitialMapDataShown = true;
		} else if (isNearMeNowEnabled && !mNearMeNowDefaultsSelected && mNearMeNowUpdatePending) {
			updateMapForNearMeNow(isUserLocationValid, reference);
		}
		
		dismissWaitingDialog();
		
		// Route-on-open fires once, one second after the preview appears, and only when something
		// was highlighted.
		if (mRouteToSelectedOnOpen && mPreviewAdapter.isShowing() && hasHighlight) {
			mRouteToSelectedOnOpen = false;
			mPreviewContainer.postDelayed(new Runnable() {

				@Override
				public void run() {
					onRouteClicked();
				}
			}, 1000L);
		}
	}

	private void scheduleDropPinTutorialOverlay() {
		if (isAdded() && !isViewDestroyed()) {
			// Delayed by one second and checked again inside, because the fragment may be gone by
			// then.
			mContentView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (isAdded() && !isViewDestroyed()) {
						final View target = findViewById(R.id.MapFragment_DropPinTutorialAnchor);
						
						if (target != null) {
							final Tutorial tutorial = TutorialBuilder.with(TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN)
								.setMessageResId(R.string.tutorial_message_drop_pin)
								.setDismissButtonLabelResId(R.string.dialog_ok)
								.setDismissOnTapAnywhere(true)
								.setTotalMaxDisplayCount(2)
								.addDisplayCondition(
										new GuideIdTutorialDisplayCondition(mGuide.getGuideId(), 1))
								.build();
							showTutorialOverlay(tutorial, target, null);
						}
					}
				}
			}, 1000L);
		}
	}

	public void onEventMainThread(final PlaceListItemDataUpdatedEvent event) {
		final PlaceListItem item = event.getPlaceListItem();
		// Removing and re-putting swaps the key object. A plain put with an equal key would keep
		// the stale instance as the key.
		final List<PlaceList> affected = mItemListMap.get(item);
		mItemListMap.remove(item);
		mItemListMap.put(item, affected);

		PlaceListItem listItem;

		for (PlaceList list : affected) {
			final List<PlaceListItem> items = mListItemMap.get(list);
			// replace the stale instance with the updated item
			for (ListIterator<PlaceListItem> iterator = items.listIterator(); iterator.hasNext();) {
				listItem = iterator.next();
				
				if (item.equals(listItem)) {
					iterator.remove();
					iterator.add(item);
				}
				
			}
		}

		mIsPendingModelUpdate = true;
		// The highlighted reference is also swapped for the updated instance.
		if (item.equals(mHighlightedTripItem)) {
			mHighlightedTripItem = item;
		}
	}

	public void onEventMainThread(final TripSyncSuccessfulEvent event) {
		// A running load is cancelled and restarted for the current box. The waiting dialog is
		// only shown when no load was running.
		if (mIsLoadingMapData) {
			cancelLoading();
		} else {
			showWaitingDialog();
		}

		loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
	}
	
	public void onEventMainThread(final GuideTaskEvent.TaskFinishEvent event) {
		final IGuideTask task = event.getTask();
		
		// Only successful tasks for this guide matter, and only while the view exists.
		if (!isViewDestroyed() && 
			task.getGuideId() == mGuide.getGuideId() &&
			task.isSuccess()) {
			
			switch (event.getTask().getTaskType()) {
				
				case STREET_INDEX_DOWNLOAD_INSTALL:
					// Street-index search becomes available: the adapter is built and the menu is
					// rebuilt to show the search action.
					mDisplayNodeIndex = true;
					initNodeIndexSearch();
					getActivity().supportInvalidateOptionsMenu();
				break;
				
				case FACILITIES_DOWNLOAD_INSTALL:
					updateNearMeNowButtonVisibility();
				break;
				
			}
			
		}
	}

	public void onEventMainThread(final ItemAddedToPlaceListEvent event) {
		final PlaceListItem item = event.getPlaceListItem();

		// Separators and items without valid coordinates are not drawn, so they don't change the
		// map models.
		if (!item.isSeparator() && item.hasValidCoordinates()) {
			final PlaceList list = event.getPlaceList();
			final ServerSideChapter poi = event.getPoi();
			
			onItemCountChanged(item, list, poi, true);
			mIsPendingModelUpdate = true;
			
			final boolean isNewPinCreated = list.isMyPinsList();
			
			// The highlight moves to the new item when it is the highlighted item itself, has no
			// POI, belongs to the highlighted POI, or was created in My Pins.
			if (item.equals(mHighlightedTripItem) || poi == null || poi.getLocationId() == mHighlightedPoi || isNewPinCreated) {
				final boolean hadUnsavedAddressPin = mUnsavedAddressPin != null;
				mHighlightedPoi = 0;
				mHighlightedTrip = list;
				mHighlightedTripItem = item;
				mHighlightedFacility = null;
				mHighlightedWaypoint = null;
				mUnsavedAddressPin = null;
				
				// A new pin logs whether it came from an address search, closes the unsaved-pin
				// preview and opens the pin's detail page.
				if (isNewPinCreated) {
					AnalyticsManager.getInstance().logPinCreated(hadUnsavedAddressPin);
					hideMapPreview();
					mMyPinsTrip = list;
					Toast.makeText(getActivity(), R.string.trip_planner_pin_saved_toast, Toast.LENGTH_LONG).show();
					showPlaceDetailActivity(list, mListItemMap.get(list), item);
				}
				
			}
		}
	}

	public void onEventMainThread(final ItemRemovedFromPlaceListsEvent event) {
		final PlaceListItem item = event.getPlaceListItem();

		if (!item.isSeparator() && item.hasValidCoordinates()) {
			final List<PlaceList> affectedLists = event.newPlaceListsCopy();
			final ServerSideChapter poi = event.getPoi();

			// Each list the item left is updated; a My Pins list among them replaces the stored
			// reference.
			for (final PlaceList list : affectedLists) {
				
				if (list.isMyPinsList()) {
					mMyPinsTrip = list;
				}
				
				onItemCountChanged(item, list, poi, false);
			}

			mIsPendingModelUpdate = true;

			// A removed highlighted item stays highlighted through its first remaining list.
			// Otherwise it falls back to its POI when it is a location and non-trip POIs are
			// shown, or else the highlight is cleared. onItemCountChanged leaves the item's key in
			// mItemListMap, so the lookup yields a possibly empty list.
			if (item.equals(mHighlightedTripItem)) {
				mHighlightedFacility = null;
				mHighlightedWaypoint = null;
				mUnsavedAddressPin = null;
				
				final List<PlaceList> attachedToLists = mItemListMap.get(item);

				if (!attachedToLists.isEmpty()) {
					final PlaceList newList = attachedToLists.get(0);
					mHighlightedPoi = 0;
					mHighlightedTrip = newList;
					mHighlightedTripItem = item;
				} else if (item.isLocation() && !mDisableNonTripPois) {
					mHighlightedPoi = poi.getLocationId();
					mHighlightedTrip = null;
					mHighlightedTripItem = null;
				} else {
					mHighlightedPoi = 0;
					mHighlightedTrip = null;
					mHighlightedTripItem = null;
				}
			}
		}
	}

	public void onEventMainThread(final PlaceListCreatedEvent event) {
		final PlaceList list = event.getPlaceList();
		// Adds or removes the list in the two maps. A created or deleted My Pins list also updates
		// mMyPinsTrip.
		onOnPlaceListCountChanged(list, true);

		if (list.isMyPinsList()) {
			mMyPinsTrip = list;
		}

		mIsPendingModelUpdate = true;
	}

	public void onEventMainThread(final PlaceListDeletedEvent event) {
		final PlaceList list = event.getPlaceList();
		onOnPlaceListCountChanged(list, false);

		if (list.isMyPinsList()) {
			mMyPinsTrip = null;
		}

		mIsPendingModelUpdate = true;
	}

	public void onEventMainThread(final MapPlaceListsSelectedEvent event) {
		// The new selection is applied and re-fitted on the next resume, through the pending
		// flags.
		mSelectedPlaceLists = event.newPlaceListsCopy();
		mIsPendingModelUpdate = true;
		mPendingModelUpdateChangedBoundingBox = true;
	}

	private void onItemCountChanged(final PlaceListItem item, final PlaceList list, final ServerSideChapter poi, final boolean added) {
		// Only location items are tracked in mItemHasLocationMap, and an item with no POI is
		// stored as unavailable.
		if (item.isLocation()) {
			if (added) {
				mItemHasLocationMap.put(item, poi != null);
			} else {
				mItemHasLocationMap.remove(item);
			}
		}
		
		List<PlaceListItem> items = mListItemMap.get(list);

		// An unknown list gets an entry even on removal; it stays empty in that case.
		if (items == null) {
			items = new ArrayList<PlaceListItem>();
			
			if (added) {
				items.add(item);
			}
			
			mListItemMap.put(list, items);
		} else {
			
			if (added) {
				items.add(item);
			} else {
				items.remove(item);
			}
			
		}

		// A list starts being shown on the map when it receives its first item, for example a
		// newly created trip after its first place is added.
		if (added && items.size() == 1) {
			mSelectedPlaceLists.add(list);
		}

		// Updates the reverse index. A removal for an unknown item changes nothing.
		List<PlaceList> lists = mItemListMap.get(item);

		if (lists == null) {
			
			if (added) {
				lists = new ArrayList<PlaceList>();
				lists.add(list);
				mItemListMap.put(item, lists);
			}
			
		} else {
			
			if (added) {
				lists.add(list);
			} else {
				lists.remove(list);
			}
			
		}

	}
	
	private void onOnPlaceListCountChanged(final PlaceList list, final boolean added) {
		if (added) {
			// A new list starts with no items.
			mListItemMap.put(list, new ArrayList<PlaceListItem>());
		} else {
			// A deleted list is also taken out of the reverse list of every item it held.
			final List<PlaceListItem> affectedItems = mListItemMap.remove(list);

			for (PlaceListItem item : affectedItems) {
				mItemListMap.get(item).remove(list);
			}
		}
	}

	private void showPlaceDetailActivity(final PlaceList parentList, final List<PlaceListItem> placeListItems, final PlaceListItem selectedItem) {

		final List<PlaceDetailItem> placeListWrapperItems = new ArrayList<PlaceDetailItem>();

		// The page index starts at the selected item's position in the full list and is decreased
		// for each unavailable item before it. For example, [A unavailable, B, C selected] gives
		// position 2 and page 1.
		int itemPosition = placeListItems.indexOf(selectedItem);
		int pageIndex = itemPosition;

		for (int i = 0, j = placeListItems.size(); i < j; i++) {
			final PlaceListItem item = placeListItems.get(i);
			
			Boolean isAvailable;
			
			// Location items are available when their POI exists, pins are always available, and
			// other types never are.
			switch (item.getType()) {
				
				case GARSAVEX_LOCATION:
					isAvailable = mItemHasLocationMap.get(item);
				break;
				
				case PIN:
					isAvailable = true;
				break;
				
				default:
					isAvailable = false;
				break;
				
			}
			
			if (isAvailable != null && isAvailable) {
				placeListWrapperItems.add(PlaceDetailItem.newItem(item));
			} else if (i < itemPosition) {
				pageIndex--;
			}
		}
		
		startActivity(PlaceDetailActivity.newPlaceDetailIntent(getActivity(), mGuide, parentList, placeListWrapperItems,
				pageIndex, parentList.getColor()));
	}

	private void updateRoute() {
		// Recalculates the shown route with its stored start and end; showRoute reads the updated
		// transport preference.
		if (mDisplayedRoute == null) {
			showGenericErrorToast();
		} else {
			showRoute(mDisplayedRoute.getStart(), mDisplayedRoute.getEnd(),
					mDisplayedRoute.getStartingPointType());
		}
	}

	private void updateTransportMethodSelection(final TransportType type) {
		for (ImageView transportMethodButton : mTransportTypeButtons) {
			
			// The matching button is tinted with the accent colour and its type saved as the
			// preference; the others lose their tint.
			if (transportMethodButton.getTag() == type) {
				transportMethodButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.color_accent), PorterDuff.Mode.MULTIPLY);
				DataController.getInstance().getUserSharedPreferences().setPreferredTransportType(type);
			} else {
				transportMethodButton.getDrawable().mutate().clearColorFilter();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
			@NonNull final int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		final PermissionHelper.PermissionCheckResult result = mPermissionHelper.onRequestPermissionsResult(
			requestCode, permissions, grantResults, this);

		// Only results that cover fine location are handled.
		if (result.isValid(Manifest.permission.ACCESS_FINE_LOCATION)) {
			final boolean isGranted = result.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
			
			if (isGranted) {
				final LocationManager manager = LocationManager.getInstance();
				// On grant, the location listener is added again and a last location is requested
				// before the original action is retried.
				manager.addListener(this);
				manager.getLastKnownLocation();

				switch (requestCode) {
					case PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME:
						onLocateMeClicked();
					break;
					
					case PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE:
						onRouteClicked();
					break;
				}
			}
			
			String reason = "N/A";
			
			switch (requestCode) {
				case PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME:
					reason = "LOCATE_ME";
				break;
				
				case PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE:
					reason = "ROUTE";
				break;
			}
			
			// The request is logged unless it was denied with "don't ask again" set and no
			// rationale shown.
			if (isGranted || result.isPermissionRationaleShown() || !result.isDontAskAgainChecked()) {
				AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION, "MAP", reason, isGranted);
			}
			
		}

	}

	private void onLocateMeClicked() {
		// checkAndRequest returns true only when the permission is already held; otherwise
		// onRequestPermissionsResult calls this method again after a grant.
		if (mPermissionHelper.checkAndRequest(Manifest.permission.ACCESS_FINE_LOCATION,	PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME, getString(R.string.permission_rationale_location), null, this)) {
			final MapProvider provider = getMapProvider();

			if (!provider.supportsFollowUser()) {
				moveToCurrentPosition(true);
			} else if (!mIsFollowingUser) {
				final LocationManager locationManager = LocationManager.getInstance();
				final Location mapCenterLocation = provider.getMapCenterLocation();
				final Location userLocation = locationManager.getLastKnownLocation();

				if (userLocation == null) {
					final LocationRequiredDialog dialog = new LocationRequiredDialog(locationManager, getActivity(), null);
					
					dialog.checkLocationAvailability(true, false, new Runnable() {

						@Override
						public void run() {
							onLocateMeClicked();
						}
					});
				} else {
					final double latitudeDifference = Math.abs(mapCenterLocation.getLatitude() - userLocation.getLatitude());
					final double longitudeDifference = Math.abs(mapCenterLocation.getLongitude() - userLocation.getLongitude());

					if (latitudeDifference <= LOCATION_EQUALITY_THRESHOLD && longitudeDifference <= LOCATION_EQUALITY_THRESHOLD) {
						mFabLocateMe.setImageResource( R.drawable.ic_compass_white_24dp);
						mCompass.setVisibility(View.VISIBLE);
						mCompass.animate().alpha(1f).setDuration(500L).start();
						
						provider.enableFollowUser(true);
						mIsFollowingUser = true;
					} else {
						moveToCurrentPosition(true);
					}
				}
        	} else {
        		// Leaving follow mode restores the locate icon, fades the compass out and turns
        		// the map back to north when rotation is supported.
        		provider.enableFollowUser(false);
   			    mFabLocateMe.setImageResource(R.drawable.ic_my_location_white_24dp);
   			    mCompass.animate().alpha(0f).setDuration(500L).start();

	            if (provider.supportsMapRotation()) {
	            	provider.rotateMapToNorth(true);
				}
	            
	            mIsFollowingUser = false;
        	}
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View view, final int location, final long id) {
		final OsmSearchItem osmData = (OsmSearchItem) adapterView.getItemAtPosition(location);
		handleOsmItemClicked(osmData);
	}

	private void handleOsmItemClicked(final OsmSearchItem osmData) {
		
		// Follow mode is turned off first, so the camera stays on the search result.
		if (mIsFollowingUser) {
			onLocateMeClicked();
		}
		
		final Location resultLocation = osmData.getAndroidLocation();
		setLastTappedLocation(resultLocation);
		final MapProvider mapProvider = getMapProvider();
		mapProvider.showStreetSearchResult(osmData);
		mapProvider.setZoomLevel(DEFAULT_ZOOM_LEVEL_POI, true);
		mapProvider.centerOnLocation(resultLocation, true);
		hideSoftTouchKeyboard(mSearchView);
		
		// When a saved pin has exactly these coordinates, that pin is shown. Otherwise the result
		// becomes an unsaved address pin.
		final PlaceListItem existingPin = getExistingPinForLocation(resultLocation);
		
		if (existingPin != null) {
			mapProvider.setSelectedTripItem(existingPin);
			showMapPreview(existingPin, mMyPinsTrip);
		} else {
			showMapPreview(osmData);
			mUnsavedAddressPin = osmData;
			String boundaryName = null;
			
			try {
				boundaryName = osmData.getBoundary() != null ? osmData.getBoundary().getBoundaryName() : null;
			} catch (SQLException e) {
				TwLog.w(getClass(), "Could not get boundary name from OsmSearchItem: " + osmData, e);
			}

			final MapNodeItem recentlySearched = new MapNodeItem(osmData.getDisplayName(), boundaryName,
				mGuide.getLocationId(), osmData.getLatitude(), osmData.getLongitude());
			recentlySearched.setTypeId(MapNodeItem.MapNodeItemType.RECENTLY_SEARCHED);

			try {
				final Dao<MapNodeItem, Integer> dao = DBHelperFactory.getHelper().getMapNodeItemDao();
				final DeleteBuilder<MapNodeItem, Integer> deleteBuilder = dao.deleteBuilder();
				
				// Earlier "recently searched" rows with the same name for this guide are deleted
				// before the insert, so each name is kept once, as the newest entry.
				deleteBuilder.where()
					.eq("guideId", mGuide.getLocationId())
					.and()
					.eq("name", osmData.getDisplayName())
					.and()
					.eq("typeId", MapNodeItem.MapNodeItemType.RECENTLY_SEARCHED.ordinal());
				deleteBuilder.delete();
				dao.create(recentlySearched);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	private PlaceListItem getExistingPinForLocation(final Location location) {
		
		// Matches only by exact double equality; a pin 0.0000001 degrees away does not count as
		// existing. Without a My Pins list the result is null.
		if (mMyPinsTrip != null) {
			final double locationLatitude = location.getLatitude();
			final double locationLongitude = location.getLongitude();
			
			Double pinLatitude, pinLongitude;
			
			for (final PlaceListItem pin : mListItemMap.get(mMyPinsTrip)) {			
				pinLatitude = pin.getDoubleData(PlaceListItemDataType.LATITUDE);
				pinLongitude = pin.getDoubleData(PlaceListItemDataType.LONGITUDE);
				
				if (pinLatitude != null && locationLatitude == pinLatitude && pinLongitude != null && locationLongitude == pinLongitude) {
					return pin;
				}
			}
		}
		
		return null;
	}

	private void setMapProvider(final MapProviderFactory.MapProviderName newMapProviderName) {
		// The chosen name is stored first, so the following getMapProvider call returns the
		// provider for it.
		MapProviderFactory.setConfiguredMapProviderName(getApplicationContext(), newMapProviderName);
		final MapProvider provider = getMapProvider();

		if (getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
			hideMapPreview();
		}

		provider.setMapViewEventListener(this);

		// An uninitialized provider calls back onMapProviderInitialized. An initialized one
		// displays at once, and the started flag lets onMapViewCreated run its setup.
		if (!provider.isInitialized()) {
			provider.initialize(this);
		} else {
			mIsMapViewCreateStarted = true;
			provider.displayMap(mMapContainer, mGuide.getGuideId());
		}
	}

	private MapProvider getMapProvider() {
		return MapProviderFactory.getMapProvider(getApplicationContext());
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to SearchView; results are chosen from the
		// dropdown.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Mirrors the typed query into the autocomplete field, whose adapter filters the
		// suggestions.
		mNodeIndexSearchTextView.setText(query);
	    
	    if (!TextUtils.isEmpty(query)) {
	    	mNodeIndexSearchTextView.showDropDown();
			mNodeIndexSearchTextView.performCompletion();
		}

	    return true;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		showSearchBackground(true);
		// Returning false lets the touch continue to the touched view.
		return false;
	}
	
	private void clearSearchViewFocus() {
		if (mSearchView != null) {
			hideSoftTouchKeyboard(mSearchView);
		}
	}

	private void updateTripSelectorButtonVisibility() {
		// The trip selector is shown only with visible markers, outside detail mode, and when at
		// least one place list has items.
		mTripSelector.setVisibility(getMapProvider().areMarkersVisible() && !mOpenedFromDetail && !getNonEmptyLists().isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void updateAllMapModels(final MapProvider mapProvider, final boolean showLastTappedLocationPreview) {
		// Guards the push: tap callbacks raised while the provider applies selections don't toggle
		// an open preview closed.
		mUpdatingModels = true;
		mapProvider.setPOIs(mAllPois, mShowItemNumbers);
		mapProvider.setTrips(getEnabledListItemMap());
		mapProvider.setWayPoints(mWayPoints);
		mapProvider.setTracks(mTracks);
		mapProvider.setFacilities(mFacilities);
		
		if (showLastTappedLocationPreview) {
			showLastTappedLocationPreview(mapProvider);
		}
		
		mUpdatingModels = false;
	}

	private void showLastTappedLocationPreview(final MapProvider mapProvider) {
		// Restores the preview for the current highlight only when no preview is open. POIs, trip
		// items and facilities are selected through the provider, which raises the matching tap
		// callback.
		if (!mPreviewAdapter.isShowing()) {
			if (mHighlightedPoi != 0) {
				mapProvider.setSelectedPoi(mHighlightedPoi);
			} else if (mHighlightedTripItem != null) {
				mapProvider.setSelectedTripItem(mHighlightedTripItem);
			} else if (mHighlightedWaypoint != null) {
				showMapPreview(mHighlightedWaypoint);
			} else if (mHighlightedFacility != null) {
				mapProvider.setSelectedFacility(mHighlightedFacility);
			} else if (mUnsavedAddressPin != null) {
				showMapPreview(mUnsavedAddressPin);
				mapProvider.showStreetSearchResult(mUnsavedAddressPin);
			}
		}
	}

	private void logNavigationStarted() {
		final AnalyticsManager manager = AnalyticsManager.getInstance();
		
		// Logs the route's target type from the current highlight, checked in the same order as
		// the preview restore.
		if (mHighlightedPoi != 0) {
			GuideLocation location = getPoiForLocationId(mHighlightedPoi);
			if (location != null) {
				manager.logNavigationToPoiStarted(location.getLocationType());
			}
		} else if (mHighlightedTripItem != null) {
			if (mHighlightedTripItem.isLocation()) {
				manager.logNavigationToPoiStarted(LocationType.getType(mHighlightedTripItem.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID)));
			} else if (mHighlightedTripItem.isCustomPin()) {
				manager.logNavigationToPinStarted();
			}
		} else if (mHighlightedFacility != null) {
			manager.logNavigationToFacilityStarted();
		} else if (mUnsavedAddressPin != null) {
			manager.logNavigationToPinStarted();
		}
	}

	private Map<PlaceList, List<PlaceListItem>> getEnabledListItemMap() {
		// The LinkedHashMap keeps mListItemMap's iteration order. With exactly one selected list
		// that is also preselected, only that list is returned, and with a preselected item only
		// that item: selected [A] and item X give {A: [X]}.
		Map<PlaceList, List<PlaceListItem>> map = new LinkedHashMap<PlaceList, List<PlaceListItem>>();
		Set<Map.Entry<PlaceList, List<PlaceListItem>>> entries = mListItemMap.entrySet();
		PlaceList list;
		
		for (Map.Entry<PlaceList, List<PlaceListItem>> entry : entries) {
			list = entry.getKey();

			if (!mSelectedPlaceLists.contains(list)) {
				continue;
			}

			if (mPreselectedPlaceList != null && mSelectedPlaceLists.size() == 1) {
				if (mPreselectedPlaceListItem != null) {
					map.put(list, new ArrayList<PlaceListItem>(Collections.singletonList(mPreselectedPlaceListItem)));
				} else {
					map.put(list, mListItemMap.get(list));
				}

				break;
			}

			map.put(list, mListItemMap.get(list));
		}

		return map;
	}

	private List<PlaceList> getNonEmptyLists() {
		List<PlaceList> lists = new ArrayList<PlaceList>();
		Set<Map.Entry<PlaceList, List<PlaceListItem>>> entries = mListItemMap.entrySet();

		for (Map.Entry<PlaceList, List<PlaceListItem>> entry : entries) {
			// Lists with no items are left out, so the trip selector and the default selection
			// ignore them.
			if (!entry.getValue().isEmpty()) {
				lists.add(entry.getKey());
			}
		}

		return lists;
	}

	private PlaceListItem getItemForPoi(final int locationId) {
		PlaceListItem item;
		Set<PlaceListItem> allItems = mItemListMap.keySet();

		for (Iterator<PlaceListItem> iterator = allItems.iterator(); iterator.hasNext();) {
			item = iterator.next();

			// Returns the first location item pointing at the POI, or null.
			if (item.isLocation() && item.getIntData(PlaceListItemDataType.LOCATION_ID) == locationId) {
				return item;
			}
		}
		
		return null;
	}

	public GuideLocation getPoiForLocationId(final int locationId) {
		GuideLocation location;

		// Returns null when the POI is not among the currently loaded POIs.
		for (Iterator<GuideLocation> iterator = mAllPois.iterator(); iterator.hasNext();) {
			location = iterator.next();
			
			if (location.getLocationId() == locationId) {
				return location;
			}
		}
		
		return null;
	}

	@Override
	public void onNetworkStatusChanged(final NetworkManagerInterface.Status oldStatus, final NetworkManagerInterface.Status newStatus) {
		
		if (getMapProvider() != null && getMapProvider().isInitialized()) {
			// Network map requests are allowed only while connected.
			getMapProvider().allowNetworkRequests(NetworkManagerInterface.Status.CONNECTED.equals(newStatus));
		}
	}

	private void setUpMaxZoomLevel() {
		final NetworkManagerInterface.Status status = getNetworkManager().getStatus();

		// Online, the absolute max zoom applies. Offline with boundaries, a positive max is
		// truncated (15.7 becomes 15) and exactly 0 maps to 14; in every other case the max zoom
		// is left unchanged.
		if (status == NetworkManagerInterface.Status.CONNECTED) {
			getMapProvider().setCurrentMaxZoomLevel(getMapProvider().getAbsoluteMaxZoomLevel());
		} else if (mBoundaries != null) {
			// convert double level to int
			if (mBoundaries.getMaxZoomLevel() > 0) {
				getMapProvider().setCurrentMaxZoomLevel((int) mBoundaries.getMaxZoomLevel());
			} else if (mBoundaries.getMaxZoomLevel() == 0) {
				getMapProvider().setCurrentMaxZoomLevel(DEFAULT_ZOOM_LEVEL_CITY);
			}
		}
	}

	@Override
	public void showWaitingDialog() {
		// An indeterminate progress dialog whose cancelability is decided by
		// isDialogWaitCancelable.
		mWaitingDialog = ProgressDialog.show(getActivity(),
				getString(R.string.dialog_wait_title), getString(R.string.dialog_wait_text), true);
		mWaitingDialog.setCancelable(isDialogWaitCancelable());
		mWaitingDialog.show();
	}

	@Override
	public void dismissWaitingDialog() {
		// Dismisses the dialog but keeps the reference, which onDestroyView dismisses again.
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
		}
	}
	
	private synchronized void setLastTappedLocation(final Location location) {
		mLastTappedLocation = location;
	}

	/**
	 * Clears search focus, because any map tap that records a location also ends a search.
	 */
	private void setLastTappedLocation(final double latitude, final double longitude) {
		clearSearchViewFocus();

		final Location location = new Location("garsavex");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		
		setLastTappedLocation(location);
	}

	/**
	 * The point is inside when it lies within the boundaries rectangle. For example, with upper
	 * left (48.3, 16.2) and bottom right (48.1, 16.5), the point (48.2, 16.3) is inside.
	 */
	private boolean isLocationInsideBoundaries(final double currentLatitude, final double currentLongitude) {
		boolean isInside = false;
		final Location current = new Location("CurrentLocation");
		final Location guideCenter = new Location("GuideCenter");
		current.setLatitude(currentLatitude);
		current.setLongitude(currentLongitude);
		guideCenter.setLatitude(mGuide.getLatitude());
		guideCenter.setLongitude(mGuide.getLongitude());

		// check if map boundaries were loaded
		if (mBoundaries != null) {

			// check if location is inside outer boundaries
			if (currentLatitude >= mBoundaries.getBottomRightLatitude()
					&& currentLatitude <= mBoundaries.getUpperLeftLatitude()
					&& currentLongitude >= mBoundaries.getUpperLeftLongitude()
					&& currentLongitude <= mBoundaries.getBottomRightLongitude()) {
				isInside = true;
			}
		} else {

			// without boundaries, consider locations within a 40 km radius of the guide center inside
			if (current.distanceTo(guideCenter) <= DISTANCE_FROM_GUIDE_CENTER_THRESHOLD_METERS) {
				isInside = true;
			}
		}

		return isInside;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void showSearchBackground(final boolean show) {
		
		// Runs only when the requested state differs from the current one, so repeated expand or
		// touch calls don't restart the animation.
		if (show != mIsAppBarHeaderBackgroundVisible) {
			mIsAppBarHeaderBackgroundVisible = show;
			final View searchButton = findViewById(R.id.action_search);
			
			// The search icon's screen rect is measured once and cached; the reveal starts at its
			// centre, or at the middle of the bar before it exists.
			if (searchButton != null && mSearchViewIconRect == null) {
				mSearchViewIconRect = new Rect();
				searchButton.getGlobalVisibleRect(mSearchViewIconRect);
			}
			
			final int originX = mSearchViewIconRect == null ? mAppBarBackground.getWidth() / 2 : mSearchViewIconRect.centerX();
			final int originY = mAppBarBackground.getHeight() / 2;
			// The radius is twice the larger side, enough to cover the bar from any origin; a 1080
			// by 168 bar gives 2160.
			final float radius = Math.max(mAppBarBackground.getWidth(), mAppBarBackground.getHeight()) * 2f;
			final Animator reveal = ViewHelper.createCircularRevealWithFadeFallback(mAppBarBackground,
					mAppBarBackground.getVisibility() == View.VISIBLE ? false : true,
					originX,
					originY,
					radius,
					MAP_FRAGMENT_ANIMATION_DURATION);
			
			mAppBarShadowCompat.animate()
					.alpha(show ? 1f : 0f)
					.setDuration(MAP_FRAGMENT_ANIMATION_DURATION)
					.start();
			
			reveal.start();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		final MapProvider mapProvider = getMapProvider();
		
		if (mapProvider != null && mapProvider.isInitialized()) {
			mapProvider.notifyLocationChanged(location);
			
			// Arrival within 20 m of the route end dismisses the route.
			if (mRouteTarget != null && location != null && location.distanceTo(mRouteTarget) <= ROUTE_TARGET_REACHED_THRESHOLD_METERS) {
				mapProvider.dismissCurrentRoute();
			}
		} else {
			TwLog.e(getClass(), "MapProvider is null, could not notify of location change!");
		}
	}

	@Override
	public boolean onPoiTapped(final int locationId, final double latitude, final double longitude, float screenX, float screenY) {
		boolean isHandled;
		
		// While waiting for a route start, the tap sets the start and reports itself as not
		// handled.
		if (checkPendingRouteFromMapPoint(latitude, longitude)) {
			isHandled = false;
		} else {
			setLastTappedLocation(latitude, longitude);
			final int previousLocationId = mHighlightedPoi;
			mHighlightedPoi = locationId;
			mHighlightedTrip = null;
			mHighlightedTripItem = null;
			mHighlightedFacility = null;
			mHighlightedWaypoint = null;
			mUnsavedAddressPin = null;
			mMapPreviewAction = MapPreviewAction.OPEN_POI_DETAIL;
			
			// A second tap on the same POI closes its open preview; taps raised during a model
			// update always show it.
			if (!mUpdatingModels && locationId == previousLocationId && mPreviewAdapter.isShowing()) {
				hideMapPreview();
			} else {
				showMapPreview(locationId, getResources().getColor(R.color.pin_default_poi));
			}
			
			isHandled = true;
		}
		
		return isHandled;
	}

	private boolean checkPendingRouteFromMapPoint(final double latitude, final double longitude) {
		boolean isHandled = false;
		
		// One-shot: the tapped point becomes the start and the previously tapped location the end
		// of the route.
		if (mPendingShowRouteFromMapPoint) {
            mPendingShowRouteFromMapPoint = false;
            final Location location = new Location("garsavex");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            showRoute(location, mLastTappedLocation, RouteStartingPointType.OTHER_LOCATION);
			isHandled = true;
		}
		
		return isHandled;
	}

	@Override
	public boolean onMapTapped(final double latitude, final double longitude, float screenX, float screenY) {
		boolean isHandled = false;
		
		// A plain map tap clears every highlight and closes an open preview when previews are
		// enabled.
		if (!checkPendingRouteFromMapPoint(latitude, longitude)) {
			clearSearchViewFocus();
			mHighlightedPoi = 0;
			mHighlightedTrip = null;
			mHighlightedTripItem = null;
			mHighlightedFacility = null;
			mHighlightedWaypoint = null;
			mUnsavedAddressPin = null;
			
			if (getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
				hideMapPreview();
			}
			
			isHandled = true;
		}
		
		return isHandled;
	}

	@Override
	public void onZoomLevelChanged(final float zoomLevel, final BoundingBox boundingBox) {
		// The preview stays open while a route is shown or a route start is awaited.
		if (mDisplayedRoute == null && !mPendingShowRouteFromMapPoint && getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
			hideMapPreview();
		}
		
		TwLog.i(getClass(), "Bounding box overlap ratio: " + (mLastPanBoundingBox != null ? mLastPanBoundingBox.overlapRatio(boundingBox) : 0d));
		
		// A new load runs only when the view overlaps the last loaded box by less than 95%, and
		// only after the initial data has been shown. An overlap of 0.97 skips the load, while
		// 0.80 reloads.
		if (mInitialMapDataShown && (mLastPanBoundingBox == null || !(mLastPanBoundingBox.overlapRatio(boundingBox) >= 0.95d))) {
			mLastPanBoundingBox = boundingBox;
			loadMapDataAsync(boundingBox);
		}
	}

	@Override
	public boolean onWayPointTapped(final MapWayPoint wayPoint, final double latitude, final double longitude, final float screenX, final float screenY) {
		TwLog.i(getClass(), "onWayPointTapped: " + wayPoint);
		boolean isHandled = false;
		
		if (!checkPendingRouteFromMapPoint(latitude, longitude)) {
			mHighlightedPoi = 0;
			mHighlightedTrip = null;
			mHighlightedTripItem = null;
			mHighlightedFacility = null;
			final MapWayPoint previousWayPoint = mHighlightedWaypoint;
			mHighlightedWaypoint = wayPoint;
			mUnsavedAddressPin = null;
			mMapPreviewAction = MapPreviewAction.HIDE_PREVIEW;
			setLastTappedLocation(latitude, longitude);
			
			// A second tap on the same waypoint closes its open preview.
			if (!mUpdatingModels && wayPoint.equals(previousWayPoint) && mPreviewAdapter.isShowing()) {
				hideMapPreview();
			} else {
				showMapPreview(wayPoint);
			}
			
			isHandled = true;
		}
		
		return isHandled;
	}

	@Override
	public boolean onFacilityTapped(final Facility facility, final double latitude, final double longitude, final float screenX, final float screenY) {
		TwLog.i(getClass(), "onFacilityTapped: " + facility);
		boolean isHandled = false;
		
		if (!checkPendingRouteFromMapPoint(latitude, longitude)) {
			setLastTappedLocation(facility.getAndroidLocation());
			mHighlightedPoi = 0;
			mHighlightedTrip = null;
			mHighlightedTripItem = null;
			final Facility previousFacility = mHighlightedFacility;
			mHighlightedFacility = facility;
			mHighlightedWaypoint = null;
			mUnsavedAddressPin = null;
			mMapPreviewAction = MapPreviewAction.HIDE_PREVIEW;
			
			// A second tap on the same facility closes its open preview.
			if (!mUpdatingModels && facility.equals(previousFacility) && mPreviewAdapter.isShowing()) {
				hideMapPreview();
			} else {
				showMapPreview(facility);
			}
			
			isHandled = true;
		}
		
		return isHandled;
	}

	@Override
	public boolean onTripItemTapped(final PlaceListItem item, final PlaceList trip, final double latitude, final double longitude, final float screenX,
			final float screenY) {
		
		TwLog.i(getClass(), "onTripItemTapped: " + item);
		boolean isHandled = false;
		
		if (!checkPendingRouteFromMapPoint(latitude, longitude)) {
			mMapPreviewAction = MapPreviewAction.OPEN_TRIP_ITEM_DETAIL;
			setLastTappedLocation(latitude, longitude);
			mHighlightedPoi = 0;
			final PlaceList previousTrip = mHighlightedTrip;
			mHighlightedTrip = trip;
			final PlaceListItem previousTripItem = mHighlightedTripItem;
			mHighlightedTripItem = item;
			mHighlightedFacility = null;
			mHighlightedWaypoint = null;
			mUnsavedAddressPin = null;

			// A second tap on the same item in the same trip closes its open preview.
			if (!mUpdatingModels && trip.equals(previousTrip) && item.equals(previousTripItem) && mPreviewAdapter.isShowing()) {
				hideMapPreview();
			} else {
				showMapPreview(item, trip);
			}
			
			isHandled = true;
		}
		
		return isHandled;
	}

	@Override
	public boolean onOsmSearchItemTapped(final OsmSearchItem osmSearchItem, final double latitude,
			final double longitude, final float screenX, final float screenY) {
		boolean isHandled = false;
		
		if (!checkPendingRouteFromMapPoint(latitude, longitude)) {
			final OsmSearchItem previousPin = mUnsavedAddressPin;
			mUnsavedAddressPin = osmSearchItem;
			mHighlightedPoi = 0;
			mHighlightedTrip = null;
			mHighlightedTripItem = null;
			mHighlightedFacility = null;
			mHighlightedWaypoint = null;
			TwLog.i(getClass(), "onOsmSearchItemTapped: " + osmSearchItem);
			setLastTappedLocation(osmSearchItem.getAndroidLocation());
			
			// A second tap on the same address pin closes its open preview.
			if (!mUpdatingModels && osmSearchItem.equals(previousPin) && mPreviewAdapter.isShowing()) {
				hideMapPreview();
			} else {
				showMapPreview(osmSearchItem);
			}
			
			isHandled = true;
		}
		
		return isHandled;
	}

	@Override
	public boolean onDroppedPinTapped(final double latitude, final double longitude, float screenX, float screenY) {
		// Handled by default; only a pending route start makes it unhandled.
		boolean isHandled = true;
		
		if (checkPendingRouteFromMapPoint(latitude, longitude)) {
			isHandled = false;
		} else {
			mMapPreviewAction = MapPreviewAction.SAVE_CUSTOM_PIN;
			
			// A tap on the unsaved pin at exactly the last tapped coordinates closes its open
			// preview.
			if (!mUpdatingModels && mUnsavedPinName != null && mLastTappedLocation.getLatitude() == latitude && mLastTappedLocation.getLongitude() == longitude	&& mPreviewAdapter.isShowing()) {
				hideMapPreview();
			} else {
				mPreviewAdapter.showGeneralPreview(mUnsavedPinName, getString(R.string.common_tap_to_save), getFormattedDistanceFromLastTappedLocation(), getResources().getColor(R.color.pin_default_unsaved_custom_pin), true);
				onMapPreviewShown();
			}
		}
		
		return isHandled;
	}

	@Override
	public void onRouteShown(final int routeId) {

	}

	@Override
	public void onRouteDismissed(final int routeId) {
		// Clears the route and the arrival target.
		mDisplayedRoute = null;
		mRouteTarget = null;

		// After the transport row collapses, the controls move back above the preview once its new
		// height is available, 500 ms later.
		if (mPreviewAdapter.isShowingTransportTypes()) {
			mPreviewAdapter.hideRoutingTransportTypes();

			mPreviewContainer.postDelayed(new Runnable() {

				@Override
				public void run() {
					
					if (!isViewDestroyed()) {
						animateMapControlsTranslationY(-mPreviewContainer.getHeight());
					}
				}
			}, 500L);
		}
	}

	@Override
	public void onRouteCalculationFailed() {
		
		if (isAdded()) {
			// The message depends on whether the user is inside the guide area; outside it the
			// failure is reported as "too far away".
			getDialogManager().showInfo(getString(LocationManager.getInstance().isUserLocationInGuide(mGuide) ? R.string.error_route_calculation_failed : R.string.error_too_far_away));
		}
	}

	@Override
	public void onMapLongPressed(final double latitude, final double longitude, float screenX, float screenY) {
		
		if (!checkPendingRouteFromMapPoint(latitude, longitude)) {
			clearSearchViewFocus();
			
			if (shouldAllowPinSaving()) {
				setLastTappedLocation(latitude, longitude);
				getMapProvider().dropPin(latitude, longitude);
				mMapPreviewAction = MapPreviewAction.SAVE_CUSTOM_PIN;
				// The first pin ever is named from the template with number 1; later pins get the
				// next free name from the My Pins items.
				mUnsavedPinName = mMyPinsTrip == null ?
						getString(R.string.trip_planner_new_pin_template, 1) :
							TripPlannerDataHelper.getNextAvailablePinName(mListItemMap.get(mMyPinsTrip), getActivity());
				mPreviewAdapter.showGeneralPreview(mUnsavedPinName, getString(R.string.common_tap_to_save), getFormattedDistanceFromLastTappedLocation(), getResources().getColor(R.color.pin_default_unsaved_custom_pin), true);
				onMapPreviewShown();
			}
			
		}
	}

	@Override
	public void onMapPanned(BoundingBox boundingBox) {
		clearSearchViewFocus();
		
		if (mDisplayedRoute == null && !mPendingShowRouteFromMapPoint && getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
			hideMapPreview();
		}
		TwLog.i(getClass(), "Bounding box overlap ratio: " + (mLastPanBoundingBox != null ? mLastPanBoundingBox.overlapRatio(boundingBox) : 0d));
		
		// Uses the same 95% overlap rule as zoom changes to decide whether to reload.
		if (mInitialMapDataShown && (mLastPanBoundingBox == null || !(mLastPanBoundingBox.overlapRatio(boundingBox) >= 0.95d))) {
			mLastPanBoundingBox = boundingBox;
			loadMapDataAsync(boundingBox);
		}
	}

	@Override
	public void onMapProviderInitialized() {
		// Marks the display as requested so onMapViewCreated runs its setup.
		mIsMapViewCreateStarted = true;
		displayMapOrThrow();
	}

	private void displayMapOrThrow() {
		
		try {
			// Any failure is rethrown as IllegalStateException carrying guide, chapter, language
			// and POI count, which makes the crash report diagnosable.
			getMapProvider().displayMap(mMapContainer, mGuide.getGuideId());
		} catch (Exception e) {
			final StringBuilder errorMessage = new StringBuilder("Failed to display map!");
			errorMessage.append("\nOpened from POI Detail: ");
			errorMessage.append(mOpenedFromDetail);
			errorMessage.append("\nLanguage: ");
			errorMessage.append(isAdded() ? getLanguage() : "N/A");
			errorMessage.append("\nGuide: ");
			
			if (mGuide == null) {
				errorMessage.append(mCurrentChapter != null ? mCurrentChapter.getGuideId() : "N/A");
			} else {
				errorMessage.append(mGuide.getName());
				errorMessage.append("|");
				errorMessage.append(mGuide.getGuideId());
				errorMessage.append("|");
				errorMessage.append(mGuide.getLanguage());
			}
			
			errorMessage.append("\nParent chapter: ");
			
			if (mCurrentChapter == null) {
				errorMessage.append("N/A");
			} else {
				errorMessage.append(mCurrentChapter.getTitle());
				errorMessage.append("|");
				errorMessage.append(mCurrentChapter.getLocationId());
				errorMessage.append("|");
				errorMessage.append(mCurrentChapter.getLanguage());
			}
			
			errorMessage.append("\nLocation count: ");
			errorMessage.append(mAllPois != null ? mAllPois.size() : "N/A");
			errorMessage.append("\n");

			throw new IllegalStateException(errorMessage.toString(), e);
		}
	}

	@Override
	public void onMapViewCreated() {
		// The one-time setup runs only after a display this fragment requested, and the flag is
		// reset so repeat callbacks do nothing.
		if (mIsMapViewCreateStarted) {
			mIsMapViewCreateStarted = false;
			final MapProvider provider = getMapProvider();
			final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
			// The map starts clean at country zoom, with manual rotation off and north up.
			provider.removeAllMapOverlays();
			provider.setZoomLevel(DEFAULT_ZOOM_LEVEL_COUNTRY, false);
			getActivity().supportInvalidateOptionsMenu();
			setUpMaxZoomLevel();
			initNodeIndexSearch();

			if (provider.supportsMapRotation()) {
				provider.enableManualMapRotation(false);
				provider.rotateMapToNorth(false);
			}

			if (provider.supportsMapScaleIndicator()) {
				provider.enableMapScaleIndicator(true);
				provider.setDistanceUnit(preferences.shouldUseMetricSystem() ? DistanceUnit.KILOMETERS : DistanceUnit.MILES);
			}

			// Data survived from before the view was recreated: the models are pushed back and the
			// pre-pause view is restored.
			if (mInitialMapDataShown) {
				updateAllMapModels(provider, false);
				dismissWaitingDialog();
				provider.zoomToSpan(mSavedBoundingBox);
			} else if (!mIsLoadingMapData) {
				final AtomicBoolean useBoundingBox = new AtomicBoolean();
				
				if (mCurrentChapter.isPoi() && mCurrentChapter.getLocationId() != mGuide.getGuideId()) {
					final Location center = mCurrentChapter.getAndroidLocation();
					provider.centerOnLocation(center, false);
					provider.setZoomLevel(getZoomLevelForLocationType(mCurrentChapter.getLocationType()),false);
					useBoundingBox.set(true);
				}

				// Posted so the bounding box is read after the centring and zoom above have taken
				// effect.
				mMapContainer.post(new Runnable() {
					@Override
					public void run() {
						loadMapDataAsync(useBoundingBox.get() ? provider.getCurrentBoundingBox() : null);
					}
				});
			} else {
				// A load already ran or is running, so the stored results are displayed instead of
				// loading again.
				showMapAfterLoad(mInitialMapBoundingBox, mMapStartReferenceLocation, mInitialUserLocationValid, mIsFullOfflineMapAvailable);
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		boolean handled = true;

		// Back first closes the suggestion list, then an open preview (unless a route start is
		// awaited), and otherwise goes to the host.
		if (mNodeIndexSearchTextView.isPopupShowing()) {
			mNodeIndexSearchTextView.dismissDropDown();
		} else if (!mPendingShowRouteFromMapPoint && mPreviewAdapter.isShowing()) {
			hideMapPreview();
		} else {
			handled = false;
		}

		return handled;
	}

	private void showMapPreview(final int locationId, final int pinColor) {
		try {
			// A database error while reading POI data leaves the preview closed and is only
			// logged.
			mPreviewAdapter.showPreview(locationId, pinColor);
			onMapPreviewShown();
		} catch (final SQLException e) {
			TwLog.e(getClass(), "Unable to retrieve POI data for preview!", e);
		}
	}

	private void showMapPreview(final MapWayPoint wayPoint) {
		mPreviewAdapter.showGeneralPreview(
			wayPoint.getTitle(),
			wayPoint.getDescription(),
			getFormattedDistanceFromLastTappedLocation(),
			getResources().getColor(R.color.pin_default_way_point),
			false);

		onMapPreviewShown();
	}

	private String getFormattedDistanceFromLastTappedLocation() {
		final String distance;
		
		// A missing location, or a coordinate of exactly 0, yields an empty distance; an unknown
		// user location does too.
		if (mLastTappedLocation == null || mLastTappedLocation.getLatitude() == 0 || mLastTappedLocation.getLongitude() == 0) {
			distance = "";
		} else {
			final Location currentLocation = LocationManager.getInstance().getLastKnownLocation();
			distance = currentLocation != null ? mDistanceFormatter.format(currentLocation.distanceTo(
				mLastTappedLocation), DistanceUnit.METERS) : "";
		}
		
		return distance;
	}

	private void onRouteClicked() {
		// Logged before the checks, so blocked attempts are counted as well.
		logNavigationStarted();
		mRouteTarget = null;

		try {
			final PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();
			
			// Routing in a locked, restricted guide leads to the upgrade dialog instead.
			if (restrictionManager.isGuideRestricted() &&
					restrictionManager.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED) {
				upgradeGuide();
				return;
			}
		} catch (final MissingPreviewRestrictionInformationException e) {
			TwLog.e(getClass(), "Could not load preview restrictions!", e);
			CrashLogger.getInstance().logException(e);
			showGenericErrorToast();
			return;
		}
		
		Location currentLocation = LocationManager.getInstance().getLastKnownLocation();
		
		// Starts from the user when they are inside the guide area; otherwise the user must tap a
		// start point on the map.
		if (currentLocation != null && isLocationInsideBoundaries(currentLocation.getLatitude(), currentLocation.getLongitude())) {
			startRoutingFromUserLocation();
		} else {
			startRoutingFromAnyMapPoint();
		}
		
	}

	private void startRoutingFromAnyMapPoint() {
		// The next map tap of any kind is routed through checkPendingRouteFromMapPoint as the
		// start point.
		mPendingShowRouteFromMapPoint = true;
		mRoutingStartingPointLabel.setText(R.string.map_routing_other_location);
		Toast.makeText(getActivity(), R.string.map_routing_other_location_toast, Toast.LENGTH_LONG).show();
	}

	private void startRoutingFromUserLocation() {
		// The route end is also the arrival target checked in onLocationChanged.
		mRouteTarget = mLastTappedLocation;
		mRoutingStartingPointLabel.setText(R.string.common_my_location);
		showRouteFromUserLocation(mLastTappedLocation);
	}

	public void showRouteFromUserLocation(final Location end) {
		if (mPermissionHelper.checkAndRequest(Manifest.permission.ACCESS_FINE_LOCATION,
				PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE, getString(R.string.permission_rationale_location),
				getString(R.string.error_location_unknown), this)) {

			final LocationManager manager = LocationManager.getInstance();
			final Location userLocation = manager.getLastKnownLocation();

			// Without a location, the availability dialog retries this method once location
			// becomes available.
			if (userLocation == null) {
				final LocationRequiredDialog dialog = new LocationRequiredDialog(manager, getActivity(),
						null);
				dialog.checkLocationAvailability(true, false, new Runnable() {

					@Override
					public void run() {
						showRouteFromUserLocation(end);
					}
				});
			} else {
				showRoute(userLocation, end, RouteStartingPointType.USER_LOCATION);

				if (!mIsFollowingUser) {
					mPreviewContainer.postDelayed(new Runnable() {

						@Override
						public void run() {
							final MapProvider provider = getMapProvider();
							// Zooms to fit both ends with double regular padding and extra bottom
							// padding for the preview. With 16 px padding and a 300 px preview,
							// the bottom padding is 332 px.
							final int padding = 2 * getResources().getDimensionPixelSize(R.dimen.padding_regular);
							provider.zoomToFit(padding, padding + mPreviewContainer.getHeight(),
									new Location[] {end, userLocation});
						}
					}, 500L);
				}
			}
		}
	}

	private void showRoute(final Location start, final Location end, final RouteStartingPointType startingPointType) {
		// The stored transport preference picks both the button tint and the routing mode.
		final TransportType type = DataController.getInstance().getUserSharedPreferences().getPreferredTransportType();
		updateTransportMethodSelection(type);
		final MapProvider provider = getMapProvider();
		getMapProvider().showRoute(start, end, type);
		showLastTappedLocationPreview(provider);

		// The transport row is expanded once per route, and the controls move above the taller
		// preview after 500 ms.
		if (!mPreviewAdapter.isShowingTransportTypes()) {
			mPreviewAdapter.showRoutingTransportTypes();

			mPreviewContainer.postDelayed(new Runnable() {

				@Override
				public void run() {
					
					if (!isViewDestroyed()) {
						animateMapControlsTranslationY(-mPreviewContainer.getHeight());
					}
				}
			}, 500L);
		}

		// Stored so updateRoute and the starting-point toggle can recalculate with the same ends.
		mDisplayedRoute = new Route(start, end, null, type, startingPointType);
	}

	private void showMapPreview(final Facility facility) {
		final String distance = getFormattedDistanceFromLastTappedLocation();
		final int color = getResources().getColor(R.color.pin_default_facility);
		
		// Without a description, the facility type name is used as the title and the facility name
		// as the text.
		if (TextUtils.isEmpty(facility.getFacilityDescription()) && facility.getFacilityType(getLanguage()) != null) {
			mPreviewAdapter.showGeneralPreview(facility.getFacilityType(
				getLanguage()).getName(), facility.getFacilityName(), distance, color, false);
		} else {
			mPreviewAdapter.showGeneralPreview(facility.getFacilityName(),
				facility.getFacilityDescription(), distance, color, false);
		}
		
		onMapPreviewShown();
	}

	private void showMapPreview(final PlaceListItem item, final PlaceList trip) {
		final int color = trip.getColor();
		final boolean isLocation = item.isLocation();
		final Boolean hasLocation = mItemHasLocationMap.get(item);
		// A location item counts as available only when its POI exists.
		final boolean isAvailable = isLocation && hasLocation != null && hasLocation;
		
		if (isLocation && isAvailable) {
			showMapPreview(item.getIntData(PlaceListItemDataType.LOCATION_ID), color);
		} else {
			final String title = item.getStringData(PlaceListItemDataType.NAME);
			final String distance = getFormattedDistanceFromLastTappedLocation();
			
			if (isLocation) {
				// An unavailable place shows a warning as the preview's action.
				mMapPreviewAction = MapPreviewAction.SHOW_LOCATION_UNAVAILABLE_WARNING;
				mPreviewAdapter.showGeneralPreview(title,
						getString(R.string.trip_planner_place_unavailable), distance, color, false);
			} else {
				final String text = item.getStringData(PlaceListItemDataType.NOTES);
				String address = item.getStringData(PlaceListItemDataType.ADDRESS);
				final boolean hasAddress = !TextUtils.isEmpty(address);
				final boolean hasDistance = !TextUtils.isEmpty(distance);

				// An address repeating the title is shortened. For example, title "Cafe" with
				// address "Cafe, Main St 1" gives "Main St 1".
				if (hasAddress && address.startsWith(title + ", ")) {
					address = address.substring(title.length() + 2);
				}

				// The subtitle joins distance and address as "distance | address" when both exist,
				// otherwise shows whichever is present.
				final String subtitle = hasAddress && hasDistance ?	distance + " | " + address : hasAddress ? address : distance;		
				mPreviewAdapter.showGeneralPreview(title, text, subtitle, color, false);
				onMapPreviewShown();
			}
		}
	}
	
	private boolean shouldAllowPinSaving() {
		// Pins can be saved only with the trip planner enabled, outside detail mode, and at a zoom
		// where markers are shown.
		return getResources().getBoolean(R.bool.enable_trip_planner) && !mOpenedFromDetail && getMapProvider().isCurrentZoomLevelWithinMarkerVisibilityThreshold();
	}

	private void showMapPreview(final OsmSearchItem item) {
		final boolean allowSaving = shouldAllowPinSaving();
		// Without pin saving, tapping the preview just closes it.
		mMapPreviewAction = allowSaving ? MapPreviewAction.SAVE_ADDRESS_PIN : MapPreviewAction.HIDE_PREVIEW;

		try {
			final String title = item.getDisplayName();
			final String address = item.getBoundary() != null ? item.getBoundary().getBoundaryName() : "";
			final String distance = getFormattedDistanceFromLastTappedLocation();
			final boolean hasAddress = !TextUtils.isEmpty(address);
			final boolean hasDistance = !TextUtils.isEmpty(distance);
			final String subtitle = hasAddress && hasDistance ?	distance + " | " + address : hasAddress ? address : distance;
			mPreviewAdapter.showGeneralPreview(
				title, allowSaving ? getString(R.string.common_tap_to_save) : "",
				subtitle, getResources().getColor(R.color.pin_default_unsaved_address_pin), allowSaving);

			onMapPreviewShown();
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not show OsmSearchItem preview. Item: " + item, e);
		}
	}

	private void onMapPreviewShown() {

		// A preview shown without a chosen action closes when tapped.
		if (mMapPreviewAction == null) {
			mMapPreviewAction = MapPreviewAction.HIDE_PREVIEW;
		}

		// The listener waits for the next layout so the preview's measured height is current,
		// removes itself so it runs once, and returns true to allow the frame.
		mPreviewContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			@SuppressWarnings("deprecation")
			public boolean onPreDraw() {
				mPreviewContainer.getViewTreeObserver().removeOnPreDrawListener(this);
				animateMapControlsTranslationY(-mPreviewContainer.getMeasuredHeight());
				return true;
			}
		});

		// Ads are hidden while a preview covers the bottom of the screen.
		if (!mNativeAdsEnabled) {
			mAdPresenter.stopAdRotation();
		} else {
			animateNativeAdHidden(mNativeAdContainer);
		}
		
	}

	private void hideMapPreview() {
		// The controls go back to the bottom and ads resume.
		animateMapControlsTranslationY(0);
		mPreviewAdapter.hidePreview();

		if (!mNativeAdsEnabled) {
			mAdPresenter.startAdRotation();
		} else {
			animateNativeAdShown(mNativeAdContainer);
		}
		
	}
	
	protected void animateNativeAdShown(final ViewGroup bannerAdContainer) {
		
		if (!GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
			// The controls are lifted by the ad's height and the ad slides up from just below the
			// screen edge.
			final int adHeight = bannerAdContainer.getMeasuredHeight();
			animateMapControlsTranslationY(-adHeight);
			bannerAdContainer.setTranslationY(adHeight);
			bannerAdContainer.animate().translationY(0f).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
		}
		
	}

	
	protected void animateNativeAdHidden(final ViewGroup bannerAdContainer) {
		
		if (!GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
			// The ad slides down by its own height.
			bannerAdContainer.animate().translationY(bannerAdContainer.getMeasuredHeight()).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
		}
		
	}

	private void animateMapControlsTranslationY(final int translationY) {
		mMapControlsContainer.animate().translationY(translationY).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
	}

	/**
	 * Immutable record of a shown route, used to recalculate it or flip its start point.
	 */
	private static final class Route {

		private final RouteStartingPointType startingPointType;
		private final Location start;
		private final Location end;
		private final List<Location> viaPoints;
		private final TransportType transportType;

		public Route(Location start, Location end, List<Location> viaPoints, TransportType transportType, final RouteStartingPointType startingPointType){
			this.startingPointType = startingPointType;
			this.start = start;
			this.end = end;
			this.viaPoints = viaPoints;
			this.transportType = transportType;
		}

		public Location getStart() {
			return start;
		}

		public Location getEnd() {
			return end;
		}

		@SuppressWarnings("unused")
		public List<Location> getViaPoints() {
			return viaPoints;
		}

		public TransportType getTransportType() {
			return transportType;
		}

		public RouteStartingPointType getStartingPointType() {
			return startingPointType;
		}
	}


	/**
	 * Shows and hides banner ads with the same control movement as the native ad path.
	 */
	private class MapFragmentAdPresenter extends BannerAdRotationPresenter {

		public MapFragmentAdPresenter(Activity activity, Guide guide, ServerSideChapter chapter, ViewGroup bannerAdContainer, long rotationInterval) {
			super(activity, guide, bannerAdContainer, true, false, rotationInterval);
		}

		@Override
		protected boolean animateAdShown(ViewGroup bannerAdContainer) {

			final int adHeight = bannerAdContainer.getMeasuredHeight();
			MapFragment.this.animateMapControlsTranslationY(-adHeight);
			bannerAdContainer.setTranslationY(adHeight);
			bannerAdContainer.animate().translationY(0f).setDuration(getShowAdAnimationDuration()).start();

			return true;
		}

		@Override
		protected boolean animateAdHidden(ViewGroup bannerAdContainer) {

			bannerAdContainer.animate().translationY(bannerAdContainer.getMeasuredHeight()).setDuration(
					getShowAdAnimationDuration()).start();

			return true;
		}

		@Override
		protected int getShowAdAnimationDuration() {

			return MAP_FRAGMENT_ANIMATION_DURATION;
		}

		@Override
		protected int getHideAdAnimationDuration() {

			return MAP_FRAGMENT_ANIMATION_DURATION;
		}

		@Override
		protected void resetViewChanges() {

		}
	}

	private class MagneticFieldListener implements SensorEventListener {

		private static final int INVALIDATE_DEGREE_THRESHOLD = 5;

		private float mRotation = 0f;
		private GeomagneticField mGeomagneticField = null;

		@Override
		@SuppressLint("NewApi")
		public void onSensorChanged(SensorEvent event) {
			// the magnetic declination is determined once a location is known
			if (mGeomagneticField == null) {
				final LocationManager locationManager = LocationManager.getInstance();
				final Location location = locationManager.getLastKnownLocation();

				if (location != null) {
					mGeomagneticField = new GeomagneticField((float) location.getLatitude(),
							(float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
				}
			}

			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				final float[] magneticFieldValues = event.values;
				final float[] rotationMatrix = new float[9];
				final float[] orientationValues = new float[3];

				// The rotation matrix combines the latest accelerometer reading with this magnetic
				// reading.
				if (mAccelerometerValues != null) {
					SensorManager.getRotationMatrix(rotationMatrix, null, mAccelerometerValues, magneticFieldValues);
				} else {
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, rotationMatrix);
				}

				SensorManager.getOrientation(rotationMatrix, orientationValues);
				// Azimuth in radians is turned into degrees, corrected for screen rotation,
				// smoothed, and then shifted by the local declination when a location is known.
				mLatestUserHeading = compensateDisplayRotation((float) Math.toDegrees(orientationValues[0]));
				mLatestUserHeading = (float) mSmoother.average(mLatestUserHeading);

				if (mGeomagneticField != null) {
					mLatestUserHeading = mLatestUserHeading - mGeomagneticField.getDeclination();
				}

				// only redraw when the heading changed noticeably
				if (Math.abs(mRotation - mLatestUserHeading) > INVALIDATE_DEGREE_THRESHOLD) {
					mRotation = mLatestUserHeading;
					mCompass.setRotation(-mLatestUserHeading);

					if (getMapProvider().isInitialized()) {
						getMapProvider().notifyHeadingChanged(mRotation);
					}

					// Search-list arrows are redrawn at most every 500 ms even when the heading
					// keeps changing.
					if (mNodeIndexAdapter != null
							&& System.currentTimeMillis() - mNodeIndexListLastUpdateTime > NODE_INDEX_LIST_DIRECTION_ARROW_REDRAW_DELAY) {
						mNodeIndexAdapter.setUserHeading(mRotation);
						mNodeIndexAdapter.notifyDataSetChanged();
						mNodeIndexListLastUpdateTime = System.currentTimeMillis();
					}
				}
			}
		}

		@SuppressLint("NewApi")
		private float compensateDisplayRotation(float newRotation) {
			// Shifts the heading by the display rotation and wraps it into range. For example, 100
			// degrees at ROTATION_90 gives 190, then -170.
			final int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

			switch (rotation) {
				case Surface.ROTATION_90:
					newRotation += 90f;
				break;

				case Surface.ROTATION_180:
					newRotation = -newRotation;
				break;

				case Surface.ROTATION_270:
					newRotation -= 90f;
				break;
			}

			// normalize to the range -180..180
			if (newRotation > 180f) {
				newRotation -= 360f;
			} else if (newRotation < -180f) {
				newRotation += 360f;
			}

			return newRotation;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	}

	private class AccelerometerListener implements SensorEventListener {

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Stores the latest accelerometer reading for the magnetic listener's next
				// rotation matrix.
				mAccelerometerValues = event.values;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	}
}
