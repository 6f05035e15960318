/*
 * Reads guide rows from one joined query over guide language, location, localized names and guide
 * metadata, and imports or removes downloaded guide, node index and facility data. Each of the
 * three import methods follows the same order. It streams the download to a temporary SQLite file,
 * opens that file alone to run a check query, and attaches it to the main database. Inside one
 * transaction it purges old rows and copies each configured table by the columns both sides share.
 * Finally it detaches and deletes the file. Progress goes to an optional Handler as step counts
 * against the number of tables plus one, and removals delete table by table inside a transaction.
 */
package com.garsavex.database.dao;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.DataController;
import com.garsavex.Garsavex;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.api.ApiManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.DeletableGuideLocation;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.services.download.GalleryImagePrefetcher;
import com.garsavex.services.download.Mode;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Query methods build an ORMLite Where clause, turn it into SQL with prepareQuery and run it
 * through the inherited raw-select helpers against getRawQuery. The id type is Void, so every
 * lookup goes by column values rather than by a key.
 */
public class GuideDao extends BaseRawQueryDao<Guide, Void> {

    /**
     * Names used in Where clauses; language, locationId and tripId are aliases in getRawQuery's
     * select list, so the filters apply to the joined result.
     */
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_PARTNER_ID = "partnerId";
    public static final String COLUMN_TRIP_ID = "tripId";

    /**
     * Joins the shared column names in importTable, for example [id, name] becomes "id, name".
     */
    private static final String COLUMN_NAME_DELIMITER = ", ";
    private static final String SQL_VACUUM_COMMAND = "VACUUM";
    private static final String STMT_DELIMITER = "===STMT_DELIMITER===";

