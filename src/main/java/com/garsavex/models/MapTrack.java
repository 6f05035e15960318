package com.garsavex.models;

import java.io.Serializable;
import java.util.List;

/**
 * Plain serializable holder; the point list is kept by reference, not copied.
 */
public class MapTrack implements Serializable
{

	private static final long	serialVersionUID	= 938864813035611046L;
	
	private List<MapPoint> mPoints;
	private int mTrackColor;

	/**
	 * @return the points
	 */
	public List<MapPoint> getPoints()
	{
		return mPoints;
	}

	/**
	 * @return the trackColor
	 */
	public int getTrackColor()
	{
		return mTrackColor;
	}

	/**
	 * @param points the points to set
	 */
	public void setPoints(List<MapPoint> points)
	{
		mPoints = points;
	}

	/**
	 * @param trackColor the trackColor to set
	 */
	public void setTrackColor(int trackColor)
	{
		mTrackColor = trackColor;
	}

}
