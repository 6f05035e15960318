/*
 * Drives the app through Robolectric against the local API server that JobTests.serve starts,
 * tapping real views and building each activity that a tap starts. A stack of ActivityControllers
 * models the back stack. start pauses and stops the top activity and then pushes the new one, and
 * back pops and destroys the top and restarts the one below. next taps a view, waits for the
 * started intent and hands it to start. Everything the server prints is captured in mOutput, which
 * assertions search for the requests and actions the app caused, and each step is drawn as a
 * screenshot under SHOTS.
 */
package com.garsavex.guide;

import static com.garsavex.AppStartTest.idle;
import static com.garsavex.AppStartTest.waitForStartedActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.garsavex.*;
import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.guide.*;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.Language;
import com.garsavex.services.download.DownloadService;

import java.io.*;
import java.net.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import server.ApiServer;

/**
 * From the home screen a user gets the Lindmark guide (its free preview) onto the device,
 * updates it to the newer version the server publishes, and the guide is removed again; against
 * the server's stand-in, through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GuideJobTest {

    private static final File SHOTS = new File("target/screenshots-guide");
    /**
     * JUnit makes a new instance per test, so this log starts empty for each test; stopServer
     * prints it afterwards.
     */
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    /**
     * Activities built by start, newest on top; only the top one is left resumed.
     */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private ApiServer mServer;
    /**
     * Controller returned by JobTests.runStartedServices; each call passes the previous controller
     * back in and keeps the result.
     */
    private org.robolectric.android.controller.ServiceController<DownloadManagerService> mTasks;

    @Before
    public void startServer() throws Exception {
        // autoFlush makes each println reach the buffer at once, so log searches see it straight
        // away.
        mServer = JobTests.serve(new PrintStream(mOutput, true, "UTF-8"));
        // Robolectric binds a service only to a binder it was handed: the app's own DownloadService.
        Application app = RuntimeEnvironment.getApplication();
        // The service has to be created before onBind can hand out the binder that bindService
        // calls for DownloadService then receive.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(new Intent()));
    }

    @After
    public void stopServer() throws Exception {
        mServer.stop();
        // Prints the log after stopping, so a failed run shows what the app requested.
        System.out.println(mOutput.toString("UTF-8"));
    }

    @Test
    public void guideIsDownloadedFromItsCardUpdatedAndRemoved() throws Exception {
        // The introduction was passed at an earlier start.
        DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
        Activity home = startApp();
        ViewPager pages = (ViewPager) home.findViewById(R.id.pager);
        shot(home, "01-welcome-before");
        assertNotNull("welcome offers the download", byText(home, "Download"));
        // Page 1 of the home pager is the guides grid; false skips the scroll animation.
        pages.setCurrentItem(1, false);
        idle(1_000);
        shot(home, "02-guides-before");
        // The grid keeps the list's order; the search below sorts by name instead.
        assertEquals(Arrays.asList("Lindmark", "Ostvale", "Brennick", "Veldoria"), cardTitles(home));
        // Each listed guide's card has its cover.
        RecyclerView guides = (RecyclerView) home.findViewById(R.id.GuideGridFragment_RecyclerView);
        // Scrolling to the last card makes the RecyclerView bind every card, so each one requests
        // its cover. The loop then checks the log for a 200 answer for each guide id from 7035 to
        // 7038.
        guides.scrollToPosition(guides.getAdapter().getItemCount() - 1);
        idle(1_000);
        for (int guide = 7035; guide <= 7038; guide++) {
            // (?s) lets .* run across the log's newlines.
            assertTrue(guide + " has no cover", mOutput.toString("UTF-8").matches("(?s).*GET /api/images/location/" + guide + "/\\S* -> 200.*"));
        }
        guides.scrollToPosition(0);
        idle(1_000);

        // Guide search: a typed query keeps the guides it names, an empty one keeps all.
        Activity search = next(home, home.findViewById(R.id.action_search), "guide.SearchGuidesActivity");
        // find searches depth-first, so this is the first EditText in the search screen, its query
        // field.
        EditText query = (EditText) find(search.getWindow().getDecorView(), v -> v instanceof EditText);
        query.setText("ostv");
        idle(2_000);
        shot(search, "02b-search");
        assertEquals(Arrays.asList("Ostvale"), cardTitles(search));
        query.setText("");
        idle(2_000);
        assertEquals("by name", Arrays.asList("Brennick", "Lindmark", "Ostvale", "Veldoria"), cardTitles(search));
        back();

        // The premium guide's card opens the purchase screen; its free preview is downloaded.
        Activity purchase = next(home, home.findViewById(R.id.GuideGridItem_PrimaryTapDetector), "PurchaseActivity");
        shot(purchase, "03-purchase");
        Activity guideStart = next(purchase, purchase.findViewById(R.id.free_preview), "GuideStartActivity");
        shot(guideStart, "04-guide-start");
        // These server log lines show the preview sale, the guide being sent and the details
        // request. The assert after them checks that no details request asked for id 0.
        assertLogged("sale 1 recorded: preview of guide 7035");
        assertLogged("guide 7035 sent (download");
        assertLogged("GET /en/api/locations/details/7035?");
        assertFalse("no place 0", mOutput.toString("UTF-8").contains("/locations/details/0?"));
        assertEquals("Lindmark City Guide", importedName());
        assertFalse("a preview is no purchase", GuideManager.getInstance().getCurrentGuideList().isPurchased(7035, 0));
        // Two backs close the guide start and purchase screens and resume the home screen.
        back();
        back();
        pages.setCurrentItem(0, false);
        idle(1_000);
        shot(home, "05-welcome-after");
        assertNotNull("welcome opens the downloaded guide", byText(home, "Open"));
        // opacity multiplies the alpha of the view and all its ancestors, so 1 means no faded
        // container hides the name; a delta of 0 demands exactly 1.
        assertEquals("the guide's name is drawn", 1f, opacity(byText(home, "Lindmark")), 0f);
        assertTrue("on screen", byText(home, "Lindmark").getGlobalVisibleRect(new Rect()));
        assertNotNull("cover", ((ImageView) home.findViewById(R.id.WelcomeFragment_GuideCover)).getDrawable());
        // The guide highlights, the guide's top places: a tap opens that place.
        View highlight = byText(home, "Three Bridges");
        // Walks up from the title to the nearest ancestor that contains a primary_tap_detector,
        // which is the card holding that title.
        while (highlight.findViewById(R.id.primary_tap_detector) == null) {
            highlight = (View) highlight.getParent();
        }
        Activity place = next(home, highlight.findViewById(R.id.primary_tap_detector), "placedetail.PlaceDetailActivity");
        shot(place, "05b-highlight-place");
        assertEquals("Three Bridges", place.getTitle().toString());
        back();
        pages.setCurrentItem(1, false);
        idle(1_000);
        shot(home, "06-guides-after");
        assertEquals(Arrays.asList("Lindmark", "Ostvale", "Brennick", "Veldoria"), cardTitles(home));
        assertTrue(GuideManager.getInstance().getCurrentGuideList().isDownloaded(7035, Language.en));

        // The server publishes a newer version while the app runs; the next start shows it pending.
        HttpURLConnection publish = (HttpURLConnection) new URL(mServer.baseUrl() + "/admin/publish_update/7035").openConnection();
        publish.setRequestMethod("POST");
        assertEquals(200, publish.getResponseCode());
        // Every screen is closed, so the app starts again from Main and loads the list anew.
        while (!mStack.isEmpty()) {
            back();
        }
        home = startApp();
        guideStart = next(home, byText(home, "Open"), "GuideStartActivity");
        shot(guideStart, "07-update-pending");
        Activity download = next(guideStart, guideStart.findViewById(R.id.pending_update_indicator_container), "GuideDownloadActivity");
        shot(download, "08-guide-download");
        download.findViewById(R.id.GuideDownloadFragment_Button_Update).performClick();
        // Runs the services that the update button started until they finish or 15 s pass, keeping
        // the controller for the later call.
        mTasks = JobTests.runStartedServices(mTasks, 15_000);
        shot(download, "09-updated");
        // The result dialog shows its text in the standard message view.
        View message = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.message);
        assertEquals("The guide has been downloaded.", ((TextView) message).getText().toString());
        assertLogged("guide 7035 sent (update");
        // The stored name changes with the update, which shows the database took the new version.
        assertEquals("Lindmark City Guide 2027", importedName());
        assertNotNull(GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(7035).getLastDownloadedFacilities());

        // Removal: the download screen's delete button, confirmed.
        download.findViewById(R.id.GuideDownloadFragment_Button_Delete).performClick();
        idle(500);
        // button1 is the dialog's positive button, which confirms the removal.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        mTasks = JobTests.runStartedServices(mTasks, 5_000);
        assertNull(importedName());
        assertFalse(GuideManager.getInstance().getCurrentGuideList().isDownloaded(7035, Language.en));
        // The removal returns to the home screen; the guide's screens above it go.
        assertEquals(MainActivity.class.getName(), waitForStartedActivity(download, 10_000).getComponent().getClassName());
        while (mStack.size() > 1) {
            mStack.pop().pause().stop().destroy();
        }
        mStack.peek().restart().resume();
        idle(1_000);
        pages = (ViewPager) home.findViewById(R.id.pager);
        pages.setCurrentItem(0, false);
        idle(1_000);
        shot(home, "10-welcome-removed");
        assertNotNull("welcome offers the download again", byText(home, "Download"));
    }

    /** The welcome page's blog banner shows the stand-in's feed; a tap opens the post it shows. */
    @Test
    public void welcomeBlogBannerOpensItsPost() throws Exception {
        DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
        Activity home = startApp();
        // The home screen fetched the feed from the server during startup.
        assertLogged("GET /blog/rss.xml -> 200");
        // The banner switches posts every 5 s; the user swipes back to the newest.
        ((ViewPager) home.findViewById(R.id.WelcomeFragment_NewsContainer)).setCurrentItem(0, false);
        idle(500);
        shot(home, "11-welcome-blog-banner");
        View title = byText(home, "Brennick's thermal baths");
        assertTrue("on screen", title.getGlobalVisibleRect(new Rect()));
        assertNotNull(byText(home, "The old spa town's baths, its vineyards and where to stay."));
        // getNextStartedActivity removes one recorded intent per call, so this loop empties the
        // queue and the read after the tap sees only what the tap started.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drop earlier ones
        }
        ((View) title.getParent()).performClick();
        Intent post = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, post.getAction());
        // The post's link is built on the server's base URL taken from the feed.
        assertEquals(mServer.baseUrl() + "/en/blog/posts/4", post.getDataString());
    }

    private Activity startApp() throws Exception {
        // Starts Main as a launcher would and waits up to 30 s for the home intent. The 4 s idle
        // lets the home screen load its data before tests read its views.
        Activity splash = Robolectric.buildActivity(Main.class).setup().get();
        Intent main = waitForStartedActivity(splash, 30_000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Activity home = start(main);
        idle(4_000);
        return home;
    }

    /** Taps a view and builds the activity that the tap (and the work it starts) opens. */
    private Activity next(Activity from, View tap, String expected) throws Exception {
        while (shadowOf(from).getNextStartedActivity() != null) {
            // started activities are recorded app-wide: drop earlier ones
        }
        tap.performClick();
        // Waits up to 20 s because the tap may first run work, such as a download, before starting
        // the activity. expected is compared with the activities package prefix added.
        Intent intent = waitForStartedActivity(from, 20_000);
        assertNotNull(expected + " not started", intent);
        assertEquals("com.garsavex.activities." + expected, intent.getComponent().getClassName());
        idle(1_000);
        return start(intent);
    }

    /** The activity below pauses and stops, as on a device. */
    private Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component, so any screen the app names can be built.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!mStack.isEmpty()) {
            // Only paused and stopped, not destroyed, so back can restart it later.
            mStack.peek().pause().stop();
        }
        mStack.push(Robolectric.buildActivity(type, intent).setup());
        idle(2_000);
        AppStartTest.settle();
        return mStack.peek().get();
    }

    /** The back key: the activity on top goes, the one below comes back. */
    private void back() throws Exception {
        // pop throws NoSuchElementException on an empty stack, so calls must match earlier starts.
        mStack.pop().pause().stop().destroy();
        if (!mStack.isEmpty()) {
            mStack.peek().restart().resume();
        }
        idle(1_000);
    }

    private void assertLogged(String line) throws Exception {
        assertTrue(line + " not in the server log", mOutput.toString("UTF-8").contains(line));
    }

    private static String importedName() throws Exception {
        // Reads the English guide 7035 from the database; this gives null once the guide is
        // removed.
        com.garsavex.models.Guide guide = DBHelperFactory.getHelper().getGuideDao().getGuide(7035, 0, Language.en);
        return guide == null ? null : guide.getName();
    }

    /** The guide cards' titles on the guides page, in the adapter's order. */
    private static List<String> cardTitles(Activity home) {
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.GuideGridFragment_RecyclerView);
        List<String> titles = new ArrayList<>();
        for (GuideGridCardModel card : ((GuideGridCardModelAdapter) grid.getAdapter()).getDataSource()) {
            // Cards without a guide data model add no title.
            if (card.getGuideDataModel() != null) {
                titles.add(card.getGuideDataModel().getName());
            }
        }
        return titles;
    }

    private static View byText(Activity activity, String text) {
        // Views that are not shown, because they or an ancestor are not visible, never match.
        return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    private static float opacity(View view) {
        // Recursion multiplies alpha up to the root, and a null view counts as fully transparent.
        return view == null ? 0f : view.getAlpha() * (view.getParent() instanceof View ? opacity((View) view.getParent()) : 1f);
    }

    private static View find(View view, java.util.function.Predicate<View> match) {
        // Depth-first: when the view itself matches, the loop never runs and the view is returned.
        // Otherwise children are searched in order, and the first match wins.
        for (int i = 0; !match.test(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return match.test(view) ? view : null;
    }

    private static void shot(Activity activity, String name) throws Exception {
        // getRootView draws the whole window, including anything above the content view.
        JobTests.draw(activity.getWindow().getDecorView().getRootView(), SHOTS, name);
    }

    /** A query typed over the one the search was opened with stays when the search comes back. */
    @Test
    public void typedGuideQueryStaysWhenTheSearchComesBack() throws Exception {
        DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
        Activity home = startApp();
        // Opens the search directly with a preset query instead of tapping from the home screen.
        Activity search = start(SearchGuidesActivity.newIntent(home, "ostv"));
        assertEquals(Arrays.asList("Ostvale"), cardTitles(search));
        ((EditText) find(search.getWindow().getDecorView(), v -> v instanceof EditText)).setText("lind");
        idle(2_000);
        assertEquals(Arrays.asList("Lindmark"), cardTitles(search));
        // The user leaves the app and comes back to the search.
        mStack.peek().pause().stop().restart().resume();
        idle(2_000);
        assertEquals(Arrays.asList("Lindmark"), cardTitles(search));
    }
}
