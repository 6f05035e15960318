/*
 * Reads introduction chapters, mapped to ServerSideIntroductionChapter, from the same mapping,
 * location and locationlanguage join that the chapter DAO uses. One lookup method finds the row
 * that shares a given chapter's position, using the inherited prepareQuery and single-row helper.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.ServerSideIntroductionChapter;

import java.sql.SQLException;

public class ServerSideIntroductionChapterDao extends BaseRawQueryDao<ServerSideIntroductionChapter, Void> {


    public ServerSideIntroductionChapterDao(ConnectionSource connectionSource,
                                            DatabaseTableConfig<ServerSideIntroductionChapter> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public ServerSideIntroductionChapterDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ServerSideIntroductionChapter.class);
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return true;
    }

    @Override
    protected String getRawQuery() {
        // Uses the same join and column aliases as the chapter DAO's query. A mapping row appears
        // only when matching location and locationlanguage rows exist, and the aliases are the
        // names the Where below filters on.
        return "SELECT ll.name as title, ll.categorySubName as categorySubName,\n               ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n               clm.ancestorViewId as ancestorViewId, clm.parentViewId as parentViewId,\n               clm.currentViewId as currentViewId, clm.childViewId as childViewId,\n               clm.guideId as guideId, clm.language as language,\n               clm.count as possibleChildCount, clm.seqOrder as position,\n               clm.iconId as iconId,\n               clm.commonName as commonName,\n               clm.path as path,\n               l.locationId as locationId, l.parentId as parentId,\n               l.categoryId as categoryId, l.votes as votes,\n               l.added_to_trip_count as added_to_trip_count,\n               l.hasImage as hasImage,\n               l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n               l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n               l.categorySubId as categorySubId, l.elevation as elevation,\n               l.isPreviewRestrictable as isPreviewRestrictable,\n               clm.tripId as tripId\n        FROM categoryLocationMapping clm\n        JOIN location l ON clm.childViewId = l.locationId AND                            clm.guideId = l.guideId AND                            clm.tripId = l.tripId \n        JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND                                     clm.guideId = ll.guideId AND                                     clm.tripId = ll.tripId AND                                     ll.language = clm.language";
    }

    /**
     * Matches six fields of the given chapter: guide, trip, language, parentViewId, currentViewId
     * and childViewId. ancestorViewId is left out, so rows that differ only in ancestor all
     * qualify and the single-row helper picks one.
     */
    public ServerSideIntroductionChapter getIntorductionChapterForSSC(ServerSideChapter ssChapter) throws SQLException {
        Where<ServerSideIntroductionChapter, Void> where = queryBuilder().where()
                .eq("guideId", ssChapter.getGuideId())
                .and()
                .eq("tripId", ssChapter.getTripId())
                .and()
                .eq("language", ssChapter.getLanguage())
                .and()
                .eq("parentViewId", ssChapter.getParentViewId())
                .and()
                .eq("currentViewId", ssChapter.getCurrentViewId())
                .and()
                .eq("childViewId", ssChapter.getChildViewId());

        return executeRawSelectQuerySingle(prepareQuery(where));
    }

}
