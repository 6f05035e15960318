/*
 * Adapts an osmdroid MapView to the app's MapProvider contract for one guide's map. onDisplayMap
 * builds the per-guide tile provider, starts an asynchronous tile-server URL query for it, creates
 * the MapView and attaches the gesture, guide and street-search overlays. The centering, zooming,
 * marker and projection methods then work on that view and its overlays, so they depend on
 * onDisplayMap having run first. osmdroid scroll and zoom events arrive through the MapListener
 * callbacks; their microdegree bounding boxes are converted to degrees and passed to the base
 * class listeners. Offline map download extracts a tar stream into the guide's map directory,
 * removal deletes that directory, and deleting all map data purges ".maps" under the files
 * directory.
 */
package com.garsavex.map.provider;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.view.ViewGroup;

import com.garsavex.Garsavex;
import com.garsavex.account.UserAccountManager;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.map.provider.util.osmdroid.GuideOverlay;
import com.garsavex.map.provider.util.osmdroid.MapGestureOverlay;
import com.garsavex.map.provider.util.osmdroid.MapTileProviderDefault;
import com.garsavex.map.provider.util.osmdroid.NodeIndexOverlay;
import com.garsavex.map.provider.util.osmdroid.TileServerURLQueryListener;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.osm.OsmSearchItem;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.MapDownloadRequest;
import com.garsavex.network.api.MapDownloadResponse;
import com.garsavex.network.api.MapTileServerRequest;
import com.garsavex.services.download.DownloadServiceHandler;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

/**
 * Serves as its own MapViewEventListener, handed to GuideOverlay and MapGestureOverlay in
 * onDisplayMap, and as the osmdroid MapListener registered on the view.
 */
public class OSMDroidMapProvider extends MapProvider implements MapProvider.MapViewEventListener, MapListener {
    /**
     * The size of map tiles that will be requested from the tile server.
     */
    private final static int MAP_TILE_PIXEL_SIZE = 256;

    /**
     * The initial zoom level that we'll be using for this map.
     */
    private final static int INITIAL_ZOOM_LEVEL = 3;

    /**
     * The reference to the created map view that will be shown to the user.
     */
    private MapView mMapView;

    /**
     * The provider for map tiles.
     */
    private MapTileProviderDefault mTileProvider;

    /**
     * The overlay that contains the locations that will be shown on the map view.
     */
    private GuideOverlay mGuideOverlay;

    /**
     * The overlay used to show street search results on the map view.
     */
    private NodeIndexOverlay mStreetSearchOverlay;

    /**
     * The object responsible for detecting and relaying gesture events on the map view.
     */
    private MapGestureOverlay mMapGestureOverlay;

    /**
     * The runnable that will be posted to the UI thread to update the map view and refresh all of
     * its tiles when requests to the tile server should be allowed.
     */
    private RefreshMapView mRefreshMapViewRunnable;

    protected OSMDroidMapProvider(Context appContext) {
        super(appContext);
        // Created once and reused for every post made by allowNetworkRequests.
        mRefreshMapViewRunnable = new RefreshMapView();
    }

    @Override
    protected MapProviderFactory.MapProviderName getProviderName() {
        return MapProviderFactory.MapProviderName.OSMDROID;
    }

    @Override
    protected void onInitialize() {
        // Nothing is prepared here; every map object is built in onDisplayMap.
        setInitialized();
    }

