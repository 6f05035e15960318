/*
 * Holds a latitude/longitude rectangle as four bounds plus derived spans and a center point, and
 * computes containment, geodesic area and an overlap ratio between two rectangles. The spans and
 * center are cached: the plain setters and the bounds constructor recompute them through
 * refreshSpansAndCenter, while the NoRefresh setters leave them stale until that method is called.
 * equals, hashCode and the copy constructor use the cached values as stored, so a box edited
 * without refresh should be refreshed before it is compared or copied. Area work goes through one
 * reusable GeographicLib PolygonArea per instance.
 */
package com.garsavex.models;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.PolygonArea;

public class BoundingBox {
    /**
     * Bounds in degrees as given; nothing here checks that a minimum is below its maximum or that
     * values are within range.
     */
    private double mMinimumLatitude;
    private double mMaximumLatitude;

    private double mMinimumLongitude;
    private double mMaximumLongitude;

    /**
     * Derived from the bounds by refreshSpansAndCenter; for latitudes 10 and 20 the latitude span
     * is 10.
     */
    private double mLatitudeSpan;
    private double mLongitudeSpan;

    /**
     * Center point kept as an Android Location so it can be handed out directly; only its latitude
     * and longitude are ever set here.
     */
    private final android.location.Location mCenter = new android.location.Location("garsavex");

    /**
     * Scratch accumulator reused by every area call on this instance; the false flag makes it a
     * closed polygon rather than a polyline, with geodesic edges on the WGS84 ellipsoid.
     */
    private final PolygonArea mArea = new PolygonArea(Geodesic.WGS84, false);

    /**
     * All bounds stay 0, so the refresh yields zero spans and a center at (0, 0).
     */
    public BoundingBox() {
        refreshSpansAndCenter();
    }

    public BoundingBox(double minimumLatitude, double maximumLatitude, double minimumLongitude, double maximumLongitude) {
        mMinimumLatitude = minimumLatitude;
        mMaximumLatitude = maximumLatitude;
        mMinimumLongitude = minimumLongitude;
        mMaximumLongitude = maximumLongitude;

        refreshSpansAndCenter();
    }

    /**
     * Copies the cached spans and center instead of recomputing them, so values left stale by
     * NoRefresh setters in the source carry over unchanged; each copy gets its own mArea.
     */
    public BoundingBox(BoundingBox source) {
        mMinimumLatitude = source.mMinimumLatitude;
        mMaximumLatitude = source.mMaximumLatitude;
        mMinimumLongitude = source.mMinimumLongitude;
        mMaximumLongitude = source.mMaximumLongitude;

        mLatitudeSpan = source.mLatitudeSpan;
        mLongitudeSpan = source.mLongitudeSpan;

        mCenter.setLatitude(source.mCenter.getLatitude());
        mCenter.setLongitude(source.mCenter.getLongitude());
    }

    public double getMinimumLatitude() {
        return mMinimumLatitude;
    }

    public double getMaximumLatitude() {
        return mMaximumLatitude;
    }

    public double getMinimumLongitude() {
        return mMinimumLongitude;
    }

    public double getMaximumLongitude() {
        return mMaximumLongitude;
    }

    /**
     * Returns the internal Location itself, so changing it moves this box's center without
     * touching its bounds.
     */
    public android.location.Location getCenterLocation() {
        return mCenter;
    }

    public double getCenterLatitude() {
        return mCenter.getLatitude();
    }

    public double getCenterLongitude() {
        return mCenter.getLongitude();
    }

    public void setMinimumLatitude(double minimumLatitude) {
        mMinimumLatitude = minimumLatitude;
        refreshSpansAndCenter();
    }

    public void setMaximumLatitude(double maximumLatitude) {
        mMaximumLatitude = maximumLatitude;
        refreshSpansAndCenter();
    }

    public void setMinimumLongitude(double minimumLongitude) {
        mMinimumLongitude = minimumLongitude;
        refreshSpansAndCenter();
    }

    public void setMaximumLongitude(double maximumLongitude) {
        mMaximumLongitude = maximumLongitude;
        refreshSpansAndCenter();
    }

    /**
     * Lets several bounds be set in a row without recomputing each time; call
     * refreshSpansAndCenter afterwards, or the spans, center, equals and hashCode still reflect
     * the old bounds.
     */
    public void setMinimumLatitudeNoRefresh(double minimumLatitude) {
        mMinimumLatitude = minimumLatitude;
    }

    public void setMaximumLatitudeNoRefresh(double maximumLatitude) {
        mMaximumLatitude = maximumLatitude;
    }

    public void setMinimumLongitudeNoRefresh(double minimumLongitude) {
        mMinimumLongitude = minimumLongitude;
    }

    public void setMaximumLongitudeNoRefresh(double maximumLongitude) {
        mMaximumLongitude = maximumLongitude;
    }

    /**
     * Center is the minimum plus half the absolute span: latitudes 10 and 20 give span 10 and
     * center latitude 15. Because abs is used, a maximum of 10 with a minimum of 20 gives span 10
     * and center 25.
     */
    public void refreshSpansAndCenter() {
        mLatitudeSpan = Math.abs(mMaximumLatitude - mMinimumLatitude);
        mLongitudeSpan = Math.abs(mMaximumLongitude - mMinimumLongitude);

        mCenter.setLatitude(mMinimumLatitude + (mLatitudeSpan / 2d));
        mCenter.setLongitude(mMinimumLongitude + (mLongitudeSpan / 2d));
    }

