/*
 * Holds the map data loaded for the map screen, with the points of interest, waypoints, tracks and
 * facilities, place list membership, the My Pins list, bounding boxes, a start location,
 * availability flags and a target camera box and zoom. The constructor stores every argument as
 * given, and nothing changes them afterwards. Readers get collections and the location and marker
 * box through new...Copy methods, so they can edit their copy without touching this event. The My
 * Pins list and the target box are returned directly.
 */
package com.garsavex.map;

import android.location.Location;

import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MapDataLoadedEvent {
	private List<GuideLocation> mAllPois;
	private List<MapWayPoint> mWayPoints;
	private List<MapTrack> mTracks;
	private List<Facility> mFacilities;
	/**
	 * Both maps hold the same membership seen from each side: for an item, the place lists that
	 * contain it; for a list, its items. LinkedHashMap keeps insertion order, and the copies below
	 * keep that order too.
	 */
	private LinkedHashMap<PlaceListItem, List<PlaceList>> mItemListMap;
	private LinkedHashMap<PlaceList, List<PlaceListItem>> mListItemMap;
	/**
	 * Per-item flag. On a copy of this map, get returns null rather than false for an item that
	 * has no entry.
	 */
	private HashMap<PlaceListItem, Boolean> mItemHasLocationMap;
	private PlaceList mMyPinsTrip;
	private BoundingBox mAllMarkersBoundingBox;
	private Location mMapStartReferenceLocation;
	private boolean mIsStreetIndexAvailable;
	private boolean mIsFullOfflineMapAvailable;
	private boolean mIsUserLocationValid;
	private BoundingBox mTargetBoundingBox;
	private float mTargetZoomLevel;
	
	public MapDataLoadedEvent(List<GuideLocation> allPois, List<MapWayPoint> wayPoints, List<MapTrack> tracks,
			List<Facility> facilities, LinkedHashMap<PlaceListItem, List<PlaceList>> itemListMap,
			LinkedHashMap<PlaceList, List<PlaceListItem>> listItemMap, HashMap<PlaceListItem, Boolean> itemHasLocationMap,
			PlaceList myPinsTrip, BoundingBox allMarkersBoundingBox, Location mapStartReferenceLocation,
			boolean isStreetIndexAvailable, boolean isFullOfflineMapAvailable, boolean isUserLocationValid,
			BoundingBox targetBoundingBox, float targetZoomLevel) {
		mAllPois = allPois;
		mWayPoints = wayPoints;
		mTracks = tracks;
		mFacilities = facilities;
		mItemListMap = itemListMap;
		mListItemMap = listItemMap;
		mItemHasLocationMap = itemHasLocationMap;
		mMyPinsTrip = myPinsTrip;
		mAllMarkersBoundingBox = allMarkersBoundingBox;
		mMapStartReferenceLocation = mapStartReferenceLocation;
		mIsStreetIndexAvailable = isStreetIndexAvailable;
		mIsFullOfflineMapAvailable = isFullOfflineMapAvailable;
		mIsUserLocationValid = isUserLocationValid;
		mTargetBoundingBox = targetBoundingBox;
		mTargetZoomLevel = targetZoomLevel;
	}
	
	/**
	 * Each new...Copy builds a new container from the held one, so adding or removing entries on
	 * the result leaves this event unchanged. The elements are shared references. If the held
	 * collection is null, the copy constructor throws NullPointerException.
	 */
	public List<GuideLocation> newAllPoisCopy() {
		return new ArrayList<GuideLocation>(mAllPois);
	}

	public List<MapWayPoint> newWayPointsCopy() {
		return new ArrayList<MapWayPoint>(mWayPoints);
	}

	public List<MapTrack> newTracksCopy() {
		return new ArrayList<MapTrack>(mTracks);
	}

	public List<Facility> newFacilitiesCopy() {
		return new ArrayList<Facility>(mFacilities);
	}

	public LinkedHashMap<PlaceListItem, List<PlaceList>> newItemListMapCopy() {
		return new LinkedHashMap<PlaceListItem, List<PlaceList>>(mItemListMap);
	}

	public LinkedHashMap<PlaceList, List<PlaceListItem>> newListItemMapCopy() {
		return new LinkedHashMap<PlaceList, List<PlaceListItem>>(mListItemMap);
	}

	public HashMap<PlaceListItem, Boolean> newItemHasLocationMapCopy() {
		return new HashMap<PlaceListItem, Boolean>(mItemHasLocationMap);
	}

	/**
	 * Unlike the copy methods, this method and getTargetBoundingBox return the held object itself,
	 * so any change to it is seen by every reader of the event.
	 */
	public PlaceList getMyPinsTrip() {
		return mMyPinsTrip;
	}

	public Location newMapStartReferenceLocationCopy() {
		return new Location(mMapStartReferenceLocation);
	}

	public BoundingBox newAllMarkersBoundingBoxCopy() {
		return new BoundingBox(mAllMarkersBoundingBox);
	}

	public boolean isStreetIndexAvailable() {
		return mIsStreetIndexAvailable;
	}

	public boolean isFullOfflineMapAvailable() {
		return mIsFullOfflineMapAvailable;
	}

	public boolean isUserLocationValid() {
		return mIsUserLocationValid;
	}

	public BoundingBox getTargetBoundingBox() {
		return mTargetBoundingBox;
	}

	public float getTargetZoomLevel() {
		return mTargetZoomLevel;
	}
}