    @Override
    protected void onDisplayMap(ViewGroup mapContainer, int guideId) {
        // The tile provider is built first because the MapView constructor below takes it, and the
        // URL listener gets this same instance, so the queried URL goes to the provider the view
        // draws from.
        mTileProvider = new MapTileProviderDefault(getApplicationContext(), guideId);

        // Update the tile server URL asynchronously
        MapTileServerRequest request = new MapTileServerRequest(
            getApplicationContext(),
            LanguageManager.getInstance().getAppLanguage()
        );
        // The request runs asynchronously, so the view is built below without waiting for its
        // result.
        NetworkManager.getInstance().executeAsync(request, new TileServerURLQueryListener(mTileProvider));

        mMapView = new MapView(getApplicationContext(), MAP_TILE_PIXEL_SIZE, new DefaultResourceProxyImpl(getApplicationContext()), mTileProvider);
        // The starting zoom is set before the view is added to the container.
        mMapView.getController().setZoom(INITIAL_ZOOM_LEVEL);
        // The built-in zoom buttons are hidden; pinch zoom through multi-touch stays available.
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
        // Registering this provider is what routes osmdroid scroll and zoom events to onScroll and
        // onZoom.
        mMapView.setMapListener(this);
        ViewGroup.LayoutParams mapLayoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        // MATCH_PARENT in both directions makes the map fill its container.
        getMapContainer().addView(mMapView, mapLayoutParams);

        mGuideOverlay = new GuideOverlay(mMapView, this);
        mStreetSearchOverlay = new NodeIndexOverlay(mMapView);
        mMapGestureOverlay = new MapGestureOverlay(getApplicationContext(), this);

        // osmdroid draws overlays in list order, so guide markers and then the street search
        // result are drawn above the gesture overlay.
        mMapView.getOverlays().add(mMapGestureOverlay);
        mMapView.getOverlays().add(mGuideOverlay);
        mMapView.getOverlays().add(mStreetSearchOverlay);

        // After this flag is set, callers may use the methods that dereference mMapView and the
        // overlays without null checks.
        setMapViewCreated(true);
    }

    @Override
    public void setPOIs(List<GuideLocation> locations, boolean numberedMarkers) {
        // The overlay is cleared first so that it is empty before populate fills it with the given
        // locations.
        removeAllPOIs();
        mGuideOverlay.populate(locations);
        mGuideOverlay.setShowItemNumber(numberedMarkers);
    }


    @Override
    public void setFacilities(List<Facility> facilities) {
        // TODO: not implemented
    }

    @Override
    public void setFacilityRange(double rangeInMeters) {
        // TODO: not implemented
    }

    @Override
    public void setFacilityRange(double rangeInMeters, Location centerLocation) {
        // TODO: not implemented
    }

    @Override
    public void showStreetSearchResult(OsmSearchItem result) {
        // The street search overlay holds one current item, so each call sets the result it shows.
        mStreetSearchOverlay.setCurrentItem(result);
    }

    @Override
    public void onDestroy() {
        // mMapView is only non-null after onDisplayMap, which also creates mTileProvider, so the
        // provider is set whenever this branch runs.
        if (mMapView != null) {
            mTileProvider.detach();
            mMapView.getOverlays().clear();
        }

        mMapGestureOverlay = null;
        mGuideOverlay = null;
        mStreetSearchOverlay = null;
    }

    @Override
    public void onPause() {
        // TODO: not implemented
    }

    @Override
    public void onResume() {
        // TODO: not implemented
    }

    @Override
    public boolean isPaused() {
        // TODO: not implemented
        return false;
    }

    @Override
    public boolean isAnimating() {
        // Reports false before the map is displayed instead of failing.
        return (mMapView != null && mMapView.isAnimating());
    }

    @Override
    public void notifyLocationChanged(Location location) {
        // Skips location updates that arrive before onDisplayMap has created the view and
        // overlays.
        if (mMapView != null)
            mGuideOverlay.onLocationChanged(location);
    }

    @Override
    public void centerOnLocation(Location location, boolean animate) {
        centerOnLocation(location.getLatitude(), location.getLongitude(), animate);
    }

    @Override
    public void centerOnLocation(double latitude, double longitude, boolean animate) {
        // GeoPoint takes degrees here, matching Location's latitude and longitude.
        GeoPoint center = new GeoPoint(latitude, longitude);
        // With animation the controller pans using an exponentially decelerating animation over
        // 1000 ms; otherwise the center jumps at once.
        if (animate)
            mMapView.getController().animateTo(center, MapController.AnimationType.EXPONENTIALDECELERATING, 1, 1000);
        else
            mMapView.getController().setCenter(center);
        // Invalidating forces a redraw at the new center.
        mMapView.invalidate();
    }

    @Override
    public void setZoomLevel(float zoomLevel, boolean animate) {
        // TODO: zoom level animation is not supported yet
        mMapView.getController().setZoom((int)zoomLevel);
        mMapView.invalidate();
    }

    @Override
    public void setZoomLevel(float zoomLevel, int animationDuration) {
        // TODO: zoom level animation is not supported yet
        setZoomLevel(zoomLevel, false);
    }

