/*
 * Reads LocationMapEntry rows linked to a guide through LocationMapGuideMapping. It can answer
 * whether any map entry exists for a guide and list those entries. Both queries join the entry
 * table to a mapping query filtered on guideId. They are prepared once and share mGuideIdArg,
 * which each method rebinds before running.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;

import java.sql.SQLException;
import java.util.List;

public class LocationMapEntryDao extends BaseDaoImpl<LocationMapEntry, Integer> {

    private PreparedQuery<LocationMapEntry> mQueryAreAnyDownloadedForGuideId;
    private PreparedQuery<LocationMapEntry> mQueryGetDownloadedForGuideId;
    /**
     * Placed inside the mapping sub-builder of both joins, so setting it rebinds the guide filter
     * of whichever cached query runs next.
     */
    private final SelectArg mGuideIdArg = new SelectArg();

    public LocationMapEntryDao(ConnectionSource connectionSource,
            DatabaseTableConfig<LocationMapEntry> tableConfig)
        throws SQLException
    {
        super(connectionSource, tableConfig);
    }

    public LocationMapEntryDao(ConnectionSource connectionSource,
        Class<LocationMapEntry> dataClass)
        throws SQLException
    {
        super(connectionSource, dataClass);
    }

    public LocationMapEntryDao(Class<LocationMapEntry> dataClass)
        throws SQLException
    {
        super(dataClass);
    }

    public boolean hasAnyDownloaded(int guideId)
        throws SQLException
    {
        // Set before the first prepare as well, so the very first call already binds the right
        // guide.
        mGuideIdArg.setValue(guideId);
        if (mQueryAreAnyDownloadedForGuideId == null) {

            // Takes the mapping DAO from DBHelperFactory's helper, which therefore has to be
            // available the first time this runs.
            QueryBuilder<LocationMapGuideMapping, Void> mappingQueryBuilder =
                    DBHelperFactory.getHelper()
                                   .getLocationMapGuideMappingDao()
                                   .queryBuilder();
            mappingQueryBuilder.where().eq("guideId", mGuideIdArg);
            QueryBuilder<LocationMapEntry, Integer> entryQueryBuilder = queryBuilder()
                    .limit(1L);

            // Joins entries to mappings on locationId. A guide with one mapped entry gives a count
            // of 1 and the result true; a guide with no mappings gives 0 and false.
            mQueryAreAnyDownloadedForGuideId = entryQueryBuilder.setCountOf(true)
                    .join("locationId",
                            "locationId",
                            mappingQueryBuilder)
                    .prepare();
        }
        return countOf(mQueryAreAnyDownloadedForGuideId) != 0L;
    }

    public List<LocationMapEntry> getDownloaded(int guideId)
        throws SQLException
    {
        mGuideIdArg.setValue(guideId);

        if (mQueryGetDownloadedForGuideId == null) {
            QueryBuilder<LocationMapGuideMapping, Void> mappingQueryBuilder =
                    DBHelperFactory.getHelper()
                                .getLocationMapGuideMappingDao()
                                .queryBuilder();
            mappingQueryBuilder.where().eq("guideId", mGuideIdArg);

            // Same join as hasAnyDownloaded but without counting, so every entry mapped to the
            // guide is returned, or an empty list.
            mQueryGetDownloadedForGuideId = queryBuilder()
                    .join("locationId",
                            "locationId",
                            mappingQueryBuilder).prepare();
        }

        return query(mQueryGetDownloadedForGuideId);
    }
}
