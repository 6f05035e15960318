package com.garsavex.models.osm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.OsmStreetNumberDao;

/**
 * A house number of an OSM street; the coordinates are those of the number, not the street.
 */
@DatabaseTable(daoClass = OsmStreetNumberDao.class)
public class OsmStreetNumber extends OsmData {
	private static final long serialVersionUID = 3871229436215048703L;

	@DatabaseField
	private String number;

	@Override
	public String getDisplayName() {
		// Without a number the display name is the inherited name alone; otherwise the name and
		// the number are joined by a space.
		return number == null ? getName() : getName() + " " + number;
	}
}
