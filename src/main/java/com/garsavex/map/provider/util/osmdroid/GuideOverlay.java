/*
 * Displays guide locations as labelled POI markers on an osmdroid map, together with a position
 * pin rendered from a compass view. populate and addItem fill mAllItems; filter then picks
 * mVisibleItems, either all items when there are few enough or those inside the current viewport,
 * and showItems hands that list to the base overlay. Touch handling tracks a selected item for
 * highlighting and reports taps on location items to a MapViewEventListener. onDrawItem draws each
 * marker plus a label box, and the rectangle from getLabelRect also widens the tap area. Location
 * and compass updates rebuild the pin, which is kept at index 0 of the visible list.
 */
package com.garsavex.map.provider.util.osmdroid;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.location.LocationManager;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.models.GuideLocation;
import com.garsavex.view.MapCompassView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

@SuppressLint("UseSparseArrays")
public class GuideOverlay extends AbstractItemizedOverlay {
    /**
     * The default amount of POIs that will be displayed (including POIs not in the direct viewpoint).
     */
    private static final int DEFAULT_MAX_ITEMS_SHOWN = 25;
    /**
     * Specifies the horizontal and vertical text offsets within a label.
     */
    private static final int ICON_LABEL_DIMENSION_X = 8;
    private static final int ICON_LABEL_DIMENSION_Y = 8;
    /**
     * Specifies the width of the border to be painted.
     */
    private static final int STROKE_WIDTH = 2;
    /**
     * Specifies the alpha factor to be set on the Background Paint.
     */
    private static final int BACKGROUND_ALPHA = 160;
    /**
     * Specifies the width and height of the compass-pin
     */
    private static final int COMPASS_PIN_SIZE = 100;
    /**
     * Specifies the cut-off length for the label text.
     */
    private static final int LOCATION__LABEL_NAME_CUTOFF_LENGTH = 30;
    /**
     * Specifies the maximum alpha value.
     */
    private static final int PAINT_NO_ALPHA = 255;
    /**
     * Percent of the current span the map center must move before filter recomputes the visible
     * items; with integer arithmetic a latitude span of 1,000,000 E6 gives a threshold of 30,000.
     */
    public static final int UPDATE_THRESHOLD_MAP_MOVED_PERCENT = 3;
    /**
     * The default max amount of POIs visible in one map view
     */
    private int mMaxItemsShown = DEFAULT_MAX_ITEMS_SHOWN;
    /**
     * Paint specifications
     */
    private Paint mLabelTextPaint = null;
    private Paint mBorderPaint = null;
    private Paint mBackgroundPaint = null;
    private Paint mHighlightBackgroundPaint = null;
    private Paint mHighlightLabelTextPaint = null;
    /**
     * Item currently pressed or tapped; onDrawItem gives it the highlight paints, and onTouchEvent
     * clears it on ACTION_UP or ACTION_CANCEL.
     */
    private MapItem mSelectedItem = null;
    private Paint mItemCountTextPaint = null;
    private Paint mItemCountBackgroundPaint = null;
    private boolean mDrawBorder = true;
    /**
     * Viewport span and center from the last filter pass; a zero span or null center means no
     * snapshot yet, which forces a full recomputation.
     */
    private int mOldLatSpan = 0;
    private int mOldLngSpan = 0;
    private IGeoPoint mOldCenter = null;
    /**
     * When true, each label except the position pin's gets a box on its left showing the item's
     * number.
     */
    private boolean mShowItemNumber = false;
    private LocationManager mLocationManager = null;
    private MapProvider.MapViewEventListener mListener;
    /**
     * Current position pin, kept at index 0 of mVisibleItems and never stored in mAllItems; its
     * item number 0 lies below the one-based numbers addItem assigns.
     */
    private MapItem mMyLocationPin = null;
    private MapCompassView mPinCompass = null;
    /**
     * Backing bitmap of the pin's current marker; a new one is created every time the compass is
     * rendered.
     */
    private Bitmap mCompassBitmap;

