/*
 * Keeps two lists of map items for an osmdroid ItemizedOverlay. mAllItems holds every item added,
 * while mVisibleItems is the subset the base overlay actually draws, because createItem and size
 * read only that list. Subclasses add points through addItem, choose which of them go into
 * mVisibleItems, and then repopulate the base class. boundToHotspot anchors marker drawables by
 * setting their bounds relative to the item's map point, and eventHitsItem tests a touch against
 * those bounds plus an optional extra rectangle such as a label. Icons loaded from resources are
 * cached per resource id and shared between items.
 */
package com.garsavex.map.provider.util.osmdroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

@SuppressLint("UseSparseArrays")
public abstract class AbstractItemizedOverlay extends ItemizedOverlay<MapItem> {

    /**
     * Subset of mAllItems that the base overlay draws and hit-tests; subclasses may replace the
     * list object, so code reads the field each time rather than holding the reference.
     */
    protected List<MapItem> mVisibleItems = new ArrayList<MapItem>();
    protected List<MapItem> mAllItems = new ArrayList<MapItem>();
    protected Context mApplicationContext;
    protected MapView mMapView;
    protected Resources mResources;
    /**
     * Maps a drawable resource id to one Drawable whose bounds were set once for BOTTOM_CENTER;
     * every item using that id shares the same instance, so changing its bounds moves all of them.
     */
    private Map<Integer, Drawable> mIconCache = new HashMap<Integer, Drawable>();

    public AbstractItemizedOverlay(MapView mapView, Drawable defaultMarker, ResourceProxy pResourceProxy) {
        super(defaultMarker, pResourceProxy);
        mApplicationContext = mapView.getContext().getApplicationContext();
        mResources = mApplicationContext.getResources();
        mMapView = mapView;
        // The default marker is anchored so the item's point sits at its lower right corner, which
        // eventHitsItem relies on when an item has no marker of its own.
        boundToHotspot(mDefaultMarker, OverlayItem.HotspotPlace.LOWER_RIGHT_CORNER);
    }

    @Override
    protected synchronized MapItem createItem(int i) {
        // The base overlay calls this for indices 0 to size() - 1 while populating, so indices
        // refer to mVisibleItems, not mAllItems.
        return mVisibleItems.get(i);
    }

    @Override
    protected final Drawable boundToHotspot(Drawable pMarker, OverlayItem.HotspotPlace pHotspot) {
        // Bounds are relative to the item's screen point; these defaults (0, 0, width, height) put
        // the point at the marker's upper left corner and remain for any hotspot not handled
        // below.
        int top = 0, left = 0, right = pMarker.getIntrinsicWidth(), bottom = pMarker.getIntrinsicHeight();
        // A null hotspot is treated as BOTTOM_CENTER; for a 40x60 marker that yields bounds (-20,
        // -60, 20, 0), so the point sits at the middle of the bottom edge.
        switch (pHotspot == null ? OverlayItem.HotspotPlace.BOTTOM_CENTER : pHotspot) {
            case BOTTOM_CENTER:
                top = -pMarker.getIntrinsicHeight();
                bottom = 0;
                left = -pMarker.getIntrinsicWidth() / 2;
                right = pMarker.getIntrinsicWidth() / 2;
                break;
            case CENTER:
                top = -pMarker.getIntrinsicHeight() / 2;
                bottom = pMarker.getIntrinsicHeight() / 2;
                left = -pMarker.getIntrinsicWidth() / 2;
                right = pMarker.getIntrinsicWidth() / 2;
                break;
            case LEFT_CENTER:
                top = -pMarker.getIntrinsicHeight() / 2;
                bottom = pMarker.getIntrinsicHeight() / 2;
                break;
            case LOWER_LEFT_CORNER:
                top = -pMarker.getIntrinsicHeight();
                bottom = 0;
                break;
            case LOWER_RIGHT_CORNER:
                top = -pMarker.getIntrinsicHeight();
                bottom = 0;
                left = -pMarker.getIntrinsicWidth();
                right = 0;
                break;
            case RIGHT_CENTER:
                top = -pMarker.getIntrinsicHeight() / 2;
                bottom = pMarker.getIntrinsicHeight() / 2;
                left = -pMarker.getIntrinsicWidth();
                right = 0;
                break;
            case TOP_CENTER:
                left = -pMarker.getIntrinsicWidth() / 2;
                right = pMarker.getIntrinsicWidth() / 2;
                break;
            case UPPER_RIGHT_CORNER:
                left = -pMarker.getIntrinsicWidth();
                right = 0;
                break;
            default:
                break;
        }
        // The Drawable is changed in place and returned, so a marker shared by several items gets
        // the same anchor for all of them.
        pMarker.setBounds(left, top, right, bottom);
        return pMarker;
    }