    @Override
    public void zoomToSpan(double latitudeMin, double latitudeMax, double longitudeMin, double longitudeMax) {
        // Degrees are converted to microdegrees and padded by 10 percent: a span from 10.0 to 12.0
        // gives 2.0 × 1E6 × 1.1 = 2,200,000. Even a full 360-degree longitude span gives
        // 396,000,000, which still fits in an int.
        int latitudeSpan = (int)((latitudeMax - latitudeMin) * 1E6 * 1.1f);
        int longitudeSpan = (int)((longitudeMax - longitudeMin) * 1E6 * 1.1f);
        mMapView.getController().zoomToSpan(latitudeSpan, longitudeSpan);
        mMapView.invalidate();
    }

    @Override
    public void zoomToSpan(BoundingBox box) {
        // The span call only picks a zoom for the padded spans, so the box's center is applied
        // afterwards without animation.
        zoomToSpan(box.getMinimumLatitude(), box.getMaximumLatitude(), box.getMinimumLongitude(), box.getMaximumLongitude());
        centerOnLocation(box.getCenterLocation(), false);
    }

    @Override
    public void zoomToSpan(Location topLeft, Location bottomRight) {
        // On a north-up map the bottom-right location gives the minimum latitude and the top-left
        // the maximum, so the latitude span comes out positive.
        zoomToSpan(bottomRight.getLatitude(), topLeft.getLatitude(), topLeft.getLongitude(), bottomRight.getLongitude());
    }

    @Override
    public void zoomToFitCurrentItems() {
        // The guide overlay works out the extent of its own visible items.
        mGuideOverlay.zoomToFitVisibleItems();
    }

    @Override
    public void zoomToFit(Location... locations) {
        // TODO: not implemented
    }

    @Override
    public void zoomToFit(int widthPx, int heightPx, Location... locations) {
        // TODO: not implemented
    }

    @Override
    public BoundingBox getCurrentBoundingBox() {
        // TODO: not implemented
        return null;
    }

    @Override
    public float getCurrentMaxZoomLevel() {
        // The view's maximum zoom is an int, returned widened to float.
        return mMapView.getMaxZoomLevel();
    }

    @Override
    public float getMinimumZoomLevelForMarkerVisibility() {
        // A minimum of 0.0 means markers are visible at every zoom level, which is why the
        // threshold check below always passes.
        return 0.0f;
    }

    @Override
    public boolean isCurrentZoomLevelWithinMarkerVisibilityThreshold() {
        return true;
    }

    @Override
    public float getCurrentZoomLevel() {
        // The view reports an int zoom, so the value never has a fractional part.
        return mMapView.getZoomLevel();
    }

    @Override
    public void setCurrentMaxZoomLevel(float maxZoomLevel) {
        // Fractional maximums are truncated, so 18.9 becomes 18.
        mMapView.setMaxZoomLevel((int)maxZoomLevel);
    }

    @Override
    public float getAbsoluteMaxZoomLevel() {
        // This fixed range of 0 to 22 is independent of the current maximum held by the view.
        return 22.0f;
    }

    @Override
    public float getAbsoluteMinimumZoomLevel() {
        return 0.0f;
    }

    @Override
    public void removeAllPOIs() {
        // Only the guide overlay is cleared; the street search result stays on the map.
        mGuideOverlay.clear();
    }

    @Override
    public void removeAllTrips() {
        // TODO: not implemented
    }

    @Override
    public void removeAllFacilities() {
        // TODO: not implemented
    }

    @Override
    public void removeAllMapOverlays() {
        // TODO: not implemented
    }

    @Override
    public void notifyHeadingChanged(double headingInDegrees) {
        // The heading turns the arrow drawn by the street search overlay; calls before the view
        // exists are ignored.
        if (mMapView != null)
            mStreetSearchOverlay.updateArrowOrientation(headingInDegrees);
    }

    @Override
    public void showMarkers(boolean show) {
        // The overlay is only added if it is not already in the list, so it is never duplicated.
        if (!show)
            mMapView.getOverlays().remove(mGuideOverlay);
        else if (!mMapView.getOverlays().contains(mGuideOverlay))
            mMapView.getOverlays().add(mGuideOverlay);
        // Adding or removing an overlay does not redraw by itself, so the view is invalidated.
        mMapView.invalidate();
    }

