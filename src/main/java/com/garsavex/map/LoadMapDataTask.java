/*
 * Loads everything a guide map needs on a background thread and publishes it as one
 * MapDataLoadedEvent on the default EventBus instead of returning a result. The steps run in a
 * fixed order: POIs, then GPS tracks and waypoints parsed from one shared fact list, then trip
 * planner place lists, then the reference point, then facilities sorted by distance to it. Each
 * accepted coordinate widens mAllMarkersBoundingBox without a refresh, and the box is refreshed
 * once just before posting. Cancellation is checked between steps and inside the loops; a
 * cancelled run calls cleanUp and posts nothing. Most load failures are logged and replaced by
 * empty data.
 */
package com.garsavex.map;

import android.location.Location;
import android.os.AsyncTask;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.dao.CategoryLocationMappingDao;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;

/**
 * Takes no parameters and reports no progress; the loaded data leaves only through the posted
 * event, so doInBackground always returns null.
 */
public class LoadMapDataTask extends AsyncTask<Void, Void, Void> {

	private Guide mGuide;
	private ServerSideChapter mParentChapter;
	private ServerSideChapter mCurrentChapter;
	/**
	 * When non-null and non-empty, POIs are loaded only for these chapter ids, which takes
	 * precedence over every other POI source.
	 */
	private List<Integer> mLocationIds;
	/**
	 * Facilities are only queried when this list is non-empty; the fallback types are tried only
	 * if the preferred types yield no facility.
	 */
	private List<Integer> mPreferredFacilityTypes;
	private List<Integer> mFallbackFacilityTypes;
	private LocationManager mLocationManager;
	/**
	 * When true, loadMapPois returns an empty list, so only trip planner items, tracks, waypoints
	 * and facilities reach the map.
	 */
	private boolean mDisableNonTripPois;
	private boolean mSortLocationsByVotes;
	/**
	 * These flags, together with isTopLevelGuide, choose which facts tracks and waypoints are read
	 * from; see loadFactsForGPSDataExtraction.
	 */
	private boolean mOpenedFromDetail;
	private boolean mShowAllTracksOnTopLevel;
	private boolean mShowParentTracksOnDetail;

	/**
	 * Shared accumulator that POIs, place list items, facilities, track points and waypoints all
	 * widen through updateBoundingBoxNoRefresh.
	 */
	private BoundingBox mAllMarkersBoundingBox;

	/**
	 * Built by loadTripPlannerData: item to the lists containing it, list to its filtered ordered
	 * items, and location item to whether a location mapping exists.
	 */
	private LinkedHashMap<PlaceListItem, List<PlaceList>> mItemListMap;
	private LinkedHashMap<PlaceList, List<PlaceListItem>> mListItemMap;
	private HashMap<PlaceListItem, Boolean> mItemHasLocationMap;
	private PlaceList mMyPinsTrip;

