/*
 * Gives ORMLite DAO access to LocationMapGuideMapping rows with the base DAO operations only.
 * LocationMapEntryDao uses its query builder for the guideId side of its joins.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.LocationMapGuideMapping;

import java.sql.SQLException;

/**
 * The id type Void means the base class offers no lookups or updates by id for this mapping.
 */
public class LocationMapGuideMappingDao extends BaseDaoImpl<LocationMapGuideMapping, Void> {

    public LocationMapGuideMappingDao(Class<LocationMapGuideMapping> dataClass) throws SQLException {
        super(dataClass);
    }

    public LocationMapGuideMappingDao(ConnectionSource connectionSource,
            Class<LocationMapGuideMapping> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationMapGuideMappingDao(ConnectionSource connectionSource,
            DatabaseTableConfig<LocationMapGuideMapping> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

}
