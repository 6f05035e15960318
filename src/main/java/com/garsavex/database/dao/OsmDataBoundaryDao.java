/*
 * Reads a single row for one OSM data record at one location, whose boundaryName column joins the
 * names of all boundaries mapped to that record into one comma-separated string. getBoundary
 * builds a filter from the search item's two ids and passes it to the inherited prepareQuery. It
 * then orders the result by osmDataId and runs it as a single-row select.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.osm.OsmDataBoundary;
import com.garsavex.models.osm.OsmSearchItem;

import java.sql.SQLException;

public class OsmDataBoundaryDao extends BaseRawQueryDao<OsmDataBoundary, Void> {


    public OsmDataBoundaryDao(ConnectionSource connectionSource, DatabaseTableConfig<OsmDataBoundary> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public OsmDataBoundaryDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, OsmDataBoundary.class);
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return true;
    }

    @Override
    protected String getRawQuery() {
        // The inner query sorts each record's boundaries by adminLevel descending before the outer
        // group_concat runs, so the names are fed from the highest level down. The LEFT JOIN keeps
        // a mapping whose boundary row is absent; that row's name is null, and group_concat skips
        // nulls.
        return "SELECT\n" +
                "    osmDataId,\n" +
                "    locationId,\n" +
                "    group_concat( boundaryName, ', ') as boundaryName\n" +
                "FROM (\n" +
                "    SELECT\n" +
                "      odbm.osmDataId as osmDataId,\n" +
                "      odbm.locationId as locationId,\n" +
                "      ob.name as boundaryName\n" +
                "    FROM OsmDataBoundaryMapping odbm\n" +
                "    LEFT JOIN OsmBoundary ob ON odbm.boundaryId = ob.boundaryId AND odbm.locationId = ob.locationId\n" +
                "    $WHERE_CLAUSE$ \n" +
                "    ORDER BY\n" +
                "      odbm.osmDataId,\n" +
                "      ob.adminLevel DESC\n" +
                "    )\n" +
                "GROUP BY\n" +
                "  osmDataId,\n" +
                "  locationId";
    }

    public OsmDataBoundary getBoundary(OsmSearchItem osmSearchItem) throws SQLException {
        // Both ids are written into the SQL text directly rather than bound as arguments.
        final String where = "odbm.osmDataId = " + osmSearchItem.getOsmDataId() + " AND " +
                "odbm.locationId = " + osmSearchItem.getLocationId();

        final String query = prepareQuery(where);
        final String mainQuery = addOrderBy(query, "osmDataId", true);

        // The filter fixes both grouping columns, so the grouped query yields at most one row.
        return executeRawSelectQuerySingle(mainQuery);
    }
}
