/*
 * Connects the app's map abstraction to the Skobbler SDK. It unpacks the bundled map resources and
 * initializes the SDK, then, once the surface callback delivers the map view, draws POIs,
 * facilities, way points, trip items, tracks, a route time label and a reachable-area overlay.
 * Each marker's kind is carried in its integer annotation ID, and several maps keyed by that ID
 * hold its model, trip, colour and icon, so taps, selection changes and removals can find them
 * again. Visible POIs and facilities are kept as current and previous sets, and posted
 * UpdateVisibleItems runnables apply their difference to the map. Selection lives in one field and
 * changes only through updateSelectedItem, usually after a short delay posted on the map view,
 * while offline map packages are downloaded, installed and removed through the SDK package manager
 * and the app database.
 */
package com.garsavex.map.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitSettings;
import com.skobbler.ngx.SKPrepareMapTextureListener;
import com.skobbler.ngx.SKPrepareMapTextureThread;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapInternationalizationSettings;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapScaleView;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKMapViewStyle;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKPolyline;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.map.realreach.SKRealReachListener;
import com.skobbler.ngx.map.realreach.SKRealReachSettings;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteInfo;
import com.skobbler.ngx.routing.SKRouteJsonAnswer;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;
import com.skobbler.ngx.routing.SKRouteSettings;
import com.skobbler.ngx.routing.SKViaPoint;
import com.skobbler.ngx.util.SKLogging;
import com.garsavex.Garsavex;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationType;
import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SkobblerMapBlueprint;
import com.garsavex.models.osm.OsmSearchItem;
import com.garsavex.network.api.SkobblerMapBlueprintRequest;
import com.garsavex.network.api.SkobblerMapBlueprintResponse;
import com.garsavex.network.api.SkobblerMapComponentRequest;
import com.garsavex.network.api.SkobblerMapComponentResponse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The provider registers itself as the SDK's surface, texture-preparation, reachable-area and
 * route listener, so callbacks for all four arrive on this one object and share its fields.
 */
public class SkobblerMapProvider extends MapProvider implements SKMapSurfaceListener, SKPrepareMapTextureListener, SKRealReachListener, SKRouteListener {
    /**
     * These names build the tree under the app files directory. SKMaps holds MapResources,
     * Temporary and Logs, and an offline map's meta archive goes to MapResources/Maps/v1/<meta
     * version>/meta.
     */
    public static final String DIRECTORY_NAME_SKMAPS = "SKMaps";
    public static final String DIRECTORY_NAME_MAP_RESOURCES = "MapResources";
    public static final String DIRECTORY_NAME_TEMPORARY = "Temporary";
    public static final String DIRECTORY_NAME_LOGS = "Logs";
    public static final String DIRECTORY_NAME_MAPS = "Maps";
    public static final String DIRECTORY_NAME_V1 = "v1";
    public static final String DIRECTORY_NAME_META = "meta";
    /**
     * Relative to the map resources directory. onMapTexturesPrepared joins it with
     * FILE_NAME_MAP_DAY_STYLE to give the SDK the day style.
     */
    public static final String DIRECTORY_NAME_MAP_DAY_STYLE = "daystyle/";
    /**
     * Width passed to setLineSize for every track polyline that setTracks draws.
     */
    public static final int TRACK_POLY_LINE_SIZE = 10;

    /**
     * Offsets of the scale bar from the map edge, passed to setScaleViewPosition in onDisplayMap
     * together with two further fixed arguments.
     */
    public static final int MAP_SCALE_VIEW_PADDING_X = 16;
    public static final int MAP_SCALE_VIEW_PADDING_Y = 16;

    /**
     * onActionZoom redraws the reachable-area overlay at this zoom or above and clears it below,
     * so zoom 13.9 hides it and 14.0 shows it again.
     */
    public static final int MINIMUM_ZOOM_LEVEL_REAL_REACH = 14;

    /**
     * Bundled archive that SKPrepareMapTextureThread unpacks into mMapResourcesDirectory before
     * the SDK can be initialized.
     */
    private static final String FILE_NAME_MAP_RESOURCES_ASSET = "MapResources.zip";
    private static final String FILE_NAME_MAP_DAY_STYLE = "daystyle.json";

    /**
     * Substrings matched against each downloaded file name to pick its progress message. The
     * overview identifier also forms the overview package name deleted in onRemoveOfflineMap.
     */
    private static final String MAP_COMPONENT_IDENTIFIER_MAIN_PACKAGE = "skm";
    private static final String MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_1 = "ngi";
    private static final String MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_2 = "ngi.dat";
    private static final String MAP_COMPONENT_IDENTIFIER_OVERVIEW = "overview";
    private static final String MAP_COMPONENT_IDENTIFIER_TEXTURES = "txg";

    private static final int UPDATE_THRESHOLD_LATITUDE_MAP_MOVED_PERCENT = 3;
    private static final int UPDATE_THRESHOLD_LONGITUDE_MAP_MOVED_PERCENT = 6;
    /**
     * Milliseconds every postDelayed call here waits before a marker is highlighted or brought to
     * the front. The provider may be torn down within this window, so each delayed task checks
     * first.
     */
    private static final long ANNOTATION_STATE_CHANGE_DELAY = 250;

    /**
     * Both fixed IDs lie inside the custom-pin range, which starts at 1001000000, so
     * getAnnotationType must compare them exactly before it tests any range.
     */
    private static final int ANNOTATION_ID_UNSAVED_ADDRESS_PIN = 1001500002;
    private static final int ANNOTATION_ID_UNSAVED_DROPPED_PIN = 1001500001;

    /**
     * MAX_POIS_SHOWN_DEFAULT caps the non-trip POIs that showPoiOnMap draws, and it sizes the four
     * visibility sets at construction.
     */
    private static final int MAX_FACILITIES_SHOWN_DEFAULT = 15;
    private static final int MAX_POIS_SHOWN_DEFAULT = 35;
    /**
     * Set as the minimum zoom on markers, so the SDK does not draw them below zoom 4. It is also
     * the threshold used by isCurrentZoomLevelWithinMarkerVisibilityThreshold.
     */
    private static final int MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY = 4;

    // Annotation IDs are grouped into ranges by annotation type
    private static final int OFFSET_ID_CUSTOM_PIN = 1001000000;
    /**
     * The facility range runs from 1000500000 up to, but not including, 1001000000, which leaves
     * room for 500000 facility IDs.
     */
    private static final int OFFSET_ID_FACILITY = 1000500000;
    /**
     * IDs of 2000000000 and above belong to route-time labels. getAnnotationType has no branch for
     * them, so they fall into CUSTOM_PIN.
     */
    private static final int OFFSET_ID_ROUTE_ANNOTATION = 2000000000;
    /**
     * Way points occupy the IDs from here up to the facility offset. POIs use raw location IDs,
     * which count as POIs only while they stay below this value.
     */
    private static final int OFFSET_ID_WAY_POINT = 1000000000;

    private static final int THROTTLE_TIME_MILLIS_UPDATE_VISIBLE_POIS = 250;

    /**
     * Default zoom-to-fit padding. zoomToFitBoundingBox treats it as dp when conversion is
     * requested, as zoomToFitCurrentItems and zoomToSpan do.
     */
    private static final int ZOOM_TO_FIT_PADDING_X = 32;
    private static final int ZOOM_TO_FIT_PADDING_Y = 32;

    /**
     * Set by createDirectories from the constructor, and set again after onDeleteAllMapData purges
     * the root.
     */
    private File mRootDir;
    private File mMapResourcesDirectory;
    private File mTemporaryDirectory;
    private File mLogsDirectory;

    /**
     * mNonTripItems holds POIs, facilities and way points, and mTripItems holds trip POIs and
     * pins. selectAnnotation searches both, showMarkers re-adds from them, and removals delete
     * from them by ID.
     */
    private List<TwAnnotation> mNonTripItems;
    private List<TwAnnotation> mTripItems;

    /**
     * Scale bar taken from the view holder in onDisplayMap. Every scale method needs that call to
     * have happened first.
     */
    private SKMapScaleView mMapScaleView;

    /**
     * Track polylines keyed by the index setTracks gave them, so showMarkers can add them back
     * after clearAllOverlays has removed them from the map.
     */
    private Map<Integer, SKPolyline> mTrackIdToLineMap;
    /**
     * Way point models keyed by annotation ID. They are read for tap callbacks and for each
     * unhighlighted way point's background colour.
     */
    private Map<Integer, MapWayPoint> mIdToWayPointMap;
    /**
     * Records which icon each POI annotation was drawn with, so updateSelectedItem can redraw it
     * with the same icon when its highlight changes.
     */
    private Map<Integer, MapIcon> mPoiIdToIconMap;
    /**
     * Each visible set has a previous partner. UpdateVisibleItems removes members found only in
     * the previous set and adds members found only in the current one, and LinkedHashSet keeps the
     * add order stable.
     */
    private LinkedHashSet<SKAnnotation> mCurrentVisiblePois;
    private LinkedHashSet<SKAnnotation> mPreviousVisiblePois;
    private LinkedHashSet<SKAnnotation> mCurrentVisibleFacilities;
    private LinkedHashSet<SKAnnotation> mPreviousVisibleFacilities;

    /**
     * Decoration caches. They hold the icon width per icon key, a reusable icon view per icon key
     * (the icon's ordinal, or the annotation ID for way points), and the marker offset per icon
     * width.
     */
    private Map<Integer, Integer> mDrawableIdToIconSizeMap;
    private Map<Integer, View> mIconIdToPoiIconViewMap;
    private Map<Integer, SKScreenPoint> mIconSizeToPoiOffsetMap;

    /**
     * Gives a pin the same annotation ID each time its trip item is shown, until removeAllTrips
     * clears this map and the ID counter together.
     */
    private Map<UUID, Integer> mPinUuidToAnnotationId;

    /**
     * Facilities with valid coordinates from the last setFacilities call.
     * getFacilityFromAnnotation and setSelectedFacility search this list.
     */
    private List<Facility> mFacilities;

    /**
     * Trip, trip item and trip colour per annotation ID. A colour entry also makes
     * decorateAnnotation tint the marker as a trip item.
     */
    private Map<Integer, PlaceList> mTripsMap;
    private Map<Integer, PlaceListItem> mIdToTripItemsMap;
    private Map<Integer, Integer> mTripItemsToTripColorMap;

    /**
     * Running extent of the markers added since the last resetMinMaxCoordinates.
     * updateMinMaxCoordinates widens it and zoomToFitCurrentItems reads it.
     */
    private double mMinLatitude;
    private double mMaxLatitude;
    private double mMinLongitude;
    private double mMaxLongitude;

    /**
     * One shared runnable that allowNetworkRequests posts to the UI thread to redraw the map after
     * the connectivity mode changes.
     */
    private Runnable mRefreshMapViewRunnable = new RefreshMapView();

    /**
     * Label view and annotation for the last completed route. onRouteCalculationCompleted replaces
     * both, and a tap on the annotation dismisses the route.
     */
    private View mRouteTimeLabel;

    /**
     * Markers start as visible, so a first showMarkers(true) only re-adds tracks and does not add
     * markers a second time.
     */
    private boolean mAreMarkersVisible = true;
    /**
     * True until onResume runs. onPause sets it again, and isPaused reports it.
     */
    private boolean mPaused = true;
    /**
     * Set by updateRealReachDisplay when a range is drawn, and cleared when onActionZoom redraws
     * the overlay.
     */
    private boolean mShouldFitRealReachBoundingBox;

    private volatile long mVisibleItemsLastUpdateTime;

    /**
     * Volatile, so isAnimating sees the latest value written by the region-change callbacks,
     * whatever thread reads it.
     */
    private volatile boolean mAnimating;

    /**
     * The holder exists after onDisplayMap, and the surface view only after onSurfaceCreated.
     * onDestroy clears mMapView, and the posted runnables check it before acting.
     */
    private SKMapViewHolder mSkMapViewHolder;
    private SKMapSurfaceView mMapView;
    /**
     * The highlighted annotation, or null. It changes only through updateSelectedItem, and both
     * the visibility diff and showMarkers keep it on the map.
     */
    private SKAnnotation mSelectedItem;
    private SKAnnotation mRouteTimeAnnotation;
    /**
     * Route ID of the last completed route, which dismissCurrentRoute sets back to 0.
     */
    private int mDisplayedRouteId;

    /**
     * Each runnable holds the live current and previous set objects, so it diffs their contents at
     * the moment it runs.
     */
    private Runnable mUpdateVisiblePOIsRunnable;
    private Runnable mUpdateVisibleFacilitiesRunnable;

    private double mCurrentLatitudeSpan;
    private double mCurrentLongitudeSpan;
    private SKCoordinate mCurrentMapCenter;

    /**
     * Counter behind custom pin IDs. It is incremented before use, so after a reset the first pin
     * gets the offset plus 1.
     */
    private int mLastCustomPinId;

    /**
     * Last user location known to the provider. It is the overlay centre whenever no explicit
     * reference point is set.
     */
    private Location mCurrentUserLocation;

    /**
     * Settings of the last drawn reachable-area overlay, kept so onActionZoom can redraw it after
     * zooming back in. It is null once the range is set to 0 or less.
     */
    private SKRealReachSettings mLastRealReachSettings;
    /**
     * mRealReachReference is a fixed overlay centre, or null to follow the user. mRealReachRange
     * is in metres, and 0 or less turns the overlay off.
     */
    private boolean mExternalRealReachDisplay;
    private Location mRealReachReference;
    private double mRealReachRange;

    /**
     * The address search result behind the unsaved address pin, reported to the listener when that
     * pin is tapped.
     */
    private OsmSearchItem mCurrentSearchItem;

    /**
     * The directories are created first, so a failure throws before any other state exists. The
     * visibility runnables are built last because they need the set objects created just before
     * them.
     */
    protected SkobblerMapProvider(Context context) {
        super(context);

        createDirectories();

        mNonTripItems = new ArrayList<>();
        mTripItems = new ArrayList<>();

        mTrackIdToLineMap = new HashMap<>();
        mIdToWayPointMap = new HashMap<>();
        mPoiIdToIconMap = new HashMap<>();
        mCurrentVisiblePois = new LinkedHashSet<>(MAX_POIS_SHOWN_DEFAULT);
        mPreviousVisiblePois = new LinkedHashSet<>(MAX_POIS_SHOWN_DEFAULT);
        mCurrentVisibleFacilities = new LinkedHashSet<>(MAX_POIS_SHOWN_DEFAULT);
        mPreviousVisibleFacilities = new LinkedHashSet<>(MAX_POIS_SHOWN_DEFAULT);
        mDrawableIdToIconSizeMap = new HashMap<>();
        mIconIdToPoiIconViewMap = new HashMap<>();
        mIconSizeToPoiOffsetMap = new HashMap<>();
        mPinUuidToAnnotationId = new HashMap<>();
        mFacilities = new ArrayList<>();
        mTripsMap = new HashMap<>();
        mIdToTripItemsMap = new HashMap<>();
        mTripItemsToTripColorMap = new HashMap<>();
        // The runnables share the field set instances, so later clear() and add() calls on the
        // fields are visible to them.
        mUpdateVisiblePOIsRunnable = new UpdateVisibleItems(mCurrentVisiblePois, mPreviousVisiblePois);
        mUpdateVisibleFacilitiesRunnable = new UpdateVisibleItems(mCurrentVisibleFacilities, mPreviousVisibleFacilities);
    }

