package com.garsavex.models;

import java.io.Serializable;

/**
 * One coordinate of a map track.
 */
public class MapPoint implements Serializable {

	private static final long serialVersionUID = 5021745613947725810L;

	/**
	 * Final, so a point's coordinates never change after construction.
	 */
	private final double mLatitude;
	private final double mLongitude;

	public MapPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * A coordinate of exactly 0 on either axis counts as missing.
	 */
	public boolean hasValidCoordinates() {
		return mLatitude != 0 && mLongitude != 0;
	}

	@Override
	public String toString() {
		// getSimpleName makes subclasses print their own name, e.g. "MapWayPoint[lat=...,
		// lon=...]".
		return getClass().getSimpleName() + "[lat=" + mLatitude + ", lon=" + mLongitude + "]";
	}
}
