package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.List;

/**
 * Dao class for {@link FacilityType}s.
 *
 */
public class FacilityTypeDao extends BaseDaoImpl<FacilityType, Integer> {

    /**
     * Constructor.
     *
     * @param cl {@link Class} to use.
     * @throws SQLException
     */
    public FacilityTypeDao(Class<FacilityType> cl) throws SQLException {
        super(cl);
    }

    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @param cl {@link Class} to use.
     * @throws SQLException
     */
    public FacilityTypeDao(ConnectionSource connectionSource,
            Class<FacilityType> cl) throws SQLException {
        super(connectionSource, cl);
    }

    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @param tableConfig {@link DatabaseTableConfig} to use.
     * @throws SQLException
     */
    public FacilityTypeDao(ConnectionSource connectionSource,
            DatabaseTableConfig<FacilityType> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Method to retrieve a list of facility types of a guide which are not empty.
     *
     * @param guideId The ID of the relevant guide.
     * @param tripId The ID of the relevant trip.
     * @param language The wanted language of the content of the results.
     * @return List of non-empty {@link FacilityType}s.
     * @throws java.sql.SQLException
     */
    public List<FacilityType> getNonEmptyTypesForGuide(int guideId, int tripId, Language language) throws SQLException {
        // Although the joins are LEFT JOINs, filtering on fg.language and f.guideId in WHERE drops
        // unmatched rows. This means a type with no facility never appears, which is what makes
        // the returned types non-empty.
        String query =
                "SELECT ft.facilityTypeName as facilityTypeName, \n" +
                "ft.facilityTypeId as facilityTypeId, \n" +
                "ft.language as language, \n" +
                "ft.facilityGroupId, \n" +
                "ft.id \n" +
                "FROM FacilityType ft\n" +
                "LEFT JOIN FacilityGroup fg on ft.facilityGroupId = fg.facilityGroupId AND fg.language = ft.language\n" +
                "LEFT JOIN Facility f on f.facilityTypeId = ft.facilityTypeId\n" +
                "WHERE fg.language = ? AND f.guideId = ? AND tripId = ?\n" +
                "GROUP BY fg.facilityGroupName, ft.facilityTypeName, ft.facilityTypeId\n" +
                "HAVING count(1) > 0\n" +
                "ORDER BY fg.seqOrder,ft.seqOrder;";
        // Values are bound as strings in the order of the placeholders: language key, guideId,
        // tripId.
        return this.queryRaw(query, getRawRowMapper(), language.getKey(), String.valueOf(guideId), String.valueOf(tripId)).getResults();
    }
}