    @Override
    public boolean areMarkersVisible() {
        // Marker visibility is whether the guide overlay is in the view's overlay list, and it is
        // false before the map is displayed.
        return mMapView != null && mMapView.getOverlays().contains(mGuideOverlay);
    }

    @Override
    public void onMapViewCreated() {
        // NO OP, the map view is fully set up in onDisplayMap()
    }

    @Override
    public boolean onPoiTapped(int locationId, double latitude, double longitude, float x, float y) {
        // Tap callbacks from the overlays go to the listener through the base class, which
        // supplies the handled result.
        return notifyListenerPoiTapped(locationId, latitude, longitude, x, y);
    }

    @Override
    public boolean onMapTapped(double latitude, double longitude, float x, float y) {
        // Map taps reported by the gesture overlay are passed on the same way, with the listener's
        // answer returned.
        return notifyListenerMapTapped(latitude, longitude, x, y);
    }

    @Override
    public void onZoomLevelChanged(float newZoomLevel, BoundingBox boundingBox) {
        // NO OP
    }

    @Override
    public void onMapPanned(BoundingBox boundingBox) {
        // NO OP
    }

    @Override
    public boolean onWayPointTapped(MapWayPoint wayPoint, double latitude, double longitude, float x, float y) {
        return true; // TODO: waypoints not currently supported
    }

    @Override
    public boolean onFacilityTapped(Facility facility, double latitude, double longitude, float x, float y) {
        return true; // TODO: facilities not currently supported
    }

    @Override
    public boolean onTripItemTapped(PlaceListItem item, PlaceList trip, double latitude, double longitude, float x, float y) {
        return true; // TODO: trips not currently supported
    }

    @Override
    public boolean onOsmSearchItemTapped(OsmSearchItem osmSearchItem, double latitude, double longitude, float screenX, float screenY) {
        return true;
    }

    @Override
    public boolean onDroppedPinTapped(double latitude, double longitude, float x, float y) {
        // TODO: dropped pins not supported
        return true;
    }

    @Override
    public void onRouteShown(int totalNumberOfRoutes) {
        // TODO: route methods not implemented
    }

    @Override
    public void onRouteDismissed(int totalNumberOfRoutes) {
        // TODO: route methods not implemented
    }

    @Override
    public void onRouteCalculationFailed() {
        // TODO: route methods not implemented
    }

    @Override
    public void onMapLongPressed(double latitude, double longitude, float screenX, float screenY) {
        // TODO: long-press not implemented
    }

    // Map Event Listeners
    @Override
    public boolean onScroll(ScrollEvent scrollEvent) {
        // Returning false lets osmdroid keep handling the event. The bounding box is passed on in
        // degrees.
        notifyListenerMapPanned(boundingBoxE6ToBoundingBox(scrollEvent.getSource().getBoundingBox()));
        return false;
    }

    /**
     * E6 values are microdegrees, so 48,137,000 becomes 48.137 degrees; the arguments are passed
     * in south, north, west, east order, the same min/max latitude then min/max longitude order
     * that zoomToSpan(BoundingBox) reads back.
     */
    private static BoundingBox boundingBoxE6ToBoundingBox(BoundingBoxE6 boxE6) {
        return new BoundingBox(boxE6.getLatSouthE6() / 1E6, boxE6.getLatNorthE6() / 1E6, boxE6.getLonWestE6() / 1E6, boxE6.getLonEastE6() / 1E6);
    }

    @Override
    public boolean onZoom(ZoomEvent zoomEvent) {
        // getCurrentBoundingBox always returns null, so listeners get the zoomed map's bounding box
        // from the event.
        notifyListenerZoomLevelChanged(zoomEvent.getZoomLevel(), boundingBoxE6ToBoundingBox(zoomEvent.getSource().getBoundingBox()));
        return false;
    }

    @Override
    public Point getScreenPointForLocation(Location location) {
        return getScreenPointForLocation(location.getLatitude(), location.getLongitude());
    }

