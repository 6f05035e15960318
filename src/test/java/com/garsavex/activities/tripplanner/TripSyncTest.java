/*
 * Runs trip sync against an in-process HTTP server that binds a free port, records each request's
 * method, path and body, and answers every request with the XML held in mReply. setUp migrates the
 * database, starts that server, points ApiManager at it, clears the network session and registers
 * a Recorder on the default EventBus; tearDown reverses the registration, the server and the URL
 * override. The sync helper starts syncTripsAsync and polls the Recorder for the single success or
 * failure event. Tests then check the request bodies, the rows merged into the database and the
 * stored last-synced seconds.
 */
package com.garsavex.activities.tripplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.migration.MigrationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListDataType;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;
import com.garsavex.network.NetworkManager;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Trip sync through TripPlannerDataHelper.syncTripsAsync against a small HTTP server on 127.0.0.1.
 * Every test uses its own user and guide ids.
 */
@RunWith(RobolectricTestRunner.class)
public class TripSyncTest {

    private HttpServer mServer;
    /**
     * Filled on the server's handler thread under a lock on mBodies, together with mPaths, so
     * entry i of both lists describes the same request and a test can pair a path with its body.
     */
    private final List<String> mBodies = new ArrayList<>();
    private final List<String> mPaths = new ArrayList<>();
    /**
     * Volatile because the test thread sets it while the server's handler thread reads it; the
     * same reply goes to every request, which is why a retry sees the same answer as the first
     * attempt.
     */
    private volatile String mReply = "";
    private Context mContext;

    /** EventBus calls only public methods of public classes. */
    public static final class Recorder {
        /**
         * Synchronized because the events may be delivered on the sync's worker thread while the
         * test thread polls size() and reads the first element.
         */
        public final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        public void onEvent(TripSyncSuccessfulEvent e) { events.add(e); }
        public void onEvent(TripSyncFailedEvent e) { events.add(e); }
    }

