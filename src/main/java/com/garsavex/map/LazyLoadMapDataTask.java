/*
 * Loads everything a map screen needs for one guide and chapter, off the UI thread, and posts it
 * all as one MapDataLoadedEvent on the default EventBus. The data is ranked POIs capped at 35, GPS
 * tracks and waypoints parsed from facts, the user's trip planner lists, and nearby facilities.
 * doInBackground runs these steps in a fixed order and checks isCancelled between and inside them;
 * on cancellation it calls cleanUp and posts nothing. Each accepted POI, track point, waypoint and
 * list item widens the shared mAllMarkersBoundingBox without refreshing it, and the box is
 * refreshed once after all loading. Most database or JSON failures are logged rather than thrown,
 * so the remaining steps still run.
 */
package com.garsavex.map;

import android.location.Location;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.dao.CategoryLocationMappingDao;
import com.garsavex.database.dao.FacilityDao;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.DestinationVotesComparator;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationType;
import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;

public class LazyLoadMapDataTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Caps both the POIs built in loadAllGuidePois and each facility query; a selected location or
	 * facility takes one of these slots, leaving 34 for ranked results.
	 */
	private static final int MAX_LOCATION_COUNT = 35;

	private Guide mGuide;
	private ServerSideChapter mParentChapter;
	private ServerSideChapter mCurrentChapter;
	private List<Integer> mLocationIds;
	private List<Integer> mPreferredFacilityTypes;
	private List<Integer> mFallbackFacilityTypes;
	private int mSelectedLocationId;
	private int mSelectedFacilityId;
	private LocationManager mLocationManager;
	private boolean mDisableNonTripPois;
	private boolean mOpenedFromDetail;
	private boolean mShowAllTracksOnTopLevel;
	private boolean mShowParentTracksOnDetail;
	/**
	 * Optional viewport box. It is passed as a filter to the ranked POI and facility queries, its
	 * center becomes the facility reference point, and it is forwarded unchanged in the event.
	 */
	private BoundingBox mTargetBoundingBox;
	private float mTargetZoomLevel;

	/**
	 * Maps each trip planner item to every list that contains it, in first-seen order; lookups
	 * rely on PlaceListItem equality.
	 */
	private LinkedHashMap<PlaceListItem, List<PlaceList>> mItemListMap;
	private LinkedHashMap<PlaceList, List<PlaceListItem>> mListItemMap;
	/**
	 * Only items that are locations get an entry: true when a category mapping exists for this
	 * guide, false when none exists or the check failed.
	 */
	private HashMap<PlaceListItem, Boolean> mItemHasLocationMap;
	/**
	 * Set to the last list reporting isMyPinsList, or left null when none does.
	 */
	private PlaceList mMyPinsTrip;
	private BoundingBox mAllMarkersBoundingBox;

	public LazyLoadMapDataTask(Guide guide, ServerSideChapter parentChapter, ServerSideChapter currentChapter, List<Integer> locationIds, List<Integer> preferredFacilityTypes,
			List<Integer> fallbackFacilityTypes, int selectedLocationId, int selectedFacilityId, LocationManager locationManager, boolean disableNonTripPois, boolean openedFromDetail,
			boolean showAllTracksOnTopLevel, boolean showParentTracksOnDetail, BoundingBox currentBoundingBox, float currentZoomLevel) {

		super();
		this.mGuide = guide;
		this.mParentChapter = parentChapter;
		this.mCurrentChapter = currentChapter;
		this.mLocationIds = locationIds;
		// Copied so queryFacilitiesForTypes can append the selected facility's type without
		// touching the caller's list.
		this.mPreferredFacilityTypes = new ArrayList<Integer>(preferredFacilityTypes);
		this.mFallbackFacilityTypes = new ArrayList<Integer>(fallbackFacilityTypes);
		this.mSelectedLocationId = selectedLocationId;
		this.mSelectedFacilityId = selectedFacilityId;
		this.mLocationManager = locationManager;
		this.mDisableNonTripPois = disableNonTripPois;
		this.mOpenedFromDetail = openedFromDetail;
		this.mShowAllTracksOnTopLevel = showAllTracksOnTopLevel;
		this.mShowParentTracksOnDetail = showParentTracksOnDetail;
		this.mTargetBoundingBox = currentBoundingBox;
		this.mTargetZoomLevel = currentZoomLevel;

		// Starts inverted, with minimums at +MAX and maximums at -MAX, so the first
		// Math.min/Math.max in updateBoundingBoxNoRefresh takes the first coordinate as both
		// bounds; if no marker is added, the box keeps these extremes.
		this.mAllMarkersBoundingBox = new BoundingBox(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
	}

	@Override
	protected Void doInBackground(Void... params) {

		long startTime = System.currentTimeMillis();

		// guideModel is null when the guide is absent from the current guide list, and
		// hasStreetIndex is then false.
		final GuideDataModel guideModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(mGuide.getGuideId());
		final boolean hasStreetIndex = guideModel != null && guideModel.getLastDownloadedStreetIndex() != null;
		final boolean hasFullOfflineMap = hasFullOfflineMap(mGuide);
		List<GuideLocation> images = null;
		// On an SQL failure the map gets no POIs, but loading carries on.
		try {
			images = loadMapPois();
			if (isCancelled()) {
				cleanUp();
				return null;
			}
		} catch (SQLException e) {
			images = new ArrayList<GuideLocation>();
			TwLog.e(getClass(), "Could not read POIs from the database!");
			e.printStackTrace();
		}

		if (isCancelled()) {
			cleanUp();
			return null;
		}
		List<MapTrack> tracks = null;
		List<MapWayPoint> wayPoints = null;
		try {
			// Facts are loaded once and scanned twice, first for tracks and then for waypoints; a
			// JSON error in either scan discards both lists.
			final List<Fact> relevantFacts = loadFactsForGPSDataExtraction();
			if (isCancelled()) {
				cleanUp();
				return null;
			}
			tracks = extractMapTracks(relevantFacts);

			if (isCancelled()) {
				cleanUp();
				return null;
			}
			wayPoints = extractMapWayPoints(relevantFacts);

		} catch (JSONException e) {
			tracks = new ArrayList<MapTrack>();
			wayPoints = new ArrayList<MapWayPoint>();
			TwLog.w(getClass(), "Could not load map tracks and waypoints!", e);
		}

		if (isCancelled()) {
			cleanUp();
			return null;
		}
		// A failure here leaves the trip planner maps null or partly built, and they are posted as
		// they are.
		try {
			loadTripPlannerData();
		} catch (SQLException e) {
			TwLog.w(getClass(), "Could not load Trip Planner data!");

		}

		if (isCancelled()) {
			cleanUp();
			return null;
		}

		// Reference point for ordering facilities by distance: the viewport center, else the
		// chapter's own location when it is a POI, else the guide's location.
		final Location referenceLocation;
		if (mTargetBoundingBox != null) {
			referenceLocation = mTargetBoundingBox.getCenterLocation();
		} else if (mCurrentChapter.isPoi()) {
			referenceLocation = mCurrentChapter.getAndroidLocation();
		} else {
			referenceLocation = mGuide.getAndroidLocation();
		}

		// Map the facilities Array
		List<Facility> facilities = null;
		// Facilities are skipped only when no type is preferred and none is selected, so a
		// selected facility alone still triggers a query. Fallback types are tried only on an
		// empty preferred result; e.g. preferred types returning 0 rows with a non-empty fallback
		// list show the fallback's facilities instead.
		if (mPreferredFacilityTypes.isEmpty() && (mSelectedFacilityId <= 0)) {
			facilities = new ArrayList<Facility>();
		} else {
			facilities = queryFacilitiesForTypes(mPreferredFacilityTypes, referenceLocation);
			if (facilities.isEmpty() && !mFallbackFacilityTypes.isEmpty()) {
				facilities = queryFacilitiesForTypes(mFallbackFacilityTypes, referenceLocation);
			}

			if (isCancelled()) {
				cleanUp();
				return null;
			}

		}

		if (isCancelled()) {
			cleanUp();
			return null;
		}

		// Runs once here because every update above skipped recomputing spans and center.
		mAllMarkersBoundingBox.refreshSpansAndCenter();
		// The event carries the last known user location only while the user is inside the guide,
		// and the guide's own location otherwise.
		final boolean userLocationValid = mLocationManager.isUserLocationInGuide(mGuide);

		TwLog.i(getClass(), "All map data loaded in " + (System.currentTimeMillis() - startTime) + "ms");

		EventBus.getDefault().post(
				new MapDataLoadedEvent(images, wayPoints, tracks, facilities, mItemListMap, mListItemMap, mItemHasLocationMap, mMyPinsTrip, mAllMarkersBoundingBox, userLocationValid ? mLocationManager.getLastKnownLocation()
						: mGuide.getAndroidLocation(), hasStreetIndex, hasFullOfflineMap, userLocationValid, mTargetBoundingBox, mTargetZoomLevel));

		// Drops references after posting; the posted event still holds the objects it was given.
		cleanUp();

		return null;
	}

	/**
	 * Releases guide, chapter and result references so the finished task keeps less data alive;
	 * doInBackground calls it before each of its returns.
	 */
	private void cleanUp() {
		this.mGuide = null;
		this.mParentChapter = null;
		this.mCurrentChapter = null;
		this.mLocationIds = null;
		this.mPreferredFacilityTypes = null;
		this.mLocationManager = null;
		this.mListItemMap = null;
		this.mItemListMap = null;
		this.mMyPinsTrip = null;
		this.mAllMarkersBoundingBox = null;
	}

	/**
	 * When non-trip POIs are disabled the map gets none. Otherwise the loaded list passes through
	 * a LinkedHashSet, which removes equal entries while keeping first-seen order; e.g. the
	 * selected location, added first, may come back again from a ranked query. Entries with
	 * invalid coordinates and the guide's own location are dropped, and the rest widen the
	 * bounding box.
	 */
	private List<GuideLocation> loadMapPois() throws SQLException {

		List<GuideLocation> locationsOnMap;
		if (mDisableNonTripPois) {
			locationsOnMap = new ArrayList<GuideLocation>();
		} else {
			long startTime = System.currentTimeMillis();
			LinkedHashSet<GuideLocation> locationsOnMapWithoutDuplicates = new LinkedHashSet<GuideLocation>(loadAllGuidePois(mGuide));
			TwLog.i(getClass(), "Loaded map POIs in " + (System.currentTimeMillis() - startTime) + "ms");

			if (isCancelled()) {
				return Collections.emptyList();
			}

			final Iterator<GuideLocation> iterator = locationsOnMapWithoutDuplicates.iterator();
			while (iterator.hasNext()) {

				if (isCancelled()) {
					return Collections.emptyList();
				}

				final GuideLocation guideLocation = iterator.next();
				if (guideLocation.hasValidCoordinates()) {
					if (guideLocation.getLocationId() == mGuide.getLocationId()) {
						TwLog.i(getClass(), "Skipping guide POI itself.");
						iterator.remove();
					} else {
						updateBoundingBoxNoRefresh(guideLocation.getLatitude(), guideLocation.getLongitude());
					}
				} else {
					TwLog.w(getClass(), "Skipping GuideLocation with invalid coordinates: " + guideLocation);
					iterator.remove();
				}
			}

			locationsOnMap = new ArrayList<GuideLocation>(locationsOnMapWithoutDuplicates);
		}

		return locationsOnMap;
	}

	/**
	 * Builds up to MAX_LOCATION_COUNT POIs. With explicit location ids, only those ids are ranked.
	 * Otherwise root types fill first, and the remaining slots are shared round robin across five
	 * category queries. Each category is queried with the full remaining count, so one category
	 * can fill every slot when the others are empty. The merged list is then sorted in reverse
	 * DestinationVotesComparator order.
	 */
	private List<GuideLocation> loadAllGuidePois(Guide guide) throws SQLException {

		if (isCancelled()) {
			return Collections.emptyList();
		}

		int maxNumberToFill = MAX_LOCATION_COUNT;
		List<GuideLocation> finalResults = new ArrayList<GuideLocation>(maxNumberToFill);

		// The selected location is added before any ranking and uses up one slot.
		if (mSelectedLocationId > 0) { //Always show selected location!
			final GuideLocation selectedGuideLocation = DBHelperFactory.getHelper().getGuideLocationDao().getGuideLocationWithId(mGuide, mSelectedLocationId);
			finalResults.add(selectedGuideLocation);

			maxNumberToFill--;
		}

		if ((mLocationIds != null) && !mLocationIds.isEmpty()) {
			final List<GuideLocation> locationsWithSelection = DBHelperFactory.getHelper().getGuideLocationDao().getRankedGuideLocationsForIds(guide, mLocationIds, maxNumberToFill, mTargetBoundingBox);
			finalResults.addAll(locationsWithSelection);
		} else {
			if (isCancelled()) {
				return Collections.emptyList();
			}

			final List<GuideLocation> roots = loadRankedGuideLocations(guide, new ArrayList<LocationType>(LocationType.ROOT_TYPES), maxNumberToFill, mTargetBoundingBox);

			if (isCancelled()) {
				return Collections.emptyList();
			}
			finalResults.addAll(roots);

			// Recomputed from the list size, so the selected location and the roots both count;
			// e.g. 1 selected plus 10 roots leaves 24 slots.
			maxNumberToFill = MAX_LOCATION_COUNT - finalResults.size();
			// When the roots fill every slot, the category queries are skipped and the list is
			// returned unsorted.
			if (maxNumberToFill != 0) {
				// Load the ranked POIs per category
				if (isCancelled()) {
					return Collections.emptyList();
				}
				final List<GuideLocation> sights = loadRankedGuideLocations(guide, new ArrayList<LocationType>(LocationType.SIGHT_TYPES), maxNumberToFill, mTargetBoundingBox);

				if (isCancelled()) {
					return Collections.emptyList();
				}

				final List<GuideLocation> accommodations = loadRankedGuideLocations(guide, new ArrayList<LocationType>(LocationType.ACCOMMODATION_TYPES), maxNumberToFill, mTargetBoundingBox);

				if (isCancelled()) {
					return Collections.emptyList();
				}

				final List<GuideLocation> gastronomy = loadRankedGuideLocations(guide, new ArrayList<LocationType>(LocationType.GASTRONOMY_TYPES), maxNumberToFill, mTargetBoundingBox);

				if (isCancelled()) {
					return Collections.emptyList();
				}

				final List<GuideLocation> nightlife = loadRankedGuideLocations(guide, new ArrayList<LocationType>(LocationType.NIGHTLIFE_TYPES), maxNumberToFill, mTargetBoundingBox);

				if (isCancelled()) {
					return Collections.emptyList();
				}

				final List<GuideLocation> shopping = loadRankedGuideLocations(guide, new ArrayList<LocationType>(LocationType.SHOPPING_TYPES), maxNumberToFill, mTargetBoundingBox);

				if (isCancelled()) {
					return Collections.emptyList();
				}

				addUnfilteredPoisRoundRobin(sights, accommodations, gastronomy, nightlife, shopping, finalResults);


				if (isCancelled()) {
					return Collections.emptyList();
				}


				Collections.sort(finalResults, Collections.reverseOrder(new DestinationVotesComparator()));
			}
		}

		return finalResults;
	}

	/**
	 * Each pass takes up to three sights, then one each from accommodations, gastronomy, nightlife
	 * and shopping, removing items from the heads of the source lists. It recurses while any list
	 * still has items, and every pass adds at least one. It stops as soon as finalResults holds
	 * exactly MAX_LOCATION_COUNT, so it expects to start below the cap. Example: entering with 31
	 * entries, sights [a,b,c,…] and accommodations [d], it adds a, b and c to reach 34, then d
	 * reaches 35 and it returns.
	 */
	private void addUnfilteredPoisRoundRobin(List<GuideLocation> sights, List<GuideLocation> accommodations, List<GuideLocation> gastronomy, List<GuideLocation> nightlife, List<GuideLocation> shopping,
											 List<GuideLocation> finalResults) {
		if (!sights.isEmpty()) {
			finalResults.add(sights.remove(0));
		}
		if (finalResults.size() == MAX_LOCATION_COUNT) {
			return;
		}

		if (!sights.isEmpty()) {
			finalResults.add(sights.remove(0));
		}
		if (finalResults.size() == MAX_LOCATION_COUNT) {
			return;
		}

		if (!sights.isEmpty()) {
			finalResults.add(sights.remove(0));
		}
		if (finalResults.size() == MAX_LOCATION_COUNT) {
			return;
		}

		if (!accommodations.isEmpty()) {
			finalResults.add(accommodations.remove(0));
		}
		if (finalResults.size() == MAX_LOCATION_COUNT) {
			return;
		}

		if (!gastronomy.isEmpty()) {
			finalResults.add(gastronomy.remove(0));
		}
		if (finalResults.size() == MAX_LOCATION_COUNT) {
			return;
		}

		if (!nightlife.isEmpty()) {
			finalResults.add(nightlife.remove(0));
		}
		if (finalResults.size() == MAX_LOCATION_COUNT) {
			return;
		}

		if (!shopping.isEmpty()) {
			finalResults.add(shopping.remove(0));
		}
		if (finalResults.size() == MAX_LOCATION_COUNT) {
			return;
		}

		if (!sights.isEmpty() || !accommodations.isEmpty() || !gastronomy.isEmpty() || !nightlife.isEmpty() || !shopping.isEmpty()) {
			addUnfilteredPoisRoundRobin(sights, accommodations, gastronomy, nightlife, shopping, finalResults);
		}
	}

	/**
	 * Times the ranked query and returns the DAO result unchanged.
	 */
	private List<GuideLocation> loadRankedGuideLocations(Guide guide, List<LocationType> locationTypes, int maxLocationCount, BoundingBox boundingBox) throws SQLException {

		final long start = System.currentTimeMillis();
		List<GuideLocation> result = DBHelperFactory.getHelper().getGuideLocationDao().getRankedGuideLocationsForTypes(guide, locationTypes, maxLocationCount, boundingBox);
		TwLog.i(getClass(), "Ranked guide locations query time: " + (System.currentTimeMillis() - start) + "ms");

		return result;
	}

	/**
	 * Builds the trip planner maps for the guide and the signed-in user. Separators and items with
	 * invalid coordinates are removed from each list in place, so mListItemMap holds only
	 * plottable items. Each kept item widens the bounding box. If the task is cancelled partway,
	 * the maps are left partly built.
	 */
	private void loadTripPlannerData() throws SQLException {

		final List<PlaceList> lists = TripPlannerDataHelper.getAllPlaceLists(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());

		if (isCancelled()) {
			return;
		}

		final int listCount = lists.size();
		mListItemMap = new LinkedHashMap<PlaceList, List<PlaceListItem>>(listCount);
		mItemListMap = new LinkedHashMap<PlaceListItem, List<PlaceList>>();
		mItemHasLocationMap = new HashMap<PlaceListItem, Boolean>();
		final CategoryLocationMappingDao categoryLocationMappingDao = DBHelperFactory.getHelper().getCategoryLocationMappingDao();
		for (int i = 0; i < listCount; i++) {
			if (isCancelled()) {
				return;
			}

			final PlaceList placeList = lists.get(i);

			// If several lists report isMyPinsList, the last one wins.
			if (placeList.isMyPinsList()) {
				mMyPinsTrip = placeList;
			}

			final List<PlaceListItem> items = DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao().getPlaceListItemsOrdered(placeList);

			final ListIterator<PlaceListItem> iterator = items.listIterator();
			while (iterator.hasNext()) {

				if (isCancelled()) {
					return;
				}

				final PlaceListItem item = iterator.next();

				if (item.isSeparator()) {
					iterator.remove();
					continue;
				}

				if (!item.hasValidCoordinates()) {
					TwLog.w(getClass(), "Skipping PlaceListItem with invalid coordinates: " + item);
					iterator.remove();
					continue;
				}

				updateBoundingBoxNoRefresh(item.getDoubleData(PlaceListItemDataType.LATITUDE), item.getDoubleData(PlaceListItemDataType.LONGITUDE));

				if (item.isLocation()) {
					// A failed mapping lookup counts as not on the guide instead of aborting the
					// whole list.
					Boolean locationExistsOnGuide;
					try {
						locationExistsOnGuide = categoryLocationMappingDao.locationMappingExists(item.getIntData(PlaceListItemDataType.LOCATION_ID), mGuide.getGuideId(), mGuide.getTripId(),
								mGuide.getLanguage());
					} catch (SQLException e) {
						locationExistsOnGuide = false;
						TwLog.w(getClass(), "Could not check for location mapping!", e);
					}
					mItemHasLocationMap.put(item, locationExistsOnGuide);
				}

				// Equal items from different lists share one entry, which collects every list they
				// appear in, in list order.
				final List<PlaceList> placeListsForItem = mItemListMap.get(item);

				if (placeListsForItem == null) {
					ArrayList<PlaceList> placeLists = new ArrayList<PlaceList>();
					placeLists.add(placeList);
					mItemListMap.put(item, placeLists);
				} else {
					placeListsForItem.add(placeList);
				}
			}

			// Stored only after the loop, because the items list was filtered in place.
			mListItemMap.put(placeList, items);
		}
	}

	/**
	 * Returns facilities of the given types ordered by distance from targetLocation, passing the
	 * target box, with the selected facility first and at most MAX_LOCATION_COUNT in total.
	 * FacilityType rows are looked up in the current chapter's language and attached to each
	 * facility. Facilities with invalid coordinates are removed, including a selected one. On an
	 * SQL failure it returns whatever was gathered so far.
	 */
	private List<Facility> queryFacilitiesForTypes(List<Integer> preferredFacilityTypes, Location targetLocation) {

		List<Facility> result = new ArrayList<Facility>();
		SparseArray<FacilityType> facilityTypeMap = new SparseArray<FacilityType>(preferredFacilityTypes.size());
		try {
			final DatabaseHelper helper = DBHelperFactory.getHelper();
			final FacilityDao facilityDao = helper.getFacilityDao();

			int maxNumberToFill = MAX_LOCATION_COUNT;
			Facility selectedFacility = null;
			boolean addTypeAndRemoveLaterAgain = false;
			// The selected facility's type is added so that its FacilityType row gets loaded and
			// attached below. That type is then taken out of the query types, so no other
			// facilities of that type are fetched.
			if (mSelectedFacilityId > 0) { //Always show selected location!
				selectedFacility = facilityDao.queryForId(mSelectedFacilityId);

				if (!preferredFacilityTypes.contains(selectedFacility.getFacilityTypeId())) {
					addTypeAndRemoveLaterAgain = true;

					preferredFacilityTypes.add(selectedFacility.getFacilityTypeId());
				}

				result.add(selectedFacility);

				maxNumberToFill--;
			}

			final List<FacilityType> facilityTypes = helper.getFacilityTypeDao().queryBuilder().where().eq("language", mCurrentChapter.getLanguage()).and()
					.in("facilityTypeId", preferredFacilityTypes).query();

			for (FacilityType facilityType : facilityTypes) {
				facilityTypeMap.put(facilityType.getTypeId(), facilityType);
			}

			if ((selectedFacility != null) && addTypeAndRemoveLaterAgain) {
				// Removes the same instance that was just put into the map from the query result.
				facilityTypes.remove(facilityTypeMap.get(selectedFacility.getFacilityTypeId()));
			}

			// maxNumberToFill is 34 when a facility is selected, which keeps the total at 35.
			result.addAll(facilityDao.getOrderedByDistance(facilityTypes, mGuide, targetLocation, mTargetBoundingBox, maxNumberToFill));

			if (isCancelled()) {
				return Collections.emptyList();
			}

			final ListIterator<Facility> iterator = result.listIterator();
			while (iterator.hasNext()) {

				if (isCancelled()) {
					return Collections.emptyList();
				}

				final Facility facility = iterator.next();
				if (!facility.hasValidCoordinates()) {
					TwLog.w(getClass(), "Skipping Facility with invalid coordinates: " + facility);
					iterator.remove();
					continue;
				}

				// A type missing from the query result, e.g. with no row in this language, leaves
				// the facility's type null, because SparseArray.get returns null for an absent
				// key.
				facility.setFacilityType(facilityTypeMap.get(facility.getFacilityTypeId()));
			}

		} catch (SQLException e) {
			TwLog.e(getClass(), "failed to fetch facilities", e);
		}

		return result;
	}


	/**
	 * Chooses which facts to scan for GPS data. On the top-level guide with all-tracks enabled, it
	 * takes every track and waypoint fact of the guide in the chapter's language whose locationId
	 * lies in [1200000000, 1300000000). When opened from a detail with parent tracks enabled, it
	 * takes the parent chapter's facts; otherwise the current chapter's. SQL failures yield an
	 * empty list.
	 */
	private List<Fact> loadFactsForGPSDataExtraction() {
		List<Fact> result;

		try {
			if (mShowAllTracksOnTopLevel && isTopLevelGuide()) {

				result = DBHelperFactory.getHelper().getFactDao().queryBuilder().where().eq("language", mCurrentChapter.getLanguage()).and().eq("guideId", mCurrentChapter.getGuideId()).and()
						.ge("locationId", 1200000000).and().lt("locationId", 1300000000).and()
						.in("typeId", FactType.MAP_TRACK.getId(), FactType.MAP_WAY_POINT.getId()).query();

			} else if (mShowParentTracksOnDetail && mOpenedFromDetail) {

				if (mParentChapter == null) {
					// A missing parent chapter is thrown, not logged, and doInBackground does not
					// catch it.
					throw new IllegalArgumentException("Must pass parent parent chapter when opening map from Detail!");
				}

				result = mParentChapter.getFacts(mParentChapter.getLanguage());
			} else {

				result = mCurrentChapter.getFacts(mCurrentChapter.getLanguage());
			}
		} catch (SQLException e) {
			TwLog.e(getClass(), "Failed to extract hardfacts for gps tracks", e);
			result = new ArrayList<Fact>();
		}

		return result;
	}

	/**
	 * The chapter counts as top level when it has the same location id as the guide.
	 */
	private boolean isTopLevelGuide() {
		return (mCurrentChapter.getLocationId() == mGuide.getLocationId());
	}


	/**
	 * Parses every MAP_TRACK fact and keeps a track only if all its points are valid, so one bad
	 * point drops the whole track. The bounding box is widened only after every fact has parsed,
	 * so a JSON error or a cancellation partway leaves the box untouched by tracks.
	 */
	private List<MapTrack> extractMapTracks(List<Fact> relevantFacts) throws JSONException {

		List<MapTrack> mapTracks = new ArrayList<MapTrack>();
		List<MapPoint> allPoints = new ArrayList<MapPoint>();
		for (Fact fact : relevantFacts) {

			if (isCancelled()) {
				return Collections.emptyList();
			}

			if (fact.getTypeEnum() == FactType.MAP_TRACK) {

				final MapTrack track = MapTrackDataFactory.getTrackFromJson(fact.getValue());

				boolean allValidPoints = true;
				final List<MapPoint> currentPoints = track.getPoints();
				for (MapPoint point : currentPoints) {
					if (!point.hasValidCoordinates()) {
						allValidPoints = false;
						break;
					}
				}

				if (allValidPoints) {
					allPoints.addAll(currentPoints);
					mapTracks.add(track);
				} else {
					TwLog.w(getClass(), "Skipping MapTrack with invalid coordinates: " + track);
				}
			}
		}

		for (MapPoint mapPoint : allPoints) {
			updateBoundingBoxNoRefresh(mapPoint.getLatitude(), mapPoint.getLongitude());
		}

		return mapTracks;
	}

	/**
	 * Collects waypoints from MAP_WAY_POINT facts. After each fact, including facts of other
	 * types, it rescans the whole list gathered so far, removing invalid waypoints and widening
	 * the box with valid ones. Because widening uses min/max, counting a waypoint again leaves the
	 * box unchanged.
	 */
	private List<MapWayPoint> extractMapWayPoints(List<Fact> relevantFacts) throws JSONException {
		List<MapWayPoint> mapWayPoints = new ArrayList<MapWayPoint>();
		for (Fact fact : relevantFacts) {

			if (isCancelled()) {
				return Collections.emptyList();
			}

			if (fact.getTypeEnum() == FactType.MAP_WAY_POINT) {

				mapWayPoints.addAll(MapTrackDataFactory.getWayPointsFromJson(fact.getValue()));
			}

			final ListIterator<MapWayPoint> wayPointListIterator = mapWayPoints.listIterator();
			while (wayPointListIterator.hasNext()) {

				if (isCancelled()) {
					return Collections.emptyList();
				}

				final MapWayPoint wayPoint = wayPointListIterator.next();

				if (wayPoint.hasValidCoordinates()) {
					updateBoundingBoxNoRefresh(wayPoint.getLatitude(), wayPoint.getLongitude());
				} else {
					TwLog.w(getClass(), "Skipping MapWayPoint with invalid coordinates: " + wayPoint);
					wayPointListIterator.remove();
				}
			}
		}

		return mapWayPoints;
	}

	/**
	 * check if a map for the entire Guide is available
	 */
	private boolean hasFullOfflineMap(Guide guide) {
		// A full offline map counts as present when some downloaded entry's locationId equals the
		// guide id; a lookup failure is logged and counts as absent.
		final int guideId = guide.getGuideId();
		try {
			final List<LocationMapEntry> allLocationMapEntries = DBHelperFactory.getHelper().getLocationMapEntryDao().getDownloaded(guideId);
			for (LocationMapEntry locationMapEntry : allLocationMapEntries) {
				if (locationMapEntry.getLocationId() == guideId) {
					return true;
				}
			}
		} catch (SQLException e) {
			TwLog.w(getClass(), "Could not load LocationMapEntries for guide: " + guide, e);
		}
		return false;
	}

	/**
	 * Widens each bound with min/max. The NoRefresh setters leave spans and center stale until
	 * refreshSpansAndCenter runs in doInBackground. Example: with latitudes [47.0, 48.0], a point
	 * at 46.5 sets the minimum to 46.5 and leaves the maximum unchanged.
	 */
	private void updateBoundingBoxNoRefresh(double latitude, double longitude) {
		mAllMarkersBoundingBox.setMinimumLatitudeNoRefresh(Math.min(latitude, mAllMarkersBoundingBox.getMinimumLatitude()));
		mAllMarkersBoundingBox.setMaximumLatitudeNoRefresh(Math.max(latitude, mAllMarkersBoundingBox.getMaximumLatitude()));
		mAllMarkersBoundingBox.setMinimumLongitudeNoRefresh(Math.min(longitude, mAllMarkersBoundingBox.getMinimumLongitude()));
		mAllMarkersBoundingBox.setMaximumLongitudeNoRefresh(Math.max(longitude, mAllMarkersBoundingBox.getMaximumLongitude()));
	}

}