    protected boolean eventHitsItem(MotionEvent event, MapItem item, Point touchPoint, Point itemPoint) {
        // Passes an empty rectangle, so only the marker bounds count as a hit.
        return eventHitsItem(event, item, touchPoint, itemPoint, new RectF());
    }

    protected boolean eventHitsItem(MotionEvent event, MapItem item, Point touchPoint, Point itemPoint,
                                    RectF internalRect) {
        boolean result = true;
        MapView.Projection pj = mMapView.getProjection();
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        /* These objects are created to avoid construct new ones every cycle. */
        pj.fromMapPixels(eventX, eventY, touchPoint);
        Drawable marker = item.getMarker();
        // Items without their own marker are tested against the default marker's bounds.
        if (marker == null) {
            marker = mDefaultMarker;
        }
        Rect bounds = marker.getBounds();
        // The item's point is projected into the same map pixel space as touchPoint, so the marker
        // bounds, which are relative to that point, can be added to it directly.
        pj.toMapPixels(item.getPoint(), itemPoint);
        // The marker test is inclusive on all four edges; only when it misses is the extra
        // rectangle consulted, and an empty rectangle makes that fallback fail.
        if (!((itemPoint.x + bounds.left <= touchPoint.x) && (itemPoint.x + bounds.right >= touchPoint.x) &&
                (itemPoint.y + bounds.top <= touchPoint.y) && (itemPoint.y + bounds.bottom >= touchPoint.y))) {
            result = !internalRect.isEmpty() &&
                    (itemPoint.x + internalRect.left <= touchPoint.x) &&
                    (itemPoint.x + internalRect.right >= touchPoint.x) &&
                    (itemPoint.y + internalRect.top <= touchPoint.y) &&
                    (itemPoint.y + internalRect.bottom >= touchPoint.y);
        }
        return result;
    }

    /**
     * Adds a new item to the object.
     *
     * @param addToVisibleItems specifies if this item should be added to the list of currently visible items.
     * @return the newly added MapItem.
     */
    public MapItem addItem(MapDisplayable poi, boolean addToVisibleItems) {
        MapItem overlayItem = null;
        double longitude = poi.getLongitude();
        double latitude = poi.getLatitude();
        // A POI exactly at latitude 0 and longitude 0 counts as having no position: nothing is
        // stored and null is returned, so callers must check for null.
        if (longitude != 0.0 || latitude != 0.0) {
            GeoPoint geoPoint = new GeoPoint(latitude, longitude);
            String poiName = poi.getName();
            // Item numbers are one-based in insertion order: the first item added after
            // construction or clear() gets 1, the third gets 3; the snippet is empty.
            overlayItem = new MapItem(geoPoint, poiName, "", poi.getId(), mAllItems.size() + 1);
            overlayItem.setMapItemType(poi.getMapItemType());
            mAllItems.add(overlayItem);
            if (addToVisibleItems) {
                mVisibleItems.add(overlayItem);
            }
        }
        return overlayItem;
    }

    protected Drawable getIcon(int poiIcon) {
        // A resource is loaded and anchored only on the first request for its id; later calls
        // return the cached instance.
        Drawable result = mIconCache.get(poiIcon);
        if (result == null) {
            result = boundToHotspot(mResources.getDrawable(poiIcon), OverlayItem.HotspotPlace.BOTTOM_CENTER);
            mIconCache.put(poiIcon, result);
        }
        return result;
    }

    public synchronized int getCount() {
        // Counts every added item, while size() counts only the visible ones the base overlay
        // draws.
        return mAllItems.size();
    }

    @Override
    public synchronized int size() {
        return mVisibleItems.size();
    }

    public synchronized void clear() {
        mAllItems.clear();
        mVisibleItems.clear();
        mMapView.invalidate();
    }

    public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
        // Returning false means this overlay never snaps to an item.
        return false;
    }
}
