package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.util.CompoundKeyTableUpdater;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.Language;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class to perform queries on the table GuideLanguage. This class
 * represents meta data of guide and it's chosen language for user
 * side. Each guide and it's language is unique from the perspective
 * of user side.
 *
 */
public class CloudGuideLanguageDao extends BaseDaoImpl<CloudGuideLanguage, Void> {
    /**
     * Returns one string column per row; getDistinctGuideIds parses it, so the select list must
     * stay a single integer column.
     */
    private static final String RAW_QUERY_DISTINCT_GUIDE_IDS =
            "SELECT DISTINCT guideId FROM GuideLanguage";

    /**
     * Prepared statements are built lazily on first use and then reused; they read their values
     * from the shared SelectArg fields below at execution time.
     */
    private PreparedDelete<CloudGuideLanguage> mDeleteForGuideId;
    private PreparedQuery<CloudGuideLanguage> mQueryForGuideAndLanguage;
    private PreparedQuery<CloudGuideLanguage> mQueryExistsForGuideAndLanguage;
    private PreparedUpdate<CloudGuideLanguage> mUpdateGuideDownloaded;
    private PreparedQuery<CloudGuideLanguage> mQueryGuideDownloadedInOtherLanguages;

    private CompoundKeyTableUpdater<CloudGuideLanguage> mUpdater;

    /**
     * These args are shared by several prepared statements, so each method must set every arg its
     * statement uses before running it. Because of this sharing, calls on one instance must not
     * interleave across threads.
     */
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mLanguageArg = new SelectArg();
    private SelectArg mNameArg = new SelectArg();
    private SelectArg mGuideDownloadedArg = new SelectArg();
    private SelectArg mProductTypeArg = new SelectArg();

    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @param cl {@link Class} to use.
     * @throws SQLException
     */
    public CloudGuideLanguageDao(ConnectionSource connectionSource, Class<CloudGuideLanguage> cl)
            throws SQLException {
        super(connectionSource, cl);
    }

    /**
     * Constructor.
     *
     * @param cl {@link Class} to use.
     * @throws SQLException
     */
    public CloudGuideLanguageDao(Class<CloudGuideLanguage> cl)
            throws SQLException {
        super(cl);
    }

    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @param tableConfig {@link DatabaseTableConfig} to use.
     * @throws SQLException
     */
    public CloudGuideLanguageDao(ConnectionSource connectionSource,
            DatabaseTableConfig<CloudGuideLanguage> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public int update(CloudGuideLanguage data) throws SQLException {
        // The table has no single id column (the id type is Void), so a plain update by id cannot
        // locate a row; the compound-key updater is created once and reused.
        if (mUpdater == null) {
            mUpdater = new CompoundKeyTableUpdater<CloudGuideLanguage>(this);
        }
        return mUpdater.update(data);
    }

    /**
     * Method to get the {@link CloudGuideLanguage} for given guideId and
     * language.
     *
     * @param guideId Guide ID.
     * @param language {@link Language}.
     * @return {@link CloudGuideLanguage} instance or null.
     * @throws SQLException
     */
    public CloudGuideLanguage getForGuideAndLanguage(int guideId, Language language) throws SQLException {
        // Set the args before preparing or querying, since the cached statement binds these same
        // SelectArg objects.
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);
        if (mQueryForGuideAndLanguage == null) {
            mQueryForGuideAndLanguage = queryBuilder().where().eq("guideId", mGuideIdArg).and()
                    .eq("language", mLanguageArg).prepare();
        }
        return queryForFirst(mQueryForGuideAndLanguage);
    }