    /**
     * Creates a new Overlay
     */
    public GuideOverlay(MapView map, MapProvider.MapViewEventListener listener) {
        super(map, map.getContext().getResources().getDrawable(R.drawable.ssc_default),
                new DefaultResourceProxyImpl(map.getContext()));
        mListener = listener;
        mLocationManager = LocationManager.getInstance();
        initPaint();

        DisplayMetrics displayMetrics = mResources.getDisplayMetrics();
        mPinCompass = new MapCompassView(map.getContext());
        mPinCompass.setCompassNeedleResource(R.drawable.widget_compass_needle_pin);
        mPinCompass.setCompassRoseResource(R.drawable.widget_compass_rose_pin);
        // The compass view is sized to 100 density-independent pixels square (200 px at density
        // 2.0) and laid out once, because getPinCompassMarker reads its width and height and
        // Bitmap.createBitmap rejects a zero size.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) ((float) COMPASS_PIN_SIZE * displayMetrics.density),
                View.MeasureSpec.EXACTLY);
        mPinCompass.measure(widthMeasureSpec, widthMeasureSpec);
        mPinCompass.layout(0, 0, mPinCompass.getMeasuredWidth(), mPinCompass.getMeasuredHeight());

    }

    private void initPaint() {
        mLabelTextPaint = createPaint(mResources.getColor(R.color.MapActivity_LabelText), Paint.Style.FILL);

        // With this flag set, labels use solid theme colors and a distinct highlight; otherwise
        // the highlight paints are the normal paints, so a selected label looks unchanged.
        if (mResources.getBoolean(R.bool.use_single_default_placeholder_for_unavailable_POI_icons)) {
            mBorderPaint = createPaint(mResources.getColor(R.color.Transparent), Paint.Style.FILL);
            mBackgroundPaint = createPaint(mResources.getColor(R.color.FirstLevelText), Paint.Style.FILL);
            mHighlightBackgroundPaint = createPaint(mResources.getColor(R.color.ForegroundText), Paint.Style.FILL);
            mHighlightLabelTextPaint = createPaint(mResources.getColor(R.color.FirstLevelText), Paint.Style.FILL);
        } else {
            mBorderPaint = createPaint(mResources.getColor(R.color.MapActivity_LabelBorder), Paint.Style.FILL);
            // Background alpha 160 of 255 leaves the label box about 63% opaque.
            mBackgroundPaint = createPaint(mResources.getColor(R.color.MapActivity_LabelBackground),
                    Paint.Style.FILL, BACKGROUND_ALPHA);
            mHighlightBackgroundPaint = mBackgroundPaint;
            mHighlightLabelTextPaint = mLabelTextPaint;
        }

        mItemCountTextPaint = createPaint(mResources.getColor(R.color.MapActivity_ItemCountLabelText), Paint.Style.FILL);
        mItemCountBackgroundPaint = createPaint(mResources.getColor(R.color.MapActivity_ItemCountLabelBackground),
                Paint.Style.FILL, BACKGROUND_ALPHA);
    }

    private void updateMyLocationPin(Location myLocation) {
        String myPositionTitle = "";
        // Under the flag the pin title stays empty, so onDrawItem draws no label for it.
        if (!mResources.getBoolean(R.bool.use_single_default_placeholder_for_unavailable_POI_icons)) {
            myPositionTitle = mMapView.getContext().getString(R.string.map_your_position);
        }
        // Any previous pin is removed first, so repeated location updates do not stack pins in the
        // visible list.
        if (mMyLocationPin != null) {
            mVisibleItems.remove(mMyLocationPin);
            mMyLocationPin = null;
            mCompassBitmap = null;
        }
        if (myLocation != null) {
            GeoPoint myPosition = new GeoPoint(myLocation.getLatitude(), myLocation.getLongitude());
            mMyLocationPin = new MapItem(myPosition, myPositionTitle, "", Integer.MIN_VALUE, 0);
            mMyLocationPin.setMarker(getPinCompassMarker());
            // Inserting at index 0 makes the pin the first item the base overlay receives and the
            // first one onSingleTapConfirmed tests.
            mVisibleItems.add(0, mMyLocationPin);
        }
    }

    @SuppressLint("NewApi")
    public void setCompassOrientation(float newOrientation) {
        // Rotating the view only changes how it will be drawn; the marker bitmap has to be
        // rendered again for the pin to show the new heading.
        mPinCompass.setRotation(newOrientation);
        if (mMyLocationPin != null) {
            mMyLocationPin.setMarker(getPinCompassMarker());
            int latSpan = mMapView.getLatitudeSpan();
            int lngSpan = mMapView.getLongitudeSpan();
            IGeoPoint mapCenter = mMapView.getMapCenter();
            IGeoPoint pinPosition = mMyLocationPin.getPoint();
            // The overlay is refreshed only while the pin lies strictly within half the span of
            // the center in both axes, that is on screen; rotations with the pin off screen skip
            // the repopulate.
            if (Math.abs(mapCenter.getLatitudeE6() - pinPosition.getLatitudeE6()) < latSpan / 2
                    && Math.abs(mapCenter.getLongitudeE6() - pinPosition.getLongitudeE6()) < lngSpan / 2) {
                showItems(true);
            }
        }
    }

    private Drawable getPinCompassMarker() {
        // Each call allocates a new bitmap of the laid-out compass size, draws the current view
        // into it and wraps it as a fresh marker drawable.
        mCompassBitmap = Bitmap.createBitmap(mPinCompass.getWidth(), mPinCompass.getHeight(),
                Bitmap.Config.ARGB_8888); // this creates a MUTABLE bitmap
        Canvas canvas = new Canvas(mCompassBitmap);
        mPinCompass.draw(canvas);
        return new BitmapDrawable(mResources, mCompassBitmap);
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
        boolean result = false;
        final Point touchPoint = new Point();
        final Point itemPoint = new Point();
        // Items are tested in list order and the first hit wins, so the position pin at index 0
        // takes priority; the label rectangle extends the hit area beyond the marker.
        for (int i = 0; i < mVisibleItems.size(); i++) {
            final MapItem point = mVisibleItems.get(i);
            RectF internalRect = getLabelRect(point, point.getTitle());
            if (eventHitsItem(event, point, touchPoint, itemPoint, internalRect)) {
                result = true;
                mSelectedItem = point;

                // Only location items are reported to the listener and then deselected; other item
                // types stay selected and keep their highlight.
                if (point.getMapItemType() == MapItem.MapItemType.LOCATION_ITEM) {
                    if (mListener != null) {
                        final float x = event.getX();
                        final float y = event.getY();
                        final MapView.Projection p = mapView.getProjection();
                        // The tap's own screen coordinates, not the item's point, are converted to
                        // a geo point and passed on in microdegrees together with the raw x and y.
                        final GeoPoint geoPoint = (GeoPoint) p.fromPixels(x, y);
                        mListener.onPoiTapped(mSelectedItem.getId(), geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6(), x, y);
                    }
                    mSelectedItem = null;
                    mMapView.postInvalidate();
                }
                break;
            }
        }
        return result;
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event, MapView mapView) {

        final Point touchPoint = new Point();
        final Point itemPoint = new Point();
        // Selection is looked for only while nothing is selected, so a press starts a selection
        // and later events of the same gesture keep it.
        if (mSelectedItem == null) {
            /* Check if any of the visible points have been pressed. */
            for (int i = 0; i < mVisibleItems.size(); i++) {
                final MapItem point = mVisibleItems.get(i);
                RectF internalRect = getLabelRect(point, point.getTitle());
                if (eventHitsItem(event, point, touchPoint, itemPoint, internalRect) && !point.equals(mSelectedItem)) {
                    // The item is removed and reinserted at its old index, or appended when that
                    // index was at or past the last slot of the shortened list; with five items,
                    // one at index 3 or 4 ends up last.
                    int position = mVisibleItems.indexOf(point);
                    if (position != -1) {
                        mVisibleItems.remove(point);
                        if (position < mVisibleItems.size() - 1) {
                            mVisibleItems.add(position, point);
                        } else {
                            mVisibleItems.add(point);
                        }
                        mSelectedItem = point;
                        mMapView.postInvalidate();
                    }
                }
            }
        }

        // On ACTION_UP or ACTION_CANCEL the selection ends and the map redraws without the
        // highlight.
        if (mSelectedItem != null
                && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            int position = mVisibleItems.indexOf(mSelectedItem);
            if (position != -1) {
                mVisibleItems.remove(mSelectedItem);
                if (position < mVisibleItems.size() - 1) {
                    mVisibleItems.add(position, mSelectedItem);
                } else {
                    mVisibleItems.add(mSelectedItem);
                }
                mSelectedItem = null;
                mMapView.postInvalidate();
            }
        }
        // Every touch event re-runs filter without forcing, so panning refreshes the visible items
        // once the viewport change passes the thresholds in filter.
        showItems(false);
        return super.onTouchEvent(event, mapView);
    }

    public void onRemove() {
    }

    public synchronized void populate(List<GuideLocation> guideLocations) {
        final int guideLocationCount = guideLocations.size();
        for (int i = 0; i < guideLocationCount; i++) {
            GuideLocation guideLocation = guideLocations.get(i);
            // Items go only into mAllItems here; filter decides which become visible.
            addItem(guideLocation, false);
        }
        mMapView.invalidate();
        // Forcing makes the base overlay repopulate even if filter reports no change.
        showItems(true);
    }

    /**
     * Adds a new item to the overlay. This method also takes care of adding the POI's icon to the
     * Drawable cache.
     */
    @Override
    public MapItem addItem(MapDisplayable poi, boolean addToVisibleItems) {
        MapItem overlayItem = super.addItem(poi, addToVisibleItems);
        if (overlayItem != null) {
            Drawable icon;
            if (mResources.getBoolean(R.bool.use_single_default_placeholder_for_unavailable_POI_icons)) {
                // If all POIs are supposed to have the same icon, use the same icon for all.
                icon = getIcon(R.drawable.best_of_berlin_map_poi_default_pin);
            } else {
                icon = getIcon(poi.getIconResourceId());
            }
            // Icons come from the shared cache, so items with the same resource id share one
            // Drawable and its bounds.
            overlayItem.setMarker(icon);
            overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
        }
        return overlayItem;
    }

    /**
     * Determines which POIs shall be shown.
     *
     * @return true if the visible POIs have changed; false if no update was necessary.
     */
    private synchronized boolean filter() {
        boolean changed = false;
        // With few enough items all are shown, but the copy is made only while mVisibleItems holds
        // zero or one entries, for example just the position pin; otherwise this branch reports no
        // change and leaves the list as it is.
        if (mAllItems.size() <= mMaxItemsShown) {
            if (mVisibleItems == null || mVisibleItems.size() <= 1) {
                mVisibleItems = new ArrayList<MapItem>(mAllItems);
                // The copy comes from mAllItems, which does not contain the pin, so the pin is
                // added back here.
                updateMyLocationPin(mLocationManager.getLastKnownLocation());
                changed = true;
            } else {
                changed = false;
            }
        } else {
            int latSpan = mMapView.getLatitudeSpan();
            int lngSpan = mMapView.getLongitudeSpan();
            IGeoPoint mapCenter = mMapView.getMapCenter();

            // Check if the map view has been scrolled or zoomed significantly. This will be true
            // if the span or the center have been changed. Note that we only care for the center
            // if we are dealing with really many items.
            boolean mapViewChanged;
            if (mOldCenter == null || mOldLatSpan == 0 || mOldLngSpan == 0) {
                mapViewChanged = true;
            } else {
                if (latSpan != mOldLatSpan || lngSpan != mOldLngSpan) {
                    mapViewChanged = true;
                } else {
                    // The product is computed in int before the division, so a span of 150 gives
                    // 450 / 100 = 4, and the center must move more than that in either axis.
                    double lngDiffToleranceThreshold = lngSpan * UPDATE_THRESHOLD_MAP_MOVED_PERCENT / 100;
                    double latDiffToleranceThreshold = latSpan * UPDATE_THRESHOLD_MAP_MOVED_PERCENT / 100;
                    if (Math.abs(mapCenter.getLatitudeE6() - mOldCenter.getLatitudeE6()) > latDiffToleranceThreshold
                            || Math.abs(mapCenter.getLongitudeE6() - mOldCenter.getLongitudeE6()) > lngDiffToleranceThreshold) {
                        mapViewChanged = true;
                    } else {
                        mapViewChanged = false;
                    }
                }
            }

            // The snapshot is updated on every pass, even when the movement was too small, so slow
            // panning is measured from the last pass rather than from the last recomputation.
            mOldLatSpan = latSpan;
            mOldLngSpan = lngSpan;
            mOldCenter = mapCenter;

            if (mapViewChanged) {
                // Viewport box in microdegrees; items exactly on its edges count as inside.
                int top = mapCenter.getLatitudeE6() - latSpan / 2;
                int bottom = mapCenter.getLatitudeE6() + latSpan / 2;
                int left = mapCenter.getLongitudeE6() - lngSpan / 2;
                int right = mapCenter.getLongitudeE6() + lngSpan / 2;
                List<MapItem> visibleItems = new ArrayList<MapItem>();
                for (MapItem item : mAllItems) {
                    GeoPoint point = item.getPoint();
                    if (top > point.getLatitudeE6() || bottom < point.getLatitudeE6()
                            || left > point.getLongitudeE6() || right < point.getLongitudeE6()) {
                        // do nothing
                    } else {
                        visibleItems.add(item);
                        // Collection stops once the list exceeds mMaxItemsShown, so it holds at
                        // most mMaxItemsShown + 1 items, taken in mAllItems order rather than by
                        // distance from the center.
                        if (visibleItems.size() > mMaxItemsShown) {
                            break;
                        }
                    }
                }
                changed = true;
                mVisibleItems = visibleItems;
            } else {
                changed = false;
            }
            // The pin is re-added on every pass of this branch, so it survives a replaced list.
            updateMyLocationPin(mLocationManager.getLastKnownLocation());
        }
        return changed;
    }

    /**
     * Shows the items that should be visible.
     *
     * @return true if items have actually changed and an update was needed.
     */
    public synchronized boolean showItems(boolean force) {
        boolean result;
        // filter is evaluated first, so its viewport snapshot and pin update happen even when
        // force is true.
        if (filter() || force) {
            // The base populate reads size() and createItem, which both use mVisibleItems, so the
            // newly chosen list is what the overlay draws.
            this.populate();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public void setMaxItemsShown(int maxItemsShown) {
        mMaxItemsShown = maxItemsShown;
    }

    @Override
    protected void onDrawItem(final Canvas canvas, MapItem item, final Point curScreenCoords) {
        super.onDrawItem(canvas, item, curScreenCoords);
        // Items with an empty title, such as the position pin under the single-placeholder flag,
        // get no label.
        if (item.getTitle().length() > 0) {
            mBorderPaint.setStrokeWidth(STROKE_WIDTH);

            String labelText;

            // Draw the label rectangle.
            RectF rect = getLabelRect(item, item.getTitle());
            // getLabelRect returns a box relative to the item's point, so it is moved to the
            // item's screen coordinates before drawing.
            rect.offset(curScreenCoords.x, curScreenCoords.y);
            if (mDrawBorder) {
                canvas.drawRect(rect, mBorderPaint);
            }
            labelText = StringUtils.ellipsizeText(item.getTitle(), LOCATION__LABEL_NAME_CUTOFF_LENGTH, false);

            if (mShowItemNumber && !item.equals(mMyLocationPin)) {
                String itemCount = String.format(mResources.getString(
                        R.string.day_planner_item_count_format), item.getItemNumber());
                RectF itemCountBounds = getLabelRect(item, itemCount);
                // The number box shares the label's top and bottom and sits directly to its left,
                // with its width taken from the measured number text.
                RectF itemCountRect = new RectF(rect.left - itemCountBounds.width(), rect.top, rect.left, rect.bottom);

                // Draw the border for the item count rect
                if (mDrawBorder) {
                    canvas.drawRect(itemCountRect, mBorderPaint);
                }
                canvas.drawRect(itemCountRect, mItemCountBackgroundPaint);

                // Adjust the text position for the POI indicator to achieve a centered text position. Besides
                // design aspects, this also allows to more easily determine the text area of the label.
                canvas.drawText(itemCount, itemCountRect.left + ICON_LABEL_DIMENSION_X - 2,
                        itemCountRect.bottom - ICON_LABEL_DIMENSION_Y + 2, mItemCountTextPaint);
            }
            // Selected Items will have a different background color than normal items
            if (mSelectedItem != null && item.equals(mSelectedItem)) {
                canvas.drawRect(rect, mHighlightBackgroundPaint);
                canvas.drawText(labelText, rect.left + ICON_LABEL_DIMENSION_X - 2,
                        rect.bottom - ICON_LABEL_DIMENSION_Y + 2, mHighlightLabelTextPaint);
            } else {
                canvas.drawRect(rect, mBackgroundPaint);
                // Adjust the text position for the POI indicator to achieve a centered text position. Besides
                // design aspects, this also allows to more easily determine the text area of the label.
                canvas.drawText(labelText, rect.left + ICON_LABEL_DIMENSION_X - 2,
                        rect.bottom - ICON_LABEL_DIMENSION_Y + 2, mLabelTextPaint);
            }
        }
    }

    private RectF getLabelRect(MapItem item, String label) {
        // Measuring the ellipsized text keeps the hit area and the drawn box matched to what
        // onDrawItem prints.
        label = StringUtils.ellipsizeText(label, LOCATION__LABEL_NAME_CUTOFF_LENGTH, false);
        Rect rect = new Rect();
        mLabelTextPaint.getTextBounds(label, 0, label.length(), rect);
        // The second measurement overwrites the first, so the size comes from the highlight paint;
        // both paints are created with text size 20.
        mHighlightLabelTextPaint.getTextBounds(label, 0, label.length(), rect);

        final RectF ret = new RectF(rect);
        if (mResources.getBoolean(R.bool.use_single_default_placeholder_for_unavailable_POI_icons)) {
            // Under the flag the box grows 6 px sideways and 4 px vertically, is centered
            // horizontally on the point, and is moved by the marker's top bound, which for a
            // BOTTOM_CENTER marker of height 60 lifts it 60 px toward the marker's top.
            ret.inset(-6.f, -ICON_LABEL_DIMENSION_Y / 2);
            ret.offset((-ret.centerX()), item.getMarker().getBounds().top);
        } else {
            ret.inset(-6.f, -6.f);
            // Otherwise it drops below the point: text bounds (0, -15, 80, 5) become (-6, -21, 86,
            // 11) with height 32, then shift by -40 and by 0 + 32 + 2 for a BOTTOM_CENTER marker,
            // giving (-46, 13, 46, 45).
            ret.offset(((-1)) * ret.centerX(), item.getMarker().getBounds().bottom + ret.height() + 2);
        }
        return ret;
    }

    /**
     * Returns a preconfigured Paint object.
     */
    private static final Paint createPaint(int coloring, Paint.Style style) {
        Paint paint = new Paint();
        paint.setColor(coloring);
        paint.setStyle(style);
        // Every paint gets text size 20 px; setAlpha after setColor replaces any alpha from the
        // color resource with full opacity.
        paint.setTextSize(20f);
        paint.setLinearText(true);
        paint.setAntiAlias(true);
        paint.setAlpha(PAINT_NO_ALPHA);
        return paint;
    }

    /**
     * Returns a preconfigured Paint object, with the specified alpha.
     */
    private static final Paint createPaint(int coloring, Paint.Style style, int alpha) {
        Paint paint = createPaint(coloring, style);
        // Applied after the base setup so it overrides the full opacity set there.
        paint.setAlpha(alpha);
        return paint;
    }

    public void onLocationChanged(Location location) {
        // The pin is replaced first, then showItems is forced so the base overlay picks up the new
        // list.
        updateMyLocationPin(location);
        mMapView.invalidate();
        showItems(true);
    }

    public void setShowItemNumber(boolean showItemNumber) {
        mShowItemNumber = showItemNumber;
    }

    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
        return false;
    }

    public void zoomToFitVisibleItems() {
        MapController mapController = mMapView.getController();

        int spanLatitude = Integer.MIN_VALUE;
        int spanLongitude = Integer.MIN_VALUE;
        int maxLatitude = Integer.MIN_VALUE;
        int minLatitude = Integer.MAX_VALUE;
        int maxLongitude = Integer.MIN_VALUE;
        int minLongitude = Integer.MAX_VALUE;

        // Remove my position from the list of items, so that the map doesn't zoom farther than necessary.
        List<MapItem> items = mVisibleItems;
        // items is the same list object as mVisibleItems, so the pin is removed from the visible
        // list itself until the next location or filter update re-adds it.
        items.remove(mMyLocationPin);
        // At least two items are needed for a span; with one or none the map is left as it is.
        if (items.size() > 1) {
            for (MapItem item : mVisibleItems) {
                int lat = item.getPoint().getLatitudeE6();
                int lon = item.getPoint().getLongitudeE6();

                maxLatitude = Math.max(lat, maxLatitude);
                minLatitude = Math.min(lat, minLatitude);
                maxLongitude = Math.max(lon, maxLongitude);
                minLongitude = Math.min(lon, minLongitude);
            }

            spanLatitude = Math.abs(maxLatitude - minLatitude);
            spanLongitude = Math.abs(maxLongitude - minLongitude);
            // The span is padded by 10%: a latitude range of 48,000,000 to 48,100,000 gives
            // 100,000, and 110,000 is passed to zoomToSpan.
            mapController.zoomToSpan((int) (spanLatitude * 1.1), (int) (spanLongitude * 1.1));
            mMapView.invalidate();
        }
    }
}
