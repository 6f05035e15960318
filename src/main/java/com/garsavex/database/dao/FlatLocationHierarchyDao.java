/*
 * Looks up a location's city, region and country ids and names in one language. getRawQuery holds
 * a fixed SQL join over FlatLocationHierarchy and three copies of LocationLanguage.
 * getLocationHierarchyForLanguage builds an ORMLite where clause on location id and language. The
 * inherited raw-query helpers turn that where clause into the final query and map the single
 * result row.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.FlatLocationHierarchy;
import com.garsavex.models.Language;
import com.garsavex.models.Location;

import java.sql.SQLException;

public class FlatLocationHierarchyDao extends BaseRawQueryDao<FlatLocationHierarchy, Void> {

    /**
     * Both names equal output aliases of getRawQuery (city.language as language, flh.locationId as
     * locationId), so where clauses built with them refer to columns of the joined result.
     */
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_LOCATION_ID = "locationId";

    public FlatLocationHierarchyDao(ConnectionSource connectionSource,
            DatabaseTableConfig<FlatLocationHierarchy> tableConfig)
        throws SQLException
    {
        super(connectionSource, tableConfig);
    }

    public FlatLocationHierarchyDao(ConnectionSource connectionSource)
        throws SQLException
    {
        super(connectionSource, FlatLocationHierarchy.class);
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return true;
    }

    @Override
    protected String getRawQuery() {
        // All three joins are inner and tie region and country to the city's language. If a
        // language lacks the city, region or country name for a location, that location has no row
        // in that language.
        return "SELECT flh.locationId as locationId, flh.cityId as cityId,\n" +
                "           flh.regionId as regionId, flh.countryId as countryId,\n" +
                "           city.language as language,\n" +
                "           city.name as cityName,\n" +
                "           region.name as regionName,\n" +
                "           country.name as countryName\n" +
                "         FROM FlatLocationHierarchy flh\n" +
                "         JOIN LocationLanguage city ON flh.cityId = city.locationId\n" +
                "         JOIN LocationLanguage region ON flh.regionId = region.locationId\n" +
                "                                     AND region.language = city.language\n" +
                "         JOIN LocationLanguage country ON flh.countryId = country.locationId\n" +
                "                                     AND country.language = city.language";
    }

    public FlatLocationHierarchy getLocationHierarchyForLanguage(Location location, Language language)
        throws SQLException
    {
        // Filters on the location's id and the requested language, so at most the one hierarchy
        // row for that pair is expected.
        Where<FlatLocationHierarchy, Void> where = this.queryBuilder().where()
                .eq(COLUMN_LOCATION_ID, location.getLocationId())
                .and()
                .eq(COLUMN_LANGUAGE, language);

        String query = prepareQuery(where);

        TwLog.d(this.getClass(), "getLocationHierarchyForLanguage, query: " + query);

        // The query text is logged just before it runs, so the exact SQL can be read back when a
        // lookup returns nothing.
        return executeRawSelectQuerySingle(query);
    }
}
