package com.garsavex.database.dao;

import android.location.Location;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Guide;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Dao class for {@link Facility}s.
 *
 */
public class FacilityDao extends BaseDaoImpl<Facility, Integer> {

    /**
     * "distance" is computed in the query and has no field in Facility, so the row mapper must
     * skip it.
     */
    private final Set<String> UNMAPPED_COLUMNS = new HashSet<String>(Arrays.asList("distance"));

    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @param cl {@link Class} to use.
     * @throws SQLException
     */
    public FacilityDao(ConnectionSource connectionSource, Class<Facility> cl)
            throws SQLException {
        super(connectionSource, cl);
    }

    /**
     * Constructor.
     *
     * @param cl {@link Class} to use.
     * @throws SQLException
     */
    public FacilityDao(Class<Facility> cl)
            throws SQLException {
        super(cl);
    }

    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @param tableConfig {@link DatabaseTableConfig} to use.
     * @throws SQLException
     */
    public FacilityDao(ConnectionSource connectionSource,
            DatabaseTableConfig<Facility> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Method to get a list of {@link Facility}s ordered by theirs distance to the given location.
     * @param types
     * @param guide
     * @param point
     * @param boundingbox
     * @param limit
     * @return
     * @throws SQLException
     */
    public List<Facility> getOrderedByDistance(List<FacilityType> types, Guide guide, Location point, BoundingBox boundingbox, long limit) throws SQLException {
        // Produces a comma-separated id list, e.g. types 3, 7 and 9 give "3,7,9". An empty list
        // yields "IN ()", which most SQL engines reject.
        StringBuilder typeString = new StringBuilder();
        boolean doNotWantComma = true;
        for(FacilityType type:types) {
            if(doNotWantComma) {
                doNotWantComma = false;
            } else {
                typeString.append(',');
            }
            typeString.append(type.getTypeId());
        }

        // Distance is the Manhattan sum of degree differences. It is only good for ordering, not
        // for real distances. For a point at (48.1, 11.5), a facility at (48.2, 11.3) scores 0.1 +
        // 0.2 = 0.3.
        String query =
                "SELECT id, guideId, \n" +
                        "tripId,\n" +
                        "facilityTypeId,\n" +
                        "latitude,\n" +
                        "longitude,\n" +
                        "facilityName,\n" +
                        "facilityDescription,\n" +
                        "abs(" + point.getLatitude() + " - latitude) + abs(" + point.getLongitude() + " - longitude) as distance " +
                        "FROM Facility " +
                        "WHERE guideId="+guide.getGuideId()+" AND facilityTypeId IN ("+ typeString.toString() +")\n" +
                        (boundingbox == null ? "" : ("AND latitude BETWEEN "+boundingbox.getMinimumLatitude()+" AND "+boundingbox.getMaximumLatitude()+" AND longitude BETWEEN "+boundingbox.getMinimumLongitude()+" AND " + boundingbox.getMaximumLongitude() + "\n" )) +
                        "ORDER BY distance ASC \n" +
                        "LIMIT " + limit + ";";

        return queryRaw(query, getRawRowMapper()).getResults();
    }

    @Override
    public RawRowMapper<Facility> getRawRowMapper() {
        // The skip-aware mapper ignores the extra distance column instead of failing on an unknown
        // column.
        return new BaseRawQueryDao.NullSkipRawRowMapper<Facility, Integer>(this.tableInfo, UNMAPPED_COLUMNS);
    }
}