    @Override
    public Point getScreenPointForLocation(double latitude, double longitude) {
        // Projection pixels are not relative to the view's top-left corner, so both the location
        // and the corner are projected into the same pixel space and then subtracted.
        MapView.Projection projection = mMapView.getProjection();
        Point locationPoint = new Point();
        projection.toPixels(new GeoPoint(latitude, longitude), locationPoint);

        // Converting screen pixel (0, 0) to a GeoPoint and back gives the top-left corner in that
        // pixel space; with the corner at (-400, -300) and the location at (-100, 50), the result
        // is (300, 350).
        GeoPoint topLeft = (GeoPoint)projection.fromPixels(0, 0);
        Point topLeftPoint = new Point();
        projection.toPixels(topLeft, topLeftPoint);

        locationPoint.x -= topLeftPoint.x;
        locationPoint.y -= topLeftPoint.y;

        return locationPoint;
    }

    @Override
    public Point getMapCenterScreenPoint() {
        // The center is read as a Location and projected like any other location.
        return getScreenPointForLocation(getMapCenterLocation());
    }

    @Override
    public Location getMapCenterLocation() {
        // The provider string passed to Location is only a label; the E6 center coordinates are
        // divided by 1E6 to get degrees.
        Location centerLocation = new Location("Center Location");
        IGeoPoint centerPoint = mMapView.getMapCenter();
        centerLocation.setLatitude(centerPoint.getLatitudeE6() / 1E6);
        centerLocation.setLongitude(centerPoint.getLongitudeE6() / 1E6);
        return centerLocation;
    }

    @Override
    public void allowNetworkRequests(boolean allow) {
        // Refresh all tiles so that the map can properly query and download the new tiles
        mMapView.post(mRefreshMapViewRunnable);
    }

    @Override
    public boolean supportsMapRotation() {
        // Rotation, follow-user and scale-indicator requests are answered by logging through the
        // base class helper rather than by throwing.
        return false;
    }

    @Override
    public void enableManualMapRotation(boolean enable) {
        logUnsupportedMapOperation();
    }

    @Override
    public void rotateMapToNorth(boolean animate) {
        logUnsupportedMapOperation();
    }

    @Override
    public void rotateMapByAngle(float angleInDegrees, boolean animate) {
        logUnsupportedMapOperation();
    }

    @Override
    public boolean supportsFollowUser() {
        return false;
    }

    @Override
    public void enableFollowUser(boolean enable) {
        logUnsupportedMapOperation();
    }

    @Override
    public boolean supportsMapScaleIndicator() {
        return false;
    }

    @Override
    public void enableMapScaleIndicator(boolean enable) {
        logUnsupportedMapOperation();
    }

    @Override
    protected void onSetDistanceUnit(DistanceUnit unit) {
        // NO OP
    }

    @Override
    public boolean onDownloadOfflineMap(Guide guide, Handler messageProxy) {
        // rv starts true, and each failure branch or caught exception sets it to false.
        boolean rv = true;

        int guideID = guide.getLocationId();

        // The download is requested for this guide's id on behalf of the signed-in user.
        MapDownloadRequest downloadRequest = new MapDownloadRequest(getApplicationContext(), guideID, UserAccountManager.getInstance().getSignedInUser());

        // Unlike the tile server query, this uses the synchronous execute, so the response can be
        // checked on the following lines.
        MapDownloadResponse downloadResponse = getNetworkManager().execute(downloadRequest);

        File outDir = StorageHelper.getMapPath(getApplicationContext(), guideID);
        // The parent of the map directory is created before the directory itself is checked.
        StorageHelper.createParentDir(outDir);

        try {
            // A plain file at the map directory's path is deleted so a directory can be created
            // there; if deletion fails the install stops.
            if (outDir.exists() && outDir.isFile() && !outDir.delete()) {
                TwLog.e(getClass(), "A file of the same name as the map directory exists in "
                        + outDir.getParentFile().getAbsolutePath() + " and cannot be deleted.\nAborting map install.");
                rv = false;
            } else if (!outDir.exists() && !outDir.mkdirs()) {
                TwLog.d(getClass(), "Cannot create map directory " + outDir.getAbsolutePath());
                rv = false;
            } else if (downloadResponse == null || downloadResponse.requestFailed()) {
                TwLog.d(getClass(), "Empty response!");
                rv = false;
            } else {
                // The archive is unpacked into the map directory while progress messages tagged
                // MESSAGE_MAP_DOWNLOAD_PROGRESS go to messageProxy. The renamer keeps every entry
                // name as it is and exists to check for cancellation at each entry.
                StorageHelper.tarExtract(downloadResponse.getStream(), outDir, downloadResponse.getContentLength(), messageProxy, Garsavex.MESSAGE_MAP_DOWNLOAD_PROGRESS, guide, new StorageHelper.FileRenamer() {
                    @Override
                    public String doRename(String inFileName) throws DownloadServiceHandler.OperationAbortedException {
                        // Cancellation is raised as IllegalStateException so it reaches the first
                        // catch and is logged as a cancel rather than a failure.
                        if (isMapInstallCancelled())
                            throw new IllegalStateException("Map install cancelled!");

                        return inFileName;
                    }
                });
            }
        } catch (IllegalStateException e) {
            // This catch must come before the general Exception catch, since IllegalStateException
            // is its subclass and would otherwise be unreachable.
            rv = false;
            TwLog.e(getClass(), "Map download canceled", e);
        } catch (Exception e) {
            rv = false;
            TwLog.e(getClass(), "Map download failed", e);
        }

        return rv;
    }

