/*
 * Queries GuideLocation rows, which link locations to a guide in one language. It counts a guide's
 * locations that have images, fetches one location by id, and lists ranked candidates filtered by
 * category or by explicit ids, optionally inside a bounding box. The two single-purpose lookups
 * are prepared once and cached, and both read the same SelectArg fields. Each such method
 * therefore sets every arg it uses before running. The ranked lists are built fresh on each call.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;

import java.sql.SQLException;
import java.util.List;

public class GuideLocationDao extends BaseDaoImpl<GuideLocation, Void> {

    private PreparedQuery<GuideLocation> mQueryLocationsWithImageByGuideId;
    /**
     * Bound by both cached queries below; because the prepared statements hold these SelectArg
     * objects, setting a value before each run rebinds them without preparing again.
     */
    private final SelectArg mGuideIdArg = new SelectArg();
    private final SelectArg mLanguageArg = new SelectArg();
    private PreparedQuery<GuideLocation> mQueryLocationWithId;
    private final SelectArg mLocationIdArg = new SelectArg();

    public GuideLocationDao(ConnectionSource connectionSource, DatabaseTableConfig<GuideLocation> tableConfig)
        throws
            SQLException
    {
        super(connectionSource, tableConfig);
    }

    public GuideLocationDao(ConnectionSource connectionSource)
        throws SQLException
    {
        super(connectionSource, GuideLocation.class);
    }

    public long getNumberOfLocationsWithImage(int guideId, Language language)
        throws SQLException
    {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);

        // Prepared only on first use; later calls only change the bound guide id and language.
        if (mQueryLocationsWithImageByGuideId == null) {
            // With setCountOf(true), countOf returns the number of matching rows. For example, if
            // 3 locations of guide 7 in one language have hasImage true, the result is 3.
            mQueryLocationsWithImageByGuideId = queryBuilder().setCountOf(true)
                    .selectColumns("guideId",
                                   "language",
                                   "hasImage")
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .and()
                    .eq("hasImage", true)
                    .prepare();
        }

        return countOf(mQueryLocationsWithImageByGuideId);
    }

    public List<GuideLocation> getRankedGuideLocationsForTypes(Guide guide,
                                                               List<LocationType> locationTypes,
                                                               long maxLocationsToQuery,
                                                               BoundingBox bounds)
            throws SQLException
    {

        // Groups by locationId so each location appears once, sorts by added_to_trip_count
        // descending (false means descending), and caps the list at maxLocationsToQuery. For
        // example, a limit of 20 returns the 20 most often added locations.
        QueryBuilder<GuideLocation, Void> queryBuilder = queryBuilder()
                .groupBy("locationId")
                .limit(maxLocationsToQuery)
                .orderBy("added_to_trip_count", false);
        // Excludes the guide's own location (the ne clause) and keeps only locations whose
        // categorySubId is one of the ids taken from locationTypes.
        Where<GuideLocation, Void> where = queryBuilder.where()
                .eq("guideId", guide.getLocationId())
                .and()
                .eq("language", guide.getLanguage())
                .and().ne("locationId", guide.getLocationId())
                .and()
                .in("categorySubId", LocationType.getLocationTypeIds(locationTypes));
        // A null bounds skips the geographic filter. Otherwise SQL BETWEEN keeps locations whose
        // latitude and longitude lie inside the box, edges included.
        if (bounds != null) {
            where.and()
                 .between("latitude",
                          bounds.getMinimumLatitude(),
                          bounds.getMaximumLatitude())
                 .and()
                 .between("longitude",
                          bounds.getMinimumLongitude(),
                          bounds.getMaximumLongitude());
        }

        return queryBuilder.query();
    }

    public List<GuideLocation> getRankedGuideLocationsForIds(Guide guide,
                                                             List<Integer> locationIds,
                                                             long maxLocationsToQuery,
                                                             BoundingBox bounds)
            throws SQLException
    {
        QueryBuilder<GuideLocation, Void> queryBuilder = queryBuilder()
                .groupBy("locationId")
                .limit(maxLocationsToQuery)
                .orderBy("added_to_trip_count", false);
        // Same ranking, limit and bounds handling as getRankedGuideLocationsForTypes. Here the
        // candidate set is restricted to the given locationIds instead of categories.
        Where<GuideLocation, Void> where = queryBuilder.where()
                .in("locationId", locationIds)
                .and()
                .eq("guideId", guide.getLocationId())
                .and()
                .eq("language", guide.getLanguage())
                .and().ne("locationId", guide.getLocationId());

        if (bounds != null) {
            where.and()
                 .between("latitude",
                          bounds.getMinimumLatitude(),
                          bounds.getMaximumLatitude())
                 .and()
                 .between("longitude",
                          bounds.getMinimumLongitude(),
                          bounds.getMaximumLongitude());
        }

        return queryBuilder.query();
    }

    public GuideLocation getGuideLocationWithId(Guide guide,
                                                int locationId)
        throws SQLException
    {
        // Like the ranked lookups, this binds guide.getLocationId() as guideId.
        mGuideIdArg.setValue(guide.getLocationId());
        // The language and location id are rebound too, because mLanguageArg is also used by the
        // cached image-count query.
        mLanguageArg.setValue(guide.getLanguage());
        mLocationIdArg.setValue(locationId);

        if (mQueryLocationWithId == null) {
            mQueryLocationWithId = queryBuilder().where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .and()
                    .eq("locationId", mLocationIdArg)
                    .prepare();
        }

        // Returns null when the guide has no location with that id in its language.
        return queryForFirst(mQueryLocationWithId);
    }
}
