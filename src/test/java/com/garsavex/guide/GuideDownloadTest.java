/*
 * Exercises the guide list, preview acquisition and DownloadService against a
 * com.sun.net.httpserver server that setUp starts and points ApiManager at. The server's single
 * handler answers the list, mobile-sale and download paths from fields the test thread sets, so
 * each test steers the responses between calls. The helpers run in a fixed order: serveList
 * refreshes the app's list, acquirePreview takes a guide from that list, and download binds the
 * service, starts a transfer and pumps the main looper until an ending message arrives. guideDb
 * builds the served guide databases from the app's SQL schema.
 */
package com.garsavex.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsavex.api.ApiManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.StorageManager;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManager;
import com.garsavex.services.download.DownloadService;
import com.garsavex.services.download.Mode;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Getting a guide onto the device: the server list, the preview acquisition and the download
 * service, against a small HTTP server on 127.0.0.1 that serves guide databases by location id.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideDownloadTest {

    /**
     * The plain success body returned for the mobile-sale request.
     */
    private static final String OK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response status=\"OK\" err_code=\"0\"/>";

    private Context mContext;
    private HttpServer mServer;
    /**
     * Written by the test thread and read on the server's handler thread, hence the concurrent
     * map. It maps a guide id in text form, e.g. "7035", to the database bytes served for it.
     */
    private final Map<String, byte[]> mGuides = new ConcurrentHashMap<>();
    /**
     * Every download request URI, query included, in arrival order; the handler appends under the
     * list's lock.
     */
    private final List<String> mDownloads = new ArrayList<>();
    /**
     * Volatile like the flags below, because the handler thread reads what the test thread writes.
     */
    private volatile String mListXml = "";
    /**
     * Status for a download of a known guide; anything but 200 sends a short HTML body with that
     * status instead of the guide.
     */
    private volatile int mDownloadStatus = 200;
    /**
     * When set, successful download responses break off halfway.
     */
    private volatile boolean mTruncate;
    private ServiceController<DownloadService> mService;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Opens the app's database up front, before any test step uses it.
        DBHelperFactory.getHelper().getWritableDatabase();
        // 262144 blocks of 4 KiB give 1 GiB free, so the space check does not interfere unless a
        // test lowers it.
        space(262144);
        // Port 0 lets the system pick a free port, read back in the API URL; backlog 0 takes the
        // system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            int status = 404;
            // Paths are matched by suffix or substring, so a language prefix such as /en in front
            // of /api/guides/download/7035 does not matter.
            if (path.endsWith("/api/guides/list")) {
                status = 200;
                body = mListXml.getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/api/tripcloud/mobile_sales/add")) {
                status = 200;
                body = OK.getBytes(StandardCharsets.UTF_8);
            } else if (path.contains("/api/guides/download/")) {
                synchronized (mDownloads) {
                    mDownloads.add(exchange.getRequestURI().toString());
                }
                // getPath excludes the query, so the last segment is the bare id. For
                // /en/api/guides/download/7035?mode=download the key is "7035"; an unknown id
                // stays at 404.
                byte[] guide = mGuides.get(path.substring(path.lastIndexOf('/') + 1));
                if (guide != null && mDownloadStatus == 200) {
                    status = 200;
                    body = guide;
                } else if (guide != null) {
                    status = mDownloadStatus;
                    body = "<html>refused</html>".getBytes(StandardCharsets.UTF_8);
                }
            }
            // HttpServer takes -1 as no body; 0 would mean a chunked body of open length, so an
            // empty 404 is sent with -1.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            // Only 200 download responses are cut; the list and sale answers stay whole even with
            // mTruncate set.
            if (mTruncate && status == 200 && path.contains("/download/")) {
                // A broken transfer: the server drops the connection after half of the body.
                out.write(body, 0, body.length / 2);
                out.flush();
                // Throwing out of the handler ends the exchange with half the declared length
                // unsent, so the client receives a short body.
                throw new java.io.IOException("connection dropped");
            }
            out.write(body);
            // Closing the body stream completes the exchange.
            out.close();
        });
        mServer.start();
        // The URL has no path, so each request path the app builds follows the host and port
        // directly.
        ApiManager.getInstance().setApiRequestServerUrl(new URL("http", "127.0.0.1", mServer.getAddress().getPort(), ""));
        NetworkManager.getInstance().clearSession();
        // Only created here; each download call binds to it directly through onBind.
        mService = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void tearDown() {
        mService.destroy();
        // stop(0) closes the server at once, without waiting for exchanges still open.
        mServer.stop(0);
    }

    /** Free space where guides are written, in 4 KiB blocks. */
    private static void space(int blocks) {
        // Only the free and available counts change, while the total stays at 262144. For example,
        // space(1) leaves 4096 bytes.
        ShadowStatFs.registerStats(StorageManager.getInstance().getFilesDir(), 262144, blocks, blocks);
    }

    private static String listed(int id, String name, String extra) {
        // Extra attributes go in verbatim, e.g. guide_major_update_date="1600000000"; the type,
        // group and product ids are the same for every listed guide.
        return "<list id=\"" + id + "\" name=\"" + name + "\" common_name=\"" + name + "\" type_id=\"7\" typegroup_id=\"2\""
                + " product_type_id=\"1\" iapp_id=\"guide_" + id + "\" " + extra + "/>";
    }

    /** The server lists these guides and the app refreshes its list from it, as the startup does. */
    private void serveList(String... guides) {
        // The list must be set before the refresh, because the refresh requests /api/guides/list
        // and so reads this field.
        mListXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response status=\"OK\" err_code=\"0\">" + String.join("", guides) + "</response>";
        GuideManager.getInstance().refreshServerListedGuides(0, Language.en);
    }

    /** The user takes the free preview: the app adds the mobile sale on the server. */
    private TransientGuide acquirePreview(int id) {
        // Null unless serveList listed the id first.
        TransientGuide guide = GuideManager.getInstance().getCachedServerListedGuide(id, Language.en);
        assertNotNull("guide " + id + " not listed", guide);
        assertNotNull(GuideManager.getInstance().acquireGuide(guide, null, false, null, null, 0, 0));
        return guide;
    }

    /** Starts a download on the bound service and returns the progress messages (what, percent). */
    private List<int[]> download(TransientGuide guide, Mode mode) throws Exception {
        final List<int[]> messages = new ArrayList<>();
        // Each call sets a new receiver, so messages from an earlier download in the same test
        // stay in that call's list.
        DownloadService.LocalBinder binder = (DownloadService.LocalBinder) mService.get().onBind(new Intent());
        // The handler runs on the main looper, so progress messages only arrive while idle pumps
        // it.
        binder.setProgressReceiver(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message is kept as {what, arg1}, with arg1 as the percent.
                messages.add(new int[] {msg.what, msg.arg1});
            }
        });
        binder.startDownloadAndImport(guide, mode);
        // Waits up to 20 s for code 6, 7 or 8, each of which the tests treat as ending a download;
        // the extra 300 ms then collects messages posted just after.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            idle(100);
            if (has(messages, 6, -1) || has(messages, 7, -1) || has(messages, 8, -1)) {
                idle(300);
                return messages;
            }
        }
        // The codes in the failure text show how far the download got.
        throw new AssertionError("download did not finish: " + codes(messages));
    }

    private static void idle(long millis) throws InterruptedException {
        // Each step runs 50 ms of looper time and sleeps 5 ms of real time, so the service's
        // threads and the server can progress; idle(300) makes six steps.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static boolean has(List<int[]> messages, int what, int percent) {
        for (int[] m : messages) {
            // A negative percent matches any percent, so has(messages, 6, -1) only asks whether
            // code 6 arrived.
            if (m[0] == what && (percent < 0 || m[1] == percent)) {
                return true;
            }
        }
        return false;
    }

    private static List<Integer> codes(List<int[]> messages) {
        List<Integer> codes = new ArrayList<>();
        for (int[] m : messages) {
            codes.add(m[0]);
        }
        return codes;
    }

    private static GuideDataModel model(int id) {
        // Null when the current list has no entry for the id, as for a guide downloaded only in
        // another language.
        return GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(id);
    }

    private static boolean inMyGuides(int id) {
        for (GuideDataModel m : GuideManager.getInstance().getCurrentGuideList().getImmutableMyGuidesList()) {
            if (m.getGuideId() == id) {
                return true;
            }
        }
        return false;
    }

    private static String importedName(int id) throws Exception {
        // Reads the imported guide row in English; null means nothing was imported.
        com.garsavex.models.Guide guide = DBHelperFactory.getHelper().getGuideDao().getGuide(id, 0, Language.en);
        return guide == null ? null : guide.getName();
    }

    @Test
    public void previewIsDownloadedImportedAndListedAsDownloaded() throws Exception {
        final int g = 7035;
        serveList(listed(g, "City Guide", ""));
        mGuides.put(String.valueOf(g), guideDb(g, "City Guide Deluxe"));
        TransientGuide guide = acquirePreview(g);
        assertFalse(inMyGuides(g));

        List<int[]> messages = download(guide, Mode.download);

        assertEquals("started first", 5, messages.get(0)[0]);
        assertTrue("download progress " + codes(messages), has(messages, 3, 100));
        assertTrue("import progress " + codes(messages), has(messages, 4, 100));
        assertTrue(has(messages, 6, -1));
        assertFalse(has(messages, 7, -1) || has(messages, 8, -1));
        // The recorded request carries the /en prefix and the mode as a query parameter.
        assertTrue(mDownloads.get(0), mDownloads.get(0).startsWith("/en/api/guides/download/" + g + "?"));
        assertTrue(mDownloads.get(0), mDownloads.get(0).contains("mode=download"));
        // The name comes from the guide_name metadata that guideDb wrote.
        assertEquals("City Guide Deluxe", importedName(g));
        // The downloaded file, here guide_id-7035.sqlite, must be gone once the import ends.
        assertFalse("import file left behind", new File(StorageManager.getInstance().getFilesDir(), "guide_id-" + g + ".sqlite").exists());
        // The service refreshes the guide list after the import.
        for (long end = System.currentTimeMillis() + 10_000; !inMyGuides(g) && System.currentTimeMillis() < end; ) {
            // download does not wait for the list refresh that follows the import, so the list is
            // polled for up to 10 s.
            idle(100);
        }
        assertTrue(inMyGuides(g));
        assertTrue(GuideManager.getInstance().getCurrentGuideList().isDownloaded(g, Language.en));
        // The list shows the server's name, "City Guide", not the "City Guide Deluxe" inside the
        // imported database.
        assertEquals("City Guide", model(g).getName());
        assertFalse("a preview is no purchase", GuideManager.getInstance().getCurrentGuideList().isPurchased(g, 0));
    }

    @Test
    public void failedDownloadsReportFailureAndLeaveTheGuideAsItWas() throws Exception {
        final int g = 7036;
        serveList(listed(g, "Harbour Town", ""));
        TransientGuide guide = acquirePreview(g);
        // Until this entry exists, the download path answers 404 for this id.
        mGuides.put(String.valueOf(g), guideDb(g, "Version 1"));

        // A first download the server refuses (the guide needs a purchase) installs nothing.
        mDownloadStatus = 403;
        // With status 403 the handler sends HTML instead of the database, and the service reports
        // code 7 and no code 6.
        List<int[]> messages = download(guide, Mode.download);
        assertTrue(codes(messages).toString(), has(messages, 7, -1));
        assertFalse(has(messages, 6, -1));
        assertNull(importedName(g));
        // The list is rebuilt explicitly before its state is read.
        GuideManager.getInstance().updateGuideList(0, Language.en);
        assertFalse(GuideManager.getInstance().getCurrentGuideList().isDownloaded(g, Language.en));

        mDownloadStatus = 200;
        assertTrue(has(download(guide, Mode.download), 6, -1));
        GuideManager.getInstance().updateGuideList(0, Language.en);
        // Kept to show at the end that no failed update changed the recorded install date.
        Date installed = model(g).getLastDownloadedGuide();
        assertNotNull(installed);
        // From here the server offers a second version, so any update that succeeded would change
        // the imported name.
        mGuides.put(String.valueOf(g), guideDb(g, "Version 2"));

        // Refused update, broken transfer with room to spare, broken transfer without room
        // (less than three times the download left), server down.
        mDownloadStatus = 403;
        assertTrue(has(download(guide, Mode.update), 7, -1));
        mDownloadStatus = 200;
        mTruncate = true;
        messages = download(guide, Mode.update);
        assertTrue(codes(messages).toString(), has(messages, 7, -1));
        // One block, 4096 bytes, is less than three times the download's size, so this broken
        // transfer reports code 8.
        space(1);
        messages = download(guide, Mode.update);
        assertTrue("no space reported " + codes(messages), has(messages, 8, -1));
        space(262144);
        // With the server stopped, the connection itself fails.
        mServer.stop(0);
        messages = download(guide, Mode.update);
        assertTrue(has(messages, 7, -1));

        // messages holds only the server-down run here, so this loop checks that run.
        for (int[] m : messages) {
            assertTrue("no import progress after a failed request", m[0] != 4);
        }
        // After four failed updates the database still holds Version 1.
        assertEquals("Version 1", importedName(g));
        GuideManager.getInstance().updateGuideList(0, Language.en);
        assertTrue(inMyGuides(g));
        assertEquals(installed, model(g).getLastDownloadedGuide());
    }

    @Test
    public void guideListMergesServerListedAndLocalGuidesAndSeesMajorUpdates() throws Exception {
        // Five ids, each set up for one case of the merge.
        final int listedDownloaded = 7101, offline = 7102, listedOnly = 7103, deletedValue = 7104, otherLanguage = 7105;
        // Rows are written straight into the local tables, as an earlier download would leave
        // them.
        createCloudGuide(listedDownloaded, false, false);
        createLanguage(listedDownloaded, Language.en, "Old Name", new Date(1500000000000L));
        createCloudGuide(offline, false, false);
        createLanguage(offline, Language.en, "Offline Town", new Date(1500000000000L));
        // A deleted value guide with no language row.
        createCloudGuide(deletedValue, true, true);
        createCloudGuide(otherLanguage, false, false);
        // Only a German row exists, while the list is read in English.
        createLanguage(otherLanguage, Language.de, "Andere Stadt", new Date(1500000000000L));

        // Three of the five are listed; offline and otherLanguage are not.
        serveList(listed(listedDownloaded, "Listed Town", "guide_major_update_date=\"1600000000\""),
                listed(listedOnly, "New Town", ""), listed(deletedValue, "Paid Town", ""));

        GuideDataModel a = model(listedDownloaded);
        assertTrue(inMyGuides(listedDownloaded));
        assertEquals("the server's name wins", "Listed Town", a.getName());
        // The list gives the update time in seconds, 1600000000, and the model holds it as
        // 1600000000000 ms.
        assertEquals(new Date(1600000000000L), a.getTransientGuide().getMajorUpdate());
        // The local download date of 1500000000000 ms lies before that, so the update is pending.
        assertTrue("update pending", a.getLastDownloadedGuide().before(a.getTransientGuide().getMajorUpdate()));

        assertTrue(inMyGuides(offline));
        assertEquals("Offline Town", model(offline).getName());
        // Not on the server list, so the model has no transient guide, yet it still counts among
        // my guides.
        assertNull(model(offline).getTransientGuide());

        GuideDataModel c = model(listedOnly);
        assertFalse(inMyGuides(listedOnly));
        assertFalse(c.isAcquired(0));
        assertFalse(c.isDownloaded());

        GuideDataModel d = model(deletedValue);
        assertFalse(inMyGuides(deletedValue));
        assertTrue(d.isDeleted());
        assertTrue(d.isValue());
        // Deleted and outside my guides, but isAccessible(0) still holds for this value guide.
        assertTrue(d.isAccessible(0));

        assertNull("downloaded only in German", model(otherLanguage));

        // What the import records once the new version is in: the update is no longer pending.
        GuideManager.getInstance().updateGuideDownloaded(listedDownloaded, 0, Language.en, "Listed Town", a.getProductType());
        // After the download is recorded, the rebuilt list's download date is no longer before the
        // major update.
        a = GuideManager.getInstance().updateGuideList(0, Language.en).getGuideDataModel(listedDownloaded);
        assertFalse(a.getLastDownloadedGuide().before(a.getTransientGuide().getMajorUpdate()));
    }

    private static void createCloudGuide(int id, boolean value, boolean deleted) throws Exception {
        CloudGuide guide = new CloudGuide();
        guide.setGuideId(id);
        guide.setIsValue(value);
        guide.setIsDeleted(deleted);
        guide.setLocationType(LocationType.CITY);
        guide.setFallbackName("Fallback " + id);
        // The key is computed last, from the fields already set.
        guide.setKey(GuideManager.getInstance().calculateGuideKey(guide));
        DBHelperFactory.getHelper().getCloudGuideDao().create(guide);
    }

    private static void createLanguage(int id, Language language, String name, Date downloaded) throws Exception {
        CloudGuideLanguage row = new CloudGuideLanguage();
        row.setGuideId(id);
        row.setLanguage(language);
        row.setName(name);
        // Every row gets the PREMIUM product type.
        row.setProductType(com.garsavex.database.GuideProductType.PREMIUM);
        row.setLastDownloadedGuide(downloaded);
        DBHelperFactory.getHelper().getCloudGuideLanguageDao().create(row);
    }

    /**
     * A guide database as the server sends it, built from the schema of the guide database asset
     * (as DatabaseTest builds it): the guide location, one place and the guide's name.
     */
    private byte[] guideDb(int g, String guideName) throws Exception {
        File file = new File(mContext.getCacheDir(), "serve-" + g + ".sqlite");
        // Deleting first matters because CREATE_IF_NECESSARY would open and extend a file left by
        // an earlier call.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // Line comments are stripped before the split, so a semicolon inside a comment cannot cut
        // a statement.
        String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/initial_guidedata.sql")),
                StandardCharsets.UTF_8).replaceAll("(?m)--.*$", "");
        // Each statement is taken to end at its semicolon.
        for (String statement : schema.split(";")) {
            // Skips the blank piece after the last semicolon and any piece emptied by stripping.
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        // Two locations: the guide itself with parent 0 and one place below it, e.g. 7035 with
        // parent 0 and 7036 with parent 7035.
        for (int id : new int[] {g, g + 1}) {
            db.execSQL("INSERT INTO Location (locationId, guideId, parentId) VALUES (?, ?, ?)", new Object[] {id, g, id == g ? 0 : g});
            db.execSQL("INSERT INTO GuideLocationMapping (locationId, guideId, parentId) VALUES (?, ?, ?)", new Object[] {id, g, id == g ? 0 : g});
            db.execSQL("INSERT INTO LocationLanguage (locationId, guideId, language, name) VALUES (?, ?, 'en', ?)", new Object[] {id, g, "Place " + id});
        }
        // This guide_name is what importedName reads back after an import.
        db.execSQL("INSERT INTO GuideMetaData (guideId, language, key, value) VALUES (?, 'en', 'guide_name', ?)", new Object[] {g, guideName});
        // Closed before reading, so the whole database is in the file.
        db.close();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The temporary file is removed; only the bytes are served.
        file.delete();
        return bytes;
    }
}