    /**
     * Builds the directory tree under the app files directory and creates any missing part. Throws
     * IllegalStateException if a directory cannot be created, so the provider never runs with a
     * missing path.
     */
    private void createDirectories() {
        // If the directories do not exist, create them
        mRootDir = new File(getFilesDirectory(), DIRECTORY_NAME_SKMAPS);
        // mkdirs also creates missing parents, so mRootDir needs no check of its own.
        mMapResourcesDirectory = new File(mRootDir, DIRECTORY_NAME_MAP_RESOURCES);
        mTemporaryDirectory = new File(mRootDir, DIRECTORY_NAME_TEMPORARY);
        mLogsDirectory = new File(mRootDir, DIRECTORY_NAME_LOGS);

        // exists is tested first because mkdirs returns false for a directory that is already
        // there, which would throw here.
        if (!mMapResourcesDirectory.exists()) {
            if (!mMapResourcesDirectory.mkdirs()) {
                throw new IllegalStateException("Could not create map resources directory!");
            }
        }

        if (!mTemporaryDirectory.exists()) {
            if (!mTemporaryDirectory.mkdirs()) {
                throw new IllegalStateException("Could not create temporary directory!");
            }
        }

        if (!mLogsDirectory.exists()) {
            if (!mLogsDirectory.mkdirs()) {
                throw new IllegalStateException("Could not create logs directory directory!");
            }
        }
    }

    /**
     * The same enum value is sent as the map provider ID when a blueprint is requested for an
     * offline download.
     */
    @Override
    protected MapProviderFactory.MapProviderName getProviderName() {
        return MapProviderFactory.MapProviderName.ZENTATEC;
    }

    /**
     * Initializes straight away when the SDK is already up and no resource reload is pending.
     * Otherwise it unpacks the bundled resources on a background thread, and onMapTexturesPrepared
     * completes the setup.
     */
    @Override
    protected void onInitialize() {
        // The flag is read once into a local, because setSkobblerMapResourcesReloaded clears it
        // later in this same call.
        UserSharedPreferences userSharedPreferences = new UserSharedPreferences(getApplicationContext());
        boolean shouldReInstallMapResources = userSharedPreferences.shouldReloadSkobblerMapResources();
        // Fast path: with the SDK already running and nothing to reload, the provider is marked
        // initialized at once, without waiting for any callback.
        if (SKMaps.getInstance().isSKMapsInitialized() && !shouldReInstallMapResources) {
            SKLogging.enableLogs(true);
            setInitialized();
        } else {
            if (shouldReInstallMapResources) {
                // The old resources are purged and the flag cleared before unpacking, so the
                // reload happens only once.
                StorageHelper.purgeDirectory(mMapResourcesDirectory);
                userSharedPreferences.setSkobblerMapResourcesReloaded();
            }
            // Prepare the map resources from the bundled asset package
            SKPrepareMapTextureThread prepareMapTextureThread = new SKPrepareMapTextureThread(getApplicationContext(),
                    mMapResourcesDirectory.getPath(), FILE_NAME_MAP_RESOURCES_ASSET, this);
            // The thread unpacks FILE_NAME_MAP_RESOURCES_ASSET into mMapResourcesDirectory and
            // then calls onMapTexturesPrepared, which initializes the SDK. Until then the provider
            // is not initialized.
            prepareMapTextureThread.start();
        }
    }

    @Override
    protected synchronized void setInitialized() {
        // The base call runs first, so the provider counts as initialized before the package
        // manager is queried.
        super.setInitialized();

        SKPackage[] skPackageArray = SKPackageManager.getInstance().getInstalledPackages();
        // getInstalledPackages can return null, which is skipped. The loop only logs package
        // names.
        if (skPackageArray != null) {
            for (SKPackage skPackage : skPackageArray) {
                TwLog.v(getClass(), "Existing offline package: " + skPackage.getName());
            }
        }
    }

    @Override
    protected void onDisplayMap(ViewGroup mapContainer, int guideId) {
        // Remove all views before inflating the map
        mapContainer.removeAllViews();

        // Inflated straight into the container, which was emptied just before, so only one map
        // layout is ever attached.
        LayoutInflater.from(mapContainer.getContext()).inflate(R.layout.zentatec_map, mapContainer, true);
        mSkMapViewHolder = (SKMapViewHolder) getMapContainer().findViewById(R.id.MapActivity_ZentatecMapView);

        // Set map surface listener to the map view holder
        mSkMapViewHolder.setMapSurfaceListener(this);

        mMapScaleView = mSkMapViewHolder.getScaleView();
        // The scale bar starts hidden. enableMapScaleIndicator shows it and sets the unit from
        // getDistanceUnit.
        mSkMapViewHolder.setScaleViewEnabled(false);
        // onResume only reaches a holder that already exists, so a holder created after onResume
        // is resumed here.
        mSkMapViewHolder.onResume();

        int primaryColor = ContextCompat.getColor(getApplicationContext(), R.color.FirstLevelText);
        int secondaryColor = ContextCompat.getColor(getApplicationContext(), R.color.ForegroundText);

        // Kilometres are the starting unit until onSetDistanceUnit or enableMapScaleIndicator sets
        // another one.
        mMapScaleView.setDistanceUnit(SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS);
        mMapScaleView.setDarkerColor(primaryColor);
        mMapScaleView.setLighterColor(secondaryColor);
        mMapScaleView.setTextColor(primaryColor);
        mMapScaleView.setFadeOutEnabled(false);

        // Position the scale view
        mSkMapViewHolder.setScaleViewPosition(MAP_SCALE_VIEW_PADDING_X, MAP_SCALE_VIEW_PADDING_Y, 9, 12);
    }

    /**
     * Overlays are cleared only while the map view still exists. All collections are then set to
     * null, so any later call that touches them throws.
     */
    @Override
    public void onDestroy() {
        // Overlays are removed while the view still exists, because removeAllMapOverlays and the
        // route dismissal it triggers both call into mMapView.
        if (mMapView != null) {
            removeAllMapOverlays();
            // Detaching the listeners stops the SDK from calling back into a provider whose
            // collections are about to be set to null.
            mSkMapViewHolder.setMapSurfaceListener(null);
            mMapView.setRealReachListener(null);
            // Posted delayed runnables test mMapView and isDestroyed before acting, so clearing
            // this field makes any pending ones return.
            mMapView = null;
        }

        // Clear all fields to help the GC
        mRouteTimeLabel = null;
        mRouteTimeAnnotation = null;
        mNonTripItems = null;
        mCurrentVisiblePois = null;
        mCurrentVisibleFacilities = null;
        mTrackIdToLineMap = null;
        mIdToWayPointMap = null;
        mPoiIdToIconMap = null;
        mPreviousVisiblePois = null;
        mPreviousVisibleFacilities = null;
        mDrawableIdToIconSizeMap = null;
        mIconIdToPoiIconViewMap = null;
        mIconSizeToPoiOffsetMap = null;
        mFacilities = null;
        mTripsMap = null;
        mIdToTripItemsMap = null;
        mTripItemsToTripColorMap = null;
        mPinUuidToAnnotationId = null;

        // The SDK may fail to find a native method here
        try {
            // The SDK is destroyed last, after every overlay and listener was removed while it was
            // still running.
            SKMaps.getInstance().destroySKMaps();
        } catch (NoSuchMethodError e) {
            TwLog.w(getClass(), "Skobbler SDK could not find a native method!", e);
        }
    }

    @Override
    public void onPause() {
        // There is no holder before onDisplayMap, so lifecycle calls made then only update the
        // flag.
        if (mSkMapViewHolder != null) {
            mSkMapViewHolder.onPause();
        }

        mPaused = true;
    }

    @Override
    public void onResume() {
        if (mSkMapViewHolder != null) {
            mSkMapViewHolder.onResume();
        }

        mPaused = false;
    }

    @Override
    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public boolean isAnimating() {
        return mAnimating;
    }

    /**
     * Replaces the visible POI set. A copy of the old set is taken first, because the live set is
     * cleared and refilled. The posted UpdateVisibleItems then removes only the markers that
     * dropped out and adds only the new ones. Locations with invalid coordinates are skipped and
     * logged.
     */
    @Override
    public void setPOIs(List<GuideLocation> mapPoints, boolean showOrdinals) {
        // The copy must be taken before clear() runs. Diffing against the live set itself would
        // see it emptied and refilled.
        LinkedHashSet<SKAnnotation> oldVisibleItems = new LinkedHashSet<>(mCurrentVisiblePois);

        mCurrentVisiblePois.clear();

        GuideLocation guideLocation;
        for (int i = 0; i < mapPoints.size(); i++) {
            guideLocation = mapPoints.get(i);

            // A skipped location adds nothing to the extent, the visible set or the icon map.
            if (!guideLocation.hasValidCoordinates()) {
                TwLog.i(getClass(), "Skipping location " + guideLocation + " with invalid coordinates");
                continue;
            }

            // POI annotations use the raw location ID, so an ID at or above 1000000000 would fall
            // into another range in getAnnotationType.
            int markerId = guideLocation.getLocationId();
            TwAnnotation annotation = new TwAnnotation(markerId);
            // SKCoordinate takes longitude first and latitude second, the order used for every
            // coordinate built in this class.
            annotation.setLocation(new SKCoordinate(guideLocation.getLongitude(), guideLocation.getLatitude()));
            annotation.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);

            // The icon is chosen from the location type. decorateAnnotation logs and returns
            // without decorating if this is null.
            MapIcon mapIcon = MapIcon.getForLocationType(guideLocation.getLocationType());

            // A POI that is the current selection is drawn highlighted, so rebuilding the list
            // does not drop the highlight.
            decorateAnnotation(mapIcon, annotation, mSelectedItem != null && markerId == mSelectedItem.getUniqueID());

            mPoiIdToIconMap.put(annotation.getUniqueID(), mapIcon);
            // Every POI passed here is appended to mNonTripItems without removing earlier entries.
            // Calling this repeatedly grows that list.
            mNonTripItems.add(annotation);
            updateMinMaxCoordinates(annotation.getLocation());
            // TwAnnotation equality is by ID, so a new object with the same ID as an old one
            // counts as already visible, and the diff neither removes nor re-adds it.
            mCurrentVisiblePois.add(annotation);
        }

