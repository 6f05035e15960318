/*
 * Reads chapter rows for a guide out of one fixed join of categoryLocationMapping with location
 * and locationlanguage. Each public method builds an ORMLite Where on the join's column aliases,
 * turns it into SQL with the inherited prepareQuery, may append ordering or grouping, and runs it
 * through the inherited raw-select helpers. Chapters form a tree through the view triple of
 * ancestorViewId, parentViewId, currentViewId and childViewId. Child lookups shift that triple one
 * level down, and parent lookups shift it one level up. No method writes; each call only reads.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServerSideChapterDao extends BaseRawQueryDao<ServerSideChapter, Void> {


    public ServerSideChapterDao(ConnectionSource connectionSource, DatabaseTableConfig<ServerSideChapter> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public ServerSideChapterDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ServerSideChapter.class);
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return true;
    }

    @Override
    protected String getRawQuery() {
        // Columns are renamed to the names the Where conditions use, so filters say
        // listItemTypeId, position and possibleChildCount rather than clm.listTypeId, clm.seqOrder
        // and clm.count. Both joins are inner joins. A mapping row appears only when location has
        // a row with the same childViewId, guide and trip, and locationlanguage also has one in
        // the mapping row's language.
        return "SELECT ll.name as title, ll.categorySubName as categorySubName,\n               ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n               clm.ancestorViewId as ancestorViewId, clm.parentViewId as parentViewId,\n               clm.currentViewId as currentViewId, clm.childViewId as childViewId,\n               clm.guideId as guideId, clm.language as language,\n               clm.count as possibleChildCount, clm.seqOrder as position,\n               clm.iconId as iconId,\n               clm.commonName as commonName,\n               clm.path as path,\n               l.locationId as locationId, l.parentId as parentId,\n               l.categoryId as categoryId, l.votes as votes,\n               l.added_to_trip_count as added_to_trip_count,\n               l.hasImage as hasImage,\n               l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n               l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n               l.categorySubId as categorySubId, l.elevation as elevation,\n               l.isPreviewRestrictable as isPreviewRestrictable,\n               clm.tripId as tripId\n        FROM categoryLocationMapping clm\n        JOIN location l ON clm.childViewId = l.locationId AND                            clm.guideId = l.guideId AND                            clm.tripId = l.tripId \n        JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND                                     clm.guideId = ll.guideId AND                                     clm.tripId = ll.tripId AND                                     ll.language = clm.language";
    }

    /**
     * Filters on guide and item type only, so the list covers every trip and language stored for
     * that guide.
     */
    public List<ServerSideChapter> getChaptersByItemType(final Guide guide, ListItemType itemType) throws
            SQLException {
        String querySql = prepareQuery(queryBuilder().where()
                .eq("guideId", guide.getGuideId())
                .and()
                .eq("listItemTypeId", itemType.getId()));
        return executeRawSelectQuery(querySql);
    }

    /**
     * Only the location id is matched, so rows from every guide, trip and language that map that
     * location come back.
     */
    public List<ServerSideChapter> getChaptersByLocationId(int locationId) throws SQLException {
        String querySql = prepareQuery(queryBuilder().where()
                .eq("locationId", locationId));
        return executeRawSelectQuery(querySql);
    }

    /**
     * Matches the full view position (parent, current and child) in one guide and language without
     * a trip filter, so when several trips share that position the single-row helper picks among
     * them.
     */
    public ServerSideChapter findServerSideChapter(int parentViewId, int currentViewId, int childViewId, int guideId, Language language) throws SQLException {
        Where<ServerSideChapter, Void> where = queryBuilder().where().eq("parentViewId", parentViewId)
                .and()
                .eq("currentViewId", currentViewId)
                .and()
                .eq("childViewId", childViewId)
                .and()
                .eq("language", language)
                .and()
                .eq("guideId", guideId);
        return executeRawSelectQuerySingle(prepareQuery(where));
    }

    /**
     * Looks a chapter up by its location rather than by its view position, within one guide, trip
     * and language.
     */
    public ServerSideChapter findServerSideChapter(int guideId, int tripId, Language language, int locationId) throws SQLException {
        Where<ServerSideChapter, Void> where =
                queryBuilder().where().eq("guideId", guideId)
                        .and()
                        .eq("tripId", tripId)
                        .and()
                        .eq("language", language)
                        .and()
                        .eq("locationId", locationId);
        return executeRawSelectQuerySingle(prepareQuery(where));
    }

    /**
     * Returns each mapping row whose childViewId is the given id, meaning every place the POI is
     * listed in that guide and language, across all trips.
     */
    public List<ServerSideChapter> getAllParentChapters(int poiId, int guideId, Language language) throws SQLException {
        Where<ServerSideChapter, Void> where = queryBuilder().where().eq("childViewId", poiId)
                .and()
                .eq("language", language)
                .and()
                .eq("guideId", guideId);
        return executeRawSelectQuery(prepareQuery(where));
    }

    /**
     * Children sit one level below the chapter, so its triple moves down. For example, a chapter
     * with ancestor 1, parent 2, current 3 and child 4 matches rows with ancestor 2, parent 3 and
     * current 4, in the same language, guide and trip. The rows are sorted by ascending position.
     */
    public List<ServerSideChapter> getChildChapters(ServerSideChapter chapter) throws SQLException {
        Where<ServerSideChapter, Void> where = queryBuilder().where()
                .eq("language", chapter.getLanguage())
                .and()
                .eq("guideId", chapter.getGuideId())
                .and()
                .eq("tripId", chapter.getTripId())
                .and()
                .eq("currentViewId", chapter.getChildViewId())
                .and()
                .eq("parentViewId", chapter.getCurrentViewId())
                .and()
                .eq("ancestorViewId", chapter.getParentViewId())
        ;
        String raw = prepareQuery(where);
        String order = addOrderBy(raw, "position", true);
        return executeRawSelectQuery(order);
    }

    /**
     * Uses the same conditions and ascending position order as getChildChapters, with a row limit
     * of one. It returns the lowest-positioned child, or null when the helper gives null or an
     * empty list.
     */
    public ServerSideChapter getFirstChild(ServerSideChapter chapter) throws SQLException {
        Where<ServerSideChapter, Void> where = queryBuilder().limit(1l).where()
                .eq("language", chapter.getLanguage())
                .and()
                .eq("guideId", chapter.getGuideId())
                .and()
                .eq("tripId", chapter.getTripId())
                .and()
                .eq("currentViewId", chapter.getChildViewId())
                .and()
                .eq("parentViewId", chapter.getCurrentViewId())
                .and()
                .eq("ancestorViewId", chapter.getParentViewId())
        ;
        String raw = prepareQuery(where);
        String order = addOrderBy(raw, "position", true);
        List<ServerSideChapter> list = executeRawSelectQuery(order);
        return (list == null || list.isEmpty() ? null : list.get(0));
    }

    public List<ServerSideChapter> getChaptersByIds(int guideId, int tripId, Language language,
                                                    List<Integer> ids) throws SQLException {
        Where<ServerSideChapter, Void> where = queryBuilder().where()
                .eq("language", language)
                .and()
                .eq("guideId", guideId)
                .and()
                .eq("tripId", tripId)
                .and()
                .in("locationId", ids);

        List<ServerSideChapter> result = executeRawSelectQuery(prepareQuery(where));

        // keep the order of the requested ids
        // Sorts by each id's index in the request, so results follow the caller's order; ids not
        // in the list give index -1 and sort first. Each compare scans the list, so cost grows
        // with ids times results.
        Collections.sort(result, new Comparator<ServerSideChapter>() {
            // Example: ids [7, 3, 5] and results for locations 5, 7, 3 give indexes 2, 0, 1, so
            // the sorted list is 7, 3, 5. Because indexOf finds the first match, a duplicated id
            // in the request ranks at its first occurrence.
            @Override
            public int compare(ServerSideChapter lhs, ServerSideChapter rhs) {
                int indexLhs = ids.indexOf(lhs.getLocationId());
                int indexRhs = ids.indexOf(rhs.getLocationId());
                return indexLhs == indexRhs ? 0 : indexLhs < indexRhs ? -1 : 1;
            }
        });

        return result;
    }


    /**
     * Returns every row that prepareParentChapterQuery matches, in ascending position order.
     */
    public List<ServerSideChapter> getParentChapters(ServerSideChapter chapter) throws SQLException {
        String prepare = prepareParentChapterQuery(chapter);

        return executeRawSelectQuery(prepare);
    }

    /**
     * Runs the same query as getParentChapters but keeps a single row through the single-result
     * helper.
     */
    public ServerSideChapter getFirstParentChapter(ServerSideChapter chapter) throws SQLException {
        String prepare = prepareParentChapterQuery(chapter);

        return executeRawSelectQuerySingle(prepare);
    }

    /**
     * Parents sit one level above the chapter, so its triple moves up. A chapter with ancestor 1,
     * parent 2 and current 3 matches rows with current 2, parent 1 and child 3, meaning rows whose
     * child slot holds this chapter's current view. The SQL is ordered by ascending position.
     */
    private String prepareParentChapterQuery(ServerSideChapter chapter) throws SQLException {
        Where<ServerSideChapter, Void> where = queryBuilder().where()
                .eq("language", chapter.getLanguage())
                .and()
                .eq("guideId", chapter.getGuideId())
                .and()
                .eq("tripId", chapter.getTripId())
                .and()
                .eq("currentViewId", chapter.getParentViewId())
                .and()
                .eq("parentViewId", chapter.getAncestorViewId())
                .and()
                .eq("childViewId", chapter.getCurrentViewId())
        ;

        String raw = prepareQuery(where);
        return addOrderBy(raw, "position", true);
    }

    /**
     * Uses the same child conditions as getChildChapters, with an extra bound of locationId below
     * 1000000000 and a limit of one. The result comes from queryRaw without mapping to objects,
     * and only whether a first row exists is checked.
     */
    public boolean hasChildPois(ServerSideChapter chapter) throws SQLException {
        Where<ServerSideChapter, Void> where = queryBuilder().limit(1l).where()
                .eq("language", chapter.getLanguage())
                .and()
                .eq("guideId", chapter.getGuideId())
                .and()
                .eq("tripId", chapter.getTripId())
                .and()
                .eq("currentViewId", chapter.getChildViewId())
                .and()
                .eq("parentViewId", chapter.getCurrentViewId())
                .and()
                .eq("ancestorViewId", chapter.getParentViewId())
                .and()
                .lt("locationId", 1000000000);

        return queryRaw(prepareQuery(where)).getFirstResult() != null;
    }

    /**
     * Selects rows in one guide, trip and language whose locationId is in the list, then groups by
     * locationId. A location that appears under several chapters therefore collapses to one row.
     */
    public List<ServerSideChapter> findGroupedServerSideChapters(int guideId, int tripId, Language language,
                                                                 List<Integer> locationIds) throws SQLException {
        final Where<ServerSideChapter, Void> where =
                constructMainSelectionWhere(guideId, tripId, language)
                        .and()
                        .in("locationId", locationIds);

        String queryRawSql = prepareQuery(where);
        queryRawSql = addGroupBy(queryRawSql, "locationId");
        return executeRawSelectQuery(queryRawSql);
    }

    /**
     * Takes guide, trip and language from the given chapter and delegates to the id-based
     * overload.
     */
    public List<ServerSideChapter> findGroupedServerSideChapters(ServerSideChapter parentServerSideChapter,
                                                                 List<Integer> locationIds) throws SQLException {
        return findGroupedServerSideChapters(parentServerSideChapter.getGuideId(),
                parentServerSideChapter.getTripId(),
                parentServerSideChapter.getLanguage(),
                locationIds);
    }
    /**
     * The language, guide and trip conditions are shared by the grouped lookup. Callers chain
     * further and() conditions onto the returned Where.
     */
    protected Where<ServerSideChapter, Void> constructMainSelectionWhere(int guideId, int tripId, Language language) throws
            SQLException {
        return queryBuilder().where()
                .eq("language", language)
                .and()
                .eq("guideId", guideId)
                .and()
                .eq("tripId", tripId);
    }

    /**
     * Finds one row for the location in that guide and language whose possibleChildCount
     * (clm.count) is above 1, across any trip. It returns null when none match.
     */
    public ServerSideChapter findPoiChapterWithChildren(int locationId, int guideId, Language language) throws
            SQLException {
        List<ServerSideChapter> parents =
                executeRawSelectQuery(prepareQuery(
                        queryBuilder()
                                .limit(1L)
                                .where()
                                .eq("language", language)
                                .and()
                                .eq("guideId", guideId)
                                .and()
                                .eq("locationId", locationId)
                                .and()
                                .gt("possibleChildCount", 1)));
        return parents.isEmpty() ? null : parents.get(0);
    }
}
