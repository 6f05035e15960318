/*
 * Imports a guide database built for each test the way a download would, runs the map data tasks
 * against it, and checks the MapDataLoadedEvent they post. setUp opens and migrates the app
 * database before any import and registers the Recorder on the default EventBus. run then starts a
 * task and polls the Recorder until an event arrives. Two further tests cover the JSON readers for
 * tracks and way points and the CompassSmoother.
 */
package com.garsavex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;

import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.GuideProductType;
import com.garsavex.location.LocationManager;
import com.garsavex.migration.MigrationManager;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.services.download.Mode;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Map data of a guide imported the way a download imports it, loaded by the map data tasks, and the
 * rules those rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDataTest {

    /**
     * Holds two track points and the colour string that the first test expects to read as
     * Color.RED.
     */
    private static final String TRACK = "{\"track\":[{\"lat\":47.01,\"lon\":8.01},{\"lat\":47.02,\"lon\":8.03}],\"track_color\":\"#FF0000\"}";
    /**
     * Only the first way point is expected back from the reader; the one at latitude 0 is left
     * out.
     */
    private static final String WAYPOINTS = "{\"waypoints\":["
            + "{\"lat\":47.05,\"lon\":8.05,\"title\":\"Summit\",\"description\":\"View\",\"icon\":\"red\"},"
            + "{\"lat\":0,\"lon\":8.5,\"title\":\"Nowhere\",\"description\":\"\",\"icon\":\"red\"}]}";

    private Context mContext;

    /** EventBus calls only public methods of public classes. */
    public static final class Recorder {
        /**
         * The event may be set on the thread that posts it while run polls it on the test thread;
         * volatile lets the loop see that write.
         */
        public volatile MapDataLoadedEvent event;
        public void onEvent(MapDataLoadedEvent e) { event = e; }
    }

    /**
     * JUnit creates a new test instance for each test, so event starts null and run sees only this
     * test's post.
     */
    private final Recorder mRecorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // The app database is opened and migrated before importGuide hands a guide to GuideDao.
        DBHelperFactory.getHelper().getWritableDatabase();
        MigrationManager.getInstance().migrate();
        EventBus.getDefault().register(mRecorder);
    }

    @After
    public void tearDown() {
        // Unregistering keeps a finished test's Recorder from receiving later posts.
        EventBus.getDefault().unregister(mRecorder);
    }

    /**
     * Polls every 20 ms for up to 10 s and fails if nothing was posted. It returns the first event
     * the Recorder holds, so each test calls it once.
     */
    private MapDataLoadedEvent run(AsyncTask<Void, Void, Void> task) throws Exception {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        long end = System.currentTimeMillis() + 10_000;
        while (mRecorder.event == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull("no map data posted", mRecorder.event);
        return mRecorder.event;
    }

    private static List<String> names(List<GuideLocation> pois) {
        List<String> names = new ArrayList<>();
        for (GuideLocation poi : pois) {
            names.add(poi.getName());
        }
        return names;
    }

    @Test
    public void lazyMapDataOfAGuideHasItsPlacesTracksWayPointsAndTrips() throws Exception {
        // Place ids run from g to g + 5 (Testville g, Museum g + 1, Hotel g + 2, Cathedral g + 3,
        // Isle g + 4, Lost g + 5); each test uses its own g, so files and rows don't clash.
        final int g = 427100;
        Guide guide = importGuide(g, TRACK, WAYPOINTS);
        PlaceList destination = TripPlannerDataHelper.getAllPlaceLists(g, 0).get(0);
        // Chapter g + 3 is the Cathedral, which becomes the first item of the guide's first place
        // list.
        TripPlannerDataHelper.addPoiToPlaceList(
                DBHelperFactory.getHelper().getServerSideChapterDao().findServerSideChapter(g, 0, Language.en, g + 3), destination);
        // Creating the custom pin also gives the place list that data.getMyPinsTrip is compared
        // with.
        PlaceListToPlaceListItem pin = TripPlannerDataHelper.createCustomPin(PlaceItemPinType.STAR, "Hut", 46.5, 9.5, null, null, guide, 0, mContext);

        // As MapFragment starts it on the guide's top level, without a visible box.
        MapDataLoadedEvent data = run(new LazyLoadMapDataTask(guide, null, guide.getSscEquivalent(), null,
                Collections.<Integer>emptyList(), Collections.<Integer>emptyList(), 0, 0, LocationManager.getInstance(),
                false, false, false, false, null, 12f));

        // Not the guide itself, not the place without coordinates; ordered by DestinationVotesComparator, descending.
        assertEquals(List.of("Hotel", "Museum", "Cathedral", "Isle"), names(data.newAllPoisCopy()));
        List<MapTrack> tracks = data.newTracksCopy();
        assertEquals(1, tracks.size());
        assertEquals(Color.RED, tracks.get(0).getTrackColor());
        assertEquals(8.03, tracks.get(0).getPoints().get(1).getLongitude(), 0);
        List<MapWayPoint> wayPoints = data.newWayPointsCopy();
        assertEquals(1, wayPoints.size());
        assertEquals("Summit", wayPoints.get(0).getTitle());
        assertEquals("red", wayPoints.get(0).getIconName());

        // Expects two lists: the one holding the Cathedral and the pin's own list.
        assertEquals(2, data.newListItemMapCopy().size());
        assertEquals(pin.getPlaceList().getPlaceListId(), data.getMyPinsTrip().getPlaceListId());
        PlaceListItem cathedral = data.newListItemMapCopy().get(destination).get(0);
        assertEquals(Boolean.TRUE, data.newItemHasLocationMapCopy().get(cathedral));
        assertNull("a pin is no guide location", data.newItemHasLocationMapCopy().get(pin.getPlaceListItem()));
        // The pin item belongs to exactly one list.
        assertEquals(1, data.newItemListMapCopy().get(pin.getPlaceListItem()).size());
        // The box holds places, track, way point and the pin.
        BoundingBox box = data.newAllMarkersBoundingBoxCopy();
        // Traced from the imported data: 46.5 comes from the pin and 47.4 from Isle. 8.01 comes
        // from the first track point, not from Testville's 8.0, so the guide's own location is not
        // in the box, and Lost at 0/0 is not either. 9.5 comes from the pin.
        assertEquals(46.5, box.getMinimumLatitude(), 0);
        assertEquals(47.4, box.getMaximumLatitude(), 0);
        assertEquals(8.01, box.getMinimumLongitude(), 0);
        assertEquals(9.5, box.getMaximumLongitude(), 0);
        // No user position inside the guide: the map starts at the guide.
        assertEquals(47.0, data.newMapStartReferenceLocationCopy().getLatitude(), 0);
    }

    @Test
    public void sortingByVotesPutsDestinationsFirstAndABrokenFactDropsTracksAndWayPoints() throws Exception {
        final int g = 427200;
        // This way point lacks title, description and icon, which the reader rejects with
        // JSONException, as the third test shows.
        Guide guide = importGuide(g, TRACK, "{\"waypoints\":[{\"lat\":47.05,\"lon\":8.05}]}");

        // Runs LoadMapDataTask this time, with one flag set to true and the rest false.
        MapDataLoadedEvent data = run(new LoadMapDataTask(guide, null, guide.getSscEquivalent(), null,
                Collections.<Integer>emptyList(), Collections.<Integer>emptyList(), LocationManager.getInstance(),
                false, true, false, false, false));

        // Isle leads with only 2 votes, and the others follow by votes in descending order:
        // Cathedral 50, Museum 5, Hotel 1.
        assertEquals(List.of("Isle", "Cathedral", "Museum", "Hotel"), names(data.newAllPoisCopy()));
        // The track fact itself is valid, yet tracks are expected empty once the way point fact
        // fails.
        assertTrue(data.newTracksCopy().isEmpty());
        assertTrue(data.newWayPointsCopy().isEmpty());
    }

    @Test
    public void wayPointsNeedBothCoordinatesAndEveryField() throws Exception {
        assertEquals(1, MapTrackDataFactory.getWayPointsFromJson(WAYPOINTS).size());
        // An empty array gives an empty list rather than an exception.
        assertTrue(MapTrackDataFactory.getWayPointsFromJson("{\"waypoints\":[]}").isEmpty());
        try {
            MapTrackDataFactory.getWayPointsFromJson("{\"waypoints\":[{\"lat\":1,\"lon\":2,\"title\":\"T\",\"icon\":\"x\"}]}");
            fail("a way point without description was read");
        } catch (JSONException expected) {
            // every kept way point has title, description and icon
        }
        // Points keep the order of the JSON array.
        List<MapPoint> points = MapTrackDataFactory.getTrackFromJson(TRACK).getPoints();
        assertEquals(47.01, points.get(0).getLatitude(), 0);
        assertEquals(8.01, points.get(0).getLongitude(), 0);
    }

    @Test
    public void compassSmootherIgnoresJitterFollowsTurnsAndCrossesTheSouthWrap() {
        CompassSmoother compass = new CompassSmoother();
        // The first reading is taken as it is.
        assertEquals(10, compass.average(10), 0);
        assertEquals("jitter up to one degree is ignored", 10, compass.average(10.9), 0);
        // 15 differs from 10 by 5, so the average moves 5 % of the difference: 10 + 0.05 × 5 =
        // 10.25.
        assertEquals("small turns move 5 %", 10.25, compass.average(15), 1e-9);
        assertEquals("big turns move with the new value weighted eight times", (95 * 10.25 + 40 * 100) / 135.0, compass.average(100), 1e-9);

        // State carries from one reading to the next, so each scenario starts with a fresh
        // smoother.
        CompassSmoother south = new CompassSmoother();
        south.average(170);
        // Going from 170 to −170 is a 20° step across 180, treated as a big turn, (95 × 170 + 40 ×
        // 190) / 135 ≈ 175.93, so the result may pass 180.
        double next = south.average(-170);
        assertEquals("170 towards -170 goes over 180", 170 + 20 * 40 / 135.0, next, 1e-9);
        south = new CompassSmoother();
        south.average(-170);
        assertEquals(-170 - 20 * 40 / 135.0, south.average(170), 1e-9);
    }

    /**
     * A downloaded guide database built from the schema of the asset, imported through GuideDao: a
     * city guide at 47/8 with places of given votes (one without coordinates) and map facts on the
     * guide.
     */
    private Guide importGuide(int g, String trackFact, String wayPointFact) throws Exception {
        File file = new File(mContext.getCacheDir(), "map-" + g + ".sqlite");
        // Removes a file left by an earlier run so that CREATE_IF_NECESSARY builds an empty
        // database.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // The path is resolved against the working directory. Comments from -- to the end of each
        // line are stripped first, so their text never joins a statement when the schema is split
        // on ';'.
        String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/initial_guidedata.sql")),
                StandardCharsets.UTF_8).replaceAll("(?m)--.*$", "");
        for (String statement : schema.split(";")) {
            // The text after the final ';' is blank and is skipped.
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        // name, categorySubId, votes, latitude, longitude; the order of insertion is no order of votes.
        Object[][] places = {
                {"Testville", 7, 0, 47.0, 8.0},
                {"Museum", 14, 5, 47.1, 8.1},
                {"Hotel", 24, 1, 47.2, 8.2},
                {"Cathedral", 13, 50, 47.3, 8.3},
                {"Isle", 10, 2, 47.4, 8.4},
                {"Lost", 13, 90, 0.0, 0.0},
        };
        for (int i = 0; i < places.length; i++) {
            int id = g + i;
            // Row 0 is the guide's own location with parentId 0, and every other row is a child of
            // g. The votes value also fills added_to_trip_count.
            db.execSQL("INSERT INTO Location (locationId, guideId, parentId, categorySubId, votes, added_to_trip_count, latitude, longitude) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {id, g, i == 0 ? 0 : g, places[i][1], places[i][2], places[i][2], places[i][3], places[i][4]});
            db.execSQL("INSERT INTO GuideLocationMapping (locationId, guideId, parentId) VALUES (?, ?, ?)", new Object[] {id, g, i == 0 ? 0 : g});
            db.execSQL("INSERT INTO LocationLanguage (locationId, guideId, language, name) VALUES (?, ?, 'en', ?)", new Object[] {id, g, places[i][0]});
            if (i > 0) {
                // Only the child places are listed under the guide's view, with seqOrder following
                // insertion order.
                db.execSQL("INSERT INTO CategoryLocationMapping (guideId, language, ancestorViewId, parentViewId, currentViewId, childViewId, listTypeId, seqOrder) VALUES (?, 'en', 0, 0, ?, ?, 1, ?)",
                        new Object[] {g, g, id, i});
            }
        }
        db.execSQL("INSERT INTO GuideMetaData (guideId, language, key, value) VALUES (?, 'en', 'guide_name', 'Testville Guide')", new Object[] {g});
        // The track JSON goes on the guide's own location under type 130, and the way point JSON
        // under 131.
        db.execSQL("INSERT INTO LocationFacts (locationId, guideId, language, typeId, value) VALUES (?, ?, 'en', 130, ?)", new Object[] {g, g, trackFact});
        db.execSQL("INSERT INTO LocationFacts (locationId, guideId, language, typeId, value) VALUES (?, ?, 'en', 131, ?)", new Object[] {g, g, wayPointFact});
        // Closed so the complete file can be streamed into GuideDao.
        db.close();

        Guide guide = new Guide();
        guide.setGuideId(g);
        guide.setLanguage(Language.en);
        guide.setName("Testville");
        guide.setProductType(GuideProductType.PREMIUM);
        // Category 7 and position 47/8 match the guide's own location row.
        guide.setCategorySubId(7);
        guide.setLatitude(47.0);
        guide.setLongitude(8.0);
        // Imported in Mode.download with the file's length, the way a download imports a guide.
        DBHelperFactory.getHelper().getGuideDao().addGuide(mContext, guide, Mode.download, new FileInputStream(file), file.length(), null, null);
        return guide;
    }
}
