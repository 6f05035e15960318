/*
 * Keeps one shared ORMLite helper over a guide database that ships prepackaged in the app's
 * assets. Before a writable open, the file is copied into the app's database folder if it is not
 * already there. Each open of a writable connection then runs paired check and fix SQL from string
 * resources to patch the schema in place. getInstance must run before anything else, because it
 * sets the static context that the lazily built singleton's constructor reads, and it decides once
 * whether transactions are used. The remaining methods hand out per-model DAOs from ORMLite's
 * getDao, and doInTransactionIfSupported wraps work in a transaction only when that decision
 * allows it.
 */
package com.garsavex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.database.dao.CategoryLocationMappingDao;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.database.dao.DeletableGuideLocationDao;
import com.garsavex.database.dao.DistinctChildCategoryDao;
import com.garsavex.database.dao.FacilityDao;
import com.garsavex.database.dao.FacilityTypeDao;
import com.garsavex.database.dao.FactDao;
import com.garsavex.database.dao.FavoritePlacesChapterDao;
import com.garsavex.database.dao.FlatLocationHierarchyDao;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.database.dao.GuideLocationDao;
import com.garsavex.database.dao.GuideMetaDataDao;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.database.dao.HardFactValueDao;
import com.garsavex.database.dao.LocationDao;
import com.garsavex.database.dao.LocationMapEntryDao;
import com.garsavex.database.dao.LocationMapGuideMappingDao;
import com.garsavex.database.dao.LocationMediaDao;
import com.garsavex.database.dao.OsmDataBoundaryDao;
import com.garsavex.database.dao.OsmDataDao;
import com.garsavex.database.dao.OsmStreetNumberDao;
import com.garsavex.database.dao.PlaceListDao;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.database.dao.PlaceListItemDao;
import com.garsavex.database.dao.PlaceListItemDataDao;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.database.dao.PoiListChapterDao;
import com.garsavex.database.dao.PoiListDao;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.database.dao.ServerSideChapterFilterDao;
import com.garsavex.database.dao.ServerSideIntroductionChapterDao;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.database.dao.TourDao;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.CategoryLocationMapping;
import com.garsavex.models.Chapter;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.DeletableGuideLocation;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.DistinctChildCategory;
import com.garsavex.models.ExchangeRates;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.FacilityTypeGroup;
import com.garsavex.models.Fact;
import com.garsavex.models.FavoritePlacesChapter;
import com.garsavex.models.FlatLocationHierarchy;
import com.garsavex.models.FollowedUsers;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.HardFactValue;
import com.garsavex.models.Location;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;
import com.garsavex.models.LocationMedia;
import com.garsavex.models.MapBoundaries;
import com.garsavex.models.MapNodeItem;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PoiList;
import com.garsavex.models.PoiListChapter;
import com.garsavex.models.PoiListItem;
import com.garsavex.models.Review;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.ServerSideChapterFilter;
import com.garsavex.models.ServerSideIntroductionChapter;
import com.garsavex.models.StringTransliterations;
import com.garsavex.models.Texts;
import com.garsavex.models.Tour;
import com.garsavex.models.TourProvider;
import com.garsavex.models.osm.OsmData;
import com.garsavex.models.osm.OsmDataBoundary;
import com.garsavex.models.osm.OsmStreetNumber;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Pairs the database file name used on disk with the asset it is first copied from; GUIDES is
     * its only constant, and DB_TYPE selects it.
     */
    public enum DatabaseType implements Serializable {
        GUIDES("guidedata.sqlite", "initial_guidedata.sqlite");

        private String fileName, assetFileName;

        public String getFileName() {
            return fileName;
        }

        public String getAssetFileName() {
            return assetFileName;
        }

        DatabaseType(String fileName, String assetFileName) {
            this.fileName = fileName;
            this.assetFileName = assetFileName;
        }
    }

    private static final DatabaseType DB_TYPE = DatabaseType.GUIDES;
    /**
     * Passed to the open helper as the schema version; onUpgrade does nothing, so raising it runs
     * no migration here, and schema changes come from the connect fixes instead.
     */
    private static final int DB_VERSION = 1;

    /**
     * Separates several SQL statements inside one fix resource entry, because execSQL runs a
     * single statement per call. The text holds no regex metacharacters, so String.split treats it
     * literally: "A===STMT_DELIMITER===B" splits into "A" and "B".
     */
    public static final String STMT_DELIMITER = "===STMT_DELIMITER===";

    /**
     * Set by the first getInstance call and read by the private constructor; it wraps the
     * application context, never an activity, so the singleton holds no short-lived context.
     */
    private static Context sContext;
    /**
     * Decided once in getInstance and read by doInTransactionIfSupported on every call.
     */
    private static boolean sTransactionsSupported;

    /**
     * Initialization-on-demand holder: the JVM builds INSTANCE on the first read of
     * LazyHolder.INSTANCE, which happens in getInstance after sContext is set, so the constructor
     * never sees a null context.
     */
    private static class LazyHolder {
        private static final DatabaseHelper INSTANCE = new DatabaseHelper();
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored. Worked cases for the
     * flag: an empty manufacturer gives true; "Sony" on SDK 16 gives true; any other maker on SDK
     * 16 gives false; any maker on another SDK level gives true.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (sContext == null) {
            sContext = new DatabaseContext(context.getApplicationContext());
            // Transactions are used everywhere except on Android 4.1 devices
            // from manufacturers other than Sony
            sTransactionsSupported = TextUtils.isEmpty(Build.MANUFACTURER) ||
                                     Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains(
                                             sContext.getString(R.string.manufacturer_sony)) ||
                                             Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN;
        }

        return LazyHolder.INSTANCE;
    }

    /**
     * Private so that getInstance is the only way to obtain the helper.
     */
    private DatabaseHelper() {
        super(sContext, DB_TYPE.getFileName(), null, DB_VERSION);
    }

    /**
     * Whether super.clone() succeeds or throws, the call ends in CloneNotSupportedException, so
     * the singleton can never be duplicated.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        super.clone();
        throw new CloneNotSupportedException(
                "This is a singleton class and does not support cloning");
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // No additional logic necessary on create
        TwLog.d(getClass(), "DatabaseHelper onCreate, thread: " + Thread.currentThread());
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
            int oldVersion, int newVersion) {
        // No additional logic necessary on upgrade
    }

    /**
     * Checks run only on writable connections, because a failed check leads to execSQL fixes that
     * a read-only database would reject.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            connectionChecks(db);
        }
    }

    /**
     * The copy must come before super, so the open finds the prepackaged file rather than creating
     * a new empty database at that path.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Make sure the prepackaged database exists before opening it
        copyDatabaseFromAssetsIfNeeded();
        return super.getWritableDatabase();
    }

    /**
     * Decides only by whether the file exists, so an existing file is never replaced, whatever its
     * contents. A copy failure is logged to the crash logger and then rethrown unchanged, so the
     * caller's open still fails.
     */
    public void copyDatabaseFromAssetsIfNeeded() {
        // Copy database from assets to the application's private folder
        File destinationFilePath = sContext.getDatabasePath(DB_TYPE.getFileName());
        if (destinationFilePath.exists()) {
            TwLog.i(getClass(), "Database " + DB_TYPE.getFileName() + " copied to app storage.");
        }
        else {
            // Copying the database from assets can fail, so log the crash before rethrowing
            try {
                copyDatabaseFromAssets(DB_TYPE, destinationFilePath);
            } catch (Exception e) {
                CrashLogger.getInstance().logException(e);
                throw e;
            }
        }
    }

    /**
     * checks[i] and fixes[i] pair by index, and the loop is bounded by fixes, so checks needs at
     * least as many entries. A check counts as failed only when rawQuery throws SQLiteException.
     * Example: if check 0 passes and check 1 throws, only fix 1 runs; the start event is posted
     * just before that first fix, and the finished event is posted once after the loop.
     */
    private SQLiteDatabase connectionChecks(SQLiteDatabase db) {

        String[] checks = sContext.getResources().getStringArray(
                R.array.db_guide_on_connect_checks),
                 fixes = sContext.getResources().getStringArray(R.array.db_guide_on_connect_fixes);

        // Ensures the startup start event is posted at most once per call, however many checks
        // fail, and tells the end of the method whether to post the finished event.
        boolean progressDialogShown = false;
        long start = System.currentTimeMillis();
        for (int i = 0; i < fixes.length; i++) {
            boolean failed = false;

            try {
                // The cursor is closed at once; only whether the query can run matters, not its
                // rows.
                db.rawQuery(checks[i], null).close();
            } catch (SQLiteException e) {
                TwLog.i(getClass(), "Connect check failed: " + checks[i], e);
                failed = true;
            }

            if (failed) {
                if (!progressDialogShown) {
                    EventBus.getDefault().post(Main.StartupEvent.MESSAGE_STARTUP_DATABASE_INITIALIZATION_START);
                    progressDialogShown = true;
                }
                // Statements run in their resource order, so a later statement may depend on an
                // earlier one in the same fix.
                String[] statements = fixes[i].split(STMT_DELIMITER);
                for (String statement : statements) {
                    TwLog.i(getClass(), "Executing connect fix: '" + statement + "'");
                    db.execSQL(statement);
                }
            }
        }

        TwLog.i(getClass(),
                "Completed connect checks & fixes in " + (System.currentTimeMillis() - start) +
                " milliseconds.");

        if (progressDialogShown) {
            EventBus.getDefault().post(Main.StartupEvent.MESSAGE_STARTUP_DATABASE_INITIALIZATION_FINISHED);
        }
        return db;

    }

    /**
     * Any IOException becomes a RuntimeException carrying the original as its cause. The message
     * also records whether the device is 64-bit, the target path and the read and write state of
     * every files directory, to help diagnose the failure.
     */
    private void copyDatabaseFromAssets(DatabaseType database, File destinationFile) {
        TwLog.i(getClass(), "Copying database to: " + destinationFile);
        try {
            StorageHelper.copyAsset(sContext, destinationFile, database.getAssetFileName());
        }
        catch (IOException e) {
            // The toast is shown only when the underlying error text reports no space left, then
            // the failure still propagates.
            if (e.getMessage().contains("ENOSPC")) { // No space left on device
                Toast.makeText(sContext, R.string.service_download_no_space_left, Toast.LENGTH_LONG)
                     .show();
            }

            List<File> allFilesDirsList = StorageManager.getInstance().getAllFilesDirs();
            StringBuilder allFilesDirsBuilder = new StringBuilder();
            for (File filesDir : allFilesDirsList) {
                // Null directory entries are skipped so that building the diagnostic text cannot
                // fail on them.
                if (filesDir != null) {
                    allFilesDirsBuilder.append('\n')
                                       .append(filesDir.getAbsolutePath())
                                       .append(": Can write=").append(filesDir.canWrite())
                                       .append(": Can read=").append(filesDir.canRead());
                }
            }

            throw new RuntimeException(
                    "Copying of database from assets failed! Is x64: " + DeviceInfo.IS_64_BIT +
                    "\nDatabase path: " + destinationFile.getAbsolutePath() +
                    "\nAvailable files dirs: " + allFilesDirsBuilder.toString(), e
            );
        }
    }

    /**
     * With transactions enabled, callInTransaction commits when the callable returns and rolls
     * back when it throws. Any DAO's connection source works, since they all come from this
     * helper. Without transactions, writes made before a failure stay in place, and any exception
     * from the callable, even an SQLException, comes back wrapped in a new SQLException.
     */
    public <T> T doInTransactionIfSupported(Callable<T> callable) throws SQLException {
        T result;

        if (sTransactionsSupported) {
            result = TransactionManager.callInTransaction(getLocationDao().getConnectionSource(),
                                                          callable);
        }
        else {
            try {
                result = callable.call();
            }
            catch (Exception e) {
                throw new SQLException(e);
            }
        }

        return result;
    }

    /**
     * getDao's return type is inferred from the declared return type as an unchecked cast, so if a
     * model's configured DAO is not the class named here, the ClassCastException appears at the
     * caller.
     */
    public FactDao getFactDao() throws SQLException {
        return getDao(Fact.class);
    }

    /**
     * Plain Dao getters like this one use Void as the id type for models read without an id
     * column; getters typed Integer, such as the POI list item one below, use an integer id.
     */
    public Dao<Chapter, Void> getChapterDao() throws SQLException {
        return getDao(Chapter.class);
    }

    public Dao<ExchangeRates, Void> getExchangeRatesDao() throws SQLException {
        return getDao(ExchangeRates.class);
    }

    public Dao<FollowedUsers, Void> getFollowedUsersDao() throws SQLException {
        return getDao(FollowedUsers.class);
    }

    public GuideMetaDataDao getGuideMetaDataDao() throws SQLException {
        return getDao(GuideMetaData.class);
    }

    public TextsDao getTextsDao() throws SQLException {
        return getDao(Texts.class);
    }

    public Dao<Review, Void> getReviewDao() throws SQLException {
        return getDao(Review.class);
    }

    public LocationMediaDao getLocationMediaDao() throws SQLException {
        return getDao(LocationMedia.class);
    }

    public LocationMapEntryDao getLocationMapEntryDao() throws SQLException {
        return getDao(LocationMapEntry.class);
    }

    public Dao<MapBoundaries, Void> getMapBoundariesDao() throws SQLException {
        return getDao(MapBoundaries.class);
    }

    public LocationMapGuideMappingDao getLocationMapGuideMappingDao() throws SQLException {
        return getDao(LocationMapGuideMapping.class);
    }

    public PoiListDao getPoiListDao() throws SQLException {
        return getDao(PoiList.class);
    }

    public Dao<PoiListItem, Integer> getPoiListItemDao() throws SQLException {
        return getDao(PoiListItem.class);
    }

    public Dao<MapNodeItem, Integer> getMapNodeItemDao() throws SQLException {
        return getDao(MapNodeItem.class);
    }

    public Dao<TourProvider, Integer> getTourProviderDao() throws SQLException {
        return getDao(TourProvider.class);
    }

    public TourDao getTourDao() throws SQLException {
        return getDao(Tour.class);
    }

    public Dao<StringTransliterations, Void> getStringTransliterationsDao() throws SQLException {
        return getDao(StringTransliterations.class);
    }

    /**
     * doInTransactionIfSupported also calls this getter to obtain the shared connection source.
     */
    public LocationDao getLocationDao() throws SQLException {
        return getDao(Location.class);
    }

    public FacilityDao getFacilityDao() throws SQLException {
        return getDao(Facility.class);
    }

    public FacilityTypeDao getFacilityTypeDao() throws SQLException {
        return getDao(FacilityType.class);
    }

    public Dao<FacilityTypeGroup, Integer> getFacilityTypeGroupDao() throws SQLException {
        return getDao(FacilityTypeGroup.class);
    }

    public PlaceListDao getPlaceListDao() throws SQLException {
        return getDao(PlaceList.class);
    }

    public PlaceListDataDao getPlaceListDataDao() throws SQLException {
        return getDao(PlaceListData.class);
    }

    public PlaceListItemDao getPlaceListItemDao() throws SQLException {
        return getDao(PlaceListItem.class);
    }

    public PlaceListItemDataDao getPlaceListItemDataDao() throws SQLException {
        return getDao(PlaceListItemData.class);
    }

    public PlaceListToPlaceListItemDao getPlaceListToPlaceListItemDao() throws SQLException {
        return getDao(PlaceListToPlaceListItem.class);
    }

    public CategoryLocationMappingDao getCategoryLocationMappingDao() throws SQLException {
        return getDao(CategoryLocationMapping.class);
    }

    public GuidePurchaseStateDao getGuidePurchaseStateDao() throws SQLException {
        return getDao(GuidePurchaseState.class);
    }

    public ServerSideChapterDao getServerSideChapterDao() throws SQLException {
        return getDao(ServerSideChapter.class);
    }

    public ServerSideChapterFilterDao getServerSideChapterFilterDao() throws SQLException {
        return getDao(ServerSideChapterFilter.class);
    }

    public FlatLocationHierarchyDao getFlatLocationHierarchyDao() throws SQLException {
        return getDao(FlatLocationHierarchy.class);
    }

    public GuideDao getGuideDao() throws SQLException {
        return getDao(Guide.class);
    }

    public GuideLocationDao getGuideLocationDao() throws SQLException {
        return getDao(GuideLocation.class);
    }

    public DeletableGuideLocationDao getDeletableGuideLocationDao() throws SQLException {
        return getDao(DeletableGuideLocation.class);
    }

    public FavoritePlacesChapterDao getFavoritePlacesChapterDao() throws SQLException {
        return getDao(FavoritePlacesChapter.class);
    }

    public ServerSideIntroductionChapterDao getServerSideIntroductionChapterDao() throws SQLException {
        return getDao(ServerSideIntroductionChapter.class);
    }

    public DistinctChildCategoryDao getDistinctChildCategoryDao() throws SQLException {
        return getDao(DistinctChildCategory.class);
    }

    public PoiListChapterDao getPoiListChapterDao() throws SQLException {
        return getDao(PoiListChapter.class);
    }
    public HardFactValueDao getHardfactValueDao() throws SQLException {
        return getDao(HardFactValue.class);
    }
    public OsmDataDao getOsmDataDao() throws SQLException{
        return getDao(OsmData.class);
    }
    public OsmDataBoundaryDao getOsmDataBoundaryDao() throws SQLException{
        return getDao(OsmDataBoundary.class);
    }
    public OsmStreetNumberDao getOsmStreetNumberDao() throws SQLException{
        return getDao(OsmStreetNumber.class);
    }

    /**
     * The cloud guide DAOs follow the same getDao pattern as the other getters, and any
     * SQLException from creating the DAO propagates to the caller.
     */
    public CloudGuideDao getCloudGuideDao() throws SQLException {
        return getDao(CloudGuide.class);
    }

    public CloudGuideLanguageDao getCloudGuideLanguageDao() throws SQLException {
        return getDao(CloudGuideLanguage.class);
    }
}