	public LoadMapDataTask(Guide guide, ServerSideChapter parentChapter, ServerSideChapter currentChapter,
			List<Integer> locationIds, List<Integer> preferredFacilityTypes, List<Integer> fallbackFacilityTypes,
			LocationManager locationManager, boolean disableNonTripPois, boolean sortLocationsByVotes, 
			boolean openedFromDetail,
			boolean showAllTracksOnTopLevel, boolean showParentTracksOnDetail) {

		mGuide = guide;
    mParentChapter = parentChapter;
		mCurrentChapter = currentChapter;
		mLocationIds = locationIds;
		mPreferredFacilityTypes = preferredFacilityTypes;
		mFallbackFacilityTypes = fallbackFacilityTypes;
		mLocationManager = locationManager;
		mDisableNonTripPois = disableNonTripPois;
		mSortLocationsByVotes = sortLocationsByVotes;
		mOpenedFromDetail = openedFromDetail;
		mShowAllTracksOnTopLevel = showAllTracksOnTopLevel;
		mShowParentTracksOnDetail = showParentTracksOnDetail;

		// The edges start at extreme values, so the first coordinate passed through Math.min and
		// Math.max replaces them.
		mAllMarkersBoundingBox = new BoundingBox(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE,
				-Double.MAX_VALUE);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Void doInBackground(Void... params) {
		List<GuideLocation> pois;
		List<Facility> facilities;
		List<MapTrack> tracks;
		List<MapWayPoint> wayPoints;
		Location referencePoint;

		boolean isUserLocationValid;

		GuideDataModel guideDataModel = GuideManager.getInstance().getCurrentGuideList()
				.getGuideDataModel(mGuide.getGuideId());
		// Street data counts as present only when the guide has a data model that holds a last
		// downloaded street index.
		boolean hasStreetData = (guideDataModel != null && guideDataModel.getLastDownloadedStreetIndex() != null);
		boolean hasFullOfflineMap = hasFullOfflineMap(mGuide);

		try {
			pois = loadMapPois();

			if (isCancelled()) {
				cleanUp();
        return null;
      }

			// Sorting happens after filtering, so it only orders POIs with valid coordinates.
			if (mSortLocationsByVotes) {
				Collections.sort(pois, new DestinationVotesComparator());
			}

		} catch (SQLException e) {
			// A database failure leaves the map without POIs but the remaining steps still run.
			pois = new ArrayList<GuideLocation>();
			TwLog.e(getClass(), "Could not read POIs from the database!");
			e.printStackTrace();
		}

		if (isCancelled()) {
			cleanUp();
			return null;
		}

		try {
			// The facts are read once and shared by both extractors; a JSON error in either one
			// discards both tracks and waypoints.
			List<Fact> facts = loadFactsForGPSDataExtraction();

			if (isCancelled()) {
				cleanUp();
				return null;
			}

			tracks = extractMapTracks(facts);

			if (isCancelled()) {
				cleanUp();
        return null;
      }

			wayPoints = extractMapWayPoints(facts);

		} catch (JSONException e) {
			tracks = new ArrayList<MapTrack>();
			wayPoints = new ArrayList<MapWayPoint>();
			TwLog.w(getClass(), "Could not load map tracks and waypoints!", e);
		}

		if (isCancelled()) {
			cleanUp();
			return null;
		}

		try {
			// A failure here is only logged; the place list maps keep whatever state they had
			// reached.
			loadTripPlannerData();
		} catch (SQLException e) {
			TwLog.w(getClass(), "Could not load Trip Planner data!");
		}

		if (isCancelled()) {
			cleanUp();
			return null;
		}

		isUserLocationValid = mLocationManager.isUserLocationInGuide(mGuide);

		// Facilities are ranked from the user's last known location only when the user is inside
		// the guide; otherwise the guide's own location is used.
		referencePoint = isUserLocationValid ? mLocationManager.getLastKnownLocation() : mGuide
				.getAndroidLocation();

    if (!mPreferredFacilityTypes.isEmpty()){
      facilities = queryFacilitiesForTypes(mPreferredFacilityTypes);

      // An empty preferred result, whether from no matches, a database error or a cancellation,
      // triggers the fallback query.
      if (facilities.isEmpty() && !mFallbackFacilityTypes.isEmpty()){
        facilities = queryFacilitiesForTypes(mFallbackFacilityTypes);
      }

      if (isCancelled()) {
        cleanUp();
        return null;
      }

      // sort facilities by proximity to reference point
      sortFacilitiesByDistance(referencePoint, facilities);
    } else {
      facilities = new ArrayList<Facility>();
    }

    if (isCancelled()) {
			cleanUp();
			return null;
		}

		// Spans and center are computed once here, from the edges gathered by all earlier steps.
		mAllMarkersBoundingBox.refreshSpansAndCenter();

		EventBus.getDefault().post(
				new MapDataLoadedEvent(pois, wayPoints, tracks, facilities, mItemListMap, mListItemMap, mItemHasLocationMap,
						mMyPinsTrip, mAllMarkersBoundingBox, referencePoint, hasStreetData, hasFullOfflineMap,
            isUserLocationValid, null, 0));

		// Runs only after the event is posted, so the event keeps its own references to the lists
		// and maps.
		cleanUp();

		return null;
	}

	/**
	 * Drops the references the task holds once it has finished or been cancelled.
	 */
	private void cleanUp() {
		mGuide = null;
    mParentChapter = null;
		mCurrentChapter = null;
		mLocationIds = null;
    mPreferredFacilityTypes = null;
		mLocationManager = null;
		mListItemMap = null;
		mItemListMap = null;
		mMyPinsTrip = null;
		mAllMarkersBoundingBox = null;
	}

	/**
	 * Source precedence: explicit ids, then the current chapter's subtree when not on top level,
	 * then all locations of a city guide, then the POI children of top-level chapters. The
	 * LinkedHashSet drops entries equal to an earlier one while keeping first-seen order.
	 */
	private List<GuideLocation> loadMapPois() throws SQLException {
		if (mDisableNonTripPois) {
			return new ArrayList<GuideLocation>();
		}

		LinkedHashSet<GuideLocation> allPois;

		if (mLocationIds != null && !mLocationIds.isEmpty()) {

			allPois = new LinkedHashSet<GuideLocation>(loadAllGuidePoisWithIds(mGuide, mLocationIds));

		} else if (!isTopLevelGuide()) {

			// only load guide subpois if we are not on top level
			allPois = new LinkedHashSet<GuideLocation>(loadAllChapterPois(mCurrentChapter));

		} else if (mGuide.isCity()) {
			// create whole map from city pois

			allPois = new LinkedHashSet<GuideLocation>(loadAllGuidePois(mGuide));

		} else {

			allPois = new LinkedHashSet<GuideLocation>(loadAllPoisFromTopLevelChapters(mGuide));
		}

		if (isCancelled()) {
			return Collections.emptyList();
		}

		// refine pois
		Iterator<GuideLocation> itPois = allPois.iterator();

		while (itPois.hasNext()) {

			if (isCancelled()) {
				return Collections.emptyList();
			}

			GuideLocation currentPoi = itPois.next();
			if (!currentPoi.hasValidCoordinates()) {
				TwLog.w(getClass(), "Skipping GuideLocation with invalid coordinates: " + currentPoi);
				itPois.remove();
			} else if (currentPoi.getLocationId() == mGuide.getLocationId()) {
				TwLog.i(getClass(), "Skipping guide POI itself.");
				itPois.remove();
			} else {
				// Only POIs that survive both checks widen the bounding box.
				updateBoundingBoxNoRefresh(currentPoi.getLatitude(), currentPoi.getLongitude());
			}
		}

		return new ArrayList<GuideLocation>(allPois);
	}

	private List<GuideLocation> loadAllGuidePois(Guide guide) throws SQLException {

		return new ArrayList<GuideLocation>(guide.getLocations());
	}

	/**
	 * Looks exactly one level below the top-level chapters: the top-level chapters themselves are
	 * never added, and those reporting no possible children are skipped.
	 */
	private List<GuideLocation> loadAllPoisFromTopLevelChapters(Guide guide) throws SQLException {
		List<GuideLocation> allGuidePois = new ArrayList<GuideLocation>();

		Collection<ServerSideChapter> topLevelChapters = guide.getServerSideChapters();

		if (isCancelled()) {
			return Collections.emptyList();
		}

		for (ServerSideChapter chapter : topLevelChapters) {
			if (isCancelled()) {
				return Collections.emptyList();
			}
			if (chapter.getPossibleChildCount() > 0) {
				Collection<? extends ServerSideChapter> subChapters = chapter.getChildChapters();
				for (ServerSideChapter subChapter : subChapters) {
					if (subChapter.isPoi()) {
						allGuidePois.add(new GuideLocation(subChapter));
					}
				}
			}
		}

		return allGuidePois;
	}

	/**
	 * The POIs come back in the order the DAO returns them, which need not match locationIds.
	 */
	private List<GuideLocation> loadAllGuidePoisWithIds(Guide guide, List<Integer> locationIds) throws SQLException {
		List<GuideLocation> allGuidePois = new ArrayList<GuideLocation>();

		Collection<? extends ServerSideChapter> locations = DBHelperFactory.getHelper().getServerSideChapterDao()
				.getChaptersByIds(guide.getGuideId(), guide.getTripId(), guide.getLanguage(), locationIds);

		if (isCancelled()) {
			return Collections.emptyList();
		}

		for (ServerSideChapter chapter : locations) {
			if (isCancelled()) {
				return Collections.emptyList();
			}
			allGuidePois.add(new GuideLocation(chapter));
		}

		return allGuidePois;
	}

	/**
	 * Recursive: the chapter is added first if it is a POI, sub-chapters that may have children
	 * are descended into, and leaves are added only if they are POIs. For example, POI A with
	 * child B holding POI C and leaf POI D yields A, C, D, plus B before C if B is a POI.
	 */
	private List<GuideLocation> loadAllChapterPois(ServerSideChapter chapter) throws SQLException {
		Collection<? extends ServerSideChapter> subChapters = chapter.getChildChapters();

		// The size of the direct children is only a capacity hint; recursion can add more.
		List<GuideLocation> allChapterPois = new ArrayList<GuideLocation>(subChapters.size());

		// the chapter itself may be a POI
		if (chapter.isPoi()) {
			allChapterPois.add(new GuideLocation(chapter));
		}

		for (ServerSideChapter subChapter : subChapters) {

			if (isCancelled()) {
				return Collections.emptyList();
			}

			if (subChapter.getPossibleChildCount() > 0) {
				allChapterPois.addAll(loadAllChapterPois(subChapter));
			} else if (subChapter.isPoi()) {
				allChapterPois.add(new GuideLocation(subChapter));
			}
		}

		return allChapterPois;

	}

	/**
	 * Reads every place list of the signed-in user for this guide and removes separators and items
	 * with invalid coordinates through the iterator. The stored lists are therefore the filtered
	 * ones.
	 */
	private void loadTripPlannerData() throws SQLException {
		List<PlaceList> placeLists = TripPlannerDataHelper.getAllPlaceLists(mGuide.getGuideId(),
				UserAccountManager.getInstance().getSignedInUserId());

		if (isCancelled()) {
			return;
		}

		int numPlaceLists = placeLists.size();
		mListItemMap = new LinkedHashMap<PlaceList, List<PlaceListItem>>(numPlaceLists);
		mItemListMap = new LinkedHashMap<PlaceListItem, List<PlaceList>>();
		mItemHasLocationMap = new HashMap<PlaceListItem, Boolean>();

		CategoryLocationMappingDao locationMappingDAO = DBHelperFactory.getHelper()
				.getCategoryLocationMappingDao();

		for (int i = 0; i < numPlaceLists; i++) {
			if (isCancelled()) {
				return;
			}

			PlaceList currentPlaceList = placeLists.get(i);

			if (currentPlaceList.isMyPinsList()) {
				// If several lists are marked as My Pins, the last one in the returned order wins.
				mMyPinsTrip = currentPlaceList;
			}

			List<PlaceListItem> allPlaceListItems = DBHelperFactory.getHelper()
					.getPlaceListToPlaceListItemDao().getPlaceListItemsOrdered(currentPlaceList);

			// make sure that POIs are valid
			ListIterator<PlaceListItem> itPois = allPlaceListItems.listIterator();
			while (itPois.hasNext()) {
				if (isCancelled()) {
					return;
				}
				PlaceListItem placeListItem = itPois.next();
				// Separators are removed before the coordinate check, so they are never logged as
				// invalid.
				if (placeListItem.isSeparator()) {
					itPois.remove();
				} else if (!placeListItem.hasValidCoordinates()) {
					TwLog.w(getClass(), "Skipping PlaceListItem with invalid coordinates: " + placeListItem);
					itPois.remove();
				} else {
					updateBoundingBoxNoRefresh(
							placeListItem.getDoubleData(PlaceListItemDataType.LATITUDE),
							placeListItem.getDoubleData(PlaceListItemDataType.LONGITUDE));

					if (placeListItem.isLocation()) {
						Boolean locationMappingExists;
						try {
							locationMappingExists = locationMappingDAO.locationMappingExists(
									placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID), mGuide.getGuideId(),
									mGuide.getTripId(), mGuide.getLanguage());
						} catch (SQLException e) {
							// A failed mapping lookup is recorded as false rather than aborting
							// the whole trip planner load.
							locationMappingExists = false;
							TwLog.w(getClass(), "Could not check for location mapping!", e);
						}

						mItemHasLocationMap.put(placeListItem, locationMappingExists);
					}

					// add List->Item and POI->List mapping
					List<PlaceList> objPlaceLists = mItemListMap.get(placeListItem);
					if (objPlaceLists == null) {
						objPlaceLists = new ArrayList<PlaceList>();
						objPlaceLists.add(currentPlaceList);
						mItemListMap.put(placeListItem, objPlaceLists);
					} else {
						objPlaceLists.add(currentPlaceList);
					}
				}
			}
			mListItemMap.put(currentPlaceList, allPlaceListItems);

		}

	}