    /**
     * Registered in setUp and unregistered in tearDown, so one test's events never reach the next
     * test's recorder.
     */
    private final Recorder mRecorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Opens the writable database before migrations run, so each test starts on a migrated
        // schema.
        DBHelperFactory.getHelper().getWritableDatabase();
        MigrationManager.getInstance().migrate();
        // Port 0 lets the OS pick a free port and backlog 0 asks for the system default, so
        // parallel runs don't clash on a fixed port.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so the recorded path shows where the app actually
        // posted.
        mServer.createContext("/", exchange -> {
            // The body is read fully before answering, so the recorded text is the complete
            // request even when the client streams it.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (mBodies) {
                mBodies.add(body);
                mPaths.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            }
            byte[] out = mReply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(out);
            }
        });
        mServer.start();
        // The port is read back from the bound server because it was chosen at bind time; the
        // empty path means request paths come only from the app, as "/en" plus the sync resource
        // in the merge test.
        ApiManager.getInstance().setApiRequestServerUrl(new URL("http", "127.0.0.1", mServer.getAddress().getPort(), ""));
        // Drops any session left by an earlier test, so the first request of this test starts
        // unauthenticated.
        NetworkManager.getInstance().clearSession();
        EventBus.getDefault().register(mRecorder);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(mRecorder);
        mServer.stop(0);
        // Clears the stored server URL override so later tests don't keep talking to this stopped
        // server.
        DataController.getInstance().getUserSharedPreferences().setApiRequestServerUrlOverride(null);
    }

    /**
     * Polls every 20 ms for up to 10 s; on timeout the list is empty and the assertion fails with
     * "one result event", and a second event arriving within the wait also fails it.
     */
    private Object sync(long userId) throws Exception {
        TripPlannerDataHelper.syncTripsAsync(userId, false, mContext, Language.en);
        long end = System.currentTimeMillis() + 10_000;
        while (mRecorder.events.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("one result event", 1, mRecorder.events.size());
        return mRecorder.events.get(0);
    }

    /**
     * Only the id and language are set, which is all createCustomPin needs here.
     */
    private static Guide guide(int id) {
        Guide guide = new Guide();
        guide.setGuideId(id);
        guide.setLanguage(Language.en);
        return guide;
    }

    /** Trips created side by side, as the trip screens start them, each take their own place in the order. */
    @Test
    public void tripsCreatedAtOnceTakeTheirOwnPlaces() throws Exception {
        final long user = 77004;
        final int g = 426400;
        // Six tasks on the thread pool run their inserts concurrently, so each must pick a
        // sequence that no other insert has taken.
        for (int i = 1; i <= 6; i++) {
            new CreatePlaceListTask(PlaceListType.STANDARD_LIST, "Trip " + i, 0xFF326EE8, g, user, Language.en, null, null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        List<Integer> sequences = new ArrayList<>();
        // The list is re-read on each 20 ms pass because the tasks finish at different times; it
        // stops once six lists are visible or after 10 s.
        for (long end = System.currentTimeMillis() + 10_000; sequences.size() < 6 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            sequences.clear();
            for (PlaceList list : TripPlannerDataHelper.getAllPlaceLists(g, user)) {
                sequences.add(list.getSequence());
            }
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); // the tasks' ends
        // Comparing the string checks values and order together: duplicates such as two lists at
        // sequence 1 would show here.
        assertEquals("[1, 2, 3, 4, 5, 6]", sequences.toString());
    }

    @Test
    public void modifiedListsGoUpAndTheAnswerIsMergedIntoTheDatabase() throws Exception {
        final long user = 77001;
        final int g = 426100;
        PlaceList local = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Local",
                0xFFFF0000, g, user, Language.en, null, null, false);
        TripPlannerDataHelper.createCustomPin(PlaceItemPinType.STAR, "Cafe", 47.5, 8.5, null, null, guide(g), user, mContext);
        // A list of another user is not sent.
        TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Other user", 0xFF326EE8, g, user + 1, Language.en, null, null, false);
        // The body sent must echo this value as last_synced, so only changes since then go up.
        TripPlannerDataHelper.setTripsLastSyncedSeconds(user, 1600000000L);

        UUID web = UUID.randomUUID(), item = UUID.randomUUID(), data = UUID.randomUUID(), mapping = UUID.randomUUID();
        // The answer renames the local list and adds a web list at sequence 3 with a data row of
        // type 1, read back as trip start date 1700600000 s, one item of type 3 named Kiosk by
        // data type 1, and a mapping of that item to the web list.
        mReply = "<response status=\"OK\" err_code=\"0\" last_synced=\"1700000123\"><pls>"
                + "<pl pl_id=\"" + local.getPlaceListId() + "\" name=\"Renamed\" color=\"#ffff0000\" created=\"1600000000\" guide_id=\"" + g
                + "\" is_deleted=\"0\" language=\"en\" sequence=\"1\" type_id=\"1\" user_id=\"" + user + "\"/>"
                + "<pl pl_id=\"" + web + "\" name=\"From the web\" color=\"#ff326ee8\" created=\"1700000000\" guide_id=\"" + g
                + "\" is_deleted=\"0\" language=\"en\" sequence=\"3\" type_id=\"1\" user_id=\"" + user + "\"/></pls>"
                + "<pl_datas><pl_data pl_id=\"" + web + "\" type_id=\"1\" value=\"1700600000\"/></pl_datas>"
                + "<plis><pli pli_id=\"" + item + "\" is_deleted=\"0\" type_id=\"3\"/></plis>"
                + "<pli_datas><pli_data pli_data_id=\"" + data + "\" pli_id=\"" + item + "\" type_id=\"1\" value=\"Kiosk\"/></pli_datas>"
                + "<pl_to_plis><pl_to_pli pl_to_pli_id=\"" + mapping + "\" pl_id=\"" + web + "\" pli_id=\"" + item
                + "\" is_deleted=\"0\" sequence=\"1\"/></pl_to_plis></response>";

        Object result = sync(user);
        assertTrue("the sync failed", result instanceof TripSyncSuccessfulEvent);

        assertEquals(1, mBodies.size());
        // The path is the language prefix followed by the sync resource string, sent as POST.
        assertEquals("POST /en" + mContext.getString(R.string.network_api_tripcloud_sync_trips), mPaths.get(0));
        String sent = mBodies.get(0);
        assertTrue(sent, sent.contains("last_synced=\"1600000000\""));
        assertTrue(sent, sent.contains("pl_id=\"" + local.getPlaceListId() + "\""));
        // 0xFFFF0000 is sent as lowercase ARGB hex, "#ffff0000".
        assertTrue(sent, sent.contains("color=\"#ffff0000\""));
        assertTrue(sent, sent.contains("value=\"Cafe\""));
        assertTrue(sent, sent.contains("<pl_to_plis>"));
        assertFalse(sent, sent.contains("Other user"));

        assertEquals(1700000123L, TripPlannerDataHelper.getTripsLastSyncedSeconds(user));
        List<PlaceList> lists = TripPlannerDataHelper.getAllPlaceLists(g, user);
        // Three lists belong to this user; the other user's list is not counted, and the web list
        // sent with sequence 3 is expected last.
        assertEquals(3, lists.size());
        assertEquals("Renamed", lists.get(0).getName());
        PlaceList fromWeb = lists.get(2);
        assertEquals(web, fromWeb.getPlaceListId());
        assertEquals(0xFF326EE8, fromWeb.getColor());
        // Seconds from the server become milliseconds: 1700000000 × 1000.
        assertEquals(1700000000000L, fromWeb.getCreatedDate().getTime());
        assertEquals(1700600000000L, fromWeb.getDateData(PlaceListDataType.TRIP_START_DATE).getTime());
        List<PlaceListItem> items = DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao().getPlaceListItemsOrdered(fromWeb);
        assertEquals(1, items.size());
        assertEquals(PlaceListItemType.PIN, items.get(0).getType());
        assertEquals("Kiosk", items.get(0).getStringData(PlaceListItemDataType.NAME));
        // What came from the server counts as synced, and the change triggers are back.
        assertFalse(TripPlannerDataHelper.getUnsyncedPlaceListIds(g, user).contains(web));
        assertFalse(TripPlannerDataHelper.getUnsyncedPlaceListIds(g, user).contains(local.getPlaceListId()));
        // In LIKE, "%" matches any run of characters and "_" any single one, so this counts every
        // trigger whose name starts with PlaceList and ends in "modified" after one more
        // character.
        Cursor c = DBHelperFactory.getHelper().getWritableDatabase().rawQuery(
                "SELECT count(*) FROM sqlite_master WHERE type = 'trigger' AND name LIKE 'PlaceList%_modified'", null);
        c.moveToFirst();
        assertEquals(5, c.getInt(0));
        c.close();
        // A local edit after the sync marks the list unsynced again.
        fromWeb.setName("Edited");
        TripPlannerDataHelper.updatePlaceList(fromWeb, Collections.<PlaceListDataType, String>emptyMap());
        assertTrue(TripPlannerDataHelper.getUnsyncedPlaceListIds(g, user).contains(web));
    }

    @Test
    public void failedSyncPostsItsEventAndKeepsLocalData() throws Exception {
        final long user = 77002;
        final int g = 426200;
        PlaceList local = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Kept",
                0xFF326EE8, g, user, Language.en, new Date(1700000000000L), null, false);
        TripPlannerDataHelper.setTripsLastSyncedSeconds(user, 1650000000L);
        int closedPort;
        // Binding port 0 and closing the socket at once yields a local port with no listener, so
        // the connection is refused.
        try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = down.getLocalPort();
        }
        ApiManager.getInstance().setApiRequestServerUrl(new URL("http", "127.0.0.1", closedPort, ""));

        assertTrue(sync(user) instanceof TripSyncFailedEvent);

        List<PlaceList> lists = TripPlannerDataHelper.getAllPlaceLists(g, user);
        assertEquals(1, lists.size());
        assertEquals("Kept", lists.get(0).getName());
        assertEquals(1700000000000L, lists.get(0).getDateData(PlaceListDataType.TRIP_START_DATE).getTime());
        assertTrue(TripPlannerDataHelper.getUnsyncedPlaceListIds(g, user).contains(local.getPlaceListId()));
        // A failed sync leaves the stored seconds as they were, so the next sync asks again from
        // the same point.
        assertEquals(1650000000L, TripPlannerDataHelper.getTripsLastSyncedSeconds(user));
    }

    @Test
    public void serverSideSyncFailureRetriesOnceWithEverything() throws Exception {
        final long user = 77003;
        final int g = 426300;
        PlaceList synced = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Synced before",
                0xFF326EE8, g, user, Language.en, null, null, false);
        // With modified cleared the list counts as already synced, so the first, incremental
        // request leaves it out.
        DBHelperFactory.getHelper().getWritableDatabase().execSQL("UPDATE PlaceList SET modified = NULL WHERE placeListId = ?",
                new Object[] {synced.getPlaceListId().toString()});
        TripPlannerDataHelper.setTripsLastSyncedSeconds(user, 1650000000L);
        // Every request gets this error, so the retry fails too and its code and message reach the
        // event.
        mReply = "<response status=\"ERROR\" err_code=\"1018\" user_message=\"Sync failed\"/>";

        Object result = sync(user);

        assertTrue(result instanceof TripSyncFailedEvent);
        assertEquals(1018, ((TripSyncFailedEvent) result).getErrorCode());
        assertEquals("Sync failed", ((TripSyncFailedEvent) result).getErrorMessage());
        // The second request also fails, and no third one follows.
        assertEquals("one retry only", 2, mBodies.size());
        assertTrue(mBodies.get(0), mBodies.get(0).contains("last_synced=\"1650000000\""));
        assertFalse(mBodies.get(0), mBodies.get(0).contains("Synced before"));
        // The retry sends everything, from the start.
        assertTrue(mBodies.get(1), mBodies.get(1).contains("last_synced=\"0\""));
        assertTrue(mBodies.get(1), mBodies.get(1).contains("Synced before"));
        // Both failed attempts leave exactly the one local list, neither dropped nor duplicated.
        assertEquals(1, TripPlannerDataHelper.getAllPlaceLists(g, user).size());
    }
}
