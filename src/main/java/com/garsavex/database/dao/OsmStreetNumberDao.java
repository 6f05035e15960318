/*
 * Gives the inherited raw-query machinery a SELECT that pairs each osmdata record with its street
 * numbers. The two tables are matched on both osmDataId and locationId. The result holds one row
 * per distinct record and number combination, with a $WHERE_CLAUSE$ marker before the grouping.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.osm.OsmStreetNumber;

import java.sql.SQLException;

public class OsmStreetNumberDao extends BaseRawQueryDao<OsmStreetNumber, Void> {

    public OsmStreetNumberDao(ConnectionSource connectionSource, DatabaseTableConfig<OsmStreetNumber> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public OsmStreetNumberDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, OsmStreetNumber.class);
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return true;
    }

    @Override
    protected String getRawQuery() {
        // The INNER JOIN drops osmdata records that have no street number. Latitude and longitude
        // come from the street-number row, not from osmdata, so each number keeps its own
        // position. The GROUP BY over every column removes duplicate rows.
        return "SELECT \n" +
                "    od.osmDataId osmDataId,\n" +
                "    od.locationId as locationId,\n" +
                "    od.typeId as typeId,\n" +
                "    od.name as name,\n" +
                "    od.normalizedName as normalizedName,\n" +
                "    osn.number as number,\n" +
                "    osn.latitude as latitude,\n" +
                "    osn.longitude as longitude \n" +
                "FROM osmdata od \n" +
                "INNER JOIN osmstreetnumber osn ON od.osmDataId = osn.osmDataId AND od.locationId = osn.locationId \n" +
                "$WHERE_CLAUSE$ \n" +
                "GROUP BY\n" +
                "    od.osmDataId,\n" +
                "    od.locationId,\n" +
                "    od.typeId,\n" +
                "    od.name,\n" +
                "    od.normalizedName,\n" +
                "    osn.number,\n" +
                "    osn.latitude,\n" +
                "    osn.longitude\n";
    }

}
