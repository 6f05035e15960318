package com.garsavex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.developer.DeveloperOption;
import com.garsavex.activities.developer.DeveloperOptionsActivity;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.ApiResponseCode;
import com.garsavex.network.api.GetListedGuidesRequest;
import com.garsavex.network.api.GetListedGuidesResponse;
import com.garsavex.network.api.GetListedPackagesRequest;
import com.garsavex.network.api.GetListedPackagesResponse;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.ImageRequest;
import com.garsavex.network.api.LikeLocationRequest;
import com.garsavex.network.api.LikeLocationResponse;
import com.garsavex.network.api.ServerConfigRequest;
import com.garsavex.network.api.ServerConfigResponse;
import com.garsavex.network.api.UsesLeftRequest;
import com.garsavex.network.api.UsesLeftResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Requests through the app's NetworkManager to a small HTTP server on 127.0.0.1, chosen the way
 * developer options choose a server (ApiManager.setApiRequestServerUrl).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * Created fresh in each setUp and stopped in tearDown, so every test gets its own port.
     */
    private HttpServer mServer;
    /**
     * Every exchange the handler received, in arrival order; guarded by synchronizing on the list
     * itself because the handler runs on the server's thread while tests read it on the test
     * thread.
     */
    private final List<HttpExchange> mSeen = new ArrayList<>();
    /**
     * The next four fields make up the canned reply; they are volatile so values written on the
     * test thread are seen by the server's thread. Defaults are 200 with an empty body, no gzip
     * header and no cookie.
     */
    private volatile int mStatus = 200;
    private volatile byte[] mBody = new byte[0];
    /**
     * Only adds the Content-Encoding header; the test must put already-compressed bytes in mBody
     * itself.
     */
    private volatile boolean mGzip;
    /**
     * Null sends no Set-Cookie header at all.
     */
    private volatile String mSetCookie;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which setUp then reads back for the API URL;
        // backlog 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so every API method and image path lands in this
        // one handler.
        mServer.createContext("/", exchange -> {
            synchronized (mSeen) {
                mSeen.add(exchange);
            }
            if (mGzip) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            if (mSetCookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", mSetCookie);
            }
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            // Reads mBody once into a local so the Content-Length and the written bytes come from
            // the same array even if a test swaps the field meanwhile.
            byte[] body = mBody;
            // With HttpServer a length of 0, as for the default empty body, means a chunked reply
            // rather than no body.
            exchange.sendResponseHeaders(mStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        ApiManager.getInstance().setApiRequestServerUrl(new URL("http", "127.0.0.1", mServer.getAddress().getPort(), ""));
        // Drops any session cookie left by an earlier test; the cookie test shows this empties
        // PersistentCookieStore.
        NetworkManager.getInstance().clearSession();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        // Resets the server override and developer-options flag that some tests change, so neither
        // leaks into the next test.
        DataController.getInstance().getUserSharedPreferences().setApiRequestServerUrlOverride(null);
        DataController.getInstance().getUserSharedPreferences().setDeveloperOptionsEnabled(false);
    }

    /**
     * Sets status and UTF-8 body only, leaving mGzip and mSetCookie as they are.
     */
    private void reply(int status, String xml) {
        mStatus = status;
        mBody = xml.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the most recent exchange; it throws if no request has arrived yet.
     */
    private HttpExchange lastExchange() {
        synchronized (mSeen) {
            return mSeen.get(mSeen.size() - 1);
        }
    }

    /**
     * Polls every 20 ms for up to 10 seconds until check returns non-null, and returns the last
     * value, which is null on timeout, so callers assert non-null. A value ready after 50 ms takes
     * three sleeps.
     */
    private static <T> T waitFor(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        T value;
        while ((value = check.call()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return value;
    }

    /** Records what HttpRequestHandler reports to a listener. */
    private static final class Recorder<T extends Response> implements ConnectionListener<T> {
        /**
         * Call order is what tests compare; onFinish adds "finish" before setting the volatile
         * response, so once waitFor sees the response the full list is visible.
         */
        final List<String> calls = new ArrayList<>();
        volatile Exception error;
        volatile T response;

        @Override public synchronized void onStart(Request<T> request) { calls.add("start"); }
        @Override public synchronized void onCancel(Request<T> request) { calls.add("cancel"); }
        @Override public synchronized void onError(Request<T> request, Exception e) { calls.add("error"); error = e; }
        @Override public synchronized void onFinish(Request<T> request, T r) { calls.add("finish"); response = r; }
    }

    /**
     * Blocks until onFinish delivers a response; the tests below expect onFinish even after a
     * transport or parse error.
     */
    private <T extends Response> Recorder<T> runAsync(Request<T> request) throws Exception {
        Recorder<T> recorder = new Recorder<>();
        NetworkManager.getInstance().executeAsync(request, recorder);
        assertNotNull("no answer to the request", waitFor(() -> recorder.response));
        return recorder;
    }

    @Test
    public void serverConfigRefreshAsksConfiguredServerAndKeepsParsedConfig() throws Exception {
        // The blacklist mixes a non-number and a negative, one A/B test has an empty variant and
        // one test element sits outside ab_tests, to check what parsing drops.
        reply(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response status=\"OK\" err_code=\"0\">"
                + "<config guide_version=\"7\" chapter_id_blacklist=\"5,x,-1,7\" session_check_holdoff_time=\"3600\"/>"
                + "<ab_tests><test name=\"onboarding\" variant=\"b\"/><test name=\"empty\" variant=\"\"/></ab_tests>"
                + "<test name=\"outside\" variant=\"a\"/></response>");
        // Removes a sticky event left by an earlier test, otherwise waitFor would return it at
        // once.
        EventBus.getDefault().removeStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class);

        ServerConfig.refresh();

        // refresh completes off the test thread and reports by posting this sticky event, which is
        // polled here.
        ServerConfig.ServerConfigRefreshedEvent event =
                waitFor(() -> EventBus.getDefault().getStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class));
        assertNotNull("the refresh posted no result", event);
        assertTrue(event.isSuccess());
        ServerConfig config = AppState.getInstance().getServerConfig();
        assertTrue(config.isStatusOK());
        assertEquals(7, config.getGuideVersion());
        assertEquals(3600, config.getSessionCheckHoldoffSeconds());
        // From "5,x,-1,7" only 5 and 7 survive: "x" and -1 are dropped.
        assertEquals(new HashSet<>(Arrays.asList(5, 7)), config.getChapterIdBlackList());
        assertEquals("b", config.getAbTestEntries().get("onboarding"));
        // Only "onboarding" counts: the empty variant and the test outside ab_tests are not kept.
        assertEquals(1, config.getAbTestEntries().size());

        HttpExchange ex = lastExchange();
        assertEquals("GET", ex.getRequestMethod());
        Language language = LanguageManager.getInstance().getAppLanguage();
        // The path is "/" plus the app language key plus the method path from resources.
        assertEquals("/" + language.getKey() + mContext.getString(R.string.network_api_get_server_config), ex.getRequestURI().getPath());
        // Parsed with Android's Uri so query values come back decoded.
        Uri sent = Uri.parse(ex.getRequestURI().toString());
        assertEquals(mContext.getString(R.string.network_api_partner_id), sent.getQueryParameter("partner_id"));
        assertEquals("com.garsavex.miniapp_7035_free", sent.getQueryParameter("app_identifier"));
        assertEquals(String.valueOf(mContext.getResources().getInteger(R.integer.market_id)), sent.getQueryParameter("market_id"));
        assertEquals(DeviceInfo.getInstance().getInstallId().toString(), sent.getQueryParameter("install_id"));
        // The idfa parameter is expected to carry DeviceInfo's UA hash.
        assertEquals(DeviceInfo.getInstance().getUaHash(), sent.getQueryParameter("idfa"));
        assertEquals("2", sent.getQueryParameter("platform_id"));
        assertEquals("4.11.1", sent.getQueryParameter("app_version"));
        // The client advertises gzip, which is why the gzip test below can send a compressed body.
        assertEquals("gzip", ex.getRequestHeaders().getFirst("Accept-Encoding"));
        assertTrue(ex.getRequestHeaders().getFirst("User-Agent").contains(" Android"));
    }

    @Test
    public void failedRequestsReachTheListenerWithTheirCodes() throws Exception {
        // Server down: the port no longer listens.
        int closedPort;
        // Binds a free port only to learn its number; once the try block closes the socket,
        // connecting there is refused.
        try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = down.getLocalPort();
        }
        ApiManager.getInstance().setApiRequestServerUrl(new URL("http", "127.0.0.1", closedPort, ""));
        Recorder<LikeLocationResponse> refused = runAsync(new LikeLocationRequest(mContext, Language.en, 12));
        // A refused connection still ends in onFinish, after onError, with a failed response whose
        // HTTP status is 0 since no answer came.
        assertEquals(Arrays.asList("start", "error", "finish"), refused.calls);
        assertNotNull(refused.error);
        assertTrue(refused.response.requestFailed());
        assertEquals(0, refused.response.getHttpStatusCode());
        assertFalse(refused.response.isApiStatusOK());

        // HTTP error with a page that is no XML.
        ApiManager.getInstance().setApiRequestServerUrl(new URL("http", "127.0.0.1", mServer.getAddress().getPort(), ""));
        // A 500 with a plain-text body, so both the HTTP status and the XML parse fail.
        reply(500, "Internal Server Error");
        Recorder<LikeLocationResponse> broken = runAsync(new LikeLocationRequest(mContext, Language.en, 12));
        assertEquals(Arrays.asList("start", "error", "finish"), broken.calls);
        assertEquals(500, broken.response.getHttpStatusCode());
        assertFalse(broken.response.isHttpStatusOk());
        assertFalse(broken.response.isApiStatusOK());

        // The server answers, but with an API error: no transport error, the code is the err_code.
        reply(200, "<response status=\"ERROR\" err_code=\"1001\" expired=\"1\" user_message=\"Please sign in\"/>");
        Recorder<LikeLocationResponse> expired = runAsync(new LikeLocationRequest(mContext, Language.en, 12));
        // No "error" call: an API-level failure shows only in the response fields, not as a
        // listener error.
        assertEquals(Arrays.asList("start", "finish"), expired.calls);
        LikeLocationResponse r = expired.response;
        assertTrue(r.isHttpStatusOk());
        assertFalse(r.isApiStatusOK());
        // err_code 1001 is expected to map to SESSION_EXPIRED both through the response and
        // through the static APIResponse helper.
        assertEquals(ApiResponseCode.SESSION_EXPIRED, r.getApiResponseCode());
        assertEquals(ApiResponseCode.SESSION_EXPIRED, APIResponse.getResponseCode(r));
        assertTrue(r.isExpired());
        assertEquals("Please sign in", r.getUserMessage());
    }

    @Test
    public void sessionCookieOutlivesTheCookieStoreAndEndsWithClearSession() throws Exception {
        // Handlers as NetworkManager builds them (a new one after each timeout change).
        reply(200, "<response status=\"OK\" err_code=\"0\"/>");
        // Only the first request gets a Set-Cookie; clearing it afterwards means any later Cookie
        // header must come from the client's store.
        mSetCookie = "sid=abc123; Path=/";
        // first.clearSession starts the store empty regardless of earlier tests.
        HttpRequestHandler first = new HttpRequestHandler(mContext, NetworkManager.getInstance());
        first.clearSession();
        assertTrue(first.execute(new LikeLocationRequest(mContext, Language.en, 1), null, 0).isApiStatusOK());
        mSetCookie = null;

        // A new PersistentCookieStore on the same context sees the cookie, so it is persisted
        // beyond the handler instance.
        List<Cookie> stored = new PersistentCookieStore(mContext).getCookies();
        assertEquals(1, stored.size());
        assertEquals("abc123", stored.get(0).getValue());

        // A second handler instance is expected to send the stored cookie without having received
        // it itself.
        HttpRequestHandler next = new HttpRequestHandler(mContext, NetworkManager.getInstance());
        next.execute(new LikeLocationRequest(mContext, Language.en, 1), null, 0);
        assertEquals("sid=abc123", lastExchange().getRequestHeaders().getFirst("Cookie"));

        // Clearing the session on any handler empties the shared persistent store, so the next
        // request carries no Cookie header.
        next.clearSession();
        assertTrue(new PersistentCookieStore(mContext).getCookies().isEmpty());
        next.execute(new LikeLocationRequest(mContext, Language.en, 1), null, 0);
        assertNull(lastExchange().getRequestHeaders().getFirst("Cookie"));
    }

    @Test
    public void serverIsHttpOnlyForIncompatibleHostsAndAnOverrideWins() throws Exception {
        // The first entry of the configured server hosts is the one the app uses by default.
        String host = mContext.getResources().getStringArray(R.array.api_request_server_hosts)[0];
        ApiManager api = ApiManager.getInstance();
        // The configured host is listed as https-incompatible, so it is called over http.
        assertFalse(api.supportsHttps(host));
        assertEquals(new URL("http://" + host), api.getDefaultApiRequestServerUrl());
        // A host not on the incompatible list is expected to support https.
        assertTrue(api.supportsHttps("api.example.org"));

        // Before any override preference is set, the URL from setUp is in effect.
        assertEquals(mServer.getAddress().getPort(), api.getApiRequestServerUrl().getPort());
        // An empty override string is expected to fall back to the default URL instead of naming a
        // server.
        DataController.getInstance().getUserSharedPreferences().setApiRequestServerUrlOverride("");
        assertEquals(api.getDefaultApiRequestServerUrl(), api.getApiRequestServerUrl());
    }

    @Test
    public void developerOptionsSwitchToAListedServer() throws Exception {
        // Enabled before building the screen; tearDown turns it off again.
        DataController.getInstance().getUserSharedPreferences().setDeveloperOptionsEnabled(true);
        ActivityController<DeveloperOptionsActivity> screen = Robolectric.buildActivity(DeveloperOptionsActivity.class).setup();
        ListView options = (ListView) screen.get().findViewById(R.id.DeveloperOptionsFragment_ListView);
        // Clicks by the enum's ordinal, so this relies on the list order matching
        // DeveloperOption's declaration order.
        options.performItemClick(null, DeveloperOption.API_REQUEST_SERVER.ordinal(), 0);
        // Lets the main looper show the server dialog before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button queued before the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog keeps the protocol in use (http) and offers the one listed host.
        String host = mContext.getResources().getStringArray(R.array.api_request_server_hosts)[0];
        assertEquals(new URL("http://" + host), ApiManager.getInstance().getApiRequestServerUrl());
    }

    @Test
    public void urlCarriesLanguageMethodObjectIdAndEncodedParameters() throws Exception {
        String base = "http://127.0.0.1:" + mServer.getAddress().getPort();
        LikeLocationRequest like = new LikeLocationRequest(mContext, Language.de, 42);
        // The padded, mixed-case key is expected as trimmed lowercase "carrier_name", and "A&B
        // Mobile " as trimmed and percent-encoded, "A%26B%20Mobile".
        like.addQueryParams(" Carrier_Name ", "A&B Mobile ");
        String url = like.build();
        // Path order is language, method path, then object id, with the query after "?".
        assertTrue(url, url.startsWith(base + "/de" + mContext.getString(R.string.network_api_like_location) + "/42?"));
        assertTrue(url, url.contains("carrier_name=A%26B%20Mobile"));
        Uri uri = Uri.parse(url);
        // Decoding the built URL gives the trimmed value back, ampersand included.
        assertEquals("A&B Mobile", uri.getQueryParameter("carrier_name"));

        // No language: the path is the method alone; an object id with its own slash is not doubled;
        // image requests keep the server URL's scheme and port.
        ImageRequest image = new ImageRequest(mContext, 99, ImageFormat.F52x52);
        // An object id that already starts with a slash should yield "/99" once, not "//99".
        image.setObjectId("/99");
        String imageUrl = image.build();
        assertTrue(imageUrl, imageUrl.startsWith(base + "/"));
        assertEquals(mContext.getString(R.string.network_api_img_by_mediaid) + "/99", new URL(imageUrl).getPath());
    }

    @Test
    public void xmlResponsesParseGzipAndSkipIncompleteEntries() throws Exception {
        // A gzip body is unpacked before parsing.
        String guides = "<response status=\"OK\">"
                + "<list id=\"7035\" name=\"City Guide\" product_type_id=\"1\" iapp_id=\"regular\" inapp_id_miniapp=\"mini\""
                + " guide_major_update_date=\"1400000000\"/>"
                + "<list id=\"8\" name=\"Other\" product_type_id=\"2\" iapp_id=\"regular8\" inapp_id_miniapp=\"mini8\"/>"
                + "<list id=\"0\" name=\"No id\" product_type_id=\"1\"/>"
                + "<list id=\"9\" product_type_id=\"1\"/>"
                + "</response>";
        // Compressed here because the handler only adds the gzip header and never compresses.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(guides.getBytes(StandardCharsets.UTF_8));
        }
        // Set directly because reply would turn a String into uncompressed bytes.
        mStatus = 200;
        mBody = zipped.toByteArray();
        mGzip = true;
        GetListedGuidesResponse list = NetworkManager.getInstance().execute(new GetListedGuidesRequest(mContext, Language.en));
        // Reset right away so later replies in this test are not marked as gzip.
        mGzip = false;
        assertNull(list.getException());
        // status OK without err_code still counts as OK.
        assertEquals(-1, list.getApiResponseCode());
        assertTrue(list.isApiStatusOK());
        List<TransientGuide> parsed = list.getGuides();
        // Of four list entries, id 0 and the one without a name are dropped, leaving 7035 and 8.
        assertEquals(2, parsed.size());
        assertEquals(7035, parsed.get(0).getLocationId());
        // The app's own guide is bought with the mini-app product, others with the regular one.
        assertEquals("mini", parsed.get(0).getInAppProductId());
        assertEquals("regular8", parsed.get(1).getInAppProductId());
        // The date is given in seconds: 1400000000 × 1000 = 1400000000000 ms.
        assertEquals(1400000000000L, parsed.get(0).getMajorUpdate().getTime());
        // Each guide takes the language of the request that fetched it.
        assertEquals(Language.en, parsed.get(0).getLanguage());

        // err_code 0 without status is OK; a document without a response element is not.
        reply(200, "<response err_code=\"0\"><config guide_version=\"x\"/></response>");
        ServerConfigResponse zero = NetworkManager.getInstance().execute(new ServerConfigRequest(mContext, Language.en));
        assertTrue(zero.isApiStatusOK());
        // "x" parses as 0 rather than failing the response.
        assertEquals(0, zero.getGuideVersion());
        reply(200, "<config guide_version=\"3\"/>");
        // With no response element the status is not OK, yet the config element is still read,
        // giving version 3.
        ServerConfigResponse bare = NetworkManager.getInstance().execute(new ServerConfigRequest(mContext, Language.en));
        assertFalse(bare.isApiStatusOK());
        assertEquals(3, bare.getGuideVersion());

        // Truncated XML is a parse error reported on the response.
        reply(200, "<response status=\"OK\" err_code=\"0\"><config");
        // Run asynchronously so the parse error can be seen as an onError call.
        Recorder<ServerConfigResponse> truncated = runAsync(new ServerConfigRequest(mContext, Language.en));
        assertEquals(Arrays.asList("start", "error", "finish"), truncated.calls);
        assertFalse(truncated.response.isApiStatusOK());
    }

    @Test
    public void failedServerConfigRefreshKeepsTheLastGoodConfig() throws Exception {
        // A first refresh that succeeds with version 7, giving a known good config to keep.
        reply(200, "<response status=\"OK\" err_code=\"0\"><config guide_version=\"7\"/></response>");
        EventBus.getDefault().removeStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class);
        ServerConfig.refresh();
        assertNotNull(waitFor(() -> EventBus.getDefault().getStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class)));

        // The server answers, but with an API error.
        reply(200, "<response status=\"ERROR\" err_code=\"1\"/>");
        // Removed so waitFor sees only the second refresh's event.
        EventBus.getDefault().removeStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class);
        ServerConfig.refresh();
        ServerConfig.ServerConfigRefreshedEvent event =
                waitFor(() -> EventBus.getDefault().getStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class));
        assertNotNull("the refresh posted no result", event);
        // The event reports failure while AppState and the stored guide version stay at the good
        // value 7.
        assertFalse(event.isSuccess());
        assertTrue(AppState.getInstance().getServerConfig().isStatusOK());
        assertEquals(7, AppState.getInstance().getServerConfig().getGuideVersion());
        assertEquals(7, DataController.getInstance().getUserSharedPreferences().getGuideVersion());
    }

    @Test
    public void packageWithoutDescriptionKeepsThePackageList() throws Exception {
        // The Java "\\n" puts a literal backslash and n in the XML; the second entry has no
        // description at all.
        reply(200, "<response status=\"OK\" err_code=\"0\">"
                + "<list coupon_id=\"101\" uses_per_client=\"1\" product_title=\"Decoy\" product_description=\"Two\\nlines\"/>"
                + "<list coupon_id=\"102\" uses_per_client=\"1\" product_title=\"Unlimited\"/>"
                + "</response>");
        GetListedPackagesResponse packages = NetworkManager.getInstance().execute(new GetListedPackagesRequest(mContext, Language.en));
        assertNull(packages.getException());
        List<PackageDeal> deals = packages.getListedPackages();
        assertEquals(2, deals.size());
        // The two characters backslash and n come out as a real line break.
        assertEquals("Two\nlines", deals.get(0).getProductDescription());
        // A missing description gives null and the package is still listed.
        assertNull(deals.get(1).getProductDescription());
    }

    @Test
    public void usesLeftKeepsTheWholeTextOfEachList() throws Exception {
        // The parser hands the text on in pieces around the entity.
        reply(200, "<response status=\"OK\" err_code=\"0\"><list guide_id=\"7035\">Ljubljana &amp; Bled: 2</list>"
                + "<list guide_id=\"8\">3</list></response>");
        // Requested with null as the third argument.
        UsesLeftResponse usesLeft = NetworkManager.getInstance().execute(new UsesLeftRequest(mContext, Language.en, null));
        assertNull(usesLeft.getException());
        // Each list's text pieces are joined, with &amp; decoded to "&", and the lists stay in
        // document order.
        assertEquals(Arrays.asList("Ljubljana & Bled: 2", "3"), usesLeft.getUsesLeft());
    }
}