    /**
     * Method to find the whether the row matching the passed guideId and
     * language exists in the table.
     *
     * @param guideId Guide ID.
     * @param language {@link Language}.
     * @return true if selection contains atleast one row, false otherwise.
     * @throws SQLException
     */
    public boolean existsForGuideAndLanguage(int guideId, Language language) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);
        if (mQueryExistsForGuideAndLanguage == null) {
            // LIMIT 1 lets the count stop at the first match, so the result is only ever 0 or 1.
            mQueryExistsForGuideAndLanguage = queryBuilder().setCountOf(true).selectColumns("guideId", "language")
                    .limit(1L).where().eq("guideId", mGuideIdArg).and().eq("language", mLanguageArg).prepare();
        }
        return countOf(mQueryExistsForGuideAndLanguage) != 0 ? true : false;
    }

    /**
     * Method to update the GuideLanguage table's lastDownloadedGuide, name
     * and productType columns of all rows of the given guide.
     *
     * @param guideId Guide ID.
     * @param language {@link Language}.
     * @param guideName Guide name
     * @param productType Product type of the guide
     * @return Number of updated rows.
     * @throws SQLException
     */
    public int updateGuideDownloaded(int guideId, Language language, String guideName,
            GuideProductType productType) throws SQLException {
        mGuideIdArg.setValue(guideId);
        // The language is set but the WHERE clause filters on guideId only, so every language row
        // of the guide is updated with the same name, date and product type.
        mLanguageArg.setValue(language);
        mNameArg.setValue(guideName);
        // The timestamp is taken on each call, so lastDownloadedGuide always records the time of
        // this update.
        mGuideDownloadedArg.setValue(new Date());
        mProductTypeArg.setValue(productType);

        if (mUpdateGuideDownloaded == null) {
            UpdateBuilder<CloudGuideLanguage, Void> updateBuilder = updateBuilder();
            updateBuilder.updateColumnValue("lastDownloadedGuide", mGuideDownloadedArg)
            .updateColumnValue("name", mNameArg)
            .updateColumnValue("productType", mProductTypeArg)
            .where()
            .eq("guideId", mGuideIdArg)
            .prepare();
            // prepare() is called a second time here; the statement kept is the one returned by
            // this call.
            mUpdateGuideDownloaded = updateBuilder.prepare();
        }
        return update(mUpdateGuideDownloaded);
    }

    /**
     * Method to delete the rows matching the given guideId.
     *
     * @param guideId Guide ID.
     * @return Number of deleted rows.
     * @throws SQLException
     */
    public int delete(int guideId) throws SQLException {
        // Deletes every language row of the guide; a guideId with no rows deletes nothing and
        // returns 0.
        mGuideIdArg.setValue(guideId);

        if (mDeleteForGuideId == null) {
            DeleteBuilder<CloudGuideLanguage, Void> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("guideId", mGuideIdArg);
            mDeleteForGuideId = deleteBuilder.prepare();
        }
        return delete(mDeleteForGuideId);
    }

    /**
     * Search for matching guide in other languages other than opportunityLanguage
     * @param guideId the guide id
     * @param opportunityLanguage the not wanted language
     * @return true: when called with (5327, ENGLISH) and the guide has a German translation
     */
    public boolean isDownloadedInOtherLanguages(int guideId, Language opportunityLanguage)
            throws SQLException {
        mGuideIdArg.setValue(guideId);
        // The row for the excluded language itself does not count; only rows of the same guide in
        // any other language make the result true.
        mLanguageArg.setValue(opportunityLanguage);
        if (mQueryGuideDownloadedInOtherLanguages == null) {
            mQueryGuideDownloadedInOtherLanguages =
                queryBuilder()
                .limit(1L)
                .setCountOf(true) // COUNT(*)
                .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .ne("language", mLanguageArg)
                .prepare();
        }
        // With LIMIT 1 the count is 0 or 1; any nonzero value means at least one other language
        // exists.
        return countOf(mQueryGuideDownloadedInOtherLanguages) != 0 ? true : false;
    }

    /**
     * Convenience to get a list of all the distinct guideIds in the table.
     *
     * @throws SQLException
     */
    public List<Integer> getDistinctGuideIds() throws SQLException {
        List<Integer> guideIds = new ArrayList<Integer>();
        // execute the query, which returns an array of strings
        GenericRawResults<String[]> rawResults =
            queryRaw(RAW_QUERY_DISTINCT_GUIDE_IDS);
        // page through the results
        for (String[] resultArray : rawResults) {
            // length of the result array == number of returned columns
            // values are all strings and must be parsed into the correct format
            try {
                // Each row has exactly one column, the guideId. A NULL or non-numeric value is
                // raised as an SQLException rather than a NumberFormatException.
                guideIds.add(Integer.valueOf(resultArray[0]));
            } catch (NumberFormatException e) {
                throw new SQLException("Invalid guideId number format: " + resultArray[0]);
            }
        }
        // we should also close the iterator in case it has any other connection resources
        try {
            // Closing is skipped if parsing throws above, because the exception leaves the method
            // before this point.
            rawResults.close();
        } catch (IOException e) {
            throw new SQLException("Could not close iterator after query!", e);
        }
        return guideIds;
    }
}
