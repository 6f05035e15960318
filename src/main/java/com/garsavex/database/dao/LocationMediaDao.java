/*
 * Finds a location's first image media. Its single query is prepared on first use and cached. Two
 * SelectArg fields bind the location and guide ids before each run.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Location;
import com.garsavex.models.LocationMedia;

import java.sql.SQLException;

public class LocationMediaDao extends BaseDaoImpl<LocationMedia, Void> {

    private PreparedQuery<LocationMedia> mQueryFirstImageMediaForLocation;
    private final SelectArg mLocationIdArg = new SelectArg();
    private final SelectArg mGuideIdArg = new SelectArg();

    public LocationMediaDao(ConnectionSource connectionSource,
        DatabaseTableConfig<LocationMedia> tableConfig)
            throws
                SQLException
    {
        super(connectionSource, tableConfig);
    }

    public LocationMediaDao(ConnectionSource connectionSource, Class<LocationMedia> dataClass)
        throws
            SQLException
    {
        super(connectionSource, dataClass);
    }

    public LocationMediaDao(Class<LocationMedia> dataClass)
        throws
            SQLException
    {
        super(dataClass);
    }

    public LocationMedia getFirstImageMedia(Location location)
            throws SQLException
    {
        // Both ids come from the Location passed in, so media of the same location id under
        // another guide is never matched.
        mLocationIdArg.setValue(location.getLocationId());
        mGuideIdArg.setValue(location.getGuideId());

        if (mQueryFirstImageMediaForLocation == null) {
            // Sorting by seqOrder ascending makes queryForFirst return the image with the lowest
            // sequence number. For example, images with seqOrder 2 and 5 yield the one with 2.
            mQueryFirstImageMediaForLocation = queryBuilder()
                    .orderBy("seqOrder", true)
                    .where()
                    .eq("locationId", mLocationIdArg)
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("mediaTypeId", LocationMedia.MEDIA_TYPE_ID_IMAGE)
                    .prepare();
        }

        // Returns null when the location has no image media.
        return queryForFirst(mQueryFirstImageMediaForLocation);
    }
}
