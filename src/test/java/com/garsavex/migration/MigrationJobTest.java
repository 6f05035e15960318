/*
 * Seeds the app's writable database with the tables and rows an older install left behind, then
 * launches Main under Robolectric and waits for the activity it opens, by which point the start-up
 * migrations must be done. It then reads the database through the two small cursor helpers. It
 * checks that all nine migrations are recorded in the user preferences and that the download state
 * became Guide and GuideLanguage rows with the timestamp divided by 1000. It also checks that the
 * legacy list's items reappear as a place list in their legacy sequence. setUp starts the local
 * API server for every test and tearDown stops it.
 */
package com.garsavex.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.AppStartTest;
import com.garsavex.DataController;
import com.garsavex.JobTests;
import com.garsavex.Main;
import com.garsavex.database.DBHelperFactory;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Migration on upgrade: a database as an older app version left it (its purchase tables,
 * the Lindmark guide's download state with dates in milliseconds, its legacy trip planner list in
 * poiList, no migration recorded) is migrated by Main's start: the download state becomes the
 * synced guide model with dates in seconds, the legacy list becomes the user's destination trip
 * with its places in their order, and each migration is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationJobTest {

    /**
     * API server from JobTests.serve, kept so tearDown can stop it after each test.
     */
    private server.ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // The PrintStream wraps a ByteArrayOutputStream that is never read, so the server's
        // request log is simply dropped.
        mServer = JobTests.serve(new PrintStream(new java.io.ByteArrayOutputStream(), true));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void startMigratesTheLegacyTripPlannerListAndMillisecondDates() throws Exception {
        // The same helper the app uses, so the rows written here are the ones the migrations see.
        SQLiteDatabase db = DBHelperFactory.getHelper().getWritableDatabase();
        // the older version's purchase tables, its guide download state (dates in milliseconds) and the guide's own rows
        db.execSQL("CREATE TABLE GuidePurchaseMapping (guideId INTEGER, productId TEXT)");
        // Both purchase tables are only created; no purchase rows are inserted into either.
        db.execSQL("CREATE TABLE BoughtItems (productId TEXT, purchaseToken TEXT)");
        long downloaded = 1262304000000L; // 2010-01-01 in milliseconds
        // timestampGuide holds the millisecond value; the later assertion expects downloaded /
        // 1000.
        db.execSQL("INSERT INTO GuidePurchaseStates (guideId, language, state, timestampGuide) VALUES (7035, 'en', 2, ?)", new Object[] {downloaded});
        // categorySubId 7 matches the locationType = 7 filter of the Guide assertion, and
        // 'Lindmark' below is the fallbackName it expects.
        db.execSQL("INSERT INTO Location (locationId, guideId, categorySubId) VALUES (7035, 7035, 7)");
        db.execSQL("INSERT INTO LocationLanguage (locationId, guideId, language, name) VALUES (7035, 7035, 'en', 'Lindmark')");
        String[] places = {"Castle Hill", "Old Bridge", "Market Square"};
        // The items below refer to this list as poiListId 1, which relies on it being the first
        // row in poiList.
        db.execSQL("INSERT INTO poiList (poiListName, userId, sequence, guideId, language) VALUES ('Trip Planner', 0, 0, 7035, 'en')");
        for (int i = 0; i < places.length; i++) {
            // Ids 703501, 703502 and 703503 for Castle Hill, Old Bridge and Market Square.
            int id = 703501 + i;
            db.execSQL("INSERT INTO Location (locationId, guideId, parentId, categoryId, latitude, longitude) VALUES (?, 7035, 7035, 13, 47.1, 9.5)", new Object[] {id});
            db.execSQL("INSERT INTO LocationLanguage (locationId, guideId, language, name) VALUES (?, 7035, 'en', ?)", new Object[] {id, places[i]});
            // seqOrder 0, 1, 2 keeps the guide's own order, the opposite of the legacy list, so
            // the final assertion can tell the two orders apart.
            db.execSQL("INSERT INTO CategoryLocationMapping (guideId, language, parentViewId, currentViewId, childViewId, listTypeId, seqOrder)"
                    + " VALUES (7035, 'en', 7035, 7035, ?, 1, ?)", new Object[] {id, i});
            // the legacy list holds them in reverse order
            db.execSQL("INSERT INTO poiListItem (locationId, poiListId, sequence) VALUES (?, 1, ?)", new Object[] {id, places.length - i});
        }

        // Set before the activity is built, so the start reads it as already shown.
        DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
        Activity splash = Robolectric.buildActivity(Main.class).setup().get();
        // Waits up to 30 000 ms for the activity Main starts; a null result means the wait ran
        // out.
        Intent next = AppStartTest.waitForStartedActivity(splash, 30_000);
        assertNotNull("Main opened no activity", next);

        // Ids 1 through 9 inclusive must all be recorded.
        for (int id = 1; id <= 9; id++) {
            assertTrue("migration " + id, DataController.getInstance().getUserSharedPreferences().isMigrationPerformed(id));
        }
        // purchase states became the synced guide model, its date in seconds; the old rows are gone
        assertEquals("[Lindmark]", text(db, "SELECT fallbackName FROM Guide WHERE guideId = 7035 AND locationType = 7").toString());
        // 1262304000000 / 1000 = 1262304000, so the expected text is "[1262304000]"; the row is
        // found by guide id and the name taken from LocationLanguage.
        assertEquals("[" + downloaded / 1000 + "]", column(db, "SELECT lastDownloadedGuide FROM GuideLanguage WHERE guideId = 7035 AND name = 'Lindmark'").toString());
        // count(*) always yields one row, so "[0]" means the table still exists but is empty.
        assertEquals("[0]", column(db, "SELECT count(*) FROM GuidePurchaseStates").toString());
        // the legacy trip planner list is the destination trip, in the legacy order
        assertEquals("[My Lindmark trip]", text(db, "SELECT name FROM PlaceList WHERE guideId = 7035 AND isDeleted = 0").toString());
        // Each item's data value is cast to a location id and joined back to its name; the guide
        // location 7035 is excluded so only places remain. The legacy sequences were 3, 2, 1 for
        // Castle Hill, Old Bridge and Market Square, so ordering by m.sequence reverses the array.
        assertEquals("[Market Square, Old Bridge, Castle Hill]", text(db,
                "SELECT ll.name FROM PlaceList p JOIN PlaceListToPlaceListItem m ON m.placeListId = p.placeListId"
                        + " JOIN PlaceListItemData d ON d.placeListItemId = m.placeListItemId"
                        + " JOIN LocationLanguage ll ON ll.locationId = CAST(d.value AS INTEGER) AND ll.locationId <> 7035"
                        + " WHERE p.guideId = 7035 ORDER BY m.sequence").toString());
    }

    /**
     * Collects the first column of every row as a long; a query with no rows gives an empty list,
     * and try-with-resources closes the cursor.
     */
    private static List<Long> column(SQLiteDatabase db, String sql) {
        List<Long> values = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) values.add(c.getLong(0));
        }
        return values;
    }

    /**
     * Same as column but reads strings, so a NULL value comes back as null.
     */
    private static List<String> text(SQLiteDatabase db, String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }
}
