/*
 * Lists distinct hard-fact names, type ids and values for locations in category mappings. A fixed
 * SQL text joins categoryLocationMapping, location, locationlanguage and locationfacts. A
 * caller-supplied ORMLite where clause, extended with an id filter, is turned into a statement and
 * passed to the inherited raw-query helpers, which fill the $WHERE_CLAUSE$ marker in that SQL and
 * map the rows.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.HardFactValue;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;

public class HardFactValueDao extends BaseRawQueryDao<HardFactValue, Void> {

    public HardFactValueDao(ConnectionSource connectionSource,
            DatabaseTableConfig<HardFactValue> tableConfig)
        throws SQLException
    {
        super(connectionSource, tableConfig);
    }

    public HardFactValueDao(ConnectionSource connectionSource)
        throws SQLException
    {
        super(connectionSource, HardFactValue.class);
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        // Answers false; the SQL below carries its own $WHERE_CLAUSE$ marker after the subquery,
        // in contrast to FlatLocationHierarchyDao, which answers true.
        return false;
    }

    @Override
    protected String getRawQuery() {
        // The outer SELECT DISTINCT removes repeated name, id and value triples, so the same fact
        // shared by many locations is listed once, sorted by the fact type id. The LEFT JOIN keeps
        // locations without facts, which yields rows whose name, id and value are null.
        return  "SELECT DISTINCT factName as name, factTypeId as id, factValue as value FROM (" +
                "  SELECT ll.categorySubName as categorySubName, " +
                " l.categorySubId as categorySubId, " +
                " clm.parentViewId as parentViewId, " +
                " clm.currentViewId as currentViewId, " +
                " clm.childViewId as childViewId, " +
                " clm.guideId as guideId, " +
                " clm.tripId as tripId, " +
                " clm.language as language, " +
                " lf.typeId as factTypeId, " +
                " lf.type as factName, " +
                " lf.value as factValue, " +
                " l.locationId as locationId " +
                " FROM categoryLocationMapping clm " +
                " JOIN location l ON clm.childViewId = l.locationId AND " +
                "                   clm.guideId = l.guideId AND " +
                "                   clm.tripId = l.tripId " +
                " JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND " +
                "                             clm.guideId = ll.guideId AND " +
                "                             clm.tripId = ll.tripId AND " +
                "                             ll.language = clm.language " +
                " LEFT JOIN locationfacts lf ON lf.locationid=l.locationid AND " +
                "                               lf.guideId = l.guideId AND " +
                "                               lf.tripId = l.tripId AND " +
                "                               ll.language = lf.language ) $WHERE_CLAUSE$ " +
                " ORDER BY id ";
    }

    public List<HardFactValue> findByIdRange(List<String> hardFactFilterableIds,
            Where<ServerSideChapter, Void> hardFactValueWhere) throws SQLException {
        // Appends to the caller's Where object itself, so the hardFactValueWhere passed in also
        // carries the id filter after this call; "id" is the alias of lf.typeId.
        Where<ServerSideChapter, Void> where = hardFactValueWhere.and().in("id", hardFactFilterableIds);
        // The statement text of the where clause is used, not a prepared query, so the result is
        // plain SQL for the raw helper.
        String query = this.prepareQuery(where.getStatement());
        return this.executeRawSelectQuery(query);
    }
}