    @Override
    public boolean onInstallOfflineMap(Guide installedGuide) {
        // The files are already extracted by onDownloadOfflineMap, so installing does no further
        // work and reports success.
        return true;
    }
    @Override
    protected boolean onRemoveOfflineMap(Guide guide, Handler messageProxy) {
        boolean rv;

        try {
            File mapDir = StorageHelper.getMapPath(getApplicationContext(), guide.getLocationId());
            // The guide's map directory is deleted recursively, with progress messages tagged
            // MESSAGE_DELETION_PROGRESS sent to messageProxy; any exception turns the result into
            // false.
            rv = StorageHelper.deleteDirectory(mapDir, true, messageProxy, Garsavex.MESSAGE_DELETION_PROGRESS, guide);
        } catch (Exception e) {
            rv = false;
            TwLog.e(getClass(), "Map deletion failed", e);
        }

        return rv;
    }

    @Override
    protected void onDeleteAllMapData() {
        // Clears the ".maps" directory under the files directory.
        StorageHelper.purgeDirectory(new File(getFilesDirectory(), ".maps"));
    }

    @Override
    public void setWayPoints(List<MapWayPoint> wayPoints) {
        // NO OP
    }

    @Override
    public void setTracks(List<MapTrack> wayPoints) {
        // NO OP
    }

    @Override
    public boolean setSelectedFacility(Facility standaloneFacility) {
        // Selection is not supported; the methods below always return false
        return false;
    }

    @Override
    public boolean setSelectedPoi(int guideId) {
        return false;
    }

    @Override
    public boolean setSelectedTripItem(PlaceListItem item) {
        return false;
    }

    @Override
    public void zoomOutToFitLocation(Location location, boolean animate) {
        // NO OP
    }

    @Override
    public void showRoute(Location originLatLng, Location destLatLng, MapProvider.TransportType transportType) {
        // TODO: route methods not implemented
    }

    @Override
    public void showRoute(Location originLatLng, Location destLatLng, List<Location> waypointLatLngs, MapProvider.TransportType transportType) {
        // TODO: route methods not implemented
    }

    @Override
    public void dismissCurrentRoute() {
        // TODO: route methods not implemented
    }

    @Override
    public void setTrips(Map<PlaceList, List<PlaceListItem>> trips) {
        // TODO: trips not supported
    }

    @Override
    public void addTripItem(PlaceListItem pin, PlaceList list) {
        // TODO: trips not supported
    }

    @Override
    public boolean removeTripItem(PlaceListItem pin) {
        return false;
    }

    @Override
    public void addPoi(ServerSideChapter poi) {
        // NO OP
    }

    @Override
    public void dropPin(double latitude, double longitude) {
        // NO OP
    }

    @Override
    public void clearHighlightedItem() {
        // NO OP
    }

    @Override
    public void updateVisiblePois() {
        // NO OP
    }

    /**
     * Clearing the tile cache makes the view fetch its tiles again, and invalidating triggers the
     * redraw that requests them.
     */
    private class RefreshMapView implements Runnable {
        @Override
        public void run() {
            // mMapView is read when the runnable runs, not when it was created.
            mMapView.getTileProvider().clearTileCache();
            mMapView.invalidate();
        }
    }
}