  /**
   * Runs two queries: the facility types in the current chapter's language, keyed by type id, then
   * the guide's facilities with those types. Each valid facility gets its type attached, or null
   * if no type exists in that language. On a database error the empty starting list is returned.
   */
  private List<Facility> queryFacilitiesForTypes(List<Integer> typeIds){

    List<Facility> localFacility = new ArrayList<Facility>();

    Map<Integer, FacilityType> typeIdToTypeMap = new HashMap<Integer, FacilityType>(typeIds.size());
    try {
      DatabaseHelper helper = DBHelperFactory.getHelper();
      List<FacilityType> types = helper.getFacilityTypeDao().queryBuilder()
          .where().eq("language", mCurrentChapter.getLanguage())
          .and().in("facilityTypeId", typeIds)
          .query();
      for (FacilityType type : types) {
        typeIdToTypeMap.put(type.getTypeId(), type);
      }

      localFacility = helper.getFacilityDao().queryBuilder()
          .where().in("facilityTypeId", typeIds).and().eq("guideId", mGuide.getGuideId())
          .query();

      if (isCancelled()) {
        return Collections.emptyList();
      }

      // refine pois
      ListIterator<Facility> itPois = localFacility.listIterator();
      while (itPois.hasNext()) {

        if (isCancelled()) {
          return Collections.emptyList();
        }

        Facility currentPoi = itPois.next();
        if (!currentPoi.hasValidCoordinates()) {
          TwLog.w(getClass(), "Skipping Facility with invalid coordinates: " + currentPoi);
          itPois.remove();
        } else {
          currentPoi.setFacilityType(typeIdToTypeMap.get(currentPoi.getFacilityTypeId()));
          updateBoundingBoxNoRefresh(currentPoi.getLatitude(), currentPoi.getLongitude());
        }
      }

    } catch (SQLException facilityFetchEx) {
      TwLog.e(getClass(), "failed to fetch facilities");
    }

    return localFacility;
  }

