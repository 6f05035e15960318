/*
 * Loads the user's favorite places as FavoritePlacesChapter rows by joining guide location
 * mappings with location data and localized location data. getRawQuery returns a template that
 * holds caret placeholders. getFavoritePlaces adds guide and language filters through the base
 * class's prepareQuery. It then fills the placeholders with a checked ID list and the parent
 * chapter's view IDs before running the text as a raw select.
 */
package com.garsavex.database.dao;

import android.text.TextUtils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.FavoritePlacesChapter;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;

/**
 * Class to fetch all the user's favorite places.
 *
 */
public class FavoritePlacesChapterDao extends BaseRawQueryDao<FavoritePlacesChapter, Void> {
    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @throws SQLException
     */
    public FavoritePlacesChapterDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FavoritePlacesChapter.class);
    }

    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @param tableConfig {@link DatabaseTableConfig} to use.
     * @throws SQLException
     */
    public FavoritePlacesChapterDao(ConnectionSource connectionSource,
            DatabaseTableConfig<FavoritePlacesChapter> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return true;
    }

    @Override
    protected String getRawQuery() {
        // The ^1, ^2 and ^3 markers are not SQL parameters; they stay literal until
        // getFavoritePlaces expands them. Each row gets a fixed currentViewId. Position is the
        // negated vote count, so a place with 12 votes gets -12 and sorts before one with 3 votes
        // under an ascending order.
        return "SELECT ll.name as title, ll.description as text, " +
               " ll.categorySubName as categorySubName, " +
               " ll.authorid as contentSourceId, " +
               " 1 as listItemTypeId, ^3 as ancestorViewId, ^2 as parentViewId, " +
               " 1000000103 as currentViewId, glm.locationId as childViewId, " +
               " glm.guideId as guideId, glm.tripId as tripId, ll.language as language, " +
               " 0 as possibleChildCount, 0 - l.votes as position, " +
               " l.locationId as locationId, " +
               " l.guideId as guideId, " +
               " l.tripId as tripId, " +
               " l.parentId as parentId, " +
               " l.isPreviewRestrictable as isPreviewRestrictable, l.categoryId as categoryId, l.votes as votes, l.hasImage as hasImage, " +
               " l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType, " +
               " l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel, " +
               " l.categorySubId as categorySubId, l.elevation as elevation " +
               " FROM guidelocationmapping glm " +
               " JOIN location l ON glm.locationId = l.locationId AND " +
               "                    glm.guideId = l.guideId AND " +
               "                    glm.tripId = l.tripId " +
               " JOIN locationlanguage ll ON glm.locationId = ll.locationId AND " +
               "                            glm.guideId = ll.guideId AND " +
               "                            glm.tripId = ll.tripId " +
               " WHERE glm.locationId in ( ^1 ) ";
    }

    /**
     * Method to query the user's favorite places.
     *
     * @param favoritePlacesList Comma separated IDs.
     * @param parent {@link ServerSideChapter} instance which contains the
     * root chapter's ID for favorite places.
     * @param language {@link Language}
     * @return List of {@link FavoritePlacesChapter} instances.
     * @throws SQLException
     */
    public List<FavoritePlacesChapter> getFavoritePlaces(String favoritePlacesList,
            ServerSideChapter parent, Language language) throws SQLException {
        QueryBuilder<FavoritePlacesChapter, Void> queryBuilder = queryBuilder();
        Where<FavoritePlacesChapter, Void> where = queryBuilder.where();
        where.eq("guideId", parent.getGuideId());
        where.and().eq("language", language);
        // Expansion runs on the text that prepareQuery returns, so the caret markers from the raw
        // query must still be present in it.
        String query = prepareQuery(where);
        // Expand template strings inside query
        CharSequence[] bindValues = { toIdList(favoritePlacesList), Integer.toString(parent.getCurrentViewId()),
                Integer.toString(parent.getParentViewId()) };
        // expandTemplate replaces ^1 with the first value, ^2 with the second and ^3 with the
        // third. As a result, the parent's currentViewId becomes each row's parentViewId, and the
        // parent's parentViewId becomes the row's ancestorViewId.
        query = TextUtils.expandTemplate(query, bindValues).toString();
        return executeRawSelectQuery(query);
    }

    /**
     * Builds the IN list from caller-supplied text by keeping only entries that parse as long,
     * because the list is spliced into the SQL as plain text rather than bound. For example, " 12,
     * 7,,30" yields "12,7,30": entries are trimmed and empty pieces are skipped. Any non-numeric
     * piece such as "x" aborts with SQLException.
     */
    private static String toIdList(String commaSeparatedIds) throws SQLException {
        StringBuilder ids = new StringBuilder();
        for (String part : commaSeparatedIds.split(",")) {
            String id = part.trim();
            if (id.length() == 0) {
                continue;
            }
            try {
                // A comma is added before every id except the first, so the list never starts or
                // ends with a comma.
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(Long.parseLong(id));
            } catch (NumberFormatException e) {
                throw new SQLException("Invalid locationId number format: " + id);
            }
        }
        return ids.toString();
    }
}
