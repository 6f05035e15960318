/*
 * Maps one database row holding a guide's map extent, given as upper-left and bottom-right
 * corners, through ORMLite. The row also stores a maximum zoom level and a map file size.
 * getBoundingBox repackages the two corners into a BoundingBox.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "MapBoundaries")
public class MapBoundaries implements Serializable
{
	
	/**
	 * Serialized instances only deserialize while this value stays the same.
	 */
	private static final long	serialVersionUID	= -5958407763133002061L;

	/**
	 * GuideId is the only field marked uniqueCombo, so the table allows at most one row per guide
	 * id.
	 */
	@DatabaseField(columnName = "GuideId", uniqueCombo = true)
	private int					guideId;

	@DatabaseField(columnName = "UpperLeftLatitude")
	private double				upperLeftLatitude;

	@DatabaseField(columnName = "UpperLeftLongitude")
	private double				upperLeftLongitude;

	@DatabaseField(columnName = "BottomRightLatitude")
	private double				bottomRightLatitude;

	@DatabaseField(columnName = "BottomRightLongitude")
	private double				bottomRightLongitude;

	@DatabaseField(columnName = "MaxZoomLevel")
	private double				maxZoomLevel;

	@DatabaseField(columnName = "MapFileSize")
	private float				mapFileSize;

	public int getGuideId()
	{
		return guideId;
	}

	public void setGuideId(int guideId)
	{
		this.guideId = guideId;
	}

	public double getUpperLeftLatitude()
	{
		return upperLeftLatitude;
	}

	public void setUpperLeftLatitude(double upperLeftLatitude)
	{
		this.upperLeftLatitude = upperLeftLatitude;
	}

	public double getUpperLeftLongitude()
	{
		return upperLeftLongitude;
	}

	public void setUpperLeftLongitude(double upperLeftLongitude)
	{
		this.upperLeftLongitude = upperLeftLongitude;
	}

	public double getBottomRightLatitude()
	{
		return bottomRightLatitude;
	}

	public void setBottomRightLatitude(double bottomRightLatitude)
	{
		this.bottomRightLatitude = bottomRightLatitude;
	}

	public double getBottomRightLongitude()
	{
		return bottomRightLongitude;
	}

	public void setBottomRightLongitude(double bottomRightLongitude)
	{
		this.bottomRightLongitude = bottomRightLongitude;
	}

	public double getMaxZoomLevel()
	{
		return maxZoomLevel;
	}

	public void setMaxZoomLevel(double maxZoomLevel)
	{
		this.maxZoomLevel = maxZoomLevel;
	}

	public float getMapFileSize()
	{
		return mapFileSize;
	}

	public void setMapFileSize(float mapFileSize)
	{
		this.mapFileSize = mapFileSize;
	}
	
	public BoundingBox getBoundingBox()
	{
		// Builds a new box on every call, so values passed to the setters show up on the next
		// call. The arguments go in this order: bottom latitude, top latitude, left longitude,
		// right longitude.
		return new BoundingBox(bottomRightLatitude, upperLeftLatitude, upperLeftLongitude, bottomRightLongitude);
	}

}