  /**
   * Sorts in place by ascending straight-line distance in meters from Location.distanceBetween;
   * both distances are recomputed on every comparison.
   */
  private void sortFacilitiesByDistance(final Location referenceLocation, List<Facility> facilities) {

    if (facilities == null || facilities.isEmpty()) {
      return;
    }

    Collections.sort(facilities, new Comparator<Facility>() {

      @Override
      public int compare(Facility lhs, Facility rhs) {

        float[] resultLhs = new float[1];
        float[] resultRhs = new float[1];

        Location.distanceBetween(referenceLocation.getLatitude(), referenceLocation.getLongitude(), lhs.getLatitude(),
            lhs.getLongitude(), resultLhs);

        Location.distanceBetween(referenceLocation.getLatitude(), referenceLocation.getLongitude(), rhs.getLatitude(),
            rhs.getLongitude(), resultRhs);

        return Float.compare(resultLhs[0], resultRhs[0]);
      }
    });

  }

	/**
	 * Only the top-level branch filters by fact type in the query; the other two return all facts
	 * of a chapter, which the extractors then filter by type.
	 */
	private List<Fact> loadFactsForGPSDataExtraction() {
		List<Fact> facts = null;

		try {
			// load all facts for GPS extraction from whole guide or from chapter
			if (mShowAllTracksOnTopLevel && isTopLevelGuide()) {
				facts = DBHelperFactory.getHelper().getFactDao().queryBuilder().where()
						.eq("language", mCurrentChapter.getLanguage()).and()
						.eq("guideId", mCurrentChapter.getGuideId()).and()
						.ge("locationId", 1200000000).and()
						.lt("locationId", 1300000000).and().in("typeId", FactType.MAP_TRACK.getId(), FactType.MAP_WAY_POINT.getId()).query();

			} else if (mShowParentTracksOnDetail && mOpenedFromDetail) {
        if (mParentChapter != null){
  				facts = mParentChapter.getFacts(mParentChapter.getLanguage());
        } else {
          // This exception is not a SQLException, so neither this method nor doInBackground
          // catches it.
          throw new IllegalArgumentException("Must pass parent parent chapter when opening map from Detail!");
        }
			} else {
				facts = mCurrentChapter.getFacts(mCurrentChapter.getLanguage());
			}
		} catch (SQLException e) {
			TwLog.e(getClass(), "Failed to extract hardfacts for gps tracks", e);
			facts = new ArrayList<Fact>();
		}

		return facts;
	}

