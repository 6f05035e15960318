package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import com.garsavex.activities.MainActivity;
import com.garsavex.activities.fragments.ContainerDialogFragment;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.StorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app as a device would: the real AppState, then the launcher Main, whose first start
 * shows the introduction slide and whose startup task, against the API server's stand-in, opens
 * MainActivity. Writes a screenshot of each screen it passes to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    /**
     * The system property screenshots.dir overrides the default folder.
     */
    static final File SCREENSHOTS = new File(System.getProperty("screenshots.dir", "target/screenshots"));

    private server.ApiServer mServer;
    private final ByteArrayOutputStream mServerOutput = new ByteArrayOutputStream();

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void launcherGoesFromSplashToMainActivity() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppState);
        // The device has 1 GiB free where the database lives (Robolectric reports none by default).
        ShadowStatFs.registerStats(StorageManager.getInstance().getDatabaseDir(), 262144, 262144, 262144);
        // -Dapi.server=http://127.0.0.1:PORT points the app at a server on this machine (the README's
        // server command), through the server override of the developer options; without it the
        // start runs against a stand-in of its own.
        String server = System.getProperty("api.server");
        // With api.server set, mServer stays null: tearDown stops nothing, and the request-log
        // checks below are skipped.
        if (server == null) {
            mServer = startServer(new PrintStream(mServerOutput, true));
            server = mServer.baseUrl();
        }
        // This is set before Main is built, so the requests of the start go to this server.
        ApiManager.getInstance().setApiRequestServerUrl(new URL(server));

        ActivityController<Main> splash = Robolectric.buildActivity(Main.class).setup();
        screenshot(splash.get(), "1-splash");

        // The first start shows the introduction slide (the splash fades after 3 s); its action goes
        // on to the guides page.
        idle(4_000);
        ViewPager intro = (ViewPager) splash.get().findViewById(R.id.Main_IntroductionSlidePager);
        assertEquals(View.VISIBLE, intro.getVisibility());
        screenshot(splash.get(), "2-introduction");
        intro.findViewById(R.id.action_choose_a_destination).performClick();

        // This returns null after 30 s of wall-clock time without a start, hence the
        // assertNotNull.
        Intent next = waitForStartedActivity(splash.get(), 30_000);
        assertNotNull("Main opened no activity", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle(2_000);
        ViewPager pages = (ViewPager) main.get().findViewById(R.id.pager);
        // MainActivity must open on pager index 1.
        assertEquals("guides page", 1, pages.getCurrentItem());
        screenshot(main.get(), "3-guides");

        DrawerLayout drawer = (DrawerLayout) main.get().findViewById(R.id.drawer_layout);
        // Without animation the drawer is open at once; the idle lets it lay out before the
        // screenshot.
        drawer.openDrawer(Gravity.START, false);
        idle(1_000);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        screenshot(main.get(), "4-navigation-drawer");

        if (mServer != null) {
            // The server log exists only for the server this test started. (?s) lets .* span
            // lines, and \S* allows a query string after the path.
            String log = mServerOutput.toString("UTF-8");
            for (String path : new String[] {"/api/devices/register", "/api/config", "/api/guides/list"}) {
                assertTrue(path + " not requested:\n" + log, log.matches("(?s).*" + path + "\\S* -> 200 OK.*"));
            }
        }

        // A later start skips the introduction, and shows the page that the server's startup
        // notification carries (queued on the server as a person testing does).
        main.pause().stop().destroy();
        splash.pause().stop().destroy();
        // With doOutput set, HttpURLConnection sends a POST. getResponseCode sends the body and
        // waits for the answer.
        java.net.HttpURLConnection notice = (java.net.HttpURLConnection) new URL(server + "/admin/startup_notification").openConnection();
        notice.setDoOutput(true);
        notice.getOutputStream().write(("page=" + server + "/en/api/about").getBytes("UTF-8"));
        assertEquals(200, notice.getResponseCode());
        ActivityController<Main> again = Robolectric.buildActivity(Main.class).setup();
        Intent second = waitForStartedActivity(again.get(), 30_000);
        assertNotNull("the second start opened no activity", second);
        // The first start recorded the introduction as shown, so this start hides it.
        assertEquals(View.GONE, again.get().findViewById(R.id.Main_IntroductionSlidePager).getVisibility());
        // The page shows in the notification dialog over the home screen.
        ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class, second).setup();
        ContainerDialogFragment dialog = null;
        // Polls for up to 30 s. A dialog counts only once its nested fragment exists, since that
        // holds the WebView.
        for (long end = System.currentTimeMillis() + 30_000; dialog == null && System.currentTimeMillis() < end; ) {
            idle(100);
            for (Fragment fragment : later.get().getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ContainerDialogFragment && ((ContainerDialogFragment) fragment).getNestedFragment() != null) {
                    dialog = (ContainerDialogFragment) fragment;
                }
            }
        }
        assertNotNull("the startup notification showed no page:\n" + mServerOutput, dialog);
        WebView page = (WebView) dialog.getNestedFragment().getView().findViewById(R.id.webview_notification_webview);
        assertEquals(server + "/en/api/about", shadowOf(page).getLastLoadedUrl());
    }

    /** The API server's stand-in on a free port of 127.0.0.1, its output kept by the test. */
    public static server.ApiServer startServer(PrintStream out) throws Exception {
        // Port 0 takes a free port. A new data folder for each call (nanoTime) keeps one run's
        // server data out of the next.
        server.ApiServer apiServer = new server.ApiServer(0, new File("stubs/server"), new File("target/server-" + System.nanoTime()), out);
        apiServer.start();
        return apiServer;
    }

    /** Runs the main looper, letting background tasks work, until the activity starts another. */
    public static Intent waitForStartedActivity(Activity activity, long timeoutMillis) throws InterruptedException {
        // Each turn advances the main looper by 100 ms, then sleeps 20 ms of real time so
        // background threads can work. Returns null on timeout.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    public static void idle(long millis) throws InterruptedException {
        // Works in 100 ms steps, rounded up: idle(150) runs two steps, 200 ms of looper time, and
        // idle(0) runs none. Each step also sleeps 10 ms of real time.
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper until the app's background tasks (and the requests they wait for) have
     * ended and what they posted to the main thread has run, at most 30 s: a post still queued when
     * a test ends is dropped with the looper, and the event bus then delivers no main-thread event
     * in that JVM again.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            // Busy is sampled before the looper pass and checked again after it. It returns only
            // when the pool was idle on both sides, so nothing a just-ended task posted is left.
            // After 30 s it returns without failing.
            boolean busy = tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            idle(100);
            if (!busy && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()) {
                return;
            }
        }
    }

    static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        // At least 1 × 1 px, because Bitmap.createBitmap rejects a zero width or height, as on an
        // unlaid-out view.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENSHOTS.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(SCREENSHOTS, name + ".png"))) {
            // PNG is lossless; the quality argument is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
