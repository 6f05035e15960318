/*
 * Static helpers for the job tests, built on AppStartTest's server, idle and activity-wait
 * methods. serve has to run first: it starts the server, fakes free storage and points ApiManager
 * at the server, so that later guide and API calls reach it. From there a test can bring the app
 * up to its home screen with the preview guide downloaded, and then move through screens by
 * tapping, the way the app would start them. Other helpers wait for grid items, read the texts a
 * screen shows and draw it to a file. Robolectric runs started services only when asked, so queued
 * DownloadManagerService starts are fed to one service controller by hand.
 */
package com.garsavex;

import static com.garsavex.AppStartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.api.ApiManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageManager;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.services.download.DownloadService;
import com.garsavex.services.download.Mode;
import com.garsavex.sscdisplay.SscDisplayItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import server.ApiServer;

/** What the job tests share: the stand-in the app talks to, the guide's download, started screens and services, their texts and screenshots. */
public final class JobTests {

    private JobTests() {
    }

    /** Starts the stand-in, gives the device 1 GiB free for the database and the guides, and points the app at the stand-in. */
    public static ApiServer serve(PrintStream out) throws Exception {
        ApiServer server = AppStartTest.startServer(out);
        // ShadowStatFs reports 4096-byte blocks, so 262144 total, free and available blocks give
        // 262144 × 4096 = 1 GiB for each directory.
        ShadowStatFs.registerStats(StorageManager.getInstance().getDatabaseDir(), 262144, 262144, 262144);
        ShadowStatFs.registerStats(StorageManager.getInstance().getFilesDir(), 262144, 262144, 262144);
        // API requests made after this call go to the server's base URL.
        ApiManager.getInstance().setApiRequestServerUrl(new URL(server.baseUrl()));
        return server;
    }

