/*
 * Gives the inherited raw-query machinery a SELECT over the osmdata table. Each row carries a
 * record's ids, type, plain and normalized name, and coordinates. A $WHERE_CLAUSE$ marker sits
 * before the GROUP BY, and the template is returned to the base class through getRawQuery.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.osm.OsmData;

import java.sql.SQLException;

public class OsmDataDao extends BaseRawQueryDao<OsmData, Void> {

    public OsmDataDao(ConnectionSource connectionSource, DatabaseTableConfig<OsmData> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public OsmDataDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, OsmData.class);
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return true;
    }

    @Override
    protected String getRawQuery() {
        // GROUP BY lists every selected column and there are no aggregates, so it acts like
        // DISTINCT and collapses identical rows into one.
        return "SELECT \n" +
                "    od.osmDataId osmDataId,\n" +
                "    od.locationId as locationId,\n" +
                "    od.typeId as typeId,\n" +
                "    od.name as name,\n" +
                "    od.normalizedName as normalizedName,\n" +
                "    od.latitude as latitude,\n" +
                "    od.longitude as longitude \n" +
                "FROM osmdata od \n" +
                "$WHERE_CLAUSE$ \n" +
                "GROUP BY\n" +
                "    od.osmDataId,\n" +
                "    od.locationId,\n" +
                "    od.typeId,\n" +
                "    od.name,\n" +
                "    od.normalizedName,\n" +
                "    od.latitude,\n" +
                "    od.longitude\n";
    }

}