        // Posted to the map view so the diff runs on its thread after the sets are rebuilt.
        mMapView.post(new UpdateVisibleItems(mCurrentVisiblePois, oldVisibleItems));
    }

    /**
     * Adds a single POI. Trip POIs are always shown. Other POIs are shown only while the visible
     * set has fewer than MAX_POIS_SHOWN_DEFAULT (35) entries. Extra POIs are still kept in
     * mNonTripItems, so they can be selected later.
     */
    private void showPoiOnMap(GuideLocation guideLocation, boolean isInTrip) {
        // Same rule as setPOIs: nothing is stored for a location with invalid coordinates.
        if (!guideLocation.hasValidCoordinates()) {
            TwLog.i(getClass(), "Skipping location " + guideLocation + " with invalid coordinates");
            return;
        }

        int markerId = guideLocation.getLocationId();
        TwAnnotation annotation = new TwAnnotation(markerId);
        annotation.setLocation(new SKCoordinate(guideLocation.getLongitude(), guideLocation.getLatitude()));
        annotation.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);

        MapIcon mapIcon = MapIcon.getForLocationType(guideLocation.getLocationType());

        // The highlight is kept when the shown POI is the current selection.
        decorateAnnotation(mapIcon, annotation, mSelectedItem != null && mSelectedItem.getUniqueID() == markerId);

        mPoiIdToIconMap.put(annotation.getUniqueID(), mapIcon);

        // Trip POIs skip the cap and the visible set, so UpdateVisibleItems never removes them.
        // Only trip removals do.
        if (isInTrip) {
            mTripItems.add(annotation);
            updateMinMaxCoordinates(annotation.getLocation());
            mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
        } else {
            mNonTripItems.add(annotation);
            // For example, with 35 POIs already visible, a 36th is kept in mNonTripItems but is
            // neither drawn nor counted in the extent.
            if (mCurrentVisiblePois.size() < MAX_POIS_SHOWN_DEFAULT) {
                updateMinMaxCoordinates(annotation.getLocation());
                mCurrentVisiblePois.add(annotation);
                mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
            }
        }
    }

    /**
     * The start values make the first updateMinMaxCoordinates call replace them with real
     * coordinates. Note that -Double.MAX_VALUE is used because Double.MIN_VALUE is positive.
     */
    private void resetMinMaxCoordinates() {
        mMinLatitude = Double.MAX_VALUE;
        mMaxLatitude = -Double.MAX_VALUE;
        mMinLongitude = Double.MAX_VALUE;
        mMaxLongitude = -Double.MAX_VALUE;
    }

    /**
     * Replaces the facility list and the visible facility set. Here annotations are added to the
     * map directly and the diff is also posted. The diff only adds facilities missing from the old
     * set, so a facility that was already shown is not removed.
     */
    @Override
    public void setFacilities(List<Facility> facilities) {
        // The model list and the visible set are both rebuilt by this call. mNonTripItems keeps
        // earlier facility annotations, because entries are only appended to it.
        mFacilities.clear();

        LinkedHashSet<SKAnnotation> oldVisibleFacilities = new LinkedHashSet<>(mCurrentVisibleFacilities);

        // The live set is emptied after the copy, so the posted diff compares this call's
        // facilities against the previous ones.
        mCurrentVisibleFacilities.clear();

        Facility mapFacility;
        for (int i = 0; i < facilities.size(); i++) {
            mapFacility = facilities.get(i);

            if (!mapFacility.hasValidCoordinates()) {
                TwLog.i(getClass(), "Skipping facility " + mapFacility + " with invalid coordinates");
                continue;
            }

            // Facility IDs are the offset plus the facility's own ID. For example, facility 42
            // becomes 1000500042. The facility ID must stay below 500000 to remain in the facility
            // range.
            int facilityId = OFFSET_ID_FACILITY + mapFacility.getId();

            TwAnnotation annotation = new TwAnnotation(facilityId);
            SKCoordinate facilityCoordinates = new SKCoordinate(mapFacility.getLongitude(), mapFacility.getLatitude());
            annotation.setLocation(facilityCoordinates);
            // The icon depends on the facility's type in the current app language.
            MapIcon mapIcon = MapIcon.getForFacilityType(mapFacility.getFacilityType(LanguageManager.getInstance().getAppLanguage()));
            decorateAnnotation(mapIcon, annotation, mSelectedItem != null && facilityId == mSelectedItem.getUniqueID());

            annotation.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);
            updateMinMaxCoordinates(annotation.getLocation());
            mCurrentVisibleFacilities.add(annotation);
            // Facilities are drawn at once, unlike setPOIs, which leaves all drawing to the posted
            // diff.
            mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
            // mFacilities is filled in the same order as the annotations, and only with facilities
            // that have valid coordinates.
            mFacilities.add(mapFacility);
            // Appended so selectAnnotation can find the facility by its ID.
            mNonTripItems.add(annotation);
        }

        // The diff adds any facility that was not visible before.
        mMapView.post(new UpdateVisibleItems(mCurrentVisibleFacilities, oldVisibleFacilities));
    }

    @Override
    public void setFacilityRange(double metres) {
        // Without a reference point, the overlay is centred on the user and follows location
        // updates.
        setFacilityRange(metres, null);
    }

    @Override
    public void setFacilityRange(double metres, Location locationPoint) {
        mRealReachReference = locationPoint;
        // For example, 1500 draws the area reachable on foot within 1500 m, and 0 clears it.
        mRealReachRange = metres;
        // Marks that the range was requested from outside. The range is then redrawn on each
        // location change only while no reference point is set and nothing is selected.
        mExternalRealReachDisplay = true;
        // Drawn at once when a centre is known. Otherwise the next notifyLocationChanged draws it.
        updateRealReachDisplay();
    }

    /**
     * A range of zero or less clears the display and forgets the settings. Otherwise the range is
     * centred on the explicit reference point if one is set, or else on the last user location
     * (known when the surface was created, or from notifyLocationChanged). With neither known,
     * nothing is drawn until a location arrives.
     */
    private void updateRealReachDisplay() {
        // Needs mMapView. setFacilityRange calls this directly, while notifyLocationChanged calls
        // it only once the view exists.
        if (mRealReachRange <= 0) {
            mLastRealReachSettings = null;
            mMapView.clearRealReachDisplay();
        } else if (mRealReachReference != null || mCurrentUserLocation != null) {
            // A fresh settings object each time, so mLastRealReachSettings always matches what is
            // on screen and onActionZoom redraws exactly that.
            mLastRealReachSettings = new SKRealReachSettings();
            SKCoordinate rangeCenter;
            // The explicit reference wins over the user location when both are known.
            if (mRealReachReference != null) {
                rangeCenter = new SKCoordinate(mRealReachReference.getLongitude(), mRealReachReference.getLatitude());
            } else {
                rangeCenter = new SKCoordinate(mCurrentUserLocation.getLongitude(), mCurrentUserLocation.getLatitude());
            }
            mLastRealReachSettings.setLocation(rangeCenter);
            mLastRealReachSettings.setMeasurementUnit(SKRealReachSettings.SKRealReachMeasurementUnit.METER);
            // Narrowed to float for the SDK, so 1500.0 metres becomes 1500f.
            mLastRealReachSettings.setRange((float) mRealReachRange);
            // Reachability is always computed for walking, whatever transport the caller has in
            // mind.
            mLastRealReachSettings.setTransportMode(SKRealReachSettings.SKRealReachVehicleType.PEDESTRIAN);
            mMapView.displayRealReachWithSettings(mLastRealReachSettings);
            // Marks that a new overlay was drawn.
            mShouldFitRealReachBoundingBox = true;
        }
    }

    /**
     * The computed bounding box is not used here.
     */
    @Override
    public void onRealReachCalculationCompleted(SKBoundingBox skBoundingBox) {
    }

    /**
     * Works out the annotation kind purely from its ID range. The ranges are nested by lower
     * bound: way point from 1000000000, facility from 1000500000, custom pin from 1001000000.
     * Everything below 1000000000 is a POI, which uses the raw location ID.
     */
    private AnnotationType getAnnotationType(SKAnnotation annotation) {
        // For example, 1000500042 is neither pinned constant, is below 1001000000 and is at least
        // 1000500000, so it is a FACILITY. 42 falls through to POI.
        int uniqueId = annotation.getUniqueID();
        AnnotationType annotationType;

        // Order of if-statements is important here, since id is determined by range
        if (uniqueId == ANNOTATION_ID_UNSAVED_ADDRESS_PIN) {
            annotationType = AnnotationType.UNSAVED_ADDRESS_PIN;
        } else if (uniqueId == ANNOTATION_ID_UNSAVED_DROPPED_PIN) {
            annotationType = AnnotationType.UNSAVED_DROPPED_PIN;
        } else if (uniqueId >= OFFSET_ID_CUSTOM_PIN) {
            annotationType = AnnotationType.CUSTOM_PIN;
        } else if (uniqueId >= OFFSET_ID_FACILITY) {
            annotationType = AnnotationType.FACILITY;
        } else if (uniqueId >= OFFSET_ID_WAY_POINT) {
            annotationType = AnnotationType.WAY_POINT;
        } else {
            annotationType = AnnotationType.POI;
        }

        return annotationType;
    }

    /**
     * Widens the running extent to include the coordinate. After points at latitude 10 and 12 the
     * latitude range is 10 to 12, and a third point at 11 leaves it unchanged.
     */
    private void updateMinMaxCoordinates(SKCoordinate coordinate) {
        double latitude = coordinate.getLatitude();
        double longitude = coordinate.getLongitude();
        mMinLatitude = Math.min(mMinLatitude, latitude);
        mMaxLatitude = Math.max(mMaxLatitude, latitude);
        mMinLongitude = Math.min(mMinLongitude, longitude);
        mMaxLongitude = Math.max(mMaxLongitude, longitude);
    }

    @Override
    public void setWayPoints(List<MapWayPoint> wayPoints) {
        // Only the model map is cleared. Way point annotations from a previous call stay in
        // mNonTripItems and on the map, and this call reuses their IDs.
        mIdToWayPointMap.clear();

        MapWayPoint wayPoint;
        for (int i = 0; i < wayPoints.size(); i++) {
            wayPoint = wayPoints.get(i);
            // Way point IDs are the offset plus the list index. For example, the third way point
            // is 1000000002. IDs therefore restart at the offset on every call, and more than
            // 500000 way points would run into the facility range.
            int wayPointId = OFFSET_ID_WAY_POINT + i;
            TwLog.d(getClass(), "SkobblerMapProvider, generating  waypoint id: " + wayPointId);
            TwAnnotation annotation = new TwAnnotation(wayPointId);
            // The coordinate is written into the annotation's existing location object, latitude
            // and longitude separately.
            annotation.getLocation().setLatitude(wayPoint.getLatitude());
            annotation.getLocation().setLongitude(wayPoint.getLongitude());
            annotation.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);
            mNonTripItems.add(annotation);

            // Stored before decorateAnnotation, because the unhighlighted background colour is
            // looked up from this map by annotation ID.
            mIdToWayPointMap.put(wayPointId, wayPoint);
            updateMinMaxCoordinates(annotation.getLocation());
            // Never highlighted here, even if a way point with this ID is the current selection.
            decorateAnnotation(MapIcon.WAY_POINT, annotation, false);

            // Way points are added directly and belong to no visibility set.
            mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
        }
    }

    @Override
    public void setTracks(List<MapTrack> tracks) {
        // Track identifiers restart at 0 on each call, so a second call replaces map entries with
        // the same index.
        int trackId = 0;
        for (MapTrack track : tracks) {
            // One polyline per track, built from the track's points in order.
            SKPolyline polyLine = new SKPolyline();
            List<SKCoordinate> nodes = new ArrayList<>();

            for (MapPoint trackPoint : track.getPoints()) {
                // Each point is converted to the longitude-first SKCoordinate.
                nodes.add(pointToCoordinate(trackPoint));
            }

            polyLine.setNodes(nodes);

            // The SDK takes the color as RGBA components in the range [0, 1]
            int trackColor = track.getTrackColor();
            // Each 0–255 channel is scaled to 0–1. For example, 0x80 alpha becomes about 0.502.
            // The SDK array order is red, green, blue, alpha, not Android's ARGB.
            float alpha = ((float) Color.alpha(trackColor)) / 255.0f;
            float red = ((float) Color.red(trackColor)) / 255.0f;
            float green = ((float) Color.green(trackColor)) / 255.0f;
            float blue = ((float) Color.blue(trackColor)) / 255.0f;
            // For the colour 0x80ff8000 the array is {1.0, about 0.502, 0.0, about 0.502}.
            float[] skobblerColor = new float[]{red, green, blue, alpha};
            polyLine.setColor(skobblerColor);
            // The outline uses the same colour, so no separate border colour shows.
            polyLine.setOutlineColor(skobblerColor);

            polyLine.setLineSize(TRACK_POLY_LINE_SIZE);
            polyLine.setIdentifier(trackId);
            mMapView.addPolyline(polyLine);
            // Kept so showMarkers can redraw the line after the map's overlays were cleared.
            mTrackIdToLineMap.put(trackId, polyLine);
            trackId++;
        }
    }

    /**
     * Converts to SKCoordinate's longitude-first order. locationToCoordinate below does the same
     * for a Location.
     */
    private SKCoordinate pointToCoordinate(MapPoint mapPoint) {
        return new SKCoordinate(mapPoint.getLongitude(), mapPoint.getLatitude());
    }

    private SKCoordinate locationToCoordinate(Location location) {
        return new SKCoordinate(location.getLongitude(), location.getLatitude());
    }

    /**
     * The facility must be in the list; its own ID, added to the ID offset as in setFacilities, is
     * selected if an annotation has that ID.
     */
    @Override
    public boolean setSelectedFacility(Facility facility) {
        // indexOf relies on Facility.equals. The selection then also needs an annotation with the
        // derived ID in mNonTripItems or mTripItems.
        int indexOf = mFacilities.indexOf(facility);
        return indexOf >= 0 && selectAnnotation(OFFSET_ID_FACILITY + facility.getId());
    }

    @Override
    public boolean setSelectedPoi(int poiId) {
        // Negative IDs are rejected without searching the lists.
        return poiId >= 0 && selectAnnotation(poiId);
    }

    @Override
    public boolean setSelectedTripItem(PlaceListItem tripItem) {
        boolean selected;
        // Found by a linear equals search over the ID-to-item map.
        Integer idFromItem = getAnnotationIdFromTripItem(tripItem);
        if (idFromItem != null) {
            // True is reported as soon as the item maps to an ID, whatever selectAnnotation finds.
            selectAnnotation(idFromItem);
            selected = true;
        } else {
            selected = false;
        }

        return selected;
    }

    /**
     * Non-trip items are searched before trip items. Returns false when no annotation has the ID.
     */
    private boolean selectAnnotation(int id) {
        // Selection goes through onAnnotationSelected, the same path as a tap, so listeners are
        // notified and can refuse the highlight.
        boolean selected = false;
        // Each list is searched only up to its first match.
        for (TwAnnotation annotation : mNonTripItems) {
            if (annotation.getUniqueID() == id) {
                onAnnotationSelected(annotation);
                selected = true;
                break;
            }
        }
        if (!selected) {
            for (TwAnnotation annotation : mTripItems) {
                if (annotation.getUniqueID() == id) {
                    onAnnotationSelected(annotation);
                    selected = true;
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * Steps the zoom level down by 0.2 until the coordinate falls strictly inside the visible box.
     * For example, from zoom 15 it tries 14.8, 14.6 and so on. Only the final level is applied to
     * the map.
     */
    @Override
    public void zoomOutToFitLocation(Location singleNode, boolean singleMove) {
        SKCoordinate coordinate = new SKCoordinate(singleNode.getLongitude(), singleNode.getLatitude());
        // The loop starts from the current zoom, and the region below starts at the same zoom.
        float zoomLevel = getCurrentZoomLevel();
        // Only the region's zoom changes in the loop, so the centre stays where the map is now.
        SKCoordinateRegion region = new SKCoordinateRegion(mMapView.getMapCenter(), getCurrentZoomLevel());

        // The loop has no lower bound on the zoom level. It ends only when the SDK reports a box
        // that contains the coordinate.
        while (!isCoordinateInsideBoundingBox(coordinate, mMapView.getBoundingBoxForRegion(region))) {
            // Decrement zoom level until the location is visible
            zoomLevel -= 0.2f;
            // Each step asks the SDK for the box the region would show at the new zoom, without
            // moving the map.
            region.setZoomLevel(zoomLevel);
        }

        // singleMove is passed as the animated flag.
        setZoomLevel(zoomLevel, singleMove);
    }

    @Override
    public void showRoute(Location source, Location destination, TransportType routeMode) {
        // Delegates with no via points.
        showRoute(source, destination, null, routeMode);
    }

    /**
     * Clears the current route and the route cache before calculating exactly one new route. Via
     * points are numbered from 1 in list order. An unmapped transport type passes a null route
     * mode.
     */
    @Override
    public void showRoute(Location source, Location destination, List<Location> waypoints, TransportType routeMode) {
        SKRouteManager routeManager = SKRouteManager.getInstance();
        // Registered on every call, so the route callbacks below reach this provider.
        routeManager.setRouteListener(this);
        // Clearing first means at most one calculated route is on the map at a time.
        routeManager.clearCurrentRoute();
        routeManager.clearAllRoutesFromCache();
        SKRouteSettings routeSettings = new SKRouteSettings();
        routeSettings.setDestinationCoordinate(new SKCoordinate(destination.getLongitude(), destination.getLatitude()));
        routeSettings.setStartCoordinate(new SKCoordinate(source.getLongitude(), source.getLatitude()));

        if (waypoints != null && !waypoints.isEmpty()) {
            List<SKViaPoint> viaPointList = new ArrayList<>();
            int viaPointListSize = waypoints.size();
            for (int i = 0; i < viaPointListSize; i++) {
                viaPointList.add(new SKViaPoint(i + 1, locationToCoordinate(waypoints.get(i))));
            }
            routeSettings.setViaPoints(viaPointList);
        }
        // CAR_EFFICIENT maps to the SDK's EFFICIENT mode, as set in getRouteMode.
        routeSettings.setRouteMode(getRouteMode(routeMode));
        // Only one route is requested.
        routeSettings.setNoOfRoutes(1);
        routeManager.calculateRoute(routeSettings);
    }

    /**
     * The route ID is reset to 0 before the listener is notified, so listeners always receive 0
     * here.
     */
    @Override
    public void dismissCurrentRoute() {
        SKRouteManager.getInstance().clearCurrentRoute();

        // mMapView may already be null during teardown, and there may be no label yet.
        if (mMapView != null && mRouteTimeAnnotation != null) {
            mMapView.deleteAnnotation(mRouteTimeAnnotation.getUniqueID());
        }

        mDisplayedRouteId = 0;
        notifyListenerRouteDismissed(mDisplayedRouteId);
    }

    @Override
    public void setTrips(Map<PlaceList, List<PlaceListItem>> tripsMap) {
        // A null map leaves the current trips in place. Any other map, even an empty one, replaces
        // all trips.
        if (tripsMap != null) {
            removeAllTrips();

            PlaceList trip;
            List<PlaceListItem> tripItems;

            Set<PlaceList> tripSet = tripsMap.keySet();

            for (Iterator<PlaceList> iterator = tripSet.iterator(); iterator.hasNext(); ) {
                trip = iterator.next();
                // Items are added trip by trip, in the key set's iteration order.
                tripItems = tripsMap.get(trip);
                for (PlaceListItem item : tripItems) {
                    // addTripItem ignores items whose type is neither a location nor a pin.
                    addTripItem(item, trip);
                }
            }
        }
    }

    /**
     * Removes every per-ID mapping before deleting the marker from the map. It then drops the
     * first matching annotation from either list. It stops at the first match, on the basis that
     * an ID is in only one of the two lists.
     */
    private void removeAnnotationWithId(int id) {
        // The trip and way point maps are keyed by annotation ID, so removing an ID they never
        // held does nothing.
        mTripsMap.remove(id);
        mTripItemsToTripColorMap.remove(id);
        mIdToTripItemsMap.remove(id);
        mIdToWayPointMap.remove(id);
        mPoiIdToIconMap.remove(id);
        mIconIdToPoiIconViewMap.remove(id);
        mDrawableIdToIconSizeMap.remove(id);
        mIconSizeToPoiOffsetMap.remove(id);
        // Deleted from the map before the list search, so the marker disappears even if no list
        // entry matches.
        mMapView.deleteAnnotation(id);

        for (ListIterator<TwAnnotation> nonTripItemIterator = mNonTripItems.listIterator(); nonTripItemIterator.hasNext(); ) {
            TwAnnotation annotation = nonTripItemIterator.next();
            // After a match among non-trip items, the trip list is not searched.
            if (annotation.getUniqueID() == id) {
                nonTripItemIterator.remove();
                return;
            }
        }

        for (ListIterator<TwAnnotation> tripitemIterator = mTripItems.listIterator(); tripitemIterator.hasNext(); ) {
            TwAnnotation annotation = tripitemIterator.next();
            if (annotation.getUniqueID() == id) {
                tripitemIterator.remove();
                return;
            }
        }

    }

    @Override
    public void addTripItem(PlaceListItem tripItem, PlaceList trip) {
        // Location items become trip POIs under their location ID, and pins become custom pins.
        // Other item types add nothing.
        switch (tripItem.getType()) {
            case GARSAVEX_LOCATION:
                showPoiFromTrip(tripItem, trip);
                break;
            case PIN:
                showPinFromTrip(tripItem, trip);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean removeTripItem(PlaceListItem tripItem) {
        // Linear search using PlaceListItem.equals. Only the first matching ID is removed.
        Integer id = null;
        Set<Map.Entry<Integer, PlaceListItem>> idToTripEntries = mIdToTripItemsMap.entrySet();
        for (Map.Entry<Integer, PlaceListItem> entry : idToTripEntries) {
            if (entry.getValue().equals(tripItem)) {
                id = entry.getKey();
                break;
            }
        }

        if (id != null) {
            removeAnnotationWithId(id);
        }

        // False when the item is not shown.
        return id != null;
    }

    @Override
    public void addPoi(ServerSideChapter chapter) {
        // Always show a POI that has just been added
        showPoiOnMap(new GuideLocation(chapter), true);
    }

    /**
     * Only one unsaved dropped pin exists at a time. The old one is deleted by its fixed ID before
     * the new one is added. The selection is cleared first, so a previous unsaved pin is not
     * redecorated after deletion. The new pin is selected only after the drop animation delay.
     */
    @Override
    public void dropPin(double latitude, double longitude) {
        updateSelectedItem(null);

        mMapView.deleteAnnotation(ANNOTATION_ID_UNSAVED_DROPPED_PIN);

        final TwAnnotation unsavedPin = new TwAnnotation(ANNOTATION_ID_UNSAVED_DROPPED_PIN);
        MapIcon mapIcon = MapIcon.CUSTOM_PIN_0;

        unsavedPin.setLocation(new SKCoordinate(longitude, latitude));
        // Decorated as highlighted from the start, so it already looks selected during the drop
        // animation, before the delayed selection runs.
        decorateAnnotation(mapIcon, unsavedPin, true);

        mMapView.addAnnotation(unsavedPin, SKAnimationSettings.ANIMATION_PIN_DROP);
        mMapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The provider may be torn down within the delay, so the task checks first.
                if (isDestroyed() || mMapView == null) {
                    return;
                }

                updateSelectedItem(unsavedPin);
            }
        }, ANNOTATION_STATE_CHANGE_DELAY);
    }

    @Override
    public void clearHighlightedItem() {
        // If the selection was an unsaved pin, updateSelectedItem also deletes it from the map.
        updateSelectedItem(null);
    }

    @Override
    public void updateVisiblePois() {
        onMapRegionChanged(mMapView.getCurrentMapRegion());
    }

    private TwAnnotation showPinFromTrip(PlaceListItem tripItem, PlaceList trip) {
        // pinId and the lookup key on the next line are the same UUID.
        UUID pinId = tripItem.getPlaceListItemId();
        // A pin that has been shown before keeps its annotation ID, through its UUID, so re-adding
        // it replaces the same marker.
        Integer markerId = mPinUuidToAnnotationId.get(tripItem.getPlaceListItemId());
        if (markerId == null) {
            // Pin IDs are the custom-pin offset plus a counter starting at 1. For example, the
            // first pin after removeAllTrips gets 1001000001. IDs 1001500001 and 1001500002 are
            // taken by the unsaved pins, so the counter must stay below 500000 to avoid them.
            markerId = OFFSET_ID_CUSTOM_PIN + ++mLastCustomPinId;
            mPinUuidToAnnotationId.put(pinId, markerId);
        }

        TwLog.d(getClass(), "SkobblerMapProvider, generating pin id: " + markerId);

        TwAnnotation annotation = new TwAnnotation(markerId);
        // The colour is stored before decorateAnnotation, so the pin is tinted with the trip
        // colour.
        mTripItemsToTripColorMap.put(markerId, trip.getColor());

        // The coordinates come from the item's stored latitude and longitude data.
        annotation.getLocation().setLatitude(tripItem.getDoubleData(PlaceListItemDataType.LATITUDE));
        annotation.getLocation().setLongitude(tripItem.getDoubleData(PlaceListItemDataType.LONGITUDE));
        annotation.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);

        // Counted in the extent for zoomToFitCurrentItems.
        updateMinMaxCoordinates(annotation.getLocation());

        MapIcon mapIcon = getMapIconForCustomPin(tripItem);
        // Keeps the highlight when the re-added pin is the current selection.
        decorateAnnotation(mapIcon, annotation, mSelectedItem != null && mSelectedItem.getUniqueID() == markerId);
        mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);

        // These maps let taps, selection by trip item and removals find the models by pin ID.
        mTripsMap.put(markerId, trip);
        mIdToTripItemsMap.put(markerId, tripItem);
        mTripItems.add(annotation);

        return annotation;
    }

    private MapIcon getMapIconForCustomPin(PlaceListItem tripItem) {
        // A missing pin type falls back to type 0, so every pin gets an icon.
        Integer pinType = tripItem.getIntData(PlaceListItemDataType.PIN_TYPE_ID);
        if (pinType == null) {
            pinType = 0;
        }

        return MapIcon.getForCustomPin(PlaceItemPinType.getById(pinType));
    }

    private void showPoiFromTrip(PlaceListItem tripItem, PlaceList trip) {
        int locationId = tripItem.getIntData(PlaceListItemDataType.LOCATION_ID);
        // A location that is already a trip item is replaced as a trip item. Otherwise any plain
        // POI with the same ID is removed, so the trip version does not sit beside a duplicate.
        PlaceListItem oldItem = mIdToTripItemsMap.get(Integer.valueOf(locationId));
        // The lookup uses the location ID, the same ID the trip POI annotation will get.
        if (oldItem != null) {
            removeTripItem(tripItem);
        } else {
            // Deletes a plain POI with this ID from the list, the map and both visible sets.
            removePoi(locationId);
        }

        // The trip colour is stored before showPoiOnMap runs, because decorateAnnotation looks it
        // up by ID to tint the marker.
        mTripItemsToTripColorMap.put(locationId, trip.getColor());
        // Stored before showPoiOnMap runs, so the annotation's trip and item are already known
        // when it is drawn and tapped.
        mTripsMap.put(locationId, trip);
        mIdToTripItemsMap.put(locationId, tripItem);

        // Build a location from the data stored in the trip item
        GuideLocation guideLocation = new GuideLocation(tripItem.getStringData(PlaceListItemDataType.NAME),
                tripItem.getIntData(PlaceListItemDataType.GUIDE_ID).intValue(),
                tripItem.getDoubleData(PlaceListItemDataType.LATITUDE).floatValue(),
                tripItem.getDoubleData(PlaceListItemDataType.LONGITUDE).floatValue());

        guideLocation.setCategorySubId(tripItem.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID));
        guideLocation.setLocationId(tripItem.getIntData(PlaceListItemDataType.LOCATION_ID));

        // Shown as a trip item, so the POI cap does not apply and it joins mTripItems.
        showPoiOnMap(guideLocation, true);
    }

    /**
     * Maps each of the app's transport types to one SDK route mode.
     */
    private SKRouteSettings.SKRouteMode getRouteMode(TransportType routeMode) {
        SKRouteSettings.SKRouteMode skobblerRouteMode;
        switch (routeMode) {
            case CAR_SHORTEST:
                skobblerRouteMode = SKRouteSettings.SKRouteMode.CAR_SHORTEST;
                break;

            case CAR_FASTEST:
                skobblerRouteMode = SKRouteSettings.SKRouteMode.CAR_FASTEST;
                break;

            case CAR_EFFICIENT:
                skobblerRouteMode = SKRouteSettings.SKRouteMode.EFFICIENT;
                break;

            case PEDESTRIAN:
                skobblerRouteMode = SKRouteSettings.SKRouteMode.PEDESTRIAN;
                break;

            case BICYCLE_FASTEST:
                skobblerRouteMode = SKRouteSettings.SKRouteMode.BICYCLE_FASTEST;
                break;

            case BICYCLE_SHORTEST:
                skobblerRouteMode = SKRouteSettings.SKRouteMode.BICYCLE_SHORTEST;
                break;

            case BICYCLE_QUIETEST:
                skobblerRouteMode = SKRouteSettings.SKRouteMode.BICYCLE_QUIETEST;
                break;

            default:
                skobblerRouteMode = null;
        }
        return skobblerRouteMode;
    }

    /**
     * Check if a coordinate is inside a bounding box
     *
     * @param coordinate  The coordinate to check
     * @param boundingBox The bounding box to check
     * @return True if the coordinate is inside the bounding box, false otherwise
     */
    private boolean isCoordinateInsideBoundingBox(SKCoordinate coordinate, SKBoundingBox boundingBox) {
        // The southern edge is the bottom-right latitude, and the western edge is the top-left
        // longitude.
        double minLatitude = boundingBox.getBottomRightLatitude();
        double maxLatitude = boundingBox.getTopLeftLatitude();
        double minLongitude = boundingBox.getTopLeftLongitude();
        double maxLongitude = boundingBox.getBottomRightLongitude();

        // The comparisons are strict, so a point exactly on an edge counts as outside. For a box
        // of latitudes 10 to 20, latitude 20 fails.
        return minLatitude < coordinate.getLatitude() && maxLatitude > coordinate.getLatitude() &&
                minLongitude < coordinate.getLongitude() && maxLongitude > coordinate.getLongitude();
    }

    /**
     * Decorate the annotation with a custom view, reusing cached icon views where possible
     *
     * @param mapIcon            The icon (drawable) to use for decoration of the annotation
     * @param annotation         The annotation to decorate
     * @param shouldHighlightPoi Boolean indicating whether or not the POI being decorated is already selected
     */
    @SuppressLint("InflateParams")
    private void decorateAnnotation(MapIcon mapIcon, SKAnnotation annotation, boolean shouldHighlightPoi) {
        // Without resources nothing can be inflated or coloured, so the annotation is left as it
        // is.
        if (getResources() == null) {
            TwLog.w(getClass(), "Resources are null, aborting decoration!");
            return;
        }

        if (mapIcon == null) {
            TwLog.e(getClass(), "Invalid drawable annotation icon aborting decoration!");
            return;
        }

        // Way points get their own icon view, all other icons share one view per icon
        Integer uniqueID = annotation.getUniqueID();
        // Way points are keyed by their own ID because each can take its own background colour
        // from its icon name.
        int iconId = mapIcon == MapIcon.WAY_POINT ? uniqueID : mapIcon.ordinal();

        SKAnnotationView annotationView = new SKAnnotationView();
        View iconView = mIconIdToPoiIconViewMap.get(iconId);
        // The width was measured the first time this icon key was inflated. Its offset is shared
        // by every icon of the same width.
        Integer iconSize = mDrawableIdToIconSizeMap.get(iconId);
        SKScreenPoint offset = null;
        if (iconSize != null) {
            offset = mIconSizeToPoiOffsetMap.get(iconSize);
        }
        // A colour here marks the annotation as a trip item.
        Integer tripColor = mTripItemsToTripColorMap.get(uniqueID);

        // Trip items that are not highlighted always get a new view
        if (iconView == null || tripColor != null && !shouldHighlightPoi) {
            // Inflated without a parent. The SDK receives the view through setView below.
            iconView = getInflater().inflate(R.layout.map_poi_icon, null);
            ImageView background = (ImageView) iconView.findViewById(R.id.map_pin_icon_background_shape);
            ImageView main = (ImageView) iconView.findViewById(R.id.map_pin_icon_main_shape);
            // The background and main layers come from the icon's two drawables and are tinted
            // separately below.
            background.setImageResource(mapIcon.getBackgroundResId());
            main.setImageResource(mapIcon.getIconResId());

            // The intrinsic width of the main drawable is measured once per icon key and reused as
            // the marker size.
            if (iconSize == null) {
                // Read from the drawable, so it is known before the view is ever laid out.
                iconSize = main.getDrawable().getIntrinsicWidth();
                mDrawableIdToIconSizeMap.put(iconId, iconSize);
            }

            // Views without a trip color are cached for reuse
            if (tripColor == null || shouldHighlightPoi) {
                mIconIdToPoiIconViewMap.put(iconId, iconView);
            }
        }

        int backgroundColor;
        // Unhighlighted way points take their background colour from the way point's icon name.
        // Highlighted ones use the icon's highlight colour like everything else.
        if (getAnnotationType(annotation) == AnnotationType.WAY_POINT && !shouldHighlightPoi) {
            backgroundColor = ContextCompat.getColor(getApplicationContext(), getBackgroundColorResIdWayPoint(annotation));
        } else {
            backgroundColor = ContextCompat.getColor(getApplicationContext(), mapIcon.getBackgroundColorResId(shouldHighlightPoi));
        }
        int mainColor;
        // A highlight always uses the icon's own highlight colour, in place of the trip colour.
        if (shouldHighlightPoi || tripColor == null) {
            int mainColorResId = mapIcon.getIconColorResId(shouldHighlightPoi);
            mainColor = ContextCompat.getColor(getApplicationContext(), mainColorResId);
        } else {
            // An unhighlighted trip item takes the trip colour on its main layer.
            mainColor = tripColor;
        }

        updateAnnotationTint(backgroundColor, mainColor, iconView);

        // The reuse identifier combines icon, main colour and background colour. Markers only
        // share a rendered view when all three match.
        annotationView.setReuseIdentifierWithId(mapIcon.name() + ":" + mainColor + ":" + backgroundColor);

        // The offset is shared per icon size and raises the marker by half its width. For example,
        // a 48 px icon gets an offset of (0, 24).
        if (offset == null && iconSize != null) {
            offset = new SKScreenPoint(0, (int) (((float) iconSize) / 2.0f));
            mIconSizeToPoiOffsetMap.put(iconSize, offset);
        }

        // When the view comes from the cache, the same view object can serve several annotations.
        annotationView.setView(iconView);
        annotation.setAnnotationView(annotationView);
        // The offset stays null if the icon width is unknown.
        annotation.setOffset(offset);
    }

    private int getBackgroundColorResIdWayPoint(SKAnnotation annotation) {
        // Unknown way points, and colour names that do not resolve, both fall back to
        // way_point_default.
        MapWayPoint wayPoint = mIdToWayPointMap.get(annotation.getUniqueID());
        return wayPoint != null
                ? ViewHelper.getColorIdByName(getResources(), wayPoint.getIconName(), R.color.way_point_default)
                : R.color.way_point_default;
    }

    /**
     * Updates the tint on a view containing the map pin icon layers
     *
     * @param backgroundTint The new tint of the background layer
     * @param mainTint       The new tint of the main layer
     * @param iconView       The view
     */
    private void updateAnnotationTint(int backgroundTint, int mainTint, View iconView) {
        TwLog.d(getClass(), "currentColors " + backgroundTint + "; main tint: " + mainTint);

        ImageView background = (ImageView) iconView.findViewById(R.id.map_pin_icon_background_shape);
        ImageView main = (ImageView) iconView.findViewById(R.id.map_pin_icon_main_shape);

        // Unset the color filter entirely when the tint is -1
        if (backgroundTint == -1) {
            // -1 is also the int value of opaque white, 0xffffffff, so a white tint clears the
            // filter instead of applying white.
            background.setColorFilter(null);
        } else {
            // setColorFilter(int) applies the colour in SRC_ATOP mode, which replaces the layer's
            // colours but keeps its transparency.
            background.setColorFilter(backgroundTint);
        }

        if (mainTint == -1) {
            main.setColorFilter(null);
        } else {
            main.setColorFilter(mainTint);
        }
    }


    /**
     * Like dropPin, but for the single address-search pin. The search item is kept so that a tap
     * on the pin can report it.
     */
    @Override
    public void showStreetSearchResult(OsmSearchItem searchItem) {
        mCurrentSearchItem = searchItem;

        // Deselect any currently selected items
        updateSelectedItem(null);

        // Remove the previous search result pin
        mMapView.deleteAnnotation(ANNOTATION_ID_UNSAVED_ADDRESS_PIN);

        // And create a new pin at the location of the search result
        final TwAnnotation newSearchResultPin = new TwAnnotation(ANNOTATION_ID_UNSAVED_ADDRESS_PIN);
        // A different icon from the dropped pin, so the two unsaved pins can be told apart.
        MapIcon mapIcon = MapIcon.CUSTOM_PIN_5;

        newSearchResultPin.setLocation(new SKCoordinate(searchItem.getLongitude(), searchItem.getLatitude()));
        decorateAnnotation(mapIcon, newSearchResultPin, true);

        // Unlike dropPin, this pin appears without a drop animation.
        mMapView.addAnnotation(newSearchResultPin, SKAnimationSettings.ANIMATION_NONE);
        mMapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed() || mMapView == null) {
                    return;
                }

                updateSelectedItem(newSearchResultPin);
            }
        }, ANNOTATION_STATE_CHANGE_DELAY);
    }

    private void removePoi(int poiId) {
        // Unlike removeAnnotationWithId, this loop does not stop at a match, so every entry with
        // the ID is removed.
        for (ListIterator<TwAnnotation> poiIterator = mNonTripItems.listIterator(); poiIterator.hasNext(); ) {
            TwAnnotation poi = poiIterator.next();

            if (poi.getUniqueID() == poiId) {
                poiIterator.remove();
                // Removed from both visible sets, so no later diff re-adds it.
                mMapView.deleteAnnotation(poi.getUniqueID());
                mCurrentVisiblePois.remove(poi);
                mPreviousVisiblePois.remove(poi);
                // The icon caches and the trip maps are left as they are.
                mPoiIdToIconMap.remove(poiId);
            }
        }
    }

    @Override
    public void removeAllPOIs() {
        // Only annotations that are currently visible are on the map, so only those need deleting.
        // Hidden POIs are pruned from mNonTripItems below by ID range.
        for (SKAnnotation annotation : mCurrentVisiblePois) {
            mMapView.deleteAnnotation(annotation.getUniqueID());
        }

        mCurrentVisiblePois.clear();
        mPreviousVisiblePois.clear();

        for (ListIterator<TwAnnotation> nonTripItemIterator = mNonTripItems.listIterator(); nonTripItemIterator.hasNext(); ) {
            TwAnnotation annotation = nonTripItemIterator.next();
            AnnotationType annotationType = getAnnotationType(annotation);

            // Only POI-range IDs are dropped. Facilities and way points stay in the list.
            if (annotationType == AnnotationType.POI) {
                nonTripItemIterator.remove();
            }
        }

        // With the icons forgotten, getIconForAnnotation falls back to MapIcon.DEFAULT for any POI
        // object still referenced, such as the selection.
        mPoiIdToIconMap.clear();
    }

    @Override
    public void removeAllTrips() {
        // Only IDs that are in mIdToTripItemsMap are deleted from the map.
        Set<Integer> tripItemIds = mIdToTripItemsMap.keySet();
        for (Integer id : tripItemIds) {
            mMapView.deleteAnnotation(id);
        }

        mIdToTripItemsMap.clear();
        // The counter is reset together with the UUID map. IDs are then reused only after every
        // mapping that pointed at them is gone.
        mLastCustomPinId = 0;

        mTripsMap.clear();
        mTripItemsToTripColorMap.clear();
        // Trip annotations are dropped from the list here. Their map deletion came from the ID
        // loop above.
        mTripItems.clear();
        mPinUuidToAnnotationId.clear();
    }

    @Override
    public void removeAllFacilities() {
        // Only facilities in the visible set are deleted from the map.
        for (SKAnnotation mapFacilityAnnotation : mCurrentVisibleFacilities) {
            mMapView.deleteAnnotation(mapFacilityAnnotation.getUniqueID());
        }

        mCurrentVisibleFacilities.clear();
        mPreviousVisibleFacilities.clear();

        // The facility annotations stay in mNonTripItems. Only the model list and the visible sets
        // are emptied.
        mFacilities.clear();
    }

    /**
     * The extents are reset first, because the removals below do not touch them. The SDK-wide
     * delete then also clears anything left outside the tracked sets, such as unsaved pins and the
     * route label.
     */
    @Override
    public void removeAllMapOverlays() {
        resetMinMaxCoordinates();
        // The removals below update the lists and ID maps. The SDK-wide delete that follows
        // catches anything they miss.
        removeAllPOIs();
        removeAllFacilities();
        removeAllTrips();

        mMapView.deleteAllAnnotationsAndCustomPOIs();
        mMapView.clearAllOverlays();
        // The overlay is cleared, but mLastRealReachSettings is kept, so a later zoom at level 14
        // or above redraws it.
        mMapView.clearRealReachDisplay();

        // Dismissing also notifies listeners with route ID 0.
        dismissCurrentRoute();
    }

    /**
     * The position is always forwarded to the SDK once the map view exists. The range overlay
     * follows the user only while it has no fixed reference and nothing is selected.
     */
    @Override
    public void notifyLocationChanged(Location location) {
        // Stored even before the map view exists, so the overlay and later calls can use it.
        mCurrentUserLocation = location;
        if (mMapView != null) {
            // With a fixed reference or a selection, the overlay stays where it is.
            if (mSelectedItem == null && mRealReachReference == null) {
                updateRealReachDisplay();
            }
            // Reported to the SDK positioner, which the current-position marker enabled in
            // onSurfaceCreated reflects.
            SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(new SKCoordinate(location.getLongitude(), location.getLatitude())));
        }
    }

    @Override
    public void centerOnLocation(Location location, boolean animated) {
        centerOnLocation(location.getLatitude(), location.getLongitude(), animated);
    }

    @Override
    public void centerOnLocation(double latitude, double longitude, boolean animated) {
        SKCoordinate center = new SKCoordinate(longitude, latitude);
        if (animated) {
            // Animated moves take 1000 ms, the same duration as animated zoom and rotation here.
            mMapView.centerMapOnPositionSmooth(center, 1000);
        } else {
            mMapView.centerMapOnPosition(center);
        }
    }

    @Override
    public void notifyHeadingChanged(double newHeading) {
        if (mMapView != null) {
            mMapView.reportNewHeading(newHeading);
        }
    }

    @Override
    public void setZoomLevel(float zoomLevel, boolean animated) {
        if (animated) {
            mMapView.setZoomSmooth(zoomLevel, 1000);
        } else {
            mMapView.setZoom(zoomLevel);
        }
    }

    @Override
    public void setZoomLevel(float zoomLevel, int animationDuration) {
        // A duration of 0 still takes the smooth path. Only negative durations jump straight to
        // the level.
        if (animationDuration >= 0) {
            mMapView.setZoomSmooth(zoomLevel, animationDuration);
        } else {
            setZoomLevel(zoomLevel, false);
        }
    }

    @Override
    public void zoomToSpan(double startLatitude, double endLatitude, double startLongitude, double endLongitude) {
        // SKBoundingBox takes top-left latitude, top-left longitude, bottom-right latitude,
        // bottom-right longitude. End latitude is therefore treated as north and start latitude as
        // south.
        zoomToFitBoundingBox(new SKBoundingBox(endLatitude, startLongitude, startLatitude, endLongitude));
    }

    @Override
    public void zoomToSpan(BoundingBox boundingBox) {
        // Converted with the maximum latitude first, as the SDK box expects.
        zoomToFitBoundingBox(boundingBoxToSkBoundingBox(boundingBox));
    }

    @Override
    public void zoomToSpan(Location topLeft, Location bottomRight) {
        // topLeft gives the north and west edges, and bottomRight gives the south and east edges.
        zoomToFitBoundingBox(
                new SKBoundingBox(topLeft.getLatitude(), topLeft.getLongitude(), bottomRight.getLatitude(),
                        bottomRight.getLongitude()));
    }

    /**
     * Fits the extent of every item added since the last reset. Before any item is added, the box
     * still holds the ±Double.MAX_VALUE start values.
     */
    @Override
    public void zoomToFitCurrentItems() {
        // The argument order is north, west, south, east.
        SKBoundingBox boundingBox = new SKBoundingBox(mMaxLatitude, mMinLongitude, mMinLatitude, mMaxLongitude);

        TwLog.d(getClass(), "Max lat=" + mMaxLatitude + "\nMin lng=" + mMinLongitude + "\nMin lat=" + mMinLatitude
                + "\nMax lng=" + mMaxLongitude);

        // The padding of 32 is treated as dp here and converted to pixels.
        zoomToFitBoundingBox(boundingBox, ZOOM_TO_FIT_PADDING_X, ZOOM_TO_FIT_PADDING_Y, true);
    }

    @Override
    public void zoomToFit(Location... fitNodes) {
        // The default padding of 32 is used as raw pixels here, because this path does not convert
        // it.
        zoomToFit(ZOOM_TO_FIT_PADDING_X, ZOOM_TO_FIT_PADDING_Y, fitNodes);
    }

    /**
     * An empty fitNodes array leaves the extremes at ±Double.MAX_VALUE. Here the padding is passed
     * to the map as raw pixels, with no dp conversion.
     */
    @Override
    public void zoomToFit(int paddingXPixels, int paddingYPixels, Location... fitNodes) {
        double minLatitude = Double.MAX_VALUE;
        double maxLatitude = -Double.MAX_VALUE;
        double minLongitude = Double.MAX_VALUE;
        double maxLongitude = -Double.MAX_VALUE;

        double currentLatitude;
        double currentLongitude;
        // For nodes at (10, 30) and (12, 28), the box becomes north 12, west 28, south 10, east
        // 30.
        for (Location location : fitNodes) {
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();
            minLatitude = Math.min(minLatitude, currentLatitude);
            maxLatitude = Math.max(maxLatitude, currentLatitude);
            minLongitude = Math.min(minLongitude, currentLongitude);
            maxLongitude = Math.max(maxLongitude, currentLongitude);
        }

        final SKBoundingBox skScreenBoundingBox = new SKBoundingBox(maxLatitude, minLongitude, minLatitude, maxLongitude);
        zoomToFitBoundingBox(skScreenBoundingBox, paddingXPixels, paddingYPixels, false);
    }

    @Override
    public BoundingBox getCurrentBoundingBox() {
        // Converted so callers get the app's BoundingBox type rather than the SDK's.
        return skBoundingBoxToBoundingBox(mMapView.getBoundingBoxForRegion(mMapView.getCurrentMapRegion()));
    }

    /**
     * BoundingBox stores minimums and maximums. The SDK box wants north-west then south-east, so
     * maximum latitude goes first.
     */
    private SKBoundingBox boundingBoxToSkBoundingBox(BoundingBox boundingBox) {
        // The bottom-right corner takes the minimum latitude and the maximum longitude.
        return new SKBoundingBox(boundingBox.getMaximumLatitude(), boundingBox.getMinimumLongitude(), boundingBox.getMinimumLatitude(), boundingBox.getMaximumLongitude());
    }

    private BoundingBox skBoundingBoxToBoundingBox(SKBoundingBox skBoundingBox) {
        // Passes south, north, west, east in that order, the reverse of
        // boundingBoxToSkBoundingBox.
        return new BoundingBox(skBoundingBox.getBottomRightLatitude(), skBoundingBox.getTopLeftLatitude(), skBoundingBox.getTopLeftLongitude(), skBoundingBox.getBottomRightLongitude());
    }

    private void zoomToFitBoundingBox(SKBoundingBox skScreenBoundingBox) {
        zoomToFitBoundingBox(skScreenBoundingBox, ZOOM_TO_FIT_PADDING_X, ZOOM_TO_FIT_PADDING_Y, true);
    }

    /**
     * When the flag is true, the padding is taken as dp and converted to pixels for the current
     * density. For example, 32 dp becomes 64 px at density 2.0.
     */
    private void zoomToFitBoundingBox(SKBoundingBox skScreenBoundingBox, int paddingXPixels, int paddingYPixels, boolean convertPaddingToPixels) {
        int xPadding;
        int yPadding;
        if (convertPaddingToPixels) {
            // The cast truncates, so 33 dp at density 1.5 is 49.5 and becomes 49 px.
            xPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingXPixels, getResources().getDisplayMetrics());
        } else {
            xPadding = paddingXPixels;
        }

        if (convertPaddingToPixels) {
            yPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingYPixels, getResources().getDisplayMetrics());
        } else {
            yPadding = paddingYPixels;
        }

        // The map fits the box inside these margins.
        mMapView.fitBoundingBox(skScreenBoundingBox, xPadding, yPadding);
    }

    @Override
    public float getCurrentMaxZoomLevel() {
        // Always the fixed absolute maximum of 19, since setCurrentMaxZoomLevel changes nothing.
        return getAbsoluteMaxZoomLevel();
    }

    @Override
    public float getMinimumZoomLevelForMarkerVisibility() {
        return MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY;
    }

    @Override
    public boolean isCurrentZoomLevelWithinMarkerVisibilityThreshold() {
        // Inclusive, so exactly zoom 4 counts as visible, matching the markers' minimum zoom.
        return mMapView.getZoomLevel() >= MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY;
    }

    @Override
    public float getCurrentZoomLevel() {
        return mMapView.getZoomLevel();
    }

    @Override
    public void setCurrentMaxZoomLevel(float currentMaxZoomLevel) {
        // Ignored; the maximum zoom level is fixed
    }

    @Override
    public float getAbsoluteMaxZoomLevel() {
        return 19.0f;
    }

    @Override
    public float getAbsoluteMinimumZoomLevel() {
        return 1.0f;
    }

    /**
     * Hiding clears every annotation and overlay from the map, but keeps all model state. Showing
     * re-adds tracks every time, and re-adds markers only on an invisible-to-visible change, so
     * markers are not added twice.
     */
    @Override
    public void showMarkers(boolean visible) {
        if (visible) {
            // Added on every visible call, because hiding removed all overlays.
            for (SKPolyline polyline : mTrackIdToLineMap.values()) {
                mMapView.addPolyline(polyline);
            }

            // Only re-add POIs and facilities if we're going from invisible to visible
            // If both are visible, they are already on the map
            if (!mAreMarkersVisible) {
                // The visible sets survived hiding, so their markers are restored as they were.
                for (SKAnnotation annotation : mCurrentVisiblePois) {
                    mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                }

                for (SKAnnotation annotation : mCurrentVisibleFacilities) {
                    mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                }

                // Way points are in no visible set, so they are restored from the list by their ID
                // range.
                for (TwAnnotation annotation : mNonTripItems) {
                    AnnotationType annotationType = getAnnotationType(annotation);

                    if (annotationType == AnnotationType.WAY_POINT) {
                        mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    }
                }

                // All trip items are restored, because trip items are always shown.
                for (TwAnnotation annotation : mTripItems) {
                    mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                }
            }
        } else {
            // Clears every annotation, including the route label and the unsaved pins.
            mMapView.deleteAllAnnotationsAndCustomPOIs();
            mMapView.clearAllOverlays();
        }

        // The selected marker stays on the map even while markers are hidden, and is brought to
        // the front after the delay.
        if (mSelectedItem != null) {
            if (!visible) {
                mMapView.addAnnotation(mSelectedItem, SKAnimationSettings.ANIMATION_NONE);
            }

            // Runs in both directions, so the selection ends up above whatever was just added.
            mMapView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed() || mMapView == null || mSelectedItem == null) {
                        return;
                    }

                    mMapView.bringToFrontAnnotationWithID(mSelectedItem.getUniqueID());
                }
            }, ANNOTATION_STATE_CHANGE_DELAY);
        }

        // Recorded last, because the re-adding above depends on the previous value.
        mAreMarkersVisible = visible;
    }

    @Override
    public boolean areMarkersVisible() {
        return mAreMarkersVisible;
    }

    @Override
    public Point getScreenPointForLocation(Location location) {
        return getScreenPointForLocation(location.getLatitude(), location.getLongitude());
    }

    @Override
    public Point getScreenPointForLocation(double lat, double lon) {
        Point screenPoint = new Point();
        SKScreenPoint skScreenPoint = mMapView.coordinateToPoint(new SKCoordinate(lon, lat));

        // Screen coordinates are truncated to whole pixels.
        screenPoint.x = (int) skScreenPoint.getX();
        screenPoint.y = (int) skScreenPoint.getY();
        return screenPoint;
    }

    @Override
    public Point getMapCenterScreenPoint() {
        return getScreenPointForLocation(getMapCenterLocation());
    }

    @Override
    public Location getMapCenterLocation() {
        // The provider string only labels this Location object.
        Location centerLocation = new Location("Center Location");
        SKCoordinate mapCenter = mMapView.getMapCenter();
        centerLocation.setLatitude(mapCenter.getLatitude());
        centerLocation.setLongitude(mapCenter.getLongitude());
        return centerLocation;
    }

    @Override
    public void allowNetworkRequests(boolean allow) {
        TwLog.d(getClass(), "allowNetworkRequests(), will refresh map view, thread: " + Thread.currentThread());
        // The connectivity mode is a byte code chosen by the flag. The view is then invalidated on
        // the UI thread so the change takes effect.
        SKMaps.getInstance().setConnectivityMode(allow ? (byte) 1 : (byte) 2);
        runOnUiThread(mRefreshMapViewRunnable);
    }

    @Override
    public boolean supportsMapRotation() {
        return true;
    }

    @Override
    public void enableManualMapRotation(boolean enable) {
        // Needs mMapView from onSurfaceCreated.
        mMapView.getMapSettings().setMapRotationEnabled(enable);
    }

    @Override
    public void rotateMapToNorth(boolean animated) {
        if (animated) {
            mMapView.rotateTheMapToNorthSmooth(1000);
        } else {
            mMapView.rotateTheMapToNorth();
        }
    }

    @Override
    public void rotateMapByAngle(float angle, boolean animated) {
        if (animated) {
            mMapView.rotateMapWithAngleSmooth(angle, 1000);
        } else {
            mMapView.rotateMapWithAngle(angle);
        }
    }

    @Override
    public boolean supportsFollowUser() {
        return true;
    }

    /**
     * Following the user disables panning and anchors zoom on the position. Disabling does the
     * reverse.
     */
    @Override
    public void enableFollowUser(boolean enable) {
        SKMapSettings.SKMapFollowerMode mapFollowerStyle;

        if (enable) {
            mapFollowerStyle = SKMapSettings.SKMapFollowerMode.POSITION_PLUS_HEADING;
        } else {
            mapFollowerStyle = SKMapSettings.SKMapFollowerMode.NONE;
        }

        // Enable/disable appropriate settings
        SKMapSettings mapSettings = mMapView.getMapSettings();
        // Following the user turns panning off, and stopping turns it back on.
        mapSettings.setMapPanningEnabled(!enable);
        mapSettings.setFollowerMode(mapFollowerStyle);
        mapSettings.setZoomWithAnchorEnabled(enable);

        Location lastKnownLocation = LocationManager.getInstance().getLastKnownLocation();
        if (lastKnownLocation != null) {
            // The last known position is set as the map's current position whenever following
            // changes. Nothing is set when no position is known.
            mMapView.setPositionAsCurrent(new SKCoordinate(lastKnownLocation.getLongitude(), lastKnownLocation.getLatitude()), 1.0f, false);
        }
    }

    @Override
    public boolean supportsMapScaleIndicator() {
        return true;
    }

    @Override
    public void enableMapScaleIndicator(boolean enable) {
        if (enable) {
            // Both the holder flag and the view's visibility are switched, in both directions.
            mSkMapViewHolder.setScaleViewEnabled(true);
            mMapScaleView.setVisibility(View.VISIBLE);
            mMapScaleView.invalidate();

            // The unit is set again from getDistanceUnit whenever the bar is shown.
            mMapScaleView.setDistanceUnit(distanceUnitToSKDistanceUnitType(getDistanceUnit()));
        } else {
            mSkMapViewHolder.setScaleViewEnabled(false);
            mMapScaleView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSetDistanceUnit(DistanceUnit distanceUnit) {
        // Needs mMapScaleView, which onDisplayMap sets.
        mMapScaleView.setDistanceUnit(distanceUnitToSKDistanceUnitType(distanceUnit));
    }

    /**
     * Any unit other than miles falls back to kilometres.
     */
    private final SKMaps.SKDistanceUnitType distanceUnitToSKDistanceUnitType(DistanceUnit distanceUnit) {
        SKMaps.SKDistanceUnitType skDistanceUnitType;

        switch (distanceUnit) {
            case KILOMETERS:
                skDistanceUnitType = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS;
                break;

            case MILES:
                skDistanceUnitType = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_MILES_FEET;
                break;

            default:
                skDistanceUnitType = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS;
        }

        return skDistanceUnitType;
    }

    /**
     * Downloads a guide's offline map. It fetches the blueprint, installs the versioned meta
     * archive once per version, then writes each component to the temporary directory. It returns
     * false on any failure or cancellation, after sending the matching progress message where one
     * applies.
     */
    @Override
    public boolean onDownloadOfflineMap(Guide guide, Handler guideServiceMessageProxy) {
        UserSharedPreferences userSharedPreferences = new UserSharedPreferences(getApplicationContext());

        // The blueprint is requested for the pending map entry's location, in the app language.
        SkobblerMapBlueprintRequest request = new SkobblerMapBlueprintRequest(getApplicationContext(), LanguageManager.getInstance()
                .getAppLanguage(), guide.getPendingMapEntry()
                .getLocationId());

        // Get the parameters from resources and shared preferences
        request.addQueryParams("map_provider_id", MapProviderFactory.MapProviderName.ZENTATEC.getId());
        // The version sent comes from a string resource. onInstallOfflineMap stores the same
        // string on the entry.
        request.addQueryParams("map_version", getString(R.string.zentatec_max_version));

        // The response is used right away, so the network call blocks this method until it
        // completes.
        SkobblerMapBlueprintResponse mapBlueprintResponse = getNetworkManager().execute(request);

        // A failed blueprint request returns false without any progress message.
        if (mapBlueprintResponse == null || !mapBlueprintResponse.isApiStatusOK()) {
            TwLog.d(getClass(), "Null response!");
            return false;
        }

        SkobblerMapBlueprint mapBlueprint = mapBlueprintResponse.getMapBlueprint();
        // The component URLs listed here are downloaded one by one below.
        List<String> mapFileUrls = mapBlueprint.getMapFileUrls();

        String versionedMetaIdentifier = mapBlueprint.getMetaVersionString();
        // The meta archive is downloaded only if this version has not been recorded as installed.
        // The flag is set only after extraction succeeds.
        if (!userSharedPreferences.isSkobblerMetaDownloaded(versionedMetaIdentifier)) {
            SkobblerMapComponentRequest mapComponentRequest;
            try {
                mapComponentRequest = new SkobblerMapComponentRequest(mapBlueprint.getMetaUrl());
            } catch (MalformedURLException e) {
                // A malformed meta URL throws instead of returning false.
                throw new IllegalStateException("Could not create meta request!", e);
            }

            SkobblerMapComponentResponse mapComponentResponse = getNetworkManager().execute(mapComponentRequest);

            // If the meta request fails, the method goes on to the components without marking this
            // meta version as installed.
            if (mapComponentResponse != null && !mapComponentResponse.requestFailed()) {
                final File metaDir = new File(mMapResourcesDirectory, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1 + File.separator + versionedMetaIdentifier
                        + File.separator + DIRECTORY_NAME_META);

                try {
                    // The version string becomes part of a path. It must resolve inside the
                    // resources directory, so values like ".." cannot place files elsewhere.
                    if (!isInsideDirectory(mMapResourcesDirectory, metaDir)) {
                        throw new IOException("Invalid meta version: " + versionedMetaIdentifier);
                    }

                    // mkdirs is tried only when the directory is missing, because it returns false
                    // for one that already exists.
                    if (!metaDir.exists()) {
                        if (!metaDir.mkdirs()) {
                            throw new IllegalStateException("Could not create meta directory!");
                        }
                    }

                    // installing meta data
                    StorageHelper.tarExtract(mapComponentResponse.getStream(), metaDir, mapComponentResponse.getContentLength(), guideServiceMessageProxy,
                            Garsavex.MESSAGE_MAP_META_DOWNLOAD_PROGRESS, guide, new StorageHelper.FileRenamer() {
                                @Override
                                public String doRename(String fileName) throws IllegalStateException {
                                    // Checked for every archive entry, so a cancellation stops the
                                    // extraction partway through.
                                    if (isMapInstallCancelled()) {
                                        throw new IllegalStateException("Map install cancelled!");
                                    }
                                    try {
                                        // Every archive entry must resolve inside the meta
                                        // directory. An entry that escapes it aborts the
                                        // extraction with IllegalArgumentException, which is
                                        // reported as an install error.
                                        if (!isInsideDirectory(metaDir, new File(metaDir, fileName))) {
                                            throw new IllegalArgumentException("Invalid archive entry: " + fileName);
                                        }
                                    } catch (IOException e) {
                                        throw new IllegalArgumentException("Invalid archive entry: " + fileName, e);
                                    }
                                    // Entry names are kept unchanged. The renamer serves only as a
                                    // per-entry check.
                                    return fileName;
                                }
                            });

                    // Recorded only after extraction returned normally, so a failed or cancelled
                    // extraction is attempted again on the next download.
                    userSharedPreferences.setSkobblerMetaDownloaded(versionedMetaIdentifier, true);
                } catch (IllegalStateException e) {
                    TwLog.e(getClass(), "Meta download cancelled", e);
                    StorageHelper.sendProgressMessage(guideServiceMessageProxy, Garsavex.MESSAGE_OPERATION_CANCELED, 100L, 100L, guide);
                    return false;
                } catch (Exception e) {
                    // Any other exception, such as the IOException for a bad version or the
                    // IllegalArgumentException for an escaping entry, is reported as a failed
                    // download.
                    TwLog.e(getClass(), "Meta download failed", e);
                    // error installing map
                    StorageHelper.sendProgressMessage(guideServiceMessageProxy, Garsavex.MESSAGE_MAP_DOWNLOAD_FAILED, 100L, 100L, guide);
                    return false;
                }
            }
        }

        // First send a message with the number of components to initialize the progress bar
        Message message = guideServiceMessageProxy.obtainMessage(Garsavex.MESSAGE_MAP_FILES_COUNT);
        // The count includes an overview component that may be skipped below.
        message.arg1 = mapFileUrls.size();
        // handleMessage is called directly, so the count reaches the handler synchronously on this
        // thread instead of being queued.
        guideServiceMessageProxy.handleMessage(message);

        for (String mapFileUrl : mapFileUrls) {
            // The name keeps the leading slash, so a URL ending in "/a.skm" gives "/a.skm". new
            // File(directory, name) still places such a name inside the directory.
            String fileName = mapFileUrl.substring(mapFileUrl.lastIndexOf("/"), mapFileUrl.length());
            // Progress message type depends on the kind of map component
            int messageType = 0;
            // "ngi.dat" must be tested before "ngi", because every name containing the first also
            // contains the second.
            if (fileName.contains(MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_2)) {
                messageType = Garsavex.MESSAGE_MAP_NAVIGATION_INDEX_DOWNLOAD_PROGRESS_2;
            } else if (fileName.contains(MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_1)) {
                messageType = Garsavex.MESSAGE_MAP_NAVIGATION_INDEX_DOWNLOAD_PROGRESS_1;
            } else if (fileName.contains(MAP_COMPONENT_IDENTIFIER_OVERVIEW)) {
                // For a non-city guide, the overview component is installed only if all stored map
                // entries belong to this guide's own location. If any entry is for another
                // location, the overview is skipped.
                if (guide.getCategorySubId() != LocationType.CITY.getId()) {
                    List<LocationMapEntry> locationMapEntries = new ArrayList<>();
                    try {
                        // A database error leaves the list empty, which passes the check below, so
                        // the overview is installed.
                        locationMapEntries = DBHelperFactory.getHelper().getGuideDao().getGuideMapEntries(getApplicationContext(), guide.getLocationId());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    boolean shouldInstall = true;
                    for (LocationMapEntry locationMapEntry : locationMapEntries) {
                        if (locationMapEntry.getLocationId() != guide.getLocationId()) {
                            shouldInstall = false;
                            break;
                        }
                    }

                    if (shouldInstall) {
                        messageType = Garsavex.MESSAGE_MAP_COUNTRY_OVERVIEW_DOWNLOAD_PROGRESS;
                    } else {
                        // Skips only this component. The remaining files are still downloaded.
                        continue;
                    }
                } else {
                    // City guides always install the overview.
                    messageType = Garsavex.MESSAGE_MAP_COUNTRY_OVERVIEW_DOWNLOAD_PROGRESS;
                }
            } else if (fileName.contains(MAP_COMPONENT_IDENTIFIER_MAIN_PACKAGE)) {
                messageType = Garsavex.MESSAGE_MAP_MAIN_PACKAGE_DOWNLOAD_PROGRESS;
            } else if (fileName.contains(MAP_COMPONENT_IDENTIFIER_TEXTURES)) {
                messageType = Garsavex.MESSAGE_MAP_TEXTURES_DOWNLOAD_PROGRESS;
            }

            // A file that matches no identifier keeps messageType 0 and is still downloaded.
            SkobblerMapComponentRequest mapComponentRequest;
            try {
                // A malformed component URL throws instead of returning false.
                mapComponentRequest = new SkobblerMapComponentRequest(mapFileUrl);
            } catch (MalformedURLException e) {
                throw new IllegalStateException("Could not create component request!", e);
            }

            SkobblerMapComponentResponse mapComponentResponse = getNetworkManager().execute(mapComponentRequest);

            // A failed component request returns false without sending a failure message. Files
            // already written stay in the temporary directory.
            if (mapComponentResponse == null || mapComponentResponse.requestFailed()) {
                return false;
            }

            // Every component lands in the temporary directory, which onInstallOfflineMap reads
            // later.
            File destinationFile = new File(mTemporaryDirectory, fileName);

            // The kill switch throws IllegalStateException when the install is cancelled, and that
            // exception is caught separately below.
            try {
                StorageHelper.writeInputStreamToFile(mapComponentResponse.getStream(), destinationFile, mapComponentResponse.getContentLength(),
                        guideServiceMessageProxy, messageType, guide, new SkobblerMapComponentDownloadKillSwitch());
            } catch (IOException e) {
                TwLog.e(getClass(), "Failed saving map component to disk", e);
                StorageHelper.sendProgressMessage(guideServiceMessageProxy, Garsavex.MESSAGE_MAP_DOWNLOAD_FAILED, 100L, 100L, guide);
                return false;
            } catch (IllegalStateException e) {
                TwLog.e(getClass(), "Map install cancelled", e);
                StorageHelper.sendProgressMessage(guideServiceMessageProxy, Garsavex.MESSAGE_OPERATION_CANCELED, 100L, 100L, guide);
                return false;
            }
        }

        return true;
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved first. Appending the
     * separator stops a sibling such as "meta2" from matching the prefix "meta".
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // For a base of /r/meta, /r/meta/a passes, /r/meta/../z resolves to /r/z and fails, and
        // /r/meta2 fails.
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    /**
     * Registers every downloaded file in the temporary directory as an offline package, named by
     * the file name without its extension. Names are deduplicated through the set. Cancellation is
     * checked before each step. Only the status of the last package is logged.
     */
    @Override
    public boolean onInstallOfflineMap(Guide guide) {
        if (isMapInstallCancelled()) {
            return false;
        }

        // Only names are listed. Packages are registered by directory path plus base name.
        String[] packageFiles = mTemporaryDirectory.list();
        Set<String> packages = new HashSet<>();
        SKPackageManager packageManager = SKPackageManager.getInstance();
        String fileName;
        for (String packageFile : packageFiles) {
            if (isMapInstallCancelled()) {
                return false;
            }

            // A file name with no "." makes lastIndexOf return -1, and substring throws.
            fileName = packageFile.substring(0, packageFile.lastIndexOf("."));
            // For example, "a.skm" and "a.ngi" both give "a", so package "a" is added only once.
            packages.add(fileName);
        }

        int status = 0;
        for (String pack : packages) {
            if (!isMapInstallCancelled()) {
                status = packageManager.addOfflinePackage(mTemporaryDirectory.getPath(), pack);
            } else {
                return false;
            }
        }

        TwLog.v(getClass(), "Status: " + status);

        LocationMapEntry mapEntry = guide.getPendingMapEntry();
        // The entry records the same version string that was sent with the blueprint request.
        mapEntry.setVersion(getString(R.string.zentatec_max_version));
        // Subtracts the default time zone offset from the current epoch time before storing it as
        // the last-updated time.
        long timeInMillis = System.currentTimeMillis();
        // For example, with an offset of +2 hours (7200000 ms), the stored time is two hours
        // before the current epoch time.
        timeInMillis -= TimeZone.getDefault().getOffset(timeInMillis);
        mapEntry.setLastUpdated(timeInMillis);

        try {
            // Inserted as a new row. A database error returns false even though the packages were
            // already added.
            DBHelperFactory.getHelper().getLocationMapEntryDao().create(mapEntry);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Deletes the package named by the pending entry's location ID, then its database row. For a
     * non-city guide whose entry is not the guide's own location, the shared overview package is
     * deleted as well, but only when no other location's entry remains.
     */
    @Override
    protected boolean onRemoveOfflineMap(Guide guide, Handler guideServiceMessageProxy) {
        int locationMapEntryId = guide.getPendingMapEntry().getLocationId();

        SKPackageManager packageManager = SKPackageManager.getInstance();
        // Package names are the location ID as text.
        boolean deletedMapEntry = packageManager.deleteOfflinePackage(String.valueOf(locationMapEntryId));

        if (deletedMapEntry) {
            try {
                // The row is deleted only when the package deletion succeeded, so a failed package
                // delete keeps the database entry.
                DBHelperFactory.getHelper().getLocationMapEntryDao().deleteById(locationMapEntryId);
            } catch (SQLException e) {
                deletedMapEntry = false;
                TwLog.e(getClass(), "Failed to delete map entry!", e);
            }
        }

        if (!deletedMapEntry) {
            return false;
        }

        // City guides, and entries for the guide's own location, never touch the overview package.
        if ((guide.getCategorySubId() != LocationType.CITY.getId()) && locationMapEntryId != guide.getLocationId()) {
            List<LocationMapEntry> locationMapEntries = new ArrayList<>();
            try {
                // A database error leaves the list empty, so the overview is deleted.
                locationMapEntries = DBHelperFactory.getHelper().getGuideDao().getGuideMapEntries(getApplicationContext(), guide.getGuideId());
            } catch (SQLException e) {
                e.printStackTrace();
            }

            boolean shouldDeleteOverview = true;
            for (LocationMapEntry locationMapEntry : locationMapEntries) {
                if (locationMapEntry.getLocationId() != guide.getLocationId()) {
                    shouldDeleteOverview = false;
                    break;
                }
            }

            if (shouldDeleteOverview) {
                // The overview package is named "<location ID>-overview", and its result becomes
                // the return value.
                deletedMapEntry = packageManager.deleteOfflinePackage(String.valueOf(guide.getLocationId()) + "-" + MAP_COMPONENT_IDENTIFIER_OVERVIEW);
            }
        }

        return deletedMapEntry;
    }

    /**
     * Deletes everything under the root, then recreates the empty directory tree the provider
     * expects.
     */
    @Override
    protected void onDeleteAllMapData() {
        StorageHelper.purgeDirectory(mRootDir);
        createDirectories();
    }

    /**
     * The surface view exists only once this callback fires. Until then mMapView is null, and most
     * methods that use it must not be called.
     */
    @Override
    public void onSurfaceCreated(SKMapViewHolder skMapViewHolder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, and the view comes from the stored holder.
                mMapView = mSkMapViewHolder.getMapSurfaceView();
                // Registered here because this is the first point at which mMapView exists.
                mMapView.setRealReachListener(SkobblerMapProvider.this);

                // Hides the container's background view once the map surface is available.
                getMapContainer().findViewById(R.id.MapActivity_ZentatecMapBackground).setVisibility(View.GONE);

                SKMapSettings skMapSettings = mMapView.getMapSettings();
                skMapSettings.setCityPoisShown(true);
                skMapSettings.setGeneratedPoisShown(true);
                skMapSettings.setImportantPoisShown(true);
                skMapSettings.setCurrentPositionShown(true);
                // Follow mode and anchored zoom start off, and enableFollowUser switches both.
                skMapSettings.setFollowerMode(SKMapSettings.SKMapFollowerMode.NONE);
                skMapSettings.setZoomWithAnchorEnabled(false);
                skMapSettings.setOrientationIndicatorType(SKMapSurfaceView.SKOrientationIndicatorType.CUSTOM_IMAGE);

                SKMapInternationalizationSettings internationalisationSettings = new SKMapInternationalizationSettings();
                internationalisationSettings.setPrimaryLanguage(getSklanguage());
                internationalisationSettings.setFallbackLanguage(SKMaps.SKLanguage.LANGUAGE_EN);
                // Labels show the local name first and the international name second. Names fall
                // back to English and to transliteration.
                internationalisationSettings.setShowBothLabels(true);
                internationalisationSettings.setBackupTranslit(true);
                internationalisationSettings.setFirstLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_LOCAL);
                internationalisationSettings.setSecondLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_INTL);
                skMapSettings.setMapInternationalizationSettings(internationalisationSettings);

                Location lastKnownLocation = LocationManager.getInstance().getLastKnownLocation();
                if (lastKnownLocation != null) {
                    // Seeding the location lets a reachable-area range be drawn before the first
                    // location update arrives.
                    mCurrentUserLocation = lastKnownLocation;
                    SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(new SKCoordinate(lastKnownLocation.getLongitude(), lastKnownLocation
                            .getLatitude())));
                }

                // Marked as created last, after the settings and the position are applied.
                setMapViewCreated(true);
            }
        });
    }

    private synchronized void setAnimating(boolean animating) {
        mAnimating = animating;
    }

    /**
     * Map labels use the app language when it is German, Spanish, French or Italian, and English
     * otherwise.
     */
    private SKMaps.SKLanguage getSklanguage() {
        SKMaps.SKLanguage skLanguage;
        switch (LanguageManager.getInstance().getAppLanguage()) {
            case de:
                skLanguage = SKMaps.SKLanguage.LANGUAGE_DE;
                break;
            case es:
                skLanguage = SKMaps.SKLanguage.LANGUAGE_ES;
                break;
            case fr:
                skLanguage = SKMaps.SKLanguage.LANGUAGE_FR;
                break;
            case it:
                skLanguage = SKMaps.SKLanguage.LANGUAGE_IT;
                break;
            default:
                skLanguage = SKMaps.SKLanguage.LANGUAGE_EN;
        }
        return skLanguage;
    }

    @Override
    public void onActionPan() {
        if (mMapView != null) {
            // The box is captured before posting, so listeners see the region as it was at the
            // time of the pan.
            runOnUiThread(new NotifyScrollEvent(getCurrentBoundingBox()));
        }
    }

    /**
     * The zoom event is posted with values captured now, so listeners see the state at the time of
     * the gesture.
     */
    @Override
    public void onActionZoom() {
        runOnUiThread(new NotifyZoomEvent(mMapView.getZoomLevel(), getCurrentBoundingBox()));

        // The reachable-area overlay is only shown at zoom 14 or above. Zooming in re-displays it
        // from the last settings. Zooming out below 14 clears it, which keeps
        // mLastRealReachSettings for later.
        if (mLastRealReachSettings != null) {
            // Only reached when an overlay was drawn earlier and not turned off since.
            SKBoundingBox boundingBox = mMapView.getRealReachBoundingBox();
            // A bounding box whose corners coincide, or a null box, counts as nothing being
            // displayed.
            boolean isCurrentlyDisplaying = boundingBox != null &&
                    (boundingBox.getBottomRightLatitude() != boundingBox.getTopLeftLatitude() ||
                            boundingBox.getBottomRightLongitude() != boundingBox.getTopLeftLongitude());
            float currentZoomLevel = mMapView.getZoomLevel();

            // For example, zooming from 12 to 15 with the overlay cleared draws it again, and
            // zooming from 15 to 13 clears it.
            if (currentZoomLevel >= MINIMUM_ZOOM_LEVEL_REAL_REACH && !isCurrentlyDisplaying) {
                // A redraw triggered by zoom clears the fit flag that updateRealReachDisplay set.
                mShouldFitRealReachBoundingBox = false;
                mMapView.displayRealReachWithSettings(mLastRealReachSettings);
            } else if (currentZoomLevel < MINIMUM_ZOOM_LEVEL_REAL_REACH && isCurrentlyDisplaying) {
                mMapView.clearRealReachDisplay();
            }
        }
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion) {
        // The start and end callbacks bracket region changes, so isAnimating is true in between.
        setAnimating(true);
    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {
        setAnimating(false);
    }

    @Override
    public void onRotateMap() {
    }

    @Override
    public void onInternetConnectionNeeded() {
    }

    /**
     * SDK initialization needs the unpacked resources, so it runs only after preparation, and on
     * the UI thread. The success flag is not checked here.
     */
    @Override
    public void onMapTexturesPrepared(boolean success) {
        // This callback comes from the texture preparation thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SKMaps skMaps = SKMaps.getInstance();
                // The API key comes from a string resource and is set before initialization.
                skMaps.setApiKey(getApplicationContext().getString(R.string.skmaps_api_key));
                // The day style is read from the unpacked resources.
                SKMapViewStyle dayStyle = new SKMapViewStyle(mMapResourcesDirectory.getPath() + File.separator + DIRECTORY_NAME_MAP_DAY_STYLE,
                        FILE_NAME_MAP_DAY_STYLE);
                SKMapsInitSettings skMapSettings = new SKMapsInitSettings();
                // Points the SDK at the unpacked resources.
                skMapSettings.setMapResourcesPaths(mMapResourcesDirectory.getPath(), dayStyle);
                // Core dumps go to the logs directory.
                skMapSettings.setCoreDumpPath(mLogsDirectory.getPath());
                skMaps.initializeSKMaps(getApplicationContext(), skMapSettings);
                SKLogging.enableLogs(true);
                // Marked initialized only after the SDK is up, because setInitialized queries the
                // package manager.
                setInitialized();
            }
        });
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {
    }

    @Override
    public void onDoubleTap(SKScreenPoint skScreenPoint) {
    }

    @Override
    public void onSingleTap(SKScreenPoint skScreenPoint) {
        // Converted to map coordinates for the listener.
        SKCoordinate coordinates = mMapView.pointToCoordinate(skScreenPoint);
        // When the listener returns true, the current selection is cleared, which also deletes an
        // unsaved pin.
        if (notifyListenerMapTapped(coordinates.getLatitude(), coordinates.getLongitude(), skScreenPoint.getX(), skScreenPoint.getY())) {
            updateSelectedItem(null);
        }
    }

    @Override
    public void onLongPress(SKScreenPoint skScreenPoint) {
        // Long presses report the position only and never change the selection.
        SKCoordinate coordinates = mMapView.pointToCoordinate(skScreenPoint);
        notifyListenerMapLongPressed(coordinates.getLatitude(), coordinates.getLongitude(), skScreenPoint.getX(), skScreenPoint.getY());
    }

    @Override
    public void onMapActionDown(SKScreenPoint skScreenPoint) {
    }

    @Override
    public void onMapActionUp(SKScreenPoint skScreenPoint) {
    }

    @Override
    public void onMapPOISelected(SKMapPOI skMapPOI) {
    }

    @Override
    public void onPOIClusterSelected(SKPOICluster skPoiCluster) {
    }

    /**
     * Called when a marker is tapped, or through selectAnnotation. Unsaved pins and the route
     * label are handled first, by exact ID. Everything else is dispatched by ID range. The
     * listener's return value decides whether the marker becomes the selection. Selection is
     * applied after a short delay, and only if the map still exists by then.
     */
    @Override
    public void onAnnotationSelected(final SKAnnotation annotation) {
        int uniqueId = annotation.getUniqueID();
        // Computed once, for whichever listener is notified below.
        SKScreenPoint screenPoint = mMapView.coordinateToPoint(annotation.getLocation());

        // With no stored search item, the address pin skips this branch and reaches the switch as
        // UNSAVED_ADDRESS_PIN. There it notifies nobody but is still selected after the delay.
        if (uniqueId == ANNOTATION_ID_UNSAVED_ADDRESS_PIN && mCurrentSearchItem != null) {
            notifyListenerOsmSearchItemTapped(mCurrentSearchItem, mCurrentSearchItem.getLatitude(), mCurrentSearchItem.getLongitude(), screenPoint.getX(), screenPoint.getY());
        } else if (uniqueId == ANNOTATION_ID_UNSAVED_DROPPED_PIN) {
            // The first three branches never schedule a selection change.
            notifyListenerDroppedPinTapped(annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(), screenPoint.getX(), screenPoint.getY());
        } else if (mRouteTimeAnnotation != null && mRouteTimeAnnotation == annotation) {
            // Compared by reference, so only the current label object dismisses the route.
            dismissCurrentRoute();
        } else {
            boolean shouldMarkAnnotationAsSelected = true;

            AnnotationType annotationType = getAnnotationType(annotation);
            switch (annotationType) {
                case POI:
                    // A selected POI or facility is added to the current visible set when it is
                    // not already there. Later visibility updates then treat it as visible and do
                    // not delete it.
                    if (!mCurrentVisiblePois.contains(annotation)) {
                        mCurrentVisiblePois.add(annotation);
                        mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    }

                    // A POI ID can also be a trip item, since trip POIs reuse the raw location ID.
                    // In that case the tap is reported as a trip item rather than a plain POI.
                    PlaceListItem placeListItem = mIdToTripItemsMap.get(annotation.getUniqueID());
                    if (placeListItem != null) {
                        shouldMarkAnnotationAsSelected = notifyListenerTripItemTapped(placeListItem,
                                getTripFromAnnotation(annotation), annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(),
                                screenPoint.getX(), screenPoint.getY());
                    } else {
                        shouldMarkAnnotationAsSelected = notifyListenerPoiTapped(uniqueId, annotation.getLocation().getLatitude(), annotation.getLocation()
                                .getLongitude(), screenPoint.getX(), screenPoint.getY());
                    }
                    break;
                case WAY_POINT:
                    // Null if the way points were replaced after this marker was drawn. The
                    // listener is still called.
                    MapWayPoint wayPoint = mIdToWayPointMap.get(uniqueId);
                    shouldMarkAnnotationAsSelected = notifyListenerWayPointTapped(wayPoint, annotation.getLocation().getLatitude(), annotation.getLocation()
                            .getLongitude(), screenPoint.getX(), screenPoint.getY());
                    break;
                case FACILITY:
                    if (!mCurrentVisibleFacilities.contains(annotation)) {
                        mCurrentVisibleFacilities.add(annotation);
                        mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    }

                    // Null, with a warning, when the facility is no longer in mFacilities. The
                    // listener is still called.
                    Facility facility = getFacilityFromAnnotation(annotation);
                    shouldMarkAnnotationAsSelected = notifyListenerFacilityTapped(facility, annotation.getLocation().getLatitude(), annotation
                            .getLocation().getLongitude(), screenPoint.getX(), screenPoint.getY());
                    break;
                case CUSTOM_PIN:
                    // Both models come from the ID maps that showPinFromTrip fills.
                    shouldMarkAnnotationAsSelected = notifyListenerTripItemTapped(getTripItemFromAnnotation(annotation), getTripFromAnnotation(annotation),
                            annotation.getLocation().getLatitude(), annotation
                            .getLocation().getLongitude(), screenPoint.getX(), screenPoint.getY());
                    break;
                default:
                    break;
            }

            if (shouldMarkAnnotationAsSelected) {
                // The delayed task checks for teardown again before selecting.
                mMapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed() || mMapView == null) {
                            return;
                        }

                        updateSelectedItem(annotation);
                    }
                }, ANNOTATION_STATE_CHANGE_DELAY);
            }
        }
    }

    private Facility getFacilityFromAnnotation(SKAnnotation annotation) {
        // Reverses the offset from setFacilities to get back the facility's own ID. Returns null,
        // with a warning, if the facility is no longer in mFacilities.
        int facilityId = annotation.getUniqueID() - OFFSET_ID_FACILITY;
        Facility facility = null;

        Iterator<Facility> iterator = mFacilities.iterator();
        while (iterator.hasNext()) {
            Facility next = iterator.next();

            if (facilityId == next.getId()) {
                facility = next;
                break;
            }
        }

        if (facility == null) {
            TwLog.w(getClass(), "Could not find Facility with ID: " + facilityId);
        }

        return facility;
    }

    private PlaceListItem getTripItemFromAnnotation(SKAnnotation annotation) {
        return mIdToTripItemsMap.get(Integer.valueOf(annotation.getUniqueID()));
    }

    private PlaceList getTripFromAnnotation(SKAnnotation annotation) {
        return mTripsMap.get(Integer.valueOf(annotation.getUniqueID()));
    }

    private Integer getAnnotationIdFromTripItem(PlaceListItem tripItem) {
        // The same linear equals search as removeTripItem. Returns null when the item is not
        // shown.
        Integer id = null;

        Set<Map.Entry<Integer, PlaceListItem>> idToItemEntrySet = mIdToTripItemsMap.entrySet();
        for (Map.Entry<Integer, PlaceListItem> entry : idToItemEntrySet) {
            if (entry.getValue().equals(tripItem)) {
                id = entry.getKey();
                break;
            }
        }

        return id;
    }

    @Override
    public void onCustomPOISelected(SKMapCustomPOI skMapCustomPOI) {
    }

    @Override
    public void onCompassSelected() {
    }

    @Override
    public void onCurrentPositionSelected() {
    }

    @Override
    public void onObjectSelected(int i) {
    }

    @Override
    public void onInternationalisationCalled(int result) {
    }

    @Override
    public void onBoundingBoxImageRendered(int i) {
    }

    @Override
    public void onGLInitializationError(String message) {
        TwLog.e(getClass(), "onGLInitializationError: " + message);
    }

    @Override
    public void onScreenshotReady(Bitmap bitmap) {
    }

    /**
     * Runs when the SDK finishes a route. It replaces any previous time label, then places a new
     * one at the middle route coordinate. The label's annotation ID is the route ID plus
     * 2000000000, which keeps it apart from other markers.
     */
    @Override
    public void onRouteCalculationCompleted(SKRouteInfo skRouteInfo) {
        TwLog.i(getClass(), "Client-side route calculation completed.");

        // A route may finish after teardown, and nothing is touched then.
        if (isDestroyed()) {
            return;
        }

        // Stored before the empty-route check.
        mDisplayedRouteId = skRouteInfo.getRouteID();

        if (mRouteTimeAnnotation != null) {
            mMapView.deleteAnnotation(mRouteTimeAnnotation.getUniqueID());
        }

        if (mRouteTimeLabel != null) {
            // The earlier label view is also removed from the container.
            getMapContainer().removeView(mRouteTimeLabel);
        }

        SKRouteManager routeManager = SKRouteManager.getInstance();
        // Coordinates of the route ID just stored.
        List<SKCoordinate> coordinates = routeManager.getCoordinatesForRoute(mDisplayedRouteId);

        // A route with no coordinates gets no label and no shown-notification. Its ID is still
        // stored.
        if (coordinates.isEmpty()) {
            return;
        }

        // attachToRoot is false, so the view gets the container's layout params but is shown only
        // through the annotation.
        mRouteTimeLabel = getInflater().inflate(R.layout.route_time_label, getMapContainer(), false);
        // The view's ID equals the ID of its annotation.
        mRouteTimeLabel.setId(mDisplayedRouteId + OFFSET_ID_ROUTE_ANNOTATION);
        mRouteTimeAnnotation = new TwAnnotation(mDisplayedRouteId + OFFSET_ID_ROUTE_ANNOTATION);
        // Clears any annotation still using this ID before the new label is added.
        mMapView.deleteAnnotation(mRouteTimeAnnotation.getUniqueID());
        ((TextView) mRouteTimeLabel.findViewById(R.id.RouteTimeLabel)).setText(DecorationHelper.getDurationText(getResources(), skRouteInfo.getEstimatedTime(), true, false));

        // For example, with 7 coordinates this takes index 3. With 6 it takes index 2, the earlier
        // of the two middle points.
        SKCoordinate centerCoordinate = coordinates.get((coordinates.size() - 1) / 2);
        SKAnnotationView skAnnotationView = new SKAnnotationView();
        skAnnotationView.setView(mRouteTimeLabel);

        mRouteTimeAnnotation.setLocation(centerCoordinate);
        mRouteTimeAnnotation.setAnnotationView(skAnnotationView);
        mMapView.addAnnotation(mRouteTimeAnnotation, SKAnimationSettings.ANIMATION_NONE);
        mMapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMapView == null || isDestroyed()) {
                    return;
                }
                // mRouteTimeAnnotation is read when the delay ends, so the label of the newest
                // route is the one brought forward.
                mMapView.bringToFrontAnnotationWithID(mRouteTimeAnnotation.getUniqueID());
            }
        }, ANNOTATION_STATE_CHANGE_DELAY);

        // Listeners hear of the route only once its label is on the map.
        notifyListenerRouteShown(mDisplayedRouteId);
    }

    @Override
    public void onRouteCalculationFailed(SKRoutingErrorCode skRoutingErrorCode) {
        TwLog.w(getClass(), "Route calculation failed!");
        // The error code is not passed on.
        notifyListenerRouteCalculationFailed();
    }

    @Override
    public void onAllRoutesCompleted() {
        TwLog.w(getClass(), "All routes completed.");
    }

    @Override
    public void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer skRouteJsonAnswer) {
        TwLog.i(getClass(), "Server-side route calculation completed.");
    }

    @Override
    public void onOnlineRouteComputationHanging(int value) {
        TwLog.i(getClass(), "Server-side routing hanging.");
    }

    /**
     * Moves the highlight from the old selection to the new one. It is a no-op when both are the
     * same instance. The old selection is redrawn plain if it is persisted, or deleted from the
     * map if it is one of the unsaved pins. An unsaved pin therefore disappears as soon as
     * anything else is selected.
     */
    private void updateSelectedItem(SKAnnotation newSelection) {
        // Identity comparison, not TwAnnotation.equals, so a new object with the selected ID still
        // goes through the swap.
        if (mSelectedItem != newSelection) {
            if (mSelectedItem != null) {
                AnnotationType annotationType = getAnnotationType(mSelectedItem);
                // Persisted markers are redrawn plain, and the unsaved pins are removed.
                if (annotationType.isPersisted()) {
                    MapIcon mapIcon = getIconForAnnotation(mSelectedItem);
                    // A missing icon, such as a facility no longer in the list, leaves the
                    // annotation's appearance unchanged.
                    if (mapIcon != null) {
                        decorateAnnotation(mapIcon, mSelectedItem, false);
                        // updateAnnotation hands the new view to the SDK. Decorating alone only
                        // changes the annotation object.
                        mMapView.updateAnnotation(mSelectedItem);
                    }
                } else {
                    mMapView.deleteAnnotation(mSelectedItem.getUniqueID());
                }
            }

            if (newSelection != null) {
                MapIcon mapIcon = getIconForAnnotation(newSelection);
                if (mapIcon != null) {
                    decorateAnnotation(mapIcon, newSelection, true);
                    mMapView.updateAnnotation(newSelection);
                    // Brought to the front so that neighbouring markers do not cover the
                    // highlighted one.
                    mMapView.bringToFrontAnnotationWithID(newSelection.getUniqueID());
                }
            }

            // The field is updated even when the new selection could not be decorated, so the next
            // call still clears it.
            mSelectedItem = newSelection;
        }
    }

    /**
     * Returns the icon to redraw an annotation with when its selection state changes. It returns
     * null for facilities or pins whose model is no longer known. For an unknown POI it falls back
     * to MapIcon.DEFAULT.
     */
    private MapIcon getIconForAnnotation(SKAnnotation annotation) {
        AnnotationType annotationType = getAnnotationType(annotation);
        switch (annotationType) {
            case POI:
                MapIcon mapIcon = mPoiIdToIconMap.get(Integer.valueOf(annotation.getUniqueID()));
                // DEFAULT covers POIs whose icon was forgotten, for example after removeAllPOIs.
                return mapIcon != null ? mapIcon : MapIcon.DEFAULT;
            case WAY_POINT:
                return MapIcon.WAY_POINT;
            case FACILITY:
                // Resolves the current facility by ID, so the icon matches its type in the app
                // language.
                Facility mapFacility = getFacilityFromAnnotation(annotation);
                if (mapFacility != null) {
                    Language appLanguage = LanguageManager.getInstance().getAppLanguage();
                    return MapIcon.getForFacilityType(mapFacility.getFacilityType(appLanguage));
                }
                return null;
            case CUSTOM_PIN:
                PlaceListItem tripItem = getTripItemFromAnnotation(annotation);
                if (tripItem != null) {
                    return getMapIconForCustomPin(tripItem);
                }
                return null;
            case UNSAVED_DROPPED_PIN:
                return MapIcon.CUSTOM_PIN_0;
            case UNSAVED_ADDRESS_PIN:
                return MapIcon.CUSTOM_PIN_5;
            default:
                return null;
        }
    }


    /**
     * Derived only from ID ranges by getAnnotationType. isPersisted separates the two temporary
     * pins.
     */
    private enum AnnotationType {
        POI, WAY_POINT, FACILITY, CUSTOM_PIN, UNSAVED_DROPPED_PIN, UNSAVED_ADDRESS_PIN;

        /**
         * Only the two unsaved pins are not persisted. They exist on the map only while selected.
         */
        public boolean isPersisted() {
            boolean isPersisted = true;
            switch (this) {
                case UNSAVED_DROPPED_PIN:
                case UNSAVED_ADDRESS_PIN:
                    isPersisted = false;
                    break;
                default:
                    break;
            }

            return isPersisted;
        }
    }

    /**
     * Does nothing once the surface view is gone.
     */
    private class RefreshMapView implements Runnable {
        @Override
        public void run() {
            if (mMapView != null) {
                mMapView.invalidate();
            }
        }
    }

    /**
     * Annotation whose equality is based on its unique ID
     */
    private static final class TwAnnotation extends SKAnnotation {
        public TwAnnotation(int uniqueId) {
            super(uniqueId);
        }

        @Override
        public boolean equals(Object o) {
            boolean equals;

            if (this == o) {
                equals = true;
            } else if ((o == null) || (getClass() != o.getClass())) {
                equals = false;
            } else {
                TwAnnotation that = (TwAnnotation) o;
                // The classes must match exactly, so a plain SKAnnotation with the same ID never
                // equals a TwAnnotation.
                equals = getUniqueID() == that.getUniqueID();
            }

            return equals;
        }

        @Override
        public int hashCode() {
            // The ID itself is the hash, so equal IDs always give equal hashes, as the equals
            // contract requires.
            return getUniqueID();
        }
    }

    /**
     * Applies the difference between two visibility sets to the map. It removes what was visible
     * before but is not now, and adds what is visible now but was not before. Annotations in both
     * sets are left alone, so they are never deleted and re-added. The two sets are held by
     * reference, so the runnable always sees their contents at the time it runs.
     */
    private class UpdateVisibleItems implements Runnable {
        /**
         * Held by reference: these are the sets passed in, not copies.
         */
        private Set<SKAnnotation> mCurrentVisibleItems;
        private Set<SKAnnotation> mPreviousVisibleItems;

        public UpdateVisibleItems(Set<SKAnnotation> currentVisibleItems, Set<SKAnnotation> previousVisibleItems) {
            mCurrentVisibleItems = currentVisibleItems;
            mPreviousVisibleItems = previousVisibleItems;
        }

        @Override
        public void run() {
            // With no non-trip items there is nothing to reconcile. This also stops work after
            // teardown, but only while mNonTripItems is still non-null.
            if (mMapView == null || mNonTripItems.isEmpty()) {
                return;
            }

            // Previous markers that are not in the current set
            Set<SKAnnotation> annotationsToRemove = new LinkedHashSet<>(mPreviousVisibleItems);
            // For previous {A, B} and current {B, C}, A is removed, C is added, and B is left
            // untouched.
            annotationsToRemove.removeAll(mCurrentVisibleItems);

            // Current markers that were not in the previous set
            Set<SKAnnotation> annotationsToAdd = new LinkedHashSet<>(mCurrentVisibleItems);
            annotationsToAdd.removeAll(mPreviousVisibleItems);

            for (SKAnnotation annotation : annotationsToRemove) {
                // Keep the selected marker on the map
                if (!annotation.equals(mSelectedItem)) {
                    // The selected marker is matched by ID equality, and it stays on the map even
                    // when it has dropped out of the current set.
                    mMapView.deleteAnnotation(annotation.getUniqueID());
                }
            }

            for (SKAnnotation annotation : annotationsToAdd) {
                mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
            }

            // The selected marker is brought to the front after a delay. Annotations added just
            // above could otherwise cover it.
            if (mSelectedItem != null) {
                mMapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The selection may have been cleared, or the map torn down, while the
                        // delay was pending.
                        if (isDestroyed() || mMapView == null || mSelectedItem == null) {
                            return;
                        }

                        mMapView.bringToFrontAnnotationWithID(mSelectedItem.getUniqueID());
                    }
                }, ANNOTATION_STATE_CHANGE_DELAY);
            }
        }
    }


    /**
     * Carries values captured at gesture time, and is dropped if the map view is gone by the time
     * it runs.
     */
    private class NotifyZoomEvent implements Runnable {
        final float zoomLevel;
        final BoundingBox boundingBox;

        public NotifyZoomEvent(float zoomLevel, BoundingBox boundingBox) {
            this.zoomLevel = zoomLevel;
            this.boundingBox = boundingBox;
        }

        @Override
        public void run() {
            if (mMapView != null) {
                notifyListenerZoomLevelChanged(zoomLevel, boundingBox);
            }
        }
    }

    /**
     * Unlike the zoom event, this notifies without checking the map view.
     */
    private class NotifyScrollEvent implements Runnable {
        private final BoundingBox boundingBox;

        private NotifyScrollEvent(BoundingBox boundingBox) {
            this.boundingBox = boundingBox;
        }

        @Override
        public void run() {
            notifyListenerMapPanned(boundingBox);
        }
    }

    /**
     * Passed to writeInputStreamToFile. Both checks read the provider's cancellation flag.
     */
    private class SkobblerMapComponentDownloadKillSwitch implements StorageHelper.TaskKillSwitch {

        @Override
        public synchronized boolean shouldKill() {
            // Synchronized like killIfRequired, so both checks lock this switch.
            return isMapInstallCancelled();
        }

        /**
         * Cancellation is surfaced as an exception carrying this class's message.
         */
        @Override
        public synchronized void killIfRequired() throws IllegalStateException {
            if (isMapInstallCancelled()) {
                throw new IllegalStateException(getExceptionMessage());
            }
        }

        @Override
        public String getExceptionMessage() {
            // Message of the IllegalStateException that killIfRequired throws.
            return "Map component download cancelled!";
        }
    }
}
