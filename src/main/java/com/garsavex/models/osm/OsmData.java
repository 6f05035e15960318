/*
 * ORMLite entity for the OsmData table that serves as an OsmSearchItem. The stored fields give its
 * id, location and coordinates. Two transient caches hold the boundary and an
 * android.location.Location, each built on first use. toString goes through getDisplayName, so a
 * subclass that overrides getDisplayName changes both.
 */
package com.garsavex.models.osm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.OsmDataDao;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * A named OSM node (e.g. a street) of a guide's node index.
 */
@DatabaseTable(daoClass = OsmDataDao.class, tableName = "OsmData")
public class OsmData implements OsmSearchItem, Serializable {
	private static final long serialVersionUID = -1539905512830496270L;

	/**
	 * osmDataId and locationId are unique only together, so the same node may appear under several
	 * locations.
	 */
	@DatabaseField(uniqueCombo = true)
	private int osmDataId;

	@DatabaseField(uniqueCombo = true)
	private int locationId;

	@DatabaseField
	private int typeId;

	@DatabaseField
	private String name;

	@DatabaseField
	private String normalizedName;

	@DatabaseField
	private double latitude;

	@DatabaseField
	private double longitude;

	/**
	 * Transient and not a database field, so it is neither serialized nor stored in the table.
	 * After deserialization it is null and is loaded again when needed.
	 */
	private transient OsmDataBoundary mBoundary;

	private transient android.location.Location mAndroidLocation;

	@Override
	public int getOsmDataId() {
		return osmDataId;
	}

	@Override
	public int getLocationId() {
		return locationId;
	}

	public String getName() {
		return name;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	/**
	 * Loaded once from the boundary tables and then cached.
	 */
	@Override
	public OsmDataBoundary getBoundary() throws SQLException {
		// A null result is not cached, so for a node without a boundary the DAO is queried again
		// on each call.
		if (mBoundary == null) {
			mBoundary = DBHelperFactory.getHelper().getOsmDataBoundaryDao().getBoundary(this);
		}
		return mBoundary;
	}

	@Override
	public android.location.Location getAndroidLocation() {
		if (mAndroidLocation == null) {
			// Built once and then shared, so a caller that changes the returned Location changes
			// it for every later caller too.
			mAndroidLocation = new android.location.Location("guideapp");
			mAndroidLocation.setLatitude(getLatitude());
			mAndroidLocation.setLongitude(getLongitude());
		}
		return mAndroidLocation;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
