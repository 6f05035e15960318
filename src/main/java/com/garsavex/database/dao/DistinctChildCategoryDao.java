package com.garsavex.database.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.DistinctChildCategory;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;

/**
 * Class to execute a raw query which selects all distinct child
 * categories for a given chapter.
 *
 */
public class DistinctChildCategoryDao extends BaseRawQueryDao<DistinctChildCategory, Void> {
    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @throws SQLException
     */
    public DistinctChildCategoryDao(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, DistinctChildCategory.class);
    }

    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @param tableConfig {@link DatabaseTableConfig} to use.
     * @throws SQLException
     */
    public DistinctChildCategoryDao(ConnectionSource connectionSource,
            DatabaseTableConfig<DistinctChildCategory> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * No wrapping is needed because the query already ends in a FROM ( ... ) subselect, so a WHERE
     * clause can be appended directly after it.
     */
    @Override
    protected boolean isWrapQueryNeeded() {
        return false;
    }

    @Override
    protected String getRawQuery() {
        // Only sub-categories with a non-null name are listed. DISTINCT collapses locations that
        // share the same name and id into one entry.
        return "SELECT distinct categorySubName as value, categorySubId as id FROM (" +
               "  SELECT ll.categorySubName as categorySubName, " +
               " l.categorySubId as categorySubId, " +
               " clm.parentViewId as parentViewId, " +
               " clm.currentViewId as currentViewId, " +
               " clm.childViewId as childViewId, " +
               " clm.guideId as guideId, " +
               " clm.tripId as tripId, " +
               " clm.language as language, " +
               " l.locationId as locationId " +
               " FROM categoryLocationMapping clm " +
               " JOIN location l ON clm.childViewId = l.locationId AND " +
               "                   clm.guideId = l.guideId AND " +
               "                    clm.tripId = l.tripId " +
               " JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND " +
               "                             clm.guideId = ll.guideId AND " +
               "                             clm.tripId = ll.tripId AND " +
               "                             ll.language = clm.language " +
               " WHERE ll.categorySubName IS NOT NULL" +
               " ) ";
    }

    /**
     * Method to get a list of distinct chapters for given {@link ServerSideChapter}.
     *
     * @param serverSideChapter {@link ServerSideChapter} to use.
     * @return List of valid {@link DistinctChildCategory} instances.
     * @throws SQLException
     */
    public List<DistinctChildCategory> getDistinctChaptersForSSC(ServerSideChapter serverSideChapter)
            throws SQLException {
        // The WHERE clause is built on the ServerSideChapter table's builder, but only its
        // statement text is used against this raw query's columns. The column names must therefore
        // match the subselect's aliases.
        Where<ServerSideChapter, Void> where = constructMainSelectionWhere(serverSideChapter.getGuideId(),
                serverSideChapter.getTripId(), serverSideChapter.getLanguage());
        where.and().eq("currentViewId", serverSideChapter.getChildViewId());
        where.and().eq("parentViewId", serverSideChapter.getCurrentViewId());

        return executeRawSelectQuery(prepareQuery(where.getStatement()));
    }

    /**
     * Method to construct basic {@link Where} selection on top of the server side chapter's
     * table.
     *
     * @param guideId Guide ID.
     * @param tripId Trip ID.
     * @param language {@link Language}
     * @return {@link Where} instance.
     * @throws SQLException
     */
    public Where<ServerSideChapter, Void> constructMainSelectionWhere(int guideId, int tripId,
            Language language) throws SQLException {
        // Only a where fragment is needed; the fetched builder is used just to produce SQL text.
        QueryBuilder<ServerSideChapter, Void> queryBuilder =
                DBHelperFactory.getHelper().getServerSideChapterDao().queryBuilder();
        Where<ServerSideChapter, Void> where = queryBuilder.where();

        where.eq("language", language);
        where.and().eq("guideId", guideId);
        where.and().eq("tripId", tripId);
        return where;
    }
}
