/*
 * Supplies the SQL text for reading chapter rows together with location facts, mapped onto
 * ServerSideChapterFilter. Only the constructors and two overrides of BaseRawQueryDao live here,
 * and the inherited query methods use the SQL returned by getRawQuery.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.ServerSideChapterFilter;

import java.sql.SQLException;

public class ServerSideChapterFilterDao extends BaseRawQueryDao<ServerSideChapterFilter, Void> {

    public ServerSideChapterFilterDao(ConnectionSource connectionSource, DatabaseTableConfig<ServerSideChapterFilter> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public ServerSideChapterFilterDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ServerSideChapterFilter.class);
    }

    /**
     * Returns false, where the other chapter DAOs here return true. This query already carries its
     * own $WHERE_CLAUSE$ marker inside its inner select.
     */
    @Override
    protected boolean isWrapQueryNeeded() {
        return false;
    }

    @Override
    protected String getRawQuery() {
        // The inner select joins mapping, location and locationlanguage as the chapter DAO does,
        // and also left-joins locationfacts to expose lf.value as factValue. Because it is a left
        // join, locations without facts still appear with a null factValue. The outer select lists
        // the subquery's columns except factValue with DISTINCT, so rows that differ only in fact
        // value merge into one. It then left-joins locationfacts again on location, guide and
        // trip. The marker tokens $WHERE_CLAUSE$, ^2 and ^1 stay in the text at the inner filter
        // point, the end of the inner select and the end of the query.
        return " SELECT DISTINCT\n              subquery.title,\n              subquery.categorySubName,\n              subquery.contentSourceId,\n              subquery.listItemTypeId,\n              subquery.ancestorViewId,\n              subquery.parentViewId,\n              subquery.currentViewId,\n              subquery.childViewId,\n              subquery.guideId,\n              subquery.tripId,\n              subquery.language,\n              subquery.locationId,\n              subquery.parentId,\n              subquery.categoryId,\n              subquery.votes,\n              subquery.added_to_trip_count,\n              subquery.hasImage,\n              subquery.latitude,\n              subquery.longitude,\n              subquery.mediaSourceType,\n              subquery.mediaSourceAuthor,\n              subquery.ltpLevel,\n              subquery.categorySubId,\n              subquery.elevation,\n              subquery.possibleChildCount,\n              subquery.iconId,\n              subquery.path,\n              subquery.commonName,\n              subquery.position,\n              subquery.isPreviewRestrictable\n          FROM (\n          SELECT DISTINCT ll.name as title, ll.categorySubName as categorySubName,\n                 ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n                 clm.ancestorViewId as ancestorViewId,\n                 clm.parentViewId as parentViewId,\n                 clm.currentViewId as currentViewId,\n                 clm.childViewId as childViewId,\n                 clm.guideId as guideId, clm.tripId as tripId, clm.language as language,\n                 clm.count as possibleChildCount, clm.seqOrder as position,\n                 clm.iconId as iconId,\n                 clm.path as path,\n                 clm.commonName as commonName,\n                 l.locationId as locationId, l.parentId as parentId,\n                 l.guideId as guideId, l.tripId as tripId,\n                 l.categoryId as categoryId, l.votes as votes,\n                 l.added_to_trip_count as added_to_trip_count,\n                 l.hasImage as hasImage,\n                 l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n                 l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n                 l.categorySubId as categorySubId, l.elevation as elevation,\n                  l.isPreviewRestrictable as isPreviewRestrictable,\n                  lf.value as factValue          FROM categoryLocationMapping clm\n          JOIN location l ON clm.childViewId = l.locationId AND clm.guideId = l.guideId AND clm.tripId = l.tripId \n          JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND clm.guideId = ll.guideId AND clm.tripId = ll.tripId AND ll.language = clm.language\n          LEFT JOIN locationfacts lf ON lf.locationid=l.locationid AND lf.guideId = l.guideId AND lf.tripId = l.tripId \n          $WHERE_CLAUSE$\n          ^2\n          ) as subquery\n      LEFT JOIN locationfacts lf ON lf.locationid=subquery.locationid AND lf.guideId=subquery.guideId AND lf.tripId=subquery.tripId ^1";
    }

}