    /** Takes the free preview of the listed guide 7035 and downloads it through the app's DownloadService until it is imported. */
    public static void downloadPreview() throws Exception {
        TransientGuide guide = GuideManager.getInstance().getCachedServerListedGuide(7035, Language.en);
        // The test fails here, before any download starts, if acquiring the preview returns null.
        assertNotNull(GuideManager.getInstance().acquireGuide(guide, null, false, null, null, 0, 0));
        // The service is built, created and bound by calling onBind directly rather than being
        // started through the system, so the test drives it itself.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        final List<Integer> done = new ArrayList<>();
        DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service.onBind(new Intent());
        // Each progress message's what code is recorded; the loop below waits up to 30 s for code
        // 6, polling every 100 ms, and the assertion lists every code seen if 6 never arrives.
        binder.setProgressReceiver(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done.add(msg.what);
            }
        });
        binder.startDownloadAndImport(guide, Mode.download);
        for (long end = System.currentTimeMillis() + 30_000; !done.contains(6) && System.currentTimeMillis() < end; ) {
            idle(100);
        }
        assertTrue("download did not finish " + done, done.contains(6));
    }

    /** Starts the app as a device does (introduction seen), takes the free preview, downloads the guide and opens the home screen. */
    public static Activity startWithPreview() throws Exception {
        // Set before the splash is built, so the start does not stop at the introduction.
        DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
        Activity splash = Robolectric.buildActivity(Main.class).setup().get();
        // The splash's next activity is only captured as an intent here and started at the end,
        // after the download, so the home screen is built with the guide present.
        Intent mainIntent = AppStartTest.waitForStartedActivity(splash, 30_000);
        downloadPreview();
        idle(1_000);
        return start(mainIntent, 1_500);
    }

    /** The action button of the welcome page's guide header, or null while it is not shown. */
    public static View welcomeAction(Activity main) {
        RecyclerView welcome = (RecyclerView) main.findViewById(R.id.WelcomeFragment_GridView);
        View action = null;
        // Stops at the first child that holds the button; only attached children are searched, so
        // null also results while the header is scrolled off screen.
        for (int i = 0; i < welcome.getChildCount() && action == null; i++) {
            action = welcome.getChildAt(i).findViewById(R.id.WelcomeHeader_ActionButton);
        }
        return action;
    }

    /**
     * Robolectric records the services the app starts and runs none: runs the download tasks that
     * reach DownloadManagerService for millis, on tasks (made at the first one), and returns it.
     */
    public static ServiceController<DownloadManagerService> runStartedServices(ServiceController<DownloadManagerService> tasks, long millis) throws Exception {
        // Start ids count 1, 2, 3 within one call only, so each call starts again from 1.
        int id = 0;
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // Each call removes one intent from the recorded queue, so intents for other services
            // are dropped and not kept for later.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && DownloadManagerService.class.getName().equals(intent.getComponent().getClassName())) {
                // The controller is built from the first matching intent and then reused, as is
                // one passed in, so every command reaches the same service instance.
                if (tasks == null) {
                    tasks = Robolectric.buildService(DownloadManagerService.class, intent).create();
                }
                tasks.withIntent(intent).startCommand(0, ++id);
            } else if (intent == null) {
                // The loop waits only when the queue is empty; queued intents are taken back to
                // back.
                idle(200);
            }
        }
        return tasks;
    }

    /**
     * The items of the screen's chapter grid. The grid lists them once its background load ends,
     * which under load takes longer than an idle's few real milliseconds: this waits up to 15 s.
     */
    public static List<SscDisplayItem> gridItems(Activity activity) throws Exception {
        // If no item shows up within 15 s, the adapter's list is still returned, which may then be
        // empty or null.
        gridPosition(activity, null);
        return ((SscGridAdapter) ((RecyclerView) activity.findViewById(R.id.SscGridFragment_RecyclerView)).getAdapter()).getDataSource();
    }

    /** The position of the item with this title (of any item for null) in the screen's chapter grid, waited for as by gridItems, or -1. */
    public static int gridPosition(Activity activity, String title) throws Exception {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.SscGridFragment_RecyclerView);
        // The update step runs idle(200) after each pass that finds nothing, so the list is read
        // again roughly every 200 ms of idling.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; idle(200)) {
            List<SscDisplayItem> items = ((SscGridAdapter) grid.getAdapter()).getDataSource();
            for (int i = 0; items != null && i < items.size(); i++) {
                // Titles must match exactly and the first match wins; a null title gives position
                // 0 as soon as the list is non-empty.
                if (title == null || title.equals(items.get(i).getTitle())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Taps view and starts the activity it opens, which must be expected. */
    public static Activity tapTo(Activity from, View view, Class<? extends Activity> expected) throws Exception {
        // Empties the queue of activities started earlier; otherwise the wait below could return
        // an older start instead of the one this tap makes.
        while (shadowOf(from).getNextStartedActivity() != null) {
            // drop what was started before
        }
        view.performClick();
        Intent intent = AppStartTest.waitForStartedActivity(from, 10_000);
        assertNotNull(expected.getSimpleName() + " not started", intent);
        // Full class names are compared, so an activity of a subclass of expected does not pass.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(intent, 1_500);
    }

    /** Builds the activity an intent names, as the system would start it, and lets it settle until its background tasks end. */
    public static Activity start(Intent intent, long idleMillis) throws Exception {
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible, as a system start
        // would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle(idleMillis);
        AppStartTest.settle();
        return controller.get();
    }

    /** The texts of the shown text views below root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // isShown is false when the view or any of its ancestors is hidden, so a hidden subtree
        // adds no text even though its children are still visited.
        if (root instanceof TextView && root.isShown()) {
            texts.add(((TextView) root).getText().toString());
        }
        // Depth-first in child index order, with a view's own text added before its children's.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }

    /** Draws root into dir/name.png. */
    public static void draw(View root, File dir, String name) throws Exception {
        // A view with zero width or height is drawn into a 1 by 1 bitmap, because createBitmap
        // rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The result of mkdirs is ignored; if the directory cannot be made, the FileOutputStream
        // constructor throws FileNotFoundException.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