    /**
     * returns true if this Bounding box is contained in the given one.
     * Touching borders are considered contained.
     */
    public boolean containedIn(BoundingBox otherBox) {
        return containedIn(otherBox.mMinimumLatitude, otherBox.mMaximumLatitude,
                otherBox.mMinimumLongitude, otherBox.mMaximumLongitude);
    }

    /**
     * returns true if this Bounding box is contained in the given one.
     * Touching borders are considered contained.
     */
    public boolean containedIn(double otherMinimumLatitude, double otherMaximumLatitude,
                               double otherMinimumLongitude, double otherMaximumLongitude) {
        // All four comparisons are inclusive: a box with latitudes 0 to 5 counts as contained in
        // one with latitudes 0 to 10, provided the longitudes also fit.
        return mMinimumLatitude >= otherMinimumLatitude && mMaximumLatitude <= otherMaximumLatitude
                && mMinimumLongitude >= otherMinimumLongitude && mMaximumLongitude <= otherMaximumLongitude;
    }

    /**
     * Returns the area of the bounding box in meters squared
     */
    public double area() {
        return area(mMinimumLatitude, mMaximumLatitude, mMinimumLongitude, mMaximumLongitude);
    }

    private double area(double minimumLatitude, double maximumLatitude,
                        double minimumLongitude, double maximumLongitude) {
        // Clear must come first because mArea keeps the points of the previous call; for the same
        // reason, area calls on one instance must not overlap.
        mArea.Clear();
        // Corners go around the rectangle in order, north-west, north-east, south-east, south-west
        // (latitude first in each call), so the edges do not cross.
        mArea.AddPoint(maximumLatitude, minimumLongitude);
        mArea.AddPoint(maximumLatitude, maximumLongitude);
        mArea.AddPoint(minimumLatitude, maximumLongitude);
        mArea.AddPoint(minimumLatitude, minimumLongitude);

        return mArea.Compute().area;
    }

    /**
     * Returns the overlap ratio of this bounding box and other bounding box.
     * The ratio is: 2 * intersecting area / sum(areas)
     * The value is zero, if there is no intersection. The value is 1 if two bounding boxes overlap
     * completely.
     */
    public double overlapRatio(BoundingBox other) {
        // The intersection takes the larger minimum and the smaller maximum on each axis;
        // latitudes 0 to 2 and 1 to 3 give 1 to 2.
        double intersectionMinimumLatitude = Math.max(mMinimumLatitude, other.mMinimumLatitude);
        double intersectionMaximumLatitude = Math.min(mMaximumLatitude, other.mMaximumLatitude);
        double intersectionMinimumLongitude = Math.max(mMinimumLongitude, other.mMinimumLongitude);
        double intersectionMaximumLongitude = Math.min(mMaximumLongitude, other.mMaximumLongitude);

        // Disjoint boxes have no intersection
        if (intersectionMinimumLatitude > intersectionMaximumLatitude
                || intersectionMinimumLongitude > intersectionMaximumLongitude) {
            return 0d;
        }

        // Boxes that only touch pass the check above with a zero-height or zero-width
        // intersection, so this area is zero and the ratio comes out 0.
        double intersectionArea = area(intersectionMinimumLatitude, intersectionMaximumLatitude,
                intersectionMinimumLongitude, intersectionMaximumLongitude);
        // Twice the shared area over the summed areas: identical boxes give 2A / (A + A) = 1, and
        // two equal boxes overlapping by half their height give about 0.5. If both boxes have zero
        // area the division is 0/0, which yields NaN.
        return 2d * intersectionArea / (area() + other.area());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BoundingBox that = (BoundingBox) o;

        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches the bit patterns hashCode uses, so equal boxes always hash alike.
        if (Double.compare(that.mMinimumLatitude, mMinimumLatitude) != 0) return false;
        if (Double.compare(that.mMaximumLatitude, mMaximumLatitude) != 0) return false;
        if (Double.compare(that.mMinimumLongitude, mMinimumLongitude) != 0) return false;
        if (Double.compare(that.mMaximumLongitude, mMaximumLongitude) != 0) return false;
        if (Double.compare(that.mLatitudeSpan, mLatitudeSpan) != 0) return false;
        if (Double.compare(that.mLongitudeSpan, mLongitudeSpan) != 0) return false;
        return Double.compare(that.mCenter.getLatitude(), mCenter.getLatitude()) == 0
                && Double.compare(that.mCenter.getLongitude(), mCenter.getLongitude()) == 0;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Combines the same eight values as equals with the usual multiply-by-31 scheme, folding
        // each double's 64 bits into an int by XOR of its two halves.
        temp = Double.doubleToLongBits(mMinimumLatitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mMaximumLatitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mMinimumLongitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mMaximumLongitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLatitudeSpan);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLongitudeSpan);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mCenter.getLatitude());
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mCenter.getLongitude());
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // mCenter is printed through Location's own toString.
        return "BoundingBox{" +
                "mMinimumLatitude=" + mMinimumLatitude +
                ", mMaximumLatitude=" + mMaximumLatitude +
                ", mMinimumLongitude=" + mMinimumLongitude +
                ", mMaximumLongitude=" + mMaximumLongitude +
                ", mLatitudeSpan=" + mLatitudeSpan +
                ", mLongitudeSpan=" + mLongitudeSpan +
                ", mCenter=" + mCenter +
                '}';
    }
}
