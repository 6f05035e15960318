/*
 * Reads and updates Location rows, which are identified by location, guide and trip ids together.
 * findLocation and getLocationType use cached prepared queries that share SelectArg fields and
 * rebind them before each run. Updates go through a lazily created CompoundKeyTableUpdater,
 * because the entity has no single id column (id type Void).
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.util.CompoundKeyTableUpdater;
import com.garsavex.models.Location;
import com.garsavex.models.LocationType;

import java.sql.SQLException;

public class LocationDao extends BaseDaoImpl<Location, Void> {

    /**
     * Reusable prepared query for {@link #findLocation(int, int, int)} call
     */
    private PreparedQuery<Location> mQueryLocationByLocationIdAndGuideId;
    private PreparedQuery<Location> mQueryLocationTypeByLocationId;
    /**
     * Read by both cached queries, so each method sets it before running its query.
     */
    private final SelectArg mLocationIdArg = new SelectArg();
    private final SelectArg mGuideIdArg = new SelectArg();
    private final SelectArg mTripIdArg = new SelectArg();
    private CompoundKeyTableUpdater<Location> mUpdater;


    public LocationDao(ConnectionSource connectionSource)
        throws SQLException
    {
        super(connectionSource, Location.class);
    }

    public LocationDao(ConnectionSource connectionSource, DatabaseTableConfig<Location> tableConfig)
        throws SQLException
    {
        super(connectionSource, tableConfig);
    }

    /**
     * Helper method to find the Location of a given id for a guide and trip
     *
     * @param locationId
     *            The location id to find
     * @param guideId
     *            The guide id of the location
     * @param tripId
     *            The trip id of the location
     * @return The location, null if none found
     */
    public Location findLocation(int locationId, int guideId, int tripId)
        throws SQLException
    {
        mLocationIdArg.setValue(locationId);
        mGuideIdArg.setValue(guideId);
        mTripIdArg.setValue(tripId);

        // Prepared once; later calls only change the three bound ids.
        if (mQueryLocationByLocationIdAndGuideId == null) {
            mQueryLocationByLocationIdAndGuideId = queryBuilder().where()
                    .eq("locationId", mLocationIdArg)
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("tripId", mTripIdArg)
                    .prepare();
        }

        // The location, guide and trip ids all must match. A location id present only under
        // another guide or trip yields null.
        return queryForFirst(mQueryLocationByLocationIdAndGuideId);

    }

    @Override
    public int update(Location data)
        throws
            SQLException
    {
        if (mUpdater == null) {
            // Built from this DAO on the first update and reused afterwards.
            mUpdater = new CompoundKeyTableUpdater<>(this);
        }
        return mUpdater.update(data);
    }

    public LocationType getLocationType(int locationId)
        throws SQLException
    {
        mLocationIdArg.setValue(locationId);

        if (mQueryLocationTypeByLocationId == null) {
            // Selects only categorySubId, so the Location read here has just that column filled,
            // which is enough for getLocationType. Only the location id is matched, so with
            // several guides holding the same id, the first row found decides the type.
            mQueryLocationTypeByLocationId = queryBuilder()
                    .selectColumns("categorySubId")
                    .where()
                    .eq("locationId", mLocationIdArg)
                    .prepare();
        }

        Location location = queryForFirst(mQueryLocationTypeByLocationId);
        // Returns null when no row has that location id.
        return (location != null) ? location.getLocationType() : null;
    }
}
