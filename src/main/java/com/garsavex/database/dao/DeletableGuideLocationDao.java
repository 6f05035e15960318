/*
 * Supplies the raw SQL for DeletableGuideLocation rows: locations whose guide and trip mapping
 * appears exactly once in GuideLocationMapping. The base raw-query class gets this string from
 * getRawQuery, and isWrapQueryNeeded tells it that the query needs wrapping.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.DeletableGuideLocation;

import java.sql.SQLException;

/**
 * Dao which queries the locations that are mapped only once in
 * GuideLocationMapping, using a GROUP BY clause.
 *
 */
public class DeletableGuideLocationDao extends BaseRawQueryDao<DeletableGuideLocation, Void> {
    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @throws SQLException
     */
    public DeletableGuideLocationDao(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, DeletableGuideLocation.class);
    }

    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @param tableConfig {@link DatabaseTableConfig} to use.
     * @throws SQLException
     */
    public DeletableGuideLocationDao(ConnectionSource connectionSource,
            DatabaseTableConfig<DeletableGuideLocation> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return true;
    }

    @Override
    protected String getRawQuery() {
        // Grouping on all three key columns counts identical (locationId, guideId, tripId)
        // triples, and HAVING count = 1 keeps only the triples that are mapped once. For example,
        // a triple listed twice gets count 2 and is dropped. The joins back to
        // GuideLocationMapping and then to Location on the same three columns keep only triples
        // that also have a Location row, and that row's keys are returned.
        return "SELECT location.locationId, location.guideId, location.tripId FROM (" +
               "  SELECT count(*) as count, locationId, guideId, tripId" +
               " FROM GuideLocationMapping" +
               "  GROUP BY locationId, guideId, tripId" +
               "  HAVING count = 1" +
               "  ) deleteables" +
               "  JOIN GuideLocationMapping gm ON gm.locationId = deleteables.locationId AND " +
               "                                 gm.guideId = deleteables.guideId AND " +
               "                                  gm.tripId = deleteables.tripId" +
               "  JOIN Location ON Location.locationId = gm.locationId AND " +
               "                  Location.guideId = gm.guideId AND " +
               "                   Location.tripId = gm.tripId";
    }
}
