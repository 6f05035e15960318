/*
 * Defines an item with ids, coordinates and a display name; getBoundary is declared to throw
 * SQLException, so its callers must handle a database failure.
 */
package com.garsavex.models.osm;

import android.location.Location;

import java.sql.SQLException;

public interface OsmSearchItem {
	public int getOsmDataId();
	public int getLocationId();
	public double getLatitude();
	public double getLongitude();
	public String getDisplayName();
	public OsmDataBoundary getBoundary() throws SQLException;
	public Location getAndroidLocation();
}
