/*
 * Describes a named map point stored through ORMLite, with an optional boundary name and
 * coordinates. The same object serves as a map-displayable item and as a search item. For several
 * interface methods it returns fixed values: a default icon, the OSM_ITEM type, and zero location
 * and OSM data ids. Two transient fields lazily cache an OsmDataBoundary and an android Location
 * built from the stored fields. These caches are not serialized, so they are rebuilt on first use
 * after deserialization.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.R;
import com.garsavex.map.provider.util.osmdroid.MapDisplayable;
import com.garsavex.map.provider.util.osmdroid.MapItem;
import com.garsavex.models.osm.OsmDataBoundary;
import com.garsavex.models.osm.OsmSearchItem;

import java.io.Serializable;

@DatabaseTable(tableName = "MapNodeItems")
public class MapNodeItem implements MapDisplayable, OsmSearchItem, Serializable
{
	/**
	 * These constants equal the field names because the DatabaseField annotations give no
	 * columnName, so ORMLite uses the field names as column names.
	 */
	public static final String	COLUMN_GUIDE_ID				= "guideId";
	public static final String	COLUMN_MAP_NODE_ITEM_ID		= "mapNodeItemId";
	public static final String	COLUMN_TYPE_ID				= "typeId";
	public static final String	COLUMN_NAME					= "name";

	private static final long	serialVersionUID			= -893175133710267443L;

	/**
	 * Because this is an Integer, the primary key stays null until it is set; getId reports that
	 * case as 0.
	 */
	@DatabaseField(id = true)
	private Integer				mapNodeItemId;

	@DatabaseField
	private int					guideId;

	@DatabaseField
	private int					typeId;

	@DatabaseField
	private String				name;

	@DatabaseField
	private String				boundaryName;

	@DatabaseField
	private double				latitude;

	@DatabaseField
	private double				longitude;

	/**
	 * Both caches are filled on first access and are never cleared.
	 */
	private transient OsmDataBoundary	mOsmDataBoundary;

	private transient android.location.Location	mAndroidLocation;


	/**
	 * setTypeId stores these values by ordinal: UNKNOWN becomes 0 and RECENTLY_SEARCHED becomes 1.
	 * Reordering or inserting constants would change the meaning of typeId values already stored.
	 */
	public enum MapNodeItemType
	{
		UNKNOWN,
		RECENTLY_SEARCHED;
	}

	public MapNodeItem()
	{}

	/**
	 * Leaves mapNodeItemId null and typeId 0.
	 */
	public MapNodeItem(String name, String boundaryName, int guideId, double lat, double lon)
	{
		this.guideId = guideId;
		this.name = name;
		this.boundaryName = boundaryName;
		this.latitude = lat;
		this.longitude = lon;
	}

	public Integer getMapNodeItemId()
	{
		return mapNodeItemId;
	}

	public void setMapNodeItemId(int mapNodeItemId)
	{
		this.mapNodeItemId = mapNodeItemId;
	}

	public int getGuideId()
	{
		return guideId;
	}

	public void setGuideId(int guideId)
	{
		this.guideId = guideId;
	}

	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId(int typeId)
	{
		this.typeId = typeId;
	}

	public void setTypeId(MapNodeItemType mapItemType)
	{
		this.typeId = mapItemType.ordinal();
	}

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	@Override
	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	@Override
	public int getId()
	{
		// The null check avoids the NullPointerException that unboxing would throw for an item
		// that has no key yet.
		return mapNodeItemId == null ? 0 : mapNodeItemId;
	}

	@Override
	public int getIconResourceId()
	{
		return R.drawable.ssc_default;
	}

	@Override
	public MapItem.MapItemType getMapItemType()
	{
		return MapItem.MapItemType.OSM_ITEM;
	}

	@Override
	public int getLocationId()
	{
		return 0;
	}

	@Override
	public int getOsmDataId()
	{
		return 0;
	}
	@Override
	public String getDisplayName()
	{
		return name;
	}

	@Override
	public OsmDataBoundary getBoundary()
	{
		// The boundary is built once, from the boundaryName at the time of the first call. A later
		// setBoundaryName does not change a boundary that is already cached. When boundaryName is
		// null, this returns null.
		if (mOsmDataBoundary == null && boundaryName != null)
		{
			mOsmDataBoundary = new OsmDataBoundary();
			mOsmDataBoundary.setBoundaryName(boundaryName);
		}

		return mOsmDataBoundary;
	}

	public String getBoundaryName()
	{
		return boundaryName;
	}

	public void setBoundaryName(String boundaryName)
	{
		this.boundaryName = boundaryName;
	}

	@Override
	public android.location.Location getAndroidLocation()
	{
		// Built once from the coordinates at the time of the first call. A later setLatitude or
		// setLongitude does not change a Location that is already cached.
		if (mAndroidLocation == null)
		{
			mAndroidLocation = new android.location.Location("guideapp");
			mAndroidLocation.setLatitude(latitude);
			mAndroidLocation.setLongitude(longitude);
		}

		return mAndroidLocation;
	}

	@Override
	public String toString()
	{
		// Returns the display name, which is null when no name has been set.
		return getDisplayName();
	}
}
