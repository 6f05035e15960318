/*
 * Shows one pin for the chosen search result on an osmdroid map, with a floating label view above
 * it that gives the name, boundary and distance, plus an arrow turned toward the pin.
 * setCurrentItem lazily inflates the label and attaches it to the map view, fills its text, and
 * swaps the old pin for a new one. Each draw of an item re-anchors the label to the pin unless a
 * fade is running, and taps fade the label in or out. The animation listener keeps isAnimating and
 * isPopupVisible in step with the fades.
 */
package com.garsavex.map.provider.util.osmdroid;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.adapters.NodeIndexAdapter;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.location.LocationManager;
import com.garsavex.models.MapNodeItem;
import com.garsavex.models.osm.OsmSearchItem;

import java.sql.SQLException;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapView;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class NodeIndexOverlay extends AbstractItemizedOverlay {

    /**
     * The pin placed by setCurrentItem; a non-null value also means the label and arrow views have
     * been inflated.
     */
    private MapItem mCurrentPin          = null;
    private View    mNodeLabelView       = null;
    private Animation mNodeLabelFadeIn  = null;
    private Animation mNodeLabelFadeOut = null;
    /**
     * True between the start and end of a fade, so onDrawItem stops resetting the label's layout
     * while it animates.
     */
    private boolean isAnimating         = false;
    private ImageView                 mArrowImageView      = null;
    private boolean                   isPopupVisible       = false;
    /**
     * Heading used only for the arrow rotation posted by setCurrentItem, so set it before that
     * call.
     */
    private double                    mInitialUserHeading  = 0.0D;
    private DistanceFormatter         mDistanceFormatter   = null;

    /**
     * Built once; it shifts the arrow drawable so it sits centred in its ImageView before any
     * rotation.
     */
    private Matrix mPretranslatedMatrix = null;
    /**
     * Pin height in pixels, used as an upward offset so the label's bottom edge meets the top of
     * the pin.
     */
    private int    mMarkerHeight;

    /**
     * Both fades share this listener, so onAnimationEnd compares the instance to know which
     * visibility flag to set.
     */
    Animation.AnimationListener mNodeLabelAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            isAnimating = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            isAnimating = false;

            if (animation.equals(mNodeLabelFadeIn))
                isPopupVisible = true;
            else if (animation.equals(mNodeLabelFadeOut))
                isPopupVisible = false;
        }
    };

    public NodeIndexOverlay(MapView mapView) {
        super(mapView, mapView.getContext()
                              .getResources()
                              .getDrawable(R.drawable.node_map_pin),
                new DefaultResourceProxyImpl(mapView.getContext()));

        mNodeLabelFadeIn = AnimationUtils.loadAnimation(mApplicationContext, R.anim.fade_in);
        mNodeLabelFadeOut = AnimationUtils.loadAnimation(mApplicationContext, R.anim.fade_out);

        mNodeLabelFadeIn.setAnimationListener(mNodeLabelAnimListener);
        mNodeLabelFadeOut.setAnimationListener(mNodeLabelAnimListener);

        // Read from the same drawable the pin uses, so the label offset matches the pin height.
        mMarkerHeight = mApplicationContext.getResources()
                                           .getDrawable(R.drawable.node_map_pin)
                                           .getIntrinsicHeight();
        mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();
    }

    /**
     * Tapping the pin calls hideNodeLabel(false), which shows the label and fades it in if it was
     * gone; tapping elsewhere while the label is visible fades it out. Both cases consume the
     * event, and with no pin the tap passes on.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        if (mCurrentPin != null) {
            // Scratch points filled by eventHitsItem while it tests whether the tap falls on the
            // pin.
            Point reuseTouchPoint = new Point();
            Point reuseItemPoint = new Point();

            if (eventHitsItem(event, mCurrentPin, reuseTouchPoint, reuseItemPoint)) {
                // clicked on the pin
                hideNodeLabel(false);
                return true;
            } else if (mNodeLabelView != null && mNodeLabelView.getVisibility() == View.VISIBLE) {
                // clicked on the map, but not the item. Hide the labelView
                hideNodeLabel(true);
                return true;
            }
        }

        // not handled
        return false;
    }

    /**
     * Every added item gets the pin icon with a bottom-centre hotspot, so the pin's tip marks the
     * item's coordinate.
     */
    @Override
    public MapItem addItem(MapDisplayable location, boolean addToVisibleItems) {
        MapItem item = super.addItem(location, addToVisibleItems);
        if (item != null) {
            Drawable icon = getIcon(R.drawable.node_map_pin);
            item.setMarker(icon);
            item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
        }

        return item;
    }

    /**
     * The label must exist before updateLabelData runs, because that method looks up its child
     * views.
     */
    public void setCurrentItem(OsmSearchItem item) {
        if (mNodeLabelView == null) {
            inflateNodeLabelView();
        }

        // get name and boundary from poi
        String nodeBoundary = null;
        // If the boundary lookup throws SQLException, the trace is printed and the method carries
        // on with a null boundary, without updating the label text.
        try {
            if(item.getBoundary() != null) {
                nodeBoundary = item.getBoundary().getBoundaryName();
            }
            else {
                nodeBoundary = null;
            }

            updateLabelData(item);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        MapNodeItem mapItem = new MapNodeItem(item.getDisplayName(), nodeBoundary, 0, item.getLatitude(), item.getLongitude());

        // Drops the previous pin so that the new pin is the only one this method leaves among the
        // visible items.
        mVisibleItems.remove(mCurrentPin);
        mCurrentPin = addItem(mapItem, true);
        // Posted to the arrow view's queue, so the rotation runs after the current pass, when the
        // freshly added label can take its matrix.
        mArrowImageView.post(new Runnable() {
            @Override
            public void run() {
                updateArrowOrientation(mInitialUserHeading);
            }
        });

        mNodeLabelView.setVisibility(View.VISIBLE);
        mMapView.invalidate();
        // Rebuilds the overlay's item list after the pin swap.
        populate();
    }

    /**
     * Fills the label from the search item; a missing boundary hides that row instead of leaving
     * stale text.
     */
    private void updateLabelData(OsmSearchItem searchItem) throws SQLException {
        RelativeLayout nodeLabelDistanceContainer = (RelativeLayout) mNodeLabelView.findViewById(R.id.NodeIndexLabel_DistanceContainer);
        TextView nodeLabelName = (TextView) mNodeLabelView.findViewById(R.id.NodeIndexLabel__NameTextView);
        TextView nodeLabelBoundary = (TextView) mNodeLabelView.findViewById(R.id.NodeIndexLabel__BoundaryTextView);
        TextView nodeLabelDistance = (TextView) mNodeLabelView.findViewById(R.id.NodeIndexLabel__DistanceTextView);

        nodeLabelName.setText(searchItem.getDisplayName());

        if (searchItem.getBoundary() != null){
            nodeLabelBoundary.setText(searchItem.getBoundary().getBoundaryName());
            nodeLabelBoundary.setVisibility(View.VISIBLE);
        } else {
            nodeLabelBoundary.setVisibility(View.GONE);
        }
        float distance = LocationManager.calculateDistance(searchItem.getLatitude(), searchItem.getLongitude());
        // A distance of exactly 0 hides the whole distance row. Any other value is formatted in
        // metres, so 1500.0F goes to the formatter as 1500 metres.
        if (distance == 0.0F) {
            nodeLabelDistanceContainer.setVisibility(View.GONE);
        } else {
            nodeLabelDistance.setText(mDistanceFormatter.format(distance, DistanceUnit.METERS));
            nodeLabelDistanceContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Overridden to update the NodeIndexLabel position on the mapview
     */
    @Override
    protected void onDrawItem(Canvas canvas, MapItem item, Point curScreenCoords) {

        super.onDrawItem(canvas, item, curScreenCoords);

        // Skipping this during a fade keeps new layout params from being applied mid-animation.
        if (!isAnimating) {
            updateLabelPosition();
        }
    }

    public void setMapView(MapView mapView) {
        mMapView = mapView;
    }

    private void inflateNodeLabelView() {

        // Inflated with no parent; the view joins the map at the end of this method, so its layout
        // params must be MapView.LayoutParams.
        mNodeLabelView = (ViewGroup) LayoutInflater.from(mApplicationContext)
                                                   .inflate(R.layout.node_index_label_osmdroid, null);

        // Also get a hold of the ImageView that will rotate according to user
        // bearing
        mArrowImageView = (ImageView) mNodeLabelView.findViewById(R.id.NodeIndexLabel__IconDistance);
        // Measures with no constraints so the measured size is known before layout, which the
        // centring matrix needs.
        mArrowImageView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);

        if (mPretranslatedMatrix == null) {
            mPretranslatedMatrix = new Matrix();
            // Offset is half the view size minus half the drawable size, in integer division: a
            // 48-pixel-wide view with a 32-pixel drawable gives 24 - 16 = 8 pixels.
            mPretranslatedMatrix.preTranslate((mArrowImageView.getMeasuredWidth() / 2 - mArrowImageView.getDrawable()
                                                                                                       .getIntrinsicWidth() / 2),
                    (mArrowImageView.getMeasuredHeight() / 2 - mArrowImageView.getDrawable()
                                                                              .getIntrinsicHeight() / 2));
        }

        // Rotate around the pivot relative to the center of the bitmap as opposed
        // around 0,0
        mArrowImageView.setImageMatrix(mPretranslatedMatrix);

        mMapView.addView(mNodeLabelView);
    }

    public View getNodeLabelView() {
        return mNodeLabelView;
    }

    public boolean isPopupVisible() {
        return isPopupVisible;
    }

    public void setPopupVisible(boolean isPopupVisible) {
        this.isPopupVisible = isPopupVisible;
    }

    private void updateLabelPosition() {

        // Anchors the label at the pin's geo point, aligned bottom-centre and moved up by
        // mMarkerHeight so it sits on top of the pin.
        MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, mCurrentPin.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, 0, -(mMarkerHeight));

        mNodeLabelView.setLayoutParams(params);
        // Each reposition marks the popup as visible, whatever the listener last set.
        isPopupVisible = true;

        mMapView.postInvalidate();
    }

    /**
     * true fades out a visible label and sets it GONE; false makes a gone label VISIBLE and fades
     * it in. A label already in the asked-for state is left alone, and nothing happens before
     * inflation.
     */
    public void hideNodeLabel(boolean shouldHide) {
        if (mNodeLabelView != null) {
            if (shouldHide && mNodeLabelView.getVisibility() == View.VISIBLE) {
                mNodeLabelView.startAnimation(mNodeLabelFadeOut);
                mNodeLabelView.setVisibility(View.GONE);
            } else if (!shouldHide && mNodeLabelView.getVisibility() == View.GONE) {
                mNodeLabelView.setVisibility(View.VISIBLE);
                mNodeLabelView.startAnimation(mNodeLabelFadeIn);
            }
        }
    }

	/**
	 * Always returns false, so the map never snaps to an item of this overlay.
	 */
	@Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
        return false;
    }

    /**
     * Resets the arrow to the centring matrix before rotating it. Pin coordinates are stored ×1E6,
     * so 52520000 becomes 52.52 degrees before the bearing is worked out.
     */
    public void updateArrowOrientation(double userBearing) {
        if (mCurrentPin != null) {
            mArrowImageView.setImageMatrix(mPretranslatedMatrix);
            NodeIndexAdapter.rotateArrow(mArrowImageView, LocationManager.getBearingToLocation(userBearing, mCurrentPin.getPoint()
                                                                                                                         .getLatitudeE6() / 1E6, mCurrentPin.getPoint()
                                                                                                                                                            .getLongitudeE6() / 1E6));
        }
    }

    public void setInitialUserHeading(double heading) {
        mInitialUserHeading = heading;
    }
}