    /**
     * Takes an explicit table config; the other constructor lets the base DAO derive it from the
     * Guide class.
     */
    public GuideDao(ConnectionSource connectionSource, DatabaseTableConfig<Guide> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public GuideDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Guide.class);
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return true;
    }

    @Override
    protected String getRawQuery() {
        // Starts from guidelanguage, one row per guide and language, and left-joins the guide's
        // own location row (locationId and guideId both equal to the guide id), its name in that
        // language and an optional 'guide_name' metadata value. coalesce prefers the metadata name
        // and falls back to the location name. Because the joins are LEFT joins, a guide with no
        // matching location or name rows still appears, with those columns null.
        return "SELECT DISTINCT \n" +
                "l.locationId as locationId, gl.guideId as guideId, gl.productType as productType, gmd.tripId as tripId, l.parentId as parentId, l.categoryId as categoryId, l.votes as votes, " +
                " \nl.added_to_trip_count as added_to_trip_count, l.hasImage as hasImage, " +
                " l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType, " +
                " \nl.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel, " +
                " l.categorySubId as categorySubId, l.elevation as elevation,\n" +
                "coalesce(gmd.value,ll.name) as name, \n" +
                "ll.language as language FROM guidelanguage gl\n" +
                "LEFT JOIN location l ON l.locationId = gl.guideId AND l.guideId = gl.guideId \n" +
                "LEFT JOIN locationlanguage ll ON ll.locationId = gl.guideId and ll.language=gl.language\n" +
                "LEFT JOIN guidemetadata gmd ON gmd.guideId = gl.guideId AND gmd.language = ll.language and  gmd.key='guide_name'\n";
    }

    /**
     * Returns guides in the given language whose partner id equals the API partner id or is null,
     * sorted on added_to_trip_count with false passed as the order flag.
     */
    public List<Guide> getGuides(Language language) throws SQLException {
        checkForInitialized();

        // Start time for the log line below, which covers building and running the query.
        long start = System.currentTimeMillis();
        Where<Guide, Void> where = queryBuilder().where()
                .eq(COLUMN_PARTNER_ID, ApiManager.getInstance().getApiPartnerId())
                .or()
                .isNull(COLUMN_PARTNER_ID)
                .and()
                .eq(COLUMN_LANGUAGE, language);
        String query = prepareQuery(where);
        query = addOrderBy(query, "added_to_trip_count", false);
        List<Guide> guides = executeRawSelectQuery(query);

        TwLog.i(getClass(), "getGuidesQuery time: " + (System.currentTimeMillis() - start));
        TwLog.i(getClass(), "getGuidesQuery guides: " + guides);
        return guides;
    }

    /**
     * Matches on location id alone, so one guide can yield several rows, one for each language or
     * trip it has in guidelanguage.
     */
    public List<Guide> getGuides(int locationId) throws SQLException {
        checkForInitialized();

        Where<Guide, Void> where = queryBuilder().where()
                .eq(COLUMN_LOCATION_ID, locationId);
        String query = prepareQuery(where);
        return executeRawSelectQuery(query);
    }

    /**
     * Reloads a guide from the database using the location id, trip id and language of the given
     * instance.
     */
    public Guide getGuide(Guide guide) throws SQLException {
        return getGuide(guide.getLocationId(), guide.getTripId(), guide.getLanguage());
    }

    public Guide getGuide(int locationId, int tripId, Language language) throws SQLException {
        checkForInitialized();

        // Location, trip and language together narrow the joined result to the single row that
        // executeRawSelectQuerySingle reads.
        Where<Guide, Void> where = queryBuilder().where()
                .eq(COLUMN_LOCATION_ID, locationId).and()
                .eq(COLUMN_TRIP_ID, tripId).and()
                .eq(COLUMN_LANGUAGE, language);
        String query = prepareQuery(where);
        return executeRawSelectQuerySingle(query);
    }

    public void deleteCorruptGuideEntries(Context context) throws SQLException {
        checkForInitialized();

        // The delete statement's text lives in a string resource, so its conditions are defined
        // there, not in this class.
        updateRaw(context.getString(R.string.sql_delete_corrupt_guide_entries));
    }


    /**
     * Same import without a kill switch, so only the download itself can stop it, by failing.
     */
    public Guide addGuide(Context context, Guide metaData, Mode mode, InputStream response, long length, Handler pm, GalleryImagePrefetcher preImport) throws IOException, SQLiteException {
        return addGuide(context, metaData, mode, response, length, pm, preImport, null);
    }

    /**
     * Downloads a guide database and replaces this guide's rows with its tables. Progress runs
     * against tables plus one: 0 first, then i after table i, then the max. With 5 tables the
     * messages are 0, 0, 1, 2, 3, 4 and finally 6. A kill after the download throws
     * IllegalStateException, and IOException from the download passes out unwrapped; both reach
     * the caller before any attach.
     */
    public Guide addGuide(Context context, final Guide guide, final Mode mode, InputStream response, long length, Handler pm, GalleryImagePrefetcher preImport, StorageHelper.TaskKillSwitch killSwitch) throws IOException, SQLiteException {

        final boolean reportProgress = pm != null;
        // Temporary file in the app files directory, named after the guide's location id; the
        // finally block below deletes it whether the import works or not.
        File importFile = new File(StorageManager.getInstance().getFilesDir(), "guide_id-" + guide.getLocationId() + ".sqlite");

        DatabaseHelper helper = DBHelperFactory.getHelper();
        // The order of this resource array is the order in which tables are imported and progress
        // steps are counted.
        final String[] tablesToImport = context.getResources().getStringArray(R.array.db_guide_tables_to_import);
        final int maxProgress = tablesToImport.length + 1;
        if (reportProgress) {
            StorageHelper.sendProgressMessage(pm, Garsavex.MESSAGE_GUIDE_IMPORT_PROGRESS, 0, maxProgress, guide);
        }

        long t = System.currentTimeMillis();
        // Uses the download-progress message type, which is separate from the import-progress type
        // sent during the table copy.
        StorageHelper.writeInputStreamToFile(response, importFile, length, pm, Garsavex.MESSAGE_GUIDE_DOWNLOAD_PROGRESS, guide, killSwitch);
        TwLog.d("DOWNLOAD_TIMES", "Written guide DB response to file in " + (System.currentTimeMillis() - t) + "ms");

        // Checked once after the download, before anything in the database is touched. A kill
        // during the transaction aborts it instead.
        if (killSwitch != null && killSwitch.shouldKill()) {
            TwLog.i(getClass(), "guide add task was killed after download");
            throw new IllegalStateException(killSwitch.getExceptionMessage());
        }


        // Runs through doInTransactionIfSupported, so purge, import, metadata edits and the
        // downloaded flag commit or fail together where the helper supports transactions. The
        // purge comes first so the copied rows don't sit beside the guide's old rows.
        Callable<Void> addGuideTransactionCallable = new Callable<Void>() {
            @Override
            public Void call() throws SQLException {

                // Remove old guide data
                purgeOldData(context, guide);

                // Insert new guide data
                long tableImportTime = System.currentTimeMillis();
                // The progress index i is sent after table i is copied, so the last table reports
                // tables minus one and the final max is sent only after the transaction.
                for (int i = 0; i < tablesToImport.length; ++i) {
                    // Throwing here rolls the transaction back where supported, so the guide is
                    // not marked downloaded with partial data.
                    if (killSwitch != null && killSwitch.shouldKill()) {
                        TwLog.i(getClass(), "guide add task was killed on table import: " + tablesToImport[i]);
                        throw new IllegalStateException(killSwitch.getExceptionMessage());
                    }
                    long currentMillis = System.currentTimeMillis();
                    importTable(context, tablesToImport[i]);
                    TwLog.d("DOWNLOAD_TIMES", "Imported " + tablesToImport[i] + " in " + (System.currentTimeMillis() - currentMillis) + "ms");

                    if (reportProgress) {
                        StorageHelper.sendProgressMessage(pm, Garsavex.MESSAGE_GUIDE_IMPORT_PROGRESS, i, maxProgress, guide);
                    }
                }
                TwLog.d("DOWNLOAD_TIMES", "Imported all guide DB tables in " + (System.currentTimeMillis() - tableImportTime) + "ms");

                // Create My destinations places list if needed
                if (mode == Mode.download) {
                    // Only a fresh download creates a place list for the signed-in user. It is
                    // skipped when any list already exists for the guide, so repeated imports do
                    // not add duplicates.
                    long userId = UserAccountManager.getInstance().getSignedInUserId();
                    if (!TripPlannerDataHelper.hasAnyPlaceLists(guide.getGuideId(), userId)) {
                        TripPlannerDataHelper.createMyDestinationList(guide.getGuideId(), userId, guide.getName(), guide.getLanguage(), context, false);
                    }
                }

                // When this config flag is set, three restriction metadata keys of this guide and
                // language are overwritten after import, replacing whatever the downloaded tables
                // carried.
                if (AbTestingConfig.get().isRealFreemiumGuideContent()) {

                    // Restricts the three updates below to this guide id and this language key,
                    // leaving other guides and languages untouched.
                    String guideWherePart =
                            "guideId = " + guide.getGuideId() + " AND " +
                            "language = '" + guide.getLanguage().getKey() + "'";

                    executeRaw(
                            "UPDATE GuideMetaData "+
                                    "SET value = 'by_position_in_poi_list' "+
                                    "WHERE key = 'pgr_restriction_mode' AND " +
                                    guideWherePart
                    );
                    executeRaw(
                            "UPDATE GuideMetaData "+
                                    "SET value = 'visible' "+
                                    "WHERE key = 'pgr_restricted_poi_list_display_mode' AND " +
                                    guideWherePart
                    );
                    executeRaw(
                            "UPDATE GuideMetaData "+
                                    "SET value = 1 "+
                                    "WHERE key = 'pgr_is_guide_restricted_remote' AND " +
                                    guideWherePart
                    );
                }

                // Reached only after every table and metadata update succeeded, since any
                // exception above leaves the callable first, so a failed import is not recorded as
                // downloaded.
                GuideManager.getInstance().updateGuideDownloaded(guide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId(), guide.getLanguage(), guide.getName(), guide.getProductType());
                return null;
            }
        };

        try {
            // Opening the file on its own and running the check query makes a broken download fail
            // here, before attach or any purge. An SQLiteException thrown here is Android's
            // unchecked type, not java.sql.SQLException, so it skips the catch below and reaches
            // the caller after the finally block.
            SQLiteDatabase importDatabase = SQLiteDatabase.openDatabase(importFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            importDatabase.rawQuery(context.getString(R.string.sql_check_database_to_import), null).close();
            importDatabase.close();

            // Attaching makes the downloaded tables reachable from the main connection, so
            // importTable can copy each one with a single statement.
            String attachQuery = context.getString(R.string.sql_attach_database_to_import, importFile.getAbsolutePath());
            executeRaw(attachQuery);

            helper.doInTransactionIfSupported(addGuideTransactionCallable);


            // Gallery prefetching starts only after the transaction returned and only when a
            // prefetcher was passed in.
            if(preImport != null) {
                preImport.fetch(guide);
            }

            // Posted sticky, so subscribers that register later still receive the latest update
            // event.
            EventBus.getDefault().postSticky(new GuideUpdatedEvent(guide, new Date()));


        } catch (SQLException e) {
            // ORMLite's checked java.sql.SQLException is rethrown as Android's unchecked
            // SQLiteException to fit the declared throws list.
            e.printStackTrace();
            throw new SQLiteException(e.getMessage(), e);
        } finally {
            // Detach runs in any case so the connection does not keep the attachment after a
            // failure. Its own error is only printed, so it can't hide the original exception,
            // including when attach never happened.
            String detachQuery = context.getString(R.string.sql_detach_database_to_import);
            try {
                executeRaw(detachQuery);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Cleanup in any case, the "to_import" file is no longer needed
            importFile.delete();
        }

        // Sent after detach and file removal, so the receiver sees the max only when the whole
        // import has finished.
        if (reportProgress) {
            StorageHelper.sendProgressMessage(pm, Garsavex.MESSAGE_GUIDE_IMPORT_PROGRESS, maxProgress, maxProgress, guide);
        }

        // Returns the same instance it was given; nothing in this method changes it.
        return guide;
    }

    /**
     * Carries which guide and language changed and when. Listeners match it against their own
     * guide with isForGuide.
     */
    public static final class GuideUpdatedEvent {

        private int mGuideId;
        private Language mLanguage;
        private Date mUpdateTime;

        public GuideUpdatedEvent(int guideId, Language language, Date updateTime) {
            mGuideId = guideId;
            mLanguage = language;
            mUpdateTime = updateTime;
        }

        public GuideUpdatedEvent(Guide guide, Date updateTime) {
            this(guide.getGuideId(), guide.getLanguage(), updateTime);
        }

        public int getGuideId() {
            return mGuideId;
        }

        public Language getLanguage() {
            return mLanguage;
        }

        public Date getUpdateTime() {
            return mUpdateTime;
        }

        public boolean isForGuide(Guide guide) {
            // False for null. Otherwise both the guide id and the language must match the values
            // stored in the event.
            return guide != null && guide.getGuideId() == mGuideId && guide.getLanguage() == mLanguage;
        }
    }

    /**
     * Copies one table from the attached file using only the columns both tables share, so extra
     * columns in the download are dropped instead of breaking the insert. For example, import
     * columns (id, name, rank) against main columns (id, name, note) copy only "id, name". If
     * either column query fails, the error is logged and the table is skipped without failing the
     * import.
     */
    protected void importTable(Context context, String table) throws SQLException {
        TwLog.i(getClass(), "Importing table " + table);
        String querySrcColumns = context.getString(R.string.sql_template_get_import_columns, table);
        String queryDstColumns = context.getString(R.string.sql_template_get_existing_columns, table);
        // These queries are run only for their column names; no rows are read from them.
        GenericRawResults<String[]> srcColumnsRaw;
        try {
            srcColumnsRaw = queryRaw(querySrcColumns);
        } catch (SQLException e) {
            TwLog.e(getClass(), "Table "+ table + " doesn't exist in the import database!", e);
            return;
        }
        GenericRawResults<String[]> dstColumnsRaw;
        try {
            dstColumnsRaw = queryRaw(queryDstColumns);
        } catch (SQLException e) {
            TwLog.e(getClass(), "Table "+ table + " doesn't exist in the main database!", e);
            return;
        }

        List<String> srcColumns = Arrays.asList(srcColumnsRaw.getColumnNames());
        List<String> resultColumns = new ArrayList<String>();
        List<String> dstColumns = Arrays.asList(dstColumnsRaw.getColumnNames());

        // Both results are closed before the insert runs. A close failure becomes SQLException so
        // the surrounding transaction callable sees it as a database error.
        try {
            srcColumnsRaw.close();
            dstColumnsRaw.close();
        } catch (IOException e) {
            throw new SQLException(e);
        }

        // get the columns that both import and target db tables contain
        for (String srcColumn: srcColumns) {
            // The shared list keeps the source table's column order, and names must match exactly
            // because List.contains compares with String.equals.
            if (dstColumns.contains(srcColumn)) {
                resultColumns.add(srcColumn);
            }
        }

        String resultColumnsString = StringUtils.join(resultColumns, COLUMN_NAME_DELIMITER);

        // The template receives the table name and the joined column list.
        String sql = context.getString(R.string.sql_template_import_table, table, resultColumnsString);
        updateRaw(sql);
    }

    /**
     * Clears old data in three scopes before import: rows of this guide, trip and language; rows
     * of this guide and trip in every language; and rows of this language across all guides.
     * guideId is bound to the guide's location id, which getRawQuery joins as equal to the guide
     * id.
     */
    private void purgeOldData(Context context, Guide guide) throws SQLException{

        // as a 1st step, remove the hard facts, because their `where` clause is different
        // than other language-dependent tables
        deleteHardfacts(context, guide);

        // Order must follow the placeholders guideId, tripId and language in the statement below.
        String[] purgeArgsLanguageDependent = new String[] {
                String.valueOf(guide.getLocationId()),
                String.valueOf(guide.getTripId()),
                guide.getLanguage().toString()
        };
        String[] languageDependentPurgeTables = context.getResources().getStringArray(R.array.db_guide_tables_to_purge_language_dependent);
        for (final String tableName : languageDependentPurgeTables) {
            String sql = "DELETE FROM " + tableName + " WHERE guideId = ? AND tripId = ? AND language= ?";
            updateRaw(sql, purgeArgsLanguageDependent);
        }

        // These tables lose this guide and trip's rows in every language, not only the language
        // being imported.
        String[] purgeArgsNonLanguageDependent = new String[] {
                String.valueOf(guide.getLocationId()),
                String.valueOf(guide.getTripId())
        };
        String[] nonLanguageDependentPurgeTables = context.getResources().getStringArray(R.array.db_guide_tables_to_purge_non_language_dependent);
        for (final String tableName : nonLanguageDependentPurgeTables) {
            String sql = "DELETE FROM " + tableName + " WHERE guideId = ? AND tripId = ?";
            updateRaw(sql, purgeArgsNonLanguageDependent);
        }

        // Tables in this list lose every row of this language regardless of guide.
        String[] purgeArgsNonLocationDependentLanguageDependent = new String[]{guide.getLanguage().toString()};
        String[] nonLocationDependentLanguageDependentPurgeTables = context.getResources().getStringArray(R.array.db_guide_tables_to_purge_non_location_dependent_language_dependent);
        for (final String tableName : nonLocationDependentLanguageDependentPurgeTables) {
            String sql = "DELETE FROM " + tableName + " WHERE language = ?";
            updateRaw(sql, purgeArgsNonLocationDependentLanguageDependent);
        }
    }

    /**
     * The WHERE template comes from resources and takes five values in this order: location id,
     * trip id, language, location id, trip id. The array must stay in step with that template's
     * placeholders. The affected-row count is only logged.
     */
    private void deleteHardfacts(Context context, Guide guide) throws SQLException {
        String sqlQuery = context.getResources().getString(R.string.sql_delete_guide_location_facts);
        String[] args = new String[] {
                String.valueOf(guide.getLocationId()),
                String.valueOf(guide.getTripId()),
                guide.getLanguage().toString(),
                String.valueOf(guide.getLocationId()),
                String.valueOf(guide.getTripId())
        };

        int affectedRows = updateRaw(
                "DELETE FROM LocationFacts WHERE " + sqlQuery,
                args
        );

        TwLog.d(this.getClass(), "DDEBUG: guide import - deleting hard facts; number of rows affected: " + affectedRows);
    }

    /**
     * Always deletes this language's metadata and language-dependent rows. Language-independent
     * rows are deleted only when no other language of the guide is still downloaded. The max is
     * the three table counts plus one for the final message. With 2, 3 and 4 tables the steps are
     * 1 through 9, then 10 from the finally block. When another language remains, the max is 6.
     */
    public void removeGuide(Context context, final Guide guide, Handler pm, int what, Object statusPayload) throws SQLException{

        final DatabaseHelper helper = DBHelperFactory.getHelper();
        // Decided once before the transaction; both the progress max and the language-independent
        // branch depend on it.
        final boolean isDownloadedInOtherLanguages = helper.getCloudGuideLanguageDao().isDownloadedInOtherLanguages(guide.getGuideId(), guide.getLanguage());

        final Resources res = context.getResources();
        final String[] guideMetaData = res.getStringArray(R.array.db_guide_metadata_tables);
        final String[] langDependent = res.getStringArray(R.array.db_guide_language_dependent_tables);
        final String[] langIndependent = res.getStringArray(R.array.db_guide_non_language_dependent_tables);
        final int max = guideMetaData.length + langDependent.length + 1 + ((isDownloadedInOtherLanguages) ? 0 : langIndependent.length);

        List<DeletableGuideLocation> delLocs = guide.getDeletableLocations();
        StringBuilder sb = new StringBuilder();
        // Builds a comma-separated id list, for example locations 12 and 34 give "12,34,".
        for(DeletableGuideLocation s : delLocs) {
            sb.append(s.getLocationId()).append(',');
        }

        // Drops the trailing comma, so "12,34," becomes "12,34" for the IN-style template used
        // below.
        final String deletableLocationIds = sb.substring(0, sb.length() -1);

        helper.doInTransactionIfSupported(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                int processed = 0;
                try {
                    // guide metadata tables:
                    final String[] guideLanguageArgs = {Integer.toString(guide.getLocationId()), Integer.toString(guide.getTripId()), guide.getLanguage().getKey()};
                    for (final String table : guideMetaData) {
                        TwLog.d(getClass(), "deleting from >" + table + "< where guideId = " +guide.getLocationId());
                        final int numRows = deleteRaw(table, res.getString(R.string.sql_delete_where_guide), guideLanguageArgs);
                        TwLog.d(getClass(), "deleted " + numRows + " rows");


                        StorageHelper.sendProgressMessage(pm, what, ++processed, max, statusPayload);
                    }

                    // language dependent tables:
                    for (final String table : langDependent) {
                        deleteRaw(table, res.getString(R.string.sql_delete_where_guide), guideLanguageArgs);
                        StorageHelper.sendProgressMessage(pm, what, ++processed, max, statusPayload);
                    }

                    // language independent, only if no other language still uses them:
                    if (!isDownloadedInOtherLanguages) {
                        // Binds guide id and trip id, while the deletable location ids are
                        // formatted into the template text itself.
                        final String[] guideTripArgs = {Integer.toString(guide.getGuideId()), Integer.toString(guide.getTripId())};
                        for (final String table : langIndependent) {
                            TwLog.d(getClass(), "deleting from >" + table + "< where guideId = " + guide.getLocationId());
                            final int numRows = deleteRaw(table, String.format(res.getString(R.string.sql_delete_where_location), deletableLocationIds), guideTripArgs);
                            TwLog.d(getClass(), "deleted " + numRows + " rows");

                            StorageHelper.sendProgressMessage(pm, what, ++processed, max, statusPayload);
                        }
                    }
                    // Marks the guide deleted only after every delete succeeded; a failure skips
                    // this, though the finally block still sends a progress message.
                    GuideManager.getInstance().updateGuideDeleted(guide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());

                } finally {
                    // Runs even when a delete throws, so the receiver always gets one closing
                    // step, after pre-increment equal to max on success.
                    StorageHelper.sendProgressMessage(pm, what, ++processed, max, statusPayload);
                }
                return null;
            }
        });


    }

    /**
     * Same download, check, attach, purge and copy order as addGuide, but there is no kill switch,
     * no initial progress message and no update event. After the tables are copied, it marks the
     * street index downloaded and requests the string transliterator with true.
     */
    public Guide addGuideNodeIndexDb(
            final Context context,
            final Guide metaData,
            InputStream response,
            long length,
            Handler pm
    ) throws IOException, SQLiteException {

        final boolean reportProgress = pm != null;
        // Has its own file-name prefix, so this temporary file never shares a name with a guide or
        // facility import of the same location.
        File importFile = new File(StorageManager.getInstance().getFilesDir(), "guide_node_index_db_id-" + metaData.getLocationId() + ".sqlite");

        final String[] tablesToImport = context.getResources().getStringArray(R.array.db_guide_node_index_tables_to_import);
        final int maxProgress = tablesToImport.length + 1;

        long t = System.currentTimeMillis();
        // The null kill switch means this download can't be cancelled through this path.
        StorageHelper.writeInputStreamToFile(
                response,
                importFile,
                length,
                pm,
                Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_DOWNLOAD_PROGRESS,
                metaData,
                null
        );
        TwLog.d("DOWNLOAD_TIMES", "Written street index DB response to file in " + (System.currentTimeMillis() - t) + "ms");

        Callable<Void> transactionCallable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // Remove old guide node index data
                purgeOldNodeIndexDb(context, metaData);

                // Insert new node index data
                long t = System.currentTimeMillis();
                for (int i = 0; i < tablesToImport.length; ++i) {
                    long currentMillis = System.currentTimeMillis();
                    importTable(context, tablesToImport[i]);
                    TwLog.d("DOWNLOAD_TIMES", "Imported " + tablesToImport[i] + " in " + (System.currentTimeMillis() - currentMillis) + "ms");
                    if (reportProgress) {
                        // As in addGuide, the progress index i is sent after table i, and the max
                        // is sent only after detach.
                        StorageHelper.sendProgressMessage(pm, Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_IMPORT_PROGRESS, i, maxProgress, metaData);
                    }
                }
                TwLog.d("DOWNLOAD_TIMES", "Imported all street index DB tables in " + (System.currentTimeMillis() - t) + "ms");

                GuideManager guideManager = GuideManager.getInstance();
                guideManager.updateStreetIndexDownloaded(metaData.getGuideId());

                DataController.getInstance().getStringTransliterator(true);
                return null;
            }
        };

        try {
            SQLiteDatabase importDatabase = SQLiteDatabase.openDatabase(importFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            importDatabase.rawQuery(context.getString(R.string.sql_check_node_index_database_to_import), null).close();
            importDatabase.close();

            String attachQuery = context.getString(R.string.sql_attach_database_to_import, importFile.getAbsolutePath());
            executeRaw(attachQuery);
            DatabaseHelper helper = DBHelperFactory.getHelper();
            helper.doInTransactionIfSupported(transactionCallable);

        } catch (Exception e) {
            // Unlike addGuide, any exception in the check, attach or transaction, including
            // runtime ones, is logged and rethrown as SQLiteException.
            TwLog.e(getClass(), "Import failed: " + e.getMessage());
            throw new SQLiteException("Import failed: " + e.getMessage(), e);
        } finally {
            String detachQuery = context.getString(R.string.sql_detach_database_to_import);
            try {
                executeRaw(detachQuery);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Cleanup in any case, the "to_import" file is no longer needed
            importFile.delete();
        }

        if (reportProgress) {
            StorageHelper.sendProgressMessage(pm, Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_IMPORT_PROGRESS, maxProgress, maxProgress, metaData);
        }

        return metaData;
    }

    /**
     * Removes node index rows for this guide's location id first, then processes the
     * location-independent table list.
     */
    private void purgeOldNodeIndexDb(Context context, Guide guide) throws SQLException {
        String[] purgeArgsNonLanguageDependent = new String[] {
                String.valueOf(guide.getLocationId())
        };

        String[] nonLanguageDependentPurgeTables = context.getResources().getStringArray(R.array.db_guide_node_index_tables_to_purge_non_language_dependent);
        for (final String tableName : nonLanguageDependentPurgeTables) {
            deleteRaw(tableName, "locationId = ?", purgeArgsNonLanguageDependent);
        }

        String[] nonLocationDependentPurgeTables = context.getResources().getStringArray(R.array.db_guide_node_index_tables_to_purge_non_location_dependent);
        for (final String tableName : nonLocationDependentPurgeTables) {
            deleteRaw(tableName, "");
        }
    }

    /**
     * Deletes street index rows by location id only when no other language of the guide is
     * downloaded, and then marks the street index deleted either way. Progress uses
     * post-increment. With 3 tables the messages are 0, 1 and 2, then 3 from the finally block,
     * against a max of 4.
     */
    public void removeGuideNodeIndexDb(
            final Context context,
            final Guide guide,
            Handler pm,
            int what,
            Object statusPayload
    ) throws SQLException {

        final DatabaseHelper helper = DBHelperFactory.getHelper();
        final boolean isDownloadedInOtherLanguages = helper.getCloudGuideLanguageDao().isDownloadedInOtherLanguages(guide.getGuideId(), guide.getLanguage());

        final Resources res = context.getResources();
        final String[] langIndependent = res.getStringArray(R.array.db_guide_node_index_tables_to_purge_non_language_dependent);

        helper.doInTransactionIfSupported(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                int processed = 0;
                // One step for the final message, plus one per table when the tables will actually
                // be deleted.
                final int max = 1 + ((isDownloadedInOtherLanguages) ? 0 : langIndependent.length);
                try {
                    // language independent:
                    if (!isDownloadedInOtherLanguages) {
                        final String[] noArgs = {};
                        for (final String table : langIndependent) {
                            TwLog.d(getClass(), "deleting from >" + table + "< where locationId = " + guide.getLocationId());
                            // The location id is formatted straight into the WHERE clause, so
                            // noArgs is empty and the template must contain no bound placeholders.
                            final int numRows = deleteRaw(table, String.format(res.getString(R.string.sql_delete_where_location_only), String.valueOf(guide.getLocationId())), noArgs);
                            TwLog.d(getClass(), "deleted " + numRows + " rows");

                            StorageHelper.sendProgressMessage(pm, what, processed++, max, statusPayload);
                        }
                    }
                    // Runs even when the deletes were skipped because another language still uses
                    // the rows.
                    GuideManager.getInstance().updateStreetIndexDeleted(guide.getGuideId());

                } finally {
                    StorageHelper.sendProgressMessage(pm, what, processed++, max, statusPayload);
                    TwLog.d(getClass(), "committing transaction..");
                }
                return null;
            }
        });

        TwLog.d(getClass(), "finished removeGuideNodeIndexDb..");
    }

    /**
     * Delegates to the location map entry DAO for the entries it reports as downloaded for this
     * guide id.
     */
    public List<LocationMapEntry> getGuideMapEntries(Context context, int guideId) throws SQLException {
        LocationMapEntryDao locationMapEntryDao = DBHelperFactory.getHelper().getLocationMapEntryDao();
        return locationMapEntryDao.getDownloaded(guideId);
    }

    /**
     * Same import order as the other two import methods, but returns nothing. Any failure is
     * logged and rethrown as SQLiteException, and facilities are marked downloaded inside the
     * transaction after every table is copied.
     */
    public void addFacilitiesDb(
            final Context context,
            final Guide guide,
            InputStream response,
            long length,
            Handler pm
    ) throws SQLiteException, IOException {

        final boolean reportProgress = pm != null;
        // Own file-name prefix, kept apart from the guide and node index temporary files of the
        // same location.
        File importFile = new File(StorageManager.getInstance().getFilesDir(), "facility_db_id-" + guide.getLocationId() + ".sqlite");

        final String[] tablesToImport = context.getResources().getStringArray(R.array.db_facility_tables_to_import);
        final int maxProgress = tablesToImport.length + 1;
        long t = System.currentTimeMillis();
        StorageHelper.writeInputStreamToFile(
                response,
                importFile,
                length,
                pm,
                Garsavex.MESSAGE_FACILITIES_DB_DOWNLOAD_PROGRESS,
                guide,
                null
        );
        TwLog.d("DOWNLOAD_TIMES", "Written facility DB response to file in " + (System.currentTimeMillis() - t) + "ms");

        Callable<Void> transactionCallable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // Remove old facility data
                purgeFacilitiesDb(context, guide);

                // Insert new facility data
                long t = System.currentTimeMillis();
                for (int i = 0; i < tablesToImport.length; ++i) {
                    long currentMillis = System.currentTimeMillis();
                    importTable(context, tablesToImport[i]);
                    TwLog.d("DOWNLOAD_TIMES", "Imported " + tablesToImport[i] + " in " + (System.currentTimeMillis() - currentMillis) + "ms");
                    if (reportProgress) {
                        // The progress index i is sent after table i is copied; the final max
                        // follows detach and file removal.
                        StorageHelper.sendProgressMessage(pm, Garsavex.MESSAGE_FACILITIES_DB_IMPORT_PROGRESS, i, maxProgress, guide);
                    }
                }
                TwLog.d("DOWNLOAD_TIMES", "Imported all facility DB tables in " + (System.currentTimeMillis() - t) + "ms");

                GuideManager guideManager = GuideManager.getInstance();
                guideManager.updateFacilitiesDownloaded(guide.getGuideId());

                return null;
            }
        };

        try {
            SQLiteDatabase importDatabase = SQLiteDatabase.openDatabase(importFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            importDatabase.rawQuery(context.getString(R.string.sql_check_facility_database_to_import), null).close();
            importDatabase.close();

            String attachQuery = context.getString(R.string.sql_attach_database_to_import, importFile.getAbsolutePath());
            executeRaw(attachQuery);
            DatabaseHelper helper = DBHelperFactory.getHelper();
            helper.doInTransactionIfSupported(transactionCallable);

        } catch (Exception e) {
            TwLog.e(getClass(), "Import failed: " + e.getMessage());
            throw new SQLiteException("Import failed: " + e.getMessage(), e);
        } finally {
            String detachQuery = context.getString(R.string.sql_detach_database_to_import);
            try {
                executeRaw(detachQuery);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Cleanup in any case, the "to_import" file is no longer needed
            importFile.delete();
        }

        if (reportProgress) {
            StorageHelper.sendProgressMessage(pm, Garsavex.MESSAGE_FACILITIES_DB_IMPORT_PROGRESS, maxProgress, maxProgress, guide);
        }
    }

    /**
     * Clears this guide and trip's facility rows in every language, then every row of this
     * language across all guides.
     */
    private void purgeFacilitiesDb(Context context, Guide guide) throws SQLException {
        // Order must follow the placeholders guideId and tripId; the value bound to guideId is the
        // guide's location id.
        String[] purgeArgsNonLanguageDependent = new String[] {
                String.valueOf(guide.getLocationId()),
                String.valueOf(guide.getTripId())
        };

        String[] nonLanguageDependentPurgeTables = context.getResources().getStringArray(R.array.db_facility_tables_to_purge_non_language_dependent);
        for (final String tableName : nonLanguageDependentPurgeTables) {
            String sql = "DELETE FROM " + tableName + " WHERE guideId = ? AND tripId = ?";
            updateRaw(sql, purgeArgsNonLanguageDependent);
        }

        String[] purgeArgsNonLocationDependentLanguageDependent = new String[]{guide.getLanguage().toString()};
        String[] nonLocationDependentLanguageDependentPurgeTables = context.getResources().getStringArray(R.array.db_facility_tables_to_purge_non_location_dependent_language_dependent);
        for (final String tableName : nonLocationDependentLanguageDependentPurgeTables) {
            String sql = "DELETE FROM " + tableName + " WHERE language = ?";
            updateRaw(sql, purgeArgsNonLocationDependentLanguageDependent);
        }
    }
}
