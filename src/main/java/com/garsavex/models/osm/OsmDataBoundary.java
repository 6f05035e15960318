/*
 * Maps one ORMLite table row that links an osm data id to a location id and gives that link a
 * boundary name, with the DAO class named in the annotation handling its queries.
 */
package com.garsavex.models.osm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.OsmDataBoundaryDao;

import java.io.Serializable;

@DatabaseTable(daoClass = OsmDataBoundaryDao.class)
public class OsmDataBoundary implements Serializable {
	private static final long serialVersionUID = -6217507589213024767L;
	
	/**
	 * osmDataId and locationId form one unique combination, so the table holds at most one row for
	 * each pair, while either id alone may repeat across rows.
	 */
	@DatabaseField(uniqueCombo=true)
	private int osmDataId;

	@DatabaseField(uniqueCombo=true)
	private int locationId;
	
	@DatabaseField
	private String boundaryName;

	public int getOsmDataId() {
		return osmDataId;
	}

	public void setOsmDataId(int osmDataId) {
		this.osmDataId = osmDataId;
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public String getBoundaryName() {
		return boundaryName;
	}

	public void setBoundaryName(String boundaryName) {
		this.boundaryName = boundaryName;
	}

}
