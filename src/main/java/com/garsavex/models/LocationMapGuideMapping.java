/*
 * Maps one row of a link table that pairs a map's location id with a guide id. Both columns are
 * marked uniqueCombo, so each pair can be stored only once, while one location can still link to
 * several guides and one guide to several locations.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationMapGuideMappingDao;

import java.io.Serializable;

@DatabaseTable(daoClass = LocationMapGuideMappingDao.class, tableName = "LocationMapGuideMapping")
public class LocationMapGuideMapping implements Serializable {
    private static final long serialVersionUID = 3951015743090358600L;

    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_GUIDE_ID = "guideId";

    @DatabaseField(columnName = COLUMN_LOCATION_ID, uniqueCombo = true)
    private int mLocationId;

    @DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
    private int mGuideId;

    public int getGuideId() {
        return mGuideId;
    }

    public void setGuideId(final int guideId) {
        mGuideId = guideId;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public void setLocationId(final int locationId) {
        mLocationId = locationId;
    }
}