	/**
	 * On top level the current chapter is the guide's own location.
	 */
	private boolean isTopLevelGuide() {
		return mCurrentChapter.getLocationId() == mGuide.getLocationId();
	}

	/**
	 * Parses each MAP_TRACK fact and drops the whole track if any of its points is invalid. The
	 * points of kept tracks widen the bounding box only after every fact is processed, so a
	 * cancelled run leaves the box untouched by tracks.
	 */
	private List<MapTrack> extractMapTracks(List<Fact> facts) throws JSONException {
		List<MapTrack> tracks = new ArrayList<MapTrack>();

		List<MapPoint> allTrackPoints = new ArrayList<MapPoint>();

		for (Fact fact : facts) {
			if (isCancelled()) {
				return Collections.emptyList();
			}

			if (fact.getTypeEnum() == FactType.MAP_TRACK) {
				MapTrack track = MapTrackDataFactory.getTrackFromJson(fact.getValue());

				// make sure that MapPoints are valid
				boolean invalidPoint = false;
				List<MapPoint> trackPoints = track.getPoints();
				for (MapPoint mapPoint : trackPoints) {
					if (!mapPoint.hasValidCoordinates()) {
						invalidPoint = true;
						break;
					}
				}

				if (invalidPoint) {
					TwLog.w(getClass(), "Skipping MapTrack with invalid coordinates: " + track);
				} else {
					allTrackPoints.addAll(trackPoints);
					tracks.add(track);
				}
			}
		}

		for (MapPoint currentPoint : allTrackPoints) {
			updateBoundingBoxNoRefresh(currentPoint.getLatitude(), currentPoint.getLongitude());
		}

		return tracks;
	}

