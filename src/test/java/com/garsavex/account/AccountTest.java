/*
 * Tests UserAccountManager's sign-in, sign-out, session expiry, session extension and stored-user
 * handling against an HttpServer on 127.0.0.1. The server answers each path with the reply whose
 * key the path ends with, taken from mReplies, and records every path and form body in mSeen.
 * Events records everything posted on the default EventBus, so assertions can read the latest
 * event of a type. storedUser builds a second manager through reflection to read back what a
 * restarted app would load. waitFor polls while idling the main looper, so asynchronous results
 * get delivered.
 */
package com.garsavex.account;

import static com.garsavex.AppStartTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.account.SignInActivity;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.Platform;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.ServerConfig;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Sign in, sign out and session expiry through UserAccountManager against a small HTTP server on
 * 127.0.0.1, chosen the way developer options choose a server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * These paths are matched by suffix, so a request whose path has a prefix before /api still
     * matches.
     */
    private static final String SIGN_IN = "/api/users/sign_in";
    private static final String DATA = "/api/users/data";
    private static final String SIGN_OUT = "/api/users/sign_out";
    private static final String CHECK_SESSION = "/api/users/check_session";
    /**
     * date_of_birth is given in seconds: 86400 here is checked below as 86400000 ms.
     */
    private static final String USER_DATA = "<response status=\"OK\" err_code=\"0\" user_id=\"4711\" username=\"anna\" email=\"anna@example.org\""
            + " firstname=\"Anna\" lastname=\"Berg\" date_of_birth=\"86400\" has_password=\"1\" newsletter=\"0\"/>";

    private HttpServer mServer;
    /**
     * A ConcurrentHashMap, because the server's threads read replies while the test thread
     * replaces them between steps.
     */
    private final Map<String, String> mReplies = new ConcurrentHashMap<>();
    /** Path and form body of each request, in order. */
    private final List<String[]> mSeen = new ArrayList<>();
    private final Events mEvents = new Events();
    private final UserAccountManager mManager = UserAccountManager.getInstance();

    /** Records every event posted on the default bus. */
    public static final class Events {
        final List<Object> all = new ArrayList<>();

        public synchronized void onEvent(Object event) {
            all.add(event);
        }

        /**
         * Scans from the newest event backwards and returns the most recent instance of the type,
         * or null if none was recorded.
         */
        synchronized <T> T last(Class<T> type) {
            for (int i = all.size() - 1; i >= 0; i--) {
                if (type.isInstance(all.get(i))) {
                    return type.cast(all.get(i));
                }
            }
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            String path = exchange.getRequestURI().getPath();
            synchronized (mSeen) {
                mSeen.add(new String[]{path, body.toString("UTF-8")});
            }
            String reply = null;
            // Every entry is tried, and the last matching key in the map's iteration order wins. A
            // path that matches no key gets a 404 with no body.
            for (Map.Entry<String, String> e : mReplies.entrySet()) {
                if (path.endsWith(e.getKey())) {
                    reply = e.getValue();
                }
            }
            byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            // A length of -1 tells HttpServer the reply has no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
        pointAt(mServer.getAddress().getPort());
        // A request of the previous test that failed after its server stopped leaves the network
        // marked down, and the app skips the next request; the device itself is connected.
        NetworkManager.getInstance().isActiveNetworkConnected();
        // Starts every test with no signed-in user, because the manager singleton outlives each
        // test.
        mManager.invalidateSession();
        EventBus.getDefault().register(mEvents);
    }

    @After
    public void tearDown() throws Exception {
        // The user change's guide sync may still run; a request of it failing after the test, while
        // Robolectric resets the device, could mark the network down for the next test.
        settle();
        EventBus.getDefault().unregister(mEvents);
        mServer.stop(0);
        // Clears the stored server URL override, so it does not carry over into the next test.
        DataController.getInstance().getUserSharedPreferences().setApiRequestServerUrlOverride(null);
    }

    private static void pointAt(int port) throws Exception {
        ApiManager.getInstance().setApiRequestServerUrl(new URL("http", "127.0.0.1", port, ""));
    }

    /**
     * Calls check until it returns non-null, for up to 10 s, idling the main looper between tries
     * so posted results run. On timeout it returns null, and callers assert on that.
     */
    private static <T> T waitFor(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        T value;
        while ((value = check.call()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value;
    }

    /** The form fields of the last request to the given method. */
    private Map<String, String> lastForm(String method) throws Exception {
        String body = null;
        synchronized (mSeen) {
            for (String[] seen : mSeen) {
                if (seen[0].endsWith(method)) {
                    body = seen[1];
                }
            }
        }
        assertNotNull("no request to " + method, body);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        return form;
    }

    private int requestsTo(String method) {
        int n = 0;
        synchronized (mSeen) {
            for (String[] seen : mSeen) {
                n += seen[0].endsWith(method) ? 1 : 0;
            }
        }
        return n;
    }

    /** The context the manager was first initialized with (it keeps it for the process). */
    private Context managerContext() throws Exception {
        // Reads the private field through reflection, so the notification check can use the same
        // context the manager was given.
        Field context = UserAccountManager.class.getDeclaredField("mApplicationContext");
        context.setAccessible(true);
        return (Context) context.get(mManager);
    }

    /** The signed in user as a new manager (a restarted app) reads it back from storage. */
    private User storedUser() throws Exception {
        // The private constructor gives a fresh manager that is not the singleton, so
        // getSignedInUser reflects only what initialize reads from storage. It returns null when
        // nothing is stored.
        Constructor<UserAccountManager> constructor = UserAccountManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        UserAccountManager restarted = constructor.newInstance();
        restarted.initialize(managerContext());
        return restarted.getSignedInUser();
    }

    private User signInDirectly(String password) {
        // Sets OK replies for both sign_in and data, because a successful sign-in also fetches the
        // user data. The sign-in call is synchronous.
        mReplies.put(SIGN_IN, "<response status=\"OK\" err_code=\"0\" user_id=\"4711\"/>");
        mReplies.put(DATA, USER_DATA);
        User user = mManager.signIn(new GarsavexIdentityProvider(password), "anna@example.org", null, null, true, Language.en);
        assertNotNull(user);
        return user;
    }

    @Test
    public void signInFromTheSignInScreenSignsTheUserInAndKeepsTheSession() throws Exception {
        mReplies.put(SIGN_IN, "<response status=\"OK\" err_code=\"0\" user_id=\"4711\"/>");
        mReplies.put(DATA, USER_DATA);
        UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
        // Resets the first-sign-in session and moves the session count on, so the first sign-in
        // below must record this exact count.
        prefs.setFirstSignInSession(0);
        prefs.incrementAppSessionCount();
        int session = prefs.getAppSessionCount();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class).putExtra("USER_EMAIL", "anna@example.org");
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, intent).setup();
        Activity screen = controller.get();
        ((EditText) screen.findViewById(R.id.sign_in_fragment_input_password)).setText(" p&ss w+rd ");
        assertTrue(screen.findViewById(R.id.sign_in_fragment_button_sign_in).isEnabled());
        screen.findViewById(R.id.sign_in_fragment_button_sign_in).performClick();

        SignInSuccessfulEvent success = waitFor(() -> mEvents.last(SignInSuccessfulEvent.class));
        assertNotNull("no sign in success posted", success);
        assertNull(mEvents.last(SignInFailedEvent.class));
        Map<String, String> form = lastForm(SIGN_IN);
        assertEquals("anna@example.org", form.get("email"));
        assertEquals("garsavex", form.get("provider"));
        assertEquals("p&ss w+rd", form.get("password"));
        assertEquals("1", form.get("interactive"));
        // Exactly one user-data request follows a successful sign-in.
        assertEquals(1, requestsTo(DATA));

        User user = mManager.getSignedInUser();
        assertSame(success.getUser(), user);
        assertEquals(4711, mManager.getSignedInUserId());
        assertEquals("anna@example.org", user.getEmail());
        assertEquals("Anna Berg", user.getFullName());
        // The 86400 seconds in USER_DATA becomes 86400000 ms on the Date.
        assertEquals(86400000L, user.getDateOfBirth().getTime());
        assertTrue(user.hasPassword());
        assertFalse(user.isSubscribedToNewsletter());
        assertEquals("p&ss w+rd", ((GarsavexIdentityProvider) user.getIdentityProvider()).getPassword());

        // The session outlives the process: the user comes back encrypted from storage, the
        // session count of the first sign in is kept, and a later sign in leaves it.
        User stored = storedUser();
        assertEquals(4711, stored.getId());
        assertEquals("anna@example.org", stored.getEmail());
        assertEquals("p&ss w+rd", ((GarsavexIdentityProvider) stored.getIdentityProvider()).getPassword());
        assertEquals(4711, mManager.getLastSignedInUserId());
        assertEquals(session, prefs.getFirstSignInSession());
        prefs.incrementAppSessionCount();
        // A second sign-in in a later app session must leave the first-sign-in session as it was.
        signInDirectly("secret");
        assertEquals(session, prefs.getFirstSignInSession());

        // The screen opens the account page and closes itself.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void failedSignInPostsItsCodeAndLeavesNoUser() throws Exception {
        // Wrong password: the server's code and message reach the event; no user data is asked for.
        mReplies.put(SIGN_IN, "<response status=\"ERROR\" err_code=\"1007\" user_message=\"Wrong password\"/>");
        mReplies.put(DATA, USER_DATA);
        // The sign-in returns null on failure. The data reply is set, yet no data request may be
        // made after an ERROR answer.
        assertNull(mManager.signIn(new GarsavexIdentityProvider("bad"), "anna@example.org", null, null, true, Language.en));
        SignInFailedEvent wrong = mEvents.last(SignInFailedEvent.class);
        assertEquals(1007, wrong.getErrorCode());
        assertEquals("Wrong password", wrong.getErrorMessage());
        assertNull(mManager.getSignedInUser());
        assertEquals(0, requestsTo(DATA));

        // Device limit: the event carries what the device screen needs from the sign in answer.
        mReplies.put(SIGN_IN, "<response status=\"ERROR\" err_code=\"1009\" user_message=\"Too many\" user_id=\"4711\" code=\"c0de\">"
                + "<devices device_limit=\"2\"><list mobile_device_id=\"d1\" platform_id=\"1\" device_model=\"Phone\" last_logged_in=\"100\" active=\"1\"/>"
                + "<list mobile_device_id=\"d2\" platform_id=\"0\" partner_id=\"3\" is_current_device=\"1\"/></devices></response>");
        assertNull(mManager.signIn(new GarsavexIdentityProvider("pw"), "anna@example.org", null, null, true, Language.en));
        SignInFailedEvent limit = mEvents.last(SignInFailedEvent.class);
        assertEquals(1009, limit.getErrorCode());
        assertEquals(4711, limit.getUserId());
        assertEquals("c0de", limit.getCode());
        assertEquals(2, limit.getActiveDeviceLimit());
        assertEquals(2, limit.getImmutableDeviceList().size());
        UserDevice first = limit.getImmutableDeviceList().get(0);
        assertEquals("d1", first.getId());
        assertEquals(Platform.IOS, first.getPlatform());
        // last_logged_in 100 is in seconds and becomes 100000 ms.
        assertEquals(100000L, first.getLastSignedIn().getTime());
        assertTrue(first.isActive());
        assertFalse(first.isCurrent());
        // An unknown platform id falls back to the partner id.
        assertEquals(Platform.ANDROID, limit.getImmutableDeviceList().get(1).getPlatform());
        assertTrue(limit.getImmutableDeviceList().get(1).isCurrent());
        assertNull(mManager.getSignedInUser());

        // Signed in with the server, but the user data cannot be fetched: no local user.
        mReplies.put(SIGN_IN, "<response status=\"OK\" err_code=\"0\" user_id=\"4711\"/>");
        // The sign-in itself succeeds here, but the data answer fails. The failure event carries
        // the data answer's code and message together with the sign-in's user_id, and nothing is
        // stored.
        mReplies.put(DATA, "<response status=\"ERROR\" err_code=\"1\" user_message=\"Try later\"/>");
        assertNull(mManager.signIn(new GarsavexIdentityProvider("pw"), "anna@example.org", null, null, true, Language.en));
        SignInFailedEvent noData = mEvents.last(SignInFailedEvent.class);
        assertEquals(1, noData.getErrorCode());
        assertEquals("Try later", noData.getErrorMessage());
        assertEquals(4711, noData.getUserId());
        assertNull(mManager.getSignedInUser());
        assertNull(storedUser());

        // Server down: code -1, no message, still no user.
        int closedPort;
        // Binds a free port and closes it right away, so connecting to that port is refused.
        try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = down.getLocalPort();
        }
        pointAt(closedPort);
        mManager.signInAsync(new GarsavexIdentityProvider("pw"), "anna@example.org", null, null, true, Language.en);
        SignInFailedEvent down = waitFor(() -> {
            SignInFailedEvent e = mEvents.last(SignInFailedEvent.class);
            // Waits for a failure event other than the previous one, compared by identity, so the
            // asynchronous failure is told apart from the one already recorded.
            return e != noData ? e : null;
        });
        assertNotNull("no failure posted with the server down", down);
        assertEquals(-1, down.getErrorCode());
        assertNull(down.getErrorMessage());
        assertNull(mManager.getSignedInUser());
        assertNull(mEvents.last(SignInSuccessfulEvent.class));
    }

    @Test
    public void signOutClearsTheUserEvenWhenTheServerIsDown() throws Exception {
        // Without a user nothing is sent and the failure carries -1.
        assertNull(mManager.signOut());
        assertEquals(-1, mEvents.last(SignOutFailedEvent.class).getErrorCode());
        assertEquals(0, requestsTo(SIGN_OUT));

        User user = signInDirectly("pw");
        mReplies.put(SIGN_OUT, "<response status=\"OK\" err_code=\"0\"/>");
        // A successful sign-out posts an interactive success event that carries the signed-out
        // user's provider. It also clears the stored user.
        assertTrue(mManager.signOut().isApiStatusOK());
        assertEquals(1, requestsTo(SIGN_OUT));
        SignOutSuccessfulEvent out = mEvents.last(SignOutSuccessfulEvent.class);
        assertTrue(out.isInteractive());
        assertSame(user.getIdentityProvider(), out.getProvider());
        assertNull(mManager.getSignedInUser());
        assertEquals(0, mManager.getSignedInUserId());
        assertNull(storedUser());

        // The server cannot be reached: signed out locally all the same.
        signInDirectly("pw");
        // The try block closes the socket, so the manager is pointed at a port that refuses
        // connections.
        try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            pointAt(down.getLocalPort());
        }
        mManager.signOutAsync();
        // Even when the request fails, the asynchronous sign-out clears the local user. waitFor
        // turns that into a non-null value.
        assertNotNull(waitFor(() -> mManager.getSignedInUser() == null ? Boolean.TRUE : null));
        assertNull(storedUser());
    }

    @Test
    public void expiredSessionSignsTheUserOut() throws Exception {
        // A request answered with "session expired" (1001) ends the local session.
        signInDirectly("pw");
        mReplies.put(DATA, "<response status=\"ERROR\" err_code=\"1001\" expired=\"1\"/>");
        // Error 1001 from the data request makes refreshUserData return null and signs the user
        // out. That sign-out is posted as non-interactive.
        assertNull(mManager.refreshUserData(Language.en));
        assertEquals(1001, mEvents.last(RefreshUserDataFailedEvent.class).getErrorCode());
        assertFalse(mEvents.last(SignOutSuccessfulEvent.class).isInteractive());
        assertNull(mManager.getSignedInUser());
        assertNull(storedUser());

        // A forced session extension signs in again silently with the stored e-mail and password.
        User before = signInDirectly("pw");
        mManager.extendSession(true, false, true, Language.en);
        // A renewed session is recognised by a different User instance from the one returned by
        // the earlier sign-in.
        User renewed = waitFor(() -> mManager.getSignedInUser() != before ? mManager.getSignedInUser() : null);
        assertNotNull("the session was not renewed", renewed);
        assertEquals(4711, renewed.getId());
        Map<String, String> form = lastForm(SIGN_IN);
        assertEquals("anna@example.org", form.get("email"));
        assertEquals("pw", form.get("password"));
        // The silent sign-in reuses the stored e-mail and password and sends interactive=0.
        assertEquals("0", form.get("interactive"));

        // The server rejects the silent sign in (account locked, 1005): signed out, and as the app
        // is in the background the user is told by a notification.
        mReplies.put(SIGN_IN, "<response status=\"ERROR\" err_code=\"1005\" user_message=\"Locked\"/>");
        mManager.extendSession(true, false, true, Language.en);
        assertNotNull("still signed in", waitFor(() -> mManager.getSignedInUser() == null ? Boolean.TRUE : null));
        assertNull(storedUser());
        NotificationManager notifications = (NotificationManager) managerContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until a notification with this id has been posted through the manager's own
        // context.
        assertNotNull(waitFor(() -> shadowOf(notifications).getNotification(1000000000)));
    }

    @Test
    public void sessionCheckAfterTheHoldoffRenewsAnExpiredSessionOnce() throws Exception {
        // The config reply sets a 60-second holdoff. The sticky event is removed first, so waitFor
        // can only see the event from this refresh.
        mReplies.put("/api/config", "<response status=\"OK\" err_code=\"0\"><config session_check_holdoff_time=\"60\"/></response>");
        EventBus.getDefault().removeStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class);
        ServerConfig.refresh();
        assertNotNull(waitFor(() -> EventBus.getDefault().getStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class)));
        assertEquals(60, AppState.getInstance().getServerConfig().getSessionCheckHoldoffSeconds());

        // Offline or signed out: no check at all.
        mReplies.put(CHECK_SESSION, "<response status=\"ERROR\" err_code=\"1001\"/>");
        // The first call is made while signed out, and the second with its last argument false.
        // Neither may send a check_session request.
        mManager.extendSession(false, true, true, Language.en);
        User before = signInDirectly("pw");
        mManager.extendSession(false, true, false, Language.en);
        assertEquals(0, requestsTo(CHECK_SESSION));

        // The server reports the session expired: the app signs in again silently.
        int signIns = requestsTo(SIGN_IN);
        mManager.extendSession(false, true, true, Language.en);
        assertEquals(1, requestsTo(CHECK_SESSION));
        // The 1001 reply to the session check leads to exactly one more sign_in request, sent
        // silently.
        assertNotNull("the session was not renewed", waitFor(() -> mManager.getSignedInUser() != before ? Boolean.TRUE : null));
        assertEquals(signIns + 1, requestsTo(SIGN_IN));
        assertEquals("0", lastForm(SIGN_IN).get("interactive"));

        // Within the holdoff the session is not checked again.
        mManager.extendSession(false, true, true, Language.en);
        assertEquals(1, requestsTo(CHECK_SESSION));
        assertEquals(4711, mManager.getSignedInUserId());
    }

    @Test
    public void aSignInAfterClearingTheAccountDataOutlivesTheProcess() throws Exception {
        // Clearing the account data (developer options) also wipes the stored key; a user who signs
        // in afterwards must still come back from storage on the next start.
        signInDirectly("pw");
        // Clears the account data; the user must be gone immediately. The next sign-in must still
        // be written so a restarted manager finds it.
        mManager.clearData();
        assertNull(mManager.getSignedInUser());
        signInDirectly("pw");
        User stored = storedUser();
        assertNotNull("the user signed in after clearing the data was lost", stored);
        assertEquals(4711, stored.getId());
    }
}
