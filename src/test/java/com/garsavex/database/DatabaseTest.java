/*
 * Exercises the shared guide database through DatabaseHelper, its DAOs, MigrationManager and
 * TripPlannerDataHelper. Import tests build a scratch SQLite file from the schema script with
 * schemaDb and fill it with guideDb. They then hand it to GuideDao.addGuide as a stream, the way a
 * download arrives. Most tests call start first, so the database is opened and migrated before
 * use. Place ids are derived from each test's guide id g: g+1 is the old town and g+2 the harbour.
 * Tests that import a guide remove it again at the end.
 */
package com.garsavex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Filter;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.adapters.NodeIndexAdapter;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.migration.MigrationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListDataType;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.services.download.Mode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The guide database through the app's own helper and DAOs. The helper is a process-wide
 * singleton, so every test works on its own guide ids and leaves other rows alone.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Reassigned before every test; the application context serves DAO calls and the cache
     * directory for scratch files.
     */
    private Context mContext;
    private DatabaseHelper mHelper;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The factory hands back the process-wide helper, so rows from earlier tests may still be
        // present.
        mHelper = DBHelperFactory.getHelper();
    }

    /** What StartupTask does before anything else touches the database. */
    private SQLiteDatabase start() throws Exception {
        // The database is opened before migrating, which also makes the database file exist before
        // any migration touches it.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        MigrationManager.getInstance().migrate();
        return db;
    }

    @Test
    public void firstStartCopiesAssetOpensWithConnectChecksAndMigrates() throws Exception {
        assertNotNull("AppState created no database helper", mHelper);
        // The first writable open is what puts guidedata.sqlite in the database directory, as the
        // next line checks.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The helper creates no tables itself: the schema can only come from the copied asset.
        assertTrue(new File(StorageManager.getInstance().getDatabaseDir(), "guidedata.sqlite").isFile());
        // One matching sqlite_master row shows the asset's schema is in place.
        assertEquals(1, count(db, "SELECT count(*) FROM sqlite_master WHERE name = 'GuideLanguage'"));
        // Every connect-check query from the resources must execute without throwing; each cursor
        // is closed at once because only execution matters.
        for (String check : mContext.getResources().getStringArray(R.array.db_guide_on_connect_checks)) {
            db.rawQuery(check, null).close();
        }

        MigrationManager.getInstance().migrate();
        // Migrations 1 to 9 must all be recorded as performed in the user preferences.
        for (int id = 1; id <= 9; id++) {
            assertTrue("migration " + id, DataController.getInstance().getUserSharedPreferences().isMigrationPerformed(id));
        }
        assertEquals(1, count(db, "SELECT count(*) FROM sqlite_master WHERE type = 'index' AND name = 'Location_lazy_loading_idx'"));
        // The trip planner migration rebuilt the mapping table with its foreign keys.
        assertEquals(1, count(db, "SELECT count(*) FROM sqlite_master WHERE name = 'PlaceListToPlaceListItem' AND sql LIKE '%REFERENCES PlaceList (%'"));
    }

    @Test
    public void downloadedGuideIsImportedReadableAndRemoved() throws Exception {
        start();
        // With g = 424200, the old town is 424201 and the harbour 424202, matching the ids guideDb
        // creates.
        final int g = 424200, old = g + 1, harbour = g + 2;
        Guide guide = guide(g, Language.en);
        // The extra rows give the old town an English name, description, chapter and fact, plus
        // one fact whose language is NULL.
        File file = guideDb("en", g, Language.en,
                "INSERT INTO LocationLanguage (locationId, guideId, language, name, description) VALUES (" + old + ", " + g + ", 'en', 'Old Town', 'Cobbled lanes')",
                "INSERT INTO LocationChapters (locationId, guideId, language, typeId, chapterText) VALUES (" + old + ", " + g + ", 'en', 3, 'Founded in 1200')",
                "INSERT INTO LocationFacts (locationId, guideId, language, typeId, value) VALUES (" + old + ", " + g + ", 'en', 1, '9-17')",
                "INSERT INTO LocationFacts (locationId, guideId, language, typeId, value) VALUES (" + old + ", " + g + ", NULL, 2, '+41 1')");
        GuideDao dao = mHelper.getGuideDao();

        // Mode.download is used here; the import's temporary file, guide_id-<g>.sqlite in the
        // files directory, must be gone afterwards.
        dao.addGuide(mContext, guide, Mode.download, new FileInputStream(file), file.length(), null, null);

        assertFalse("import file left behind", new File(StorageManager.getInstance().getFilesDir(), "guide_id-" + g + ".sqlite").exists());
        // The name read back is the guide_name metadata value "Testland Guide", not the "Testland"
        // set on the Guide object.
        assertEquals("Testland Guide", dao.getGuide(g, 0, Language.en).getName());
        assertTrue(mHelper.getCloudGuideLanguageDao().existsForGuideAndLanguage(g, Language.en));
        // A download also creates a destination trip; the trip test below relies on it being the
        // first list for (g, 0).
        assertTrue("no destination trip created", TripPlannerDataHelper.hasAnyPlaceLists(g, 0));
        Location location = mHelper.getLocationDao().findLocation(old, g, 0);
        assertEquals("Cobbled lanes", location.getTexts(Language.en).getDescription());
        assertEquals("Founded in 1200", location.getChapter(Language.en, 3).getChapterText());
        assertEquals("9-17", location.getFacts(Language.en).get(0).getValue());
        // The top-level chapters are read from the same Guide object that was passed to addGuide.
        // They follow seqOrder: the harbour has 1 and the old town 2, so Harbour comes first.
        List<ServerSideChapter> top = guide.getServerSideChapters();
        assertEquals(2, top.size());
        assertEquals("Harbour", top.get(0).getTitle());
        assertEquals("Old Town", top.get(1).getTitle());

        dao.removeGuide(mContext, guide, null, 0, null);

        assertNull(dao.getGuide(g, 0, Language.en));
        assertNull(mHelper.getLocationDao().findLocation(old, g, 0));
        // The guide's own root location, whose id equals g, must be removed too.
        assertNull(mHelper.getLocationDao().findLocation(g, g, 0));
        assertNull(mHelper.getTextsDao().getName(harbour, g, 0, Language.en));
        // No row carrying this guideId may remain in any of the listed tables.
        for (String table : new String[] {"LocationChapters", "LocationFacts", "GuideLocationMapping", "CategoryLocationMapping"}) {
            assertEquals(table, 0, count(mHelper.getWritableDatabase(), "SELECT count(*) FROM " + table + " WHERE guideId = " + g));
        }
    }

    @Test
    public void connectCheckRebuildsAMissingGuideLocationView() throws Exception {
        SQLiteDatabase db = start();
        // The view is dropped on purpose so that onOpen, which runs the connect checks, has to
        // recreate it.
        db.execSQL("DROP VIEW ViewGuideLocation");

        mHelper.onOpen(db);

        assertEquals(1, count(db, "SELECT count(*) FROM sqlite_master WHERE type = 'view' AND name = 'ViewGuideLocation'"));
        // A DAO query that reads the view must now run without error.
        mHelper.getGuideLocationDao().getNumberOfLocationsWithImage(1, Language.en);
    }

    @Test
    public void corruptOrIncompatibleDownloadIsRejectedBeforeTheGuideIsTouched() throws Exception {
        start();
        final int g = 424500;
        Guide guide = guide(g, Language.en);
        GuideDao dao = mHelper.getGuideDao();
        File good = guideDb("good", g, Language.en);
        // A good version is imported first, so the test can show that the failed imports left it
        // untouched.
        dao.addGuide(mContext, guide, Mode.update, new FileInputStream(good), good.length(), null, null);

        File corrupt = corruptFile("corrupt.sqlite");
        File incompatible = new File(mContext.getCacheDir(), "incompatible.sqlite");
        // The file is deleted first, so openOrCreateDatabase starts empty: the result is a valid
        // SQLite file without the guide schema.
        incompatible.delete();
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(incompatible, null);
        other.execSQL("CREATE TABLE Places (id INTEGER)");
        other.close();

        // Each bad file must make addGuide throw SQLiteException. fail throws an AssertionError,
        // which this catch does not swallow.
        for (File download : new File[] {corrupt, incompatible}) {
            try (InputStream in = new FileInputStream(download)) {
                dao.addGuide(mContext, guide, Mode.update, in, download.length(), null, null);
                fail(download.getName() + " was imported");
            } catch (SQLiteException expected) {
                // rejected by the probe query
            }
            // After every rejection, no temporary import file is left and the earlier version's
            // rows and name are still readable.
            assertFalse(new File(StorageManager.getInstance().getFilesDir(), "guide_id-" + g + ".sqlite").exists());
            assertEquals("Harbour", mHelper.getTextsDao().getName(g + 2, g, 0, Language.en));
            assertEquals("Testland Guide", dao.getGuide(g, 0, Language.en).getName());
        }
        dao.removeGuide(mContext, guide, null, 0, null);
    }

    @Test
    public void updatingOrRemovingOneLanguageLeavesTheOtherLanguage() throws Exception {
        start();
        final int g = 424600, old = g + 1;
        Guide en = guide(g, Language.en), de = guide(g, Language.de);
        GuideDao dao = mHelper.getGuideDao();
        // Version v1 carries chapter 3 for the old town; v2 has only a new English name and no
        // chapter.
        File v1 = guideDb("en1", g, Language.en,
                "INSERT INTO LocationLanguage (locationId, guideId, language, name) VALUES (" + old + ", " + g + ", 'en', 'Old Town')",
                "INSERT INTO LocationChapters (locationId, guideId, language, typeId, chapterText) VALUES (" + old + ", " + g + ", 'en', 3, 'Founded in 1200')");
        File german = guideDb("de", g, Language.de,
                "INSERT INTO LocationLanguage (locationId, guideId, language, name) VALUES (" + old + ", " + g + ", 'de', 'Altstadt')");
        File v2 = guideDb("en2", g, Language.en,
                "INSERT INTO LocationLanguage (locationId, guideId, language, name) VALUES (" + old + ", " + g + ", 'en', 'Old Quarter')");
        // Both languages share the guide id g and are imported with Mode.update.
        dao.addGuide(mContext, en, Mode.update, new FileInputStream(v1), v1.length(), null, null);
        dao.addGuide(mContext, de, Mode.update, new FileInputStream(german), german.length(), null, null);

        // The update replaces the English rows, dropping the chapter the new version lacks.
        dao.addGuide(mContext, en, Mode.update, new FileInputStream(v2), v2.length(), null, null);
        Location location = mHelper.getLocationDao().findLocation(old, g, 0);
        // The chapter from v1 is gone after importing v2, so an update replaces rather than merges
        // that language's rows.
        assertNull(location.getChapter(Language.en, 3));
        assertEquals("Old Quarter", mHelper.getTextsDao().getName(old, g, 0, Language.en));
        // The German name survives the English update unchanged.
        assertEquals("Altstadt", mHelper.getTextsDao().getName(old, g, 0, Language.de));

        // Removing German keeps English and the places both languages share.
        dao.removeGuide(mContext, de, null, 0, null);
        assertNull(mHelper.getTextsDao().getName(old, g, 0, Language.de));
        assertEquals("Old Quarter", mHelper.getTextsDao().getName(old, g, 0, Language.en));
        // The location row shared by both languages remains after German is removed.
        assertNotNull(mHelper.getLocationDao().findLocation(old, g, 0));
        dao.removeGuide(mContext, en, null, 0, null);
    }

    @Test
    public void streetIndexIsImportedAndSearchedInNameOrder() throws Exception {
        start();
        final int g = 424800;
        // The street index uses the OsmData table from the same schema script.
        File file = schemaDb("streets");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        String[] names = {"Zollstrasse", "Bahnhofstrasse", "\u00c4mtlerstrasse", "Limmatquai"};
        for (int i = 0; i < names.length; i++) {
            // The normalizedName column gets the lowercased name; every row uses the fixed
            // coordinates 47 and 8.
            db.execSQL("INSERT INTO OsmData (osmDataId, locationId, name, normalizedName, latitude, longitude) VALUES (?, ?, ?, ?, 47, 8)",
                    new Object[] {i + 1, g, names[i], names[i].toLowerCase()});
        }
        db.close();
        mHelper.getGuideDao().addGuideNodeIndexDb(mContext, guide(g, Language.en), new FileInputStream(file), file.length(), null);

        // The adapter is given an activity context from a bare built Activity.
        NodeIndexAdapter adapter = new NodeIndexAdapter(Robolectric.buildActivity(Activity.class).get());
        adapter.setGuideID(g);
        final boolean[] done = {false};
        // Filter results are delivered through the main looper, so the loop pumps it in 50 ms
        // steps for up to 10 s until the listener sets done.
        adapter.getFilter().filter("strasse", new Filter.FilterListener() {
            @Override public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Four rows minus Limmatquai gives 3.
        assertEquals(3, adapter.getCount());
        assertEquals("\u00c4mtlerstrasse", adapter.getItem(0).getDisplayName());
        assertEquals("Bahnhofstrasse", adapter.getItem(1).getDisplayName());
        assertEquals("Zollstrasse", adapter.getItem(2).getDisplayName());
    }

    @Test
    public void tripPlannerListsAndPinsPersistAndReadBack() throws Exception {
        start();
        final int g = 424300;
        // The start time has 123 ms beyond a whole second; the end time is already a whole second.
        Date from = new Date(1700000000123L), to = new Date(1700600000000L);
        PlaceList trip = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Summer",
                0xFF2CAF85, g, 7, Language.en, from, to, false);
        PlaceListToPlaceListItem pin = TripPlannerDataHelper.createCustomPin(PlaceItemPinType.HOUSE, "Hotel",
                47.5, 8.25, null, "Late check-in", guide(g, Language.en), 7, mContext);
        TripPlannerDataHelper.addItemToPlaceList(pin.getPlaceListItem(), trip);

        // The lists are read back with the same g and 7 pair they were created with.
        List<PlaceList> lists = TripPlannerDataHelper.getAllPlaceLists(g, 7);
        // Besides Summer, a MY_PINS_LIST exists for the pair; it is listed second and is black.
        assertEquals(2, lists.size());
        PlaceList read = lists.get(0);
        assertEquals(trip.getPlaceListId(), read.getPlaceListId());
        assertEquals("Summer", read.getName());
        assertEquals(0xFF2CAF85, read.getColor());
        // Dates are stored in whole seconds: 1700000000123 / 1000 * 1000 = 1700000000000, the
        // value read back.
        assertEquals(from.getTime() / 1000 * 1000, read.getDateData(PlaceListDataType.TRIP_START_DATE).getTime());
        // The end date already has no milliseconds, so it compares equal as it is.
        assertEquals(to, read.getDateData(PlaceListDataType.TRIP_END_DATE));
        assertEquals(trip.getCreatedDate().getTime() / 1000 * 1000, read.getCreatedDate().getTime());
        assertEquals(PlaceListType.MY_PINS_LIST, lists.get(1).getType());
        assertEquals(Color.BLACK, lists.get(1).getColor());
        // The persisters store whole seconds and a hex colour code.
        Cursor c = mHelper.getWritableDatabase().rawQuery("SELECT color, created FROM PlaceList WHERE placeListId = ?",
                new String[] {trip.getPlaceListId().toString()});
        assertTrue(c.moveToFirst());
        // The colour column holds a lowercase hex string including alpha: 0xFF2CAF85 becomes
        // "#ff2caf85".
        assertEquals("#ff2caf85", c.getString(0));
        // The created column holds seconds, not milliseconds.
        assertEquals(trip.getCreatedDate().getTime() / 1000, c.getLong(1));
        c.close();

        List<PlaceListItem> items = mHelper.getPlaceListToPlaceListItemDao().getPlaceListItemsOrdered(read);
        assertEquals(1, items.size());
        assertEquals("Hotel", items.get(0).getStringData(PlaceListItemDataType.NAME));
        assertEquals("Late check-in", items.get(0).getStringData(PlaceListItemDataType.NOTES));
        // Double.valueOf makes this an object comparison, so 8.25 must come back exactly.
        assertEquals(Double.valueOf(8.25), items.get(0).getDoubleData(PlaceListItemDataType.LONGITUDE));
    }

    @Test
    public void placesOfADownloadedGuideAreAddedToTripsAndCounted() throws Exception {
        start();
        final int g = 424700, harbour = g + 2;
        // With g = 424700, the harbour location is 424702.
        File file = guideDb("poi", g, Language.en);
        Guide guide = guide(g, Language.en);
        mHelper.getGuideDao().addGuide(mContext, guide, Mode.download, new FileInputStream(file), file.length(), null, null);
        // The destination trip created by the download is the first list for (g, 0).
        PlaceList destination = TripPlannerDataHelper.getAllPlaceLists(g, 0).get(0);
        PlaceList other = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Weekend", 0xFF326EE8, g, 0, Language.en, null, null, false);
        // The harbour is looked up as a server-side chapter by its location id.
        ServerSideChapter poi = mHelper.getServerSideChapterDao().findServerSideChapter(g, 0, Language.en, harbour);

        PlaceListItem item = TripPlannerDataHelper.addPoiToPlaceList(poi, destination).getPlaceListItem();
        // Adding the same POI to a second list reuses the same PlaceListItem rather than creating
        // another one.
        assertEquals(item.getPlaceListItemId(), TripPlannerDataHelper.addPoiToPlaceList(poi, other).getPlaceListItem().getPlaceListItemId());
        // One item in two lists gives a count of 2.
        assertEquals(2, TripPlannerDataHelper.determineAddedToTripCount(harbour, g, 0));
        assertEquals("Harbour", TripPlannerDataHelper.getPoiForItem(item, g, Language.en).getTitle());

        TripPlannerDataHelper.removePoiFromPlaceList(poi, destination);
        assertEquals(1, TripPlannerDataHelper.determineAddedToTripCount(harbour, g, 0));
        // Counting by the item's own id gives the same 1 once the POI is left in one list.
        assertEquals(1, TripPlannerDataHelper.determineAddedToTripCount(item.getPlaceListItemId(), g, 0));
        mHelper.getGuideDao().removeGuide(mContext, guide, null, 0, null);
    }

    @Test
    public void deletingListsClosesSequencesAndMyPinsTakesItsPinsAlong() throws Exception {
        start();
        final int g = 424400;
        Guide guide = guide(g, Language.en);
        // The pin is created between lists A and B.
        PlaceList a = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "A", 0xFF326EE8, g, 7, Language.en, null, null, false);
        PlaceListToPlaceListItem pin = TripPlannerDataHelper.createCustomPin(PlaceItemPinType.STAR, "Cafe", 1, 2, "Main St", null, guide, 7, mContext);
        PlaceList b = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "B", 0xFF326EE8, g, 7, Language.en, null, null, false);
        TripPlannerDataHelper.addItemToPlaceList(pin.getPlaceListItem(), a);
        TripPlannerDataHelper.addItemToPlaceList(pin.getPlaceListItem(), b);

        // Deleting A closes the gap in sequences: MY_PINS_LIST becomes 1, B becomes 2, and the
        // next free sequence is 3.
        TripPlannerDataHelper.setDeleted(a);
        List<PlaceList> lists = TripPlannerDataHelper.getAllPlaceLists(g, 7);
        assertEquals(2, lists.size());
        assertEquals(PlaceListType.MY_PINS_LIST, lists.get(0).getType());
        assertEquals(1, lists.get(0).getSequence());
        assertEquals("B", lists.get(1).getName());
        assertEquals(2, lists.get(1).getSequence());
        assertEquals(3, TripPlannerDataHelper.getNextAvailableSequence(g, 7));
        // B still holds the pin after A is deleted.
        assertEquals(1, TripPlannerDataHelper.getNonSeparatorChildCount(b));

        // Deleting MY_PINS_LIST also takes its pin out of B, and B, now alone, moves to sequence
        // 1.
        TripPlannerDataHelper.setDeleted(lists.get(0));
        assertEquals(0, TripPlannerDataHelper.getNonSeparatorChildCount(b));
        // The pin row is still found by id but flagged as deleted.
        PlaceListItem stored = mHelper.getPlaceListItemDao().queryForId(pin.getPlaceListItem().getPlaceListItemId());
        assertTrue(stored.isDeleted());
        assertEquals(1, TripPlannerDataHelper.getAllPlaceLists(g, 7).get(0).getSequence());
    }

    /**
     * Returns the first column of the first row; it is meant for count(*) queries, which always
     * yield exactly one row.
     */
    private static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /** An empty database file with the schema of the guide database asset. */
    private File schemaDb(String name) throws Exception {
        // Any file left by an earlier run is deleted first, so every import starts from the bare
        // schema.
        File file = new File(mContext.getCacheDir(), "import-" + name + ".sqlite");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/initial_guidedata.sql")),
                StandardCharsets.UTF_8).replaceAll("(?m)--.*$", "");
        for (String statement : schema.split(";")) {
            // Blank pieces, such as the text after the last semicolon, are skipped.
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        db.close();
        return file;
    }

    /**
     * Only id, language, name and product type are set; the DAO returns the metadata name instead
     * of "Testland".
     */
    private static Guide guide(int id, Language language) {
        Guide guide = new Guide();
        guide.setGuideId(id);
        guide.setLanguage(language);
        guide.setName("Testland");
        guide.setProductType(GuideProductType.PREMIUM);
        return guide;
    }

    /**
     * A downloaded guide database built from the schema of the asset: the guide location with its
     * name, two places under it (listed on the guide's top level, the harbour first) and the
     * given extra rows.
     */
    private File guideDb(String name, int g, Language language, String... extra) throws Exception {
        File file = schemaDb(name);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        String l = "'" + language.getKey() + "'";
        int old = g + 1, harbour = g + 2;
        // Creates three locations: the root g with parent 0, and the old town and harbour with
        // parent g. Each location's added_to_trip_count is set to its own id, for example 424202
        // for the harbour.
        for (int id : new int[] {g, old, harbour}) {
            db.execSQL("INSERT INTO Location (locationId, guideId, parentId, added_to_trip_count) VALUES (?, ?, ?, ?)",
                    new Object[] {id, g, id == g ? 0 : g, id});
            db.execSQL("INSERT INTO GuideLocationMapping (locationId, guideId, parentId) VALUES (?, ?, ?)",
                    new Object[] {id, g, id == g ? 0 : g});
        }
        // Only the root and the harbour get names here; tests name the old town through the extra
        // rows.
        db.execSQL("INSERT INTO LocationLanguage (locationId, guideId, language, name) VALUES (" + g + ", " + g + ", " + l + ", 'Testland')");
        db.execSQL("INSERT INTO LocationLanguage (locationId, guideId, language, name) VALUES (" + harbour + ", " + g + ", " + l + ", 'Harbour')");
        db.execSQL("INSERT INTO GuideMetaData (guideId, language, key, value) VALUES (" + g + ", " + l + ", 'guide_name', 'Testland Guide')");
        // The old town gets seqOrder 2 and the harbour 1 under the root, so the harbour is listed
        // first.
        db.execSQL("INSERT INTO CategoryLocationMapping (guideId, language, ancestorViewId, parentViewId, currentViewId, childViewId, listTypeId, seqOrder) VALUES (" + g + ", " + l + ", 0, 0, " + g + ", " + old + ", 1, 2)");
        db.execSQL("INSERT INTO CategoryLocationMapping (guideId, language, ancestorViewId, parentViewId, currentViewId, childViewId, listTypeId, seqOrder) VALUES (" + g + ", " + l + ", 0, 0, " + g + ", " + harbour + ", 1, 1)");
        for (String sql : extra) {
            db.execSQL(sql);
        }
        db.close();
        return file;
    }

    @Test
    public void updateCancelledWhileTablesAreImportedKeepsTheOldGuide() throws Exception {
        start();
        final int g = 424900;
        Guide guide = guide(g, Language.en);
        GuideDao dao = mHelper.getGuideDao();
        File v1 = guideDb("kept", g, Language.en);
        dao.addGuide(mContext, guide, Mode.update, new FileInputStream(v1), v1.length(), null, null);
        File v2 = guideDb("cancelled", g, Language.en);
        // The user cancels once the import transaction has begun.
        StorageHelper.TaskKillSwitch cancelled = new StorageHelper.TaskKillSwitch() {
            @Override public boolean shouldKill() {
                return mHelper.getWritableDatabase().inTransaction();
            }
            @Override public void killIfRequired() {
            }
            @Override public String getExceptionMessage() {
                return "cancelled";
            }
        };

        try {
            // This overload takes the kill switch as its last argument; the call must end in
            // SQLiteException.
            dao.addGuide(mContext, guide, Mode.update, new FileInputStream(v2), v2.length(), null, null, cancelled);
            fail("the cancelled import returned as if done");
        } catch (SQLiteException expected) {
            // rolled back
        }
        // The rows from v1 are still present, so the cancelled import was rolled back as a whole.
        assertEquals("Harbour", mHelper.getTextsDao().getName(g + 2, g, 0, Language.en));
        assertNotNull(mHelper.getLocationDao().findLocation(g + 1, g, 0));
        dao.removeGuide(mContext, guide, null, 0, null);
    }

    @Test
    public void corruptStreetIndexDownloadIsReportedAsFailed() throws Exception {
        start();
        File corrupt = corruptFile("corrupt-streets.sqlite");

        try (InputStream in = new FileInputStream(corrupt)) {
            // A file that is not a database must make the street index import throw rather than
            // return.
            mHelper.getGuideDao().addGuideNodeIndexDb(mContext, guide(424950, Language.en), in, corrupt.length(), null);
            fail("the corrupt street index was taken as imported");
        } catch (SQLiteException expected) {
            // rejected by the probe query
        }
    }

    /** A download that is not a database at all. */
    private File corruptFile(String name) throws Exception {
        // 512 copies of the 15-byte text give 7680 bytes with no SQLite header.
        File corrupt = new File(mContext.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(corrupt)) {
            for (int i = 0; i < 512; i++) {
                out.write("not a database ".getBytes(StandardCharsets.US_ASCII));
            }
        }
        return corrupt;
    }
}