	/**
	 * Collects waypoints from every MAP_WAY_POINT fact and removes invalid ones.
	 */
	private List<MapWayPoint> extractMapWayPoints(List<Fact> facts) throws JSONException {
		List<MapWayPoint> wayPoints = new ArrayList<MapWayPoint>();

		for (Fact fact : facts) {
			if (isCancelled()) {
				return Collections.emptyList();
			}

			if (fact.getTypeEnum() == FactType.MAP_WAY_POINT) {
				wayPoints.addAll(MapTrackDataFactory.getWayPointsFromJson(fact.getValue()));
			}

			// make sure that MapWayPoints are valid
			ListIterator<MapWayPoint> itWayPoints = wayPoints.listIterator();
			while (itWayPoints.hasNext()) {

				if (isCancelled()) {
					return Collections.emptyList();
				}

				MapWayPoint currentWayPoint = itWayPoints.next();
				if (!currentWayPoint.hasValidCoordinates()) {
					TwLog.w(getClass(), "Skipping MapWayPoint with invalid coordinates: " + currentWayPoint);
					itWayPoints.remove();
				} else {
					updateBoundingBoxNoRefresh(currentWayPoint.getLatitude(), currentWayPoint.getLongitude());
				}
			}
		}

		return wayPoints;
	}

	/**
	 * A full offline map exists when a downloaded entry's location id equals the guide id; a
	 * database error is logged and counts as no map.
	 */
	private boolean hasFullOfflineMap(Guide guide) {
		int guideId = guide.getGuideId();

		try {
			List<LocationMapEntry> entries = DBHelperFactory.getHelper().getLocationMapEntryDao()
					.getDownloaded(guideId);

			for (LocationMapEntry entry : entries) {
				if (entry.getLocationId() == guideId) {
					return true;
				}
			}
		} catch (SQLException e) {
			TwLog.w(getClass(), "Could not load LocationMapEntries for guide: " + guide, e);
		}

		return false;
	}

	/**
	 * Updates the boundingBox for all used locations, tracks, ...
	 * 
	 * @param latitude
	 * @param longitude
	 */
	private void updateBoundingBoxNoRefresh(double latitude, double longitude) {
		// The NoRefresh setters only move the edges; doInBackground recomputes spans and center
		// once at the end. For example, points (48.1, 11.5) then (48.2, 11.4) leave latitude 48.1
		// to 48.2 and longitude 11.4 to 11.5.
		mAllMarkersBoundingBox.setMinimumLatitudeNoRefresh(Math.min(latitude, mAllMarkersBoundingBox.getMinimumLatitude()));
		mAllMarkersBoundingBox.setMaximumLatitudeNoRefresh(Math.max(latitude, mAllMarkersBoundingBox.getMaximumLatitude()));
		mAllMarkersBoundingBox
				.setMinimumLongitudeNoRefresh(Math.min(longitude, mAllMarkersBoundingBox.getMinimumLongitude()));
		mAllMarkersBoundingBox
				.setMaximumLongitudeNoRefresh(Math.max(longitude, mAllMarkersBoundingBox.getMaximumLongitude()));
	}

}
