/*
 * One long Robolectric test drives the app's drawer and the screens behind it against an ApiServer
 * opened per test, whose printed output collects in mLog and is read back by log() to check
 * requests. startApp goes through the splash Main into MainActivity, clickDrawer and tapDrawer
 * pick a NavigationItem from the drawer list, open builds the activity a started Intent names, and
 * settle waits until the AsyncTask pool has no work left. The steps share state and must run in
 * order. Notifications switched off in settings make the later push broadcast show nothing. The
 * developer screen and its options list are reused at the end for the server override.
 */
package com.garsavex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavex.AppStartTest;
import com.garsavex.DataController;
import com.garsavex.JobTests;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.developer.AbTestVariantSelectionActivity;
import com.garsavex.activities.developer.DeveloperOption;
import com.garsavex.activities.flights.FlightBookingActivity;
import com.garsavex.activities.flights.FlightBookingInfo;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.api.ApiManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.GetFlightBookingInfoRequest;
import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Callback;
import com.pkmmte.pkrss.PkRSS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Against the API server's stand-in: about us shows the server's about page (fetched
 * from the server's host and port); the blog drawer item opens the config's blog feed, which the
 * app's RSS loader reads; settings are kept and acted on (notifications off: a push shows
 * nothing); a user language switches the resources, and the next start loads the guide list in it;
 * developer options (enabled by their preference) show the server info, open the A/B test screen
 * and send a push notification whose GCM broadcast shows it; its tap opens the app, which asks
 * for the push's details and opens the web page they name; the install referrer
 * reaches the analytics receivers; the flights
 * screen loads the booking widget of the offer the server sends (no chapter of the app shows
 * flights: SscFragment.showFlights() is false); in the downloaded guide the add-to-trip tutorial
 * shows over the trip button of the place swiped to, once per guide; the server override applies
 * on back with a restart. The drawer's "Rate the app" asks in the app's rating dialog
 * (the server config's enhanced rating) and acts on each answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerJobTest {

    /**
     * Directory, relative to the working directory, for this test's screenshots.
     */
    private static final File SHOTS = new File("target/screenshots-drawer");

    /**
     * The Robolectric application serves as context for broadcasts, resources and system services.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Server output, read by log() as UTF-8 to find requests and the push notification line.
     */
    private final ByteArrayOutputStream mLog = new ByteArrayOutputStream();
    private server.ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // Autoflush makes each server line visible to log() as soon as it is printed.
        mServer = JobTests.serve(new PrintStream(mLog, true, "UTF-8"));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void drawerSettingsLanguageDeveloperOptionsPushAndFlightsAgainstTheStandIn() throws Exception {
        // startApp marks the introduction as shown, so the splash goes straight to MainActivity.
        MainActivity main = startApp();
        // The same preferences object is checked after each UI step below; later steps depend on
        // what earlier ones stored.
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();

        // blog: the server config's blog URL, read by the app's RSS loader
        Intent blog = clickDrawer(main, NavigationItem.GARSAVEX_BLOG);
        // clickDrawer returns the started intent without opening it; its data is the feed URL
        // built on the server's base URL.
        assertEquals(mServer.baseUrl() + "/en/blog/rss.xml", blog.getDataString());
        // rssTitles loads the feed itself through PkRSS instead of opening a screen.
        List<String> titles = rssTitles(blog.getDataString());
        assertTrue(titles.toString(), titles.contains("Five bridges of Lindmark"));

        // about us: the server's about page, from the API server's host and port
        Activity about = open(clickDrawer(main, NavigationItem.ABOUT_US));
        // (?s) lets "." cross line ends, so the request line is found anywhere in the log; \S*
        // allows a query string and "-> 200" requires success.
        assertTrue(log(), log().matches("(?s).*GET /en/api/about\\S* -> 200.*"));
        String aboutText = ((TextView) about.findViewById(R.id.content)).getText().toString();
        assertTrue(aboutText, aboutText.startsWith("About Garsavex") && aboutText.contains("Lindmark (Ostvale, Veldoria): 49 places"));
        // A hidden indicator shows the page finished loading before its text was read.
        assertEquals(View.GONE, about.findViewById(R.id.loading_indicator).getVisibility());
        JobTests.draw(about.getWindow().getDecorView(), SHOTS, "0-about-us");

        // rate the app: the server config's enhanced rating shows the app's own dialog (no never-ask
        // box) each time; each answer acts
        String[] answers = {"I like it", "Needs work", "Not now"};
        // Neutral must come first: negative and positive both store the app as rated, and the
        // neutral round asserts it is still not rated.
        for (int which : new int[] {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            tapDrawer(main, NavigationItem.RATE_THE_APP);
            // The drawer item shows its dialog without starting an activity, so the latest dialog
            // is this round's.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            List<String> texts = JobTests.texts(dialog.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Rate the app", "Do you enjoy this guide? Tell us what you think.")));
            assertTrue(texts.toString(), texts.containsAll(Arrays.asList(answers)));
            // isShown is false when the never-ask checkbox or one of its parents is not visible.
            assertFalse(dialog.findViewById(R.id.Dialog_Warning_CheckBox).isShown());
            JobTests.draw(dialog.getWindow().getDecorView(), SHOTS, "8-rate-the-app");
            // Clears earlier toasts so the toast read below belongs to this answer.
            ShadowToast.reset();
            dialog.getButton(which).performClick();
            AppStartTest.idle(4_000);
            // Taking the next started activity also removes it, so each round sees only what its
            // own answer started.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                // later: nothing opens, and the app is not taken as rated
                assertNull(started);
                assertFalse(preferences.getAppPromptAlreadyRated());
                // Skips the rated and started-activity checks that apply to the other two answers.
                continue;
            }
            assertTrue(preferences.getAppPromptAlreadyRated());
            assertNotNull(started);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // the store page, after the thank-you
                assertEquals("Thank you! Please rate the app in the store.", ShadowToast.getTextOfLatestToast());
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                // The store intent uses the market scheme with the free app's package id.
                assertEquals("market://details?id=com.garsavex.miniapp_7035_free", started.getDataString());
            } else {
                // a feedback mail
                assertEquals("Thank you! Please tell us what we can do better.", ShadowToast.getTextOfLatestToast());
                assertEquals(Intent.ACTION_SEND, started.getAction());
                // Only the first recipient of the feedback mail is checked.
                assertEquals("feedback@example.com", started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            }
        }

        // settings: notifications and tour recommendations off, kept for the next visit
        Activity settings = open(clickDrawer(main, NavigationItem.SETTINGS));
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.settings_fragment_list);
        // Row 0 toggles notifications and row 1 tour recommendations; each click flips the stored
        // value.
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        assertFalse(preferences.areNotificationsEnabled());
        assertFalse(preferences.areTourRecommendationsEnabled());
        AppStartTest.idle(500);
        JobTests.draw(settings.getWindow().getDecorView(), SHOTS, "1-settings");
        // A new settings screen reads the stored values, so unchecked toggles prove the choice was
        // kept.
        rows = (ViewGroup) open(clickDrawer(main, NavigationItem.SETTINGS)).findViewById(R.id.settings_fragment_list);
        assertFalse(((CompoundButton) rows.getChildAt(0).findViewById(R.id.SettingListItem_Toggle)).isChecked());
        assertFalse(((CompoundButton) rows.getChildAt(1).findViewById(R.id.SettingListItem_Toggle)).isChecked());

        // language: the user's choice changes the resources and reloads the guide list in it
        LanguageManager.getInstance().setUserPreferredLanguage(Language.de);
        // settle waits for the background reload that the language change starts.
        settle();
        assertEquals("de", mContext.getResources().getConfiguration().locale.getLanguage());
        // The guide list cached under id 7035 in German holds the guide in that language.
        assertEquals(Language.de, GuideManager.getInstance().getCachedServerListedGuide(7035, Language.de).getLanguage());
        // the next start asks the server for the guide list in German
        main = startApp();
        // The /de/ prefix shows the language in the request path.
        assertTrue(log(), log().matches("(?s).*GET /de/api/guides/list\\S* -> 200.*"));
        String keywords = GuideManager.getInstance().getCachedServerListedGuide(7035, Language.de).getKeywords();
        assertTrue(keywords, keywords.contains("Burgberg"));
        // Switched back to English so later texts compare against English strings.
        LanguageManager.getInstance().setUserPreferredLanguage(Language.en);
        settle();

        // developer options, enabled by their preference: server info from the stand-in
        preferences.setDeveloperOptionsEnabled(true);
        // The task runs the app's reaction to the changed preference; settle waits for it before
        // the drawer is used.
        new OnDeveloperOptionsStateChangedTask().execute();
        settle();
        Activity developer = open(clickDrawer(main, NavigationItem.DEVELOPER_OPTIONS));
        // Opening the developer screen requests the server info shown below.
        assertTrue(log(), log().contains("/api/developer/server_info"));
        ListView options = (ListView) developer.findViewById(R.id.DeveloperOptionsFragment_ListView);
        clickOption(options, DeveloperOption.SERVER_INFO);
        String info = dialogMessage();
        assertTrue(info, info.contains("API server stand-in (stubs/server)"));
        assertTrue(info, info.contains("URL: " + mServer.baseUrl()));
        JobTests.draw(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SHOTS, "2-server-info");
        // Dismissed so later getLatestDialog calls return the next dialog.
        ShadowDialog.getLatestDialog().dismiss();

        clickOption(options, DeveloperOption.AB_TESTING);
        // The A/B option starts an activity from the developer screen; the intent is taken and
        // opened separately.
        Intent ab = shadowOf(developer).getNextStartedActivity();
        assertEquals(AbTestVariantSelectionActivity.class.getName(), ab.getComponent().getClassName());
        // the config's A/B entry is in effect: the screen shows the stand-in's variant
        Activity abScreen = open(ab);
        JobTests.draw(abScreen.getWindow().getDecorView(), SHOTS, "2b-ab-testing");
        List<String> abTexts = JobTests.texts(abScreen.getWindow().getDecorView());
        // The variant "A" must directly follow the test's name in the screen's texts: name at
        // index 4 needs "A" at 5. With neither present, 0 differs from -1 and the check fails.
        assertEquals(abTexts.toString(), abTexts.indexOf("bannerVsNativeAds") + 1, abTexts.indexOf("A"));

        // send a push: the first server template, as the spinner lists it
        clickOption(options, DeveloperOption.SEND_PUSH_NOTIFICATION);
        AlertDialog send = (AlertDialog) ShadowDialog.getLatestDialog();
        // The spinner preselects the first template the server sends.
        assertEquals("Open Web Page", ((Spinner) send.findViewById(R.id.Dialog_Spinner1)).getSelectedItem());
        JobTests.draw(send.getWindow().getDecorView(), SHOTS, "3-send-push");
        send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The toast confirms the server accepted the send request.
        assertEquals("Developer Options Request succeeded!", ShadowToast.getTextOfLatestToast());
        // Group 1 is the notification id and group 2 its message, both taken from the server's log
        // line to build the broadcast below.
        Matcher sent = Pattern.compile("push notification (\\d+) \\(open_web_page\\) to device \\S+: (.*)").matcher(log());
        assertTrue(log(), sent.find());
        // Carries what a GCM delivery carries: the RECEIVE action, the app's package as category,
        // and the message and pn_id extras.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mContext.getPackageName())
                .putExtra("message", sent.group(2)).putExtra("pn_id", sent.group(1));

        // notifications are off: the broadcast shows nothing; on again (settings), it shows
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications were switched off in settings earlier, so this first broadcast must post
        // nothing.
        mContext.sendBroadcast(gcm);
        AppStartTest.idle(300);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        Activity settingsAgain = open(clickDrawer(main, NavigationItem.SETTINGS));
        ((ViewGroup) settingsAgain.findViewById(R.id.settings_fragment_list)).getChildAt(0).performClick();
        // Clicking row 0 once more flipped notifications back on.
        assertTrue(preferences.areNotificationsEnabled());
        mContext.sendBroadcast(gcm);
        AppStartTest.idle(300);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification shows the message text the server sent.
        assertEquals(sent.group(2), shadowOf(shown.get(0)).getContentText().toString());

        // the tap starts the app, whose home screen asks the server for the push's details and
        // opens the web page they name, once
        int id = Integer.parseInt(sent.group(1));
        // The id stays pending until the app handles the notification's tap.
        assertTrue(preferences.isPendingNotification(id));
        // The notification's PendingIntent holds an intent for the splash Main.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), tap.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(Main.class, tap).setup().get();
        Intent next = AppStartTest.waitForStartedActivity(splash, 30_000);
        // 0 is the default if the extra is missing, which fails against the real id.
        assertEquals(id, next.getIntExtra(MainActivity.KEY_PUSH_NOTIFICATION_ID, 0));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        // Handling the push in MainActivity clears its pending flag.
        assertFalse(preferences.isPendingNotification(id));
        assertTrue(log(), log().contains("/api/push_notifications/details?"));
        // The surrounding ampersands make the id a whole parameter value, so id 12 cannot match
        // 123.
        assertTrue(log(), log().contains("&push_notification_id=" + id + "&"));
        Intent page = shadowOf(opened).getNextStartedActivity();
        assertNotNull("the push opened nothing", page);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(mServer.baseUrl() + "/blog/posts/2?platform=android", page.getStringExtra("webview_url"));
        Activity web = open(page);
        // The web screen loads exactly the URL the push details named.
        assertEquals(page.getStringExtra("webview_url"), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        // install referrer: the store's broadcast reaches the served analytics receivers
        mContext.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(mContext.getPackageName())
                .putExtra("referrer", "utm_source=drawer&utm_medium=test"));
        AppStartTest.idle(300);
        // The referrer broadcast leads to the analytics campaign service being started with the
        // referrer string.
        Intent campaign = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.android.gms.analytics.CampaignTrackingService", campaign.getComponent().getClassName());
        assertEquals("utm_source=drawer&utm_medium=test", campaign.getStringExtra("referrer"));

        // flights: the offer the server sends for the guide, shown on the flights screen
        GetFlightBookingInfoRequest request = new GetFlightBookingInfoRequest(7035, null, "EUR", mContext, Language.en);
        FlightBookingInfo offer = NetworkManager.getInstance().execute(request).getFlightBookingInfo();
        assertNotNull(log(), offer);
        assertTrue(offer.getWidgetUrl(), offer.getWidgetUrl().startsWith(mServer.baseUrl() + "/flights/widget?from="));
        // No chapter of the app shows flights, so a chapter is built here with the flights core id
        // to open the screen with the offer.
        ServerSideChapter flights = new ServerSideChapter();
        flights.setLocationId(ServerSideChapter.CORE_CHAPTER_FLIGHTS);
        flights.setTitle("Flights");
        Activity screen = open(FlightBookingActivity.newIntent(flights, offer, mContext));
        assertEquals("Flights", screen.getTitle().toString());
        assertEquals(offer.getWidgetUrl(), shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
        JobTests.draw(screen.getWindow().getDecorView(), SHOTS, "4-flights");

        // openDownloadedGuide downloads the preview guide and opens its start screen with the
        // upgrade dialog closed.
        Activity start = openDownloadedGuide();
        // tutorials: the guide downloaded and opened, a place swiped to
        Activity place = tapItem(tapItem(start, "Sights"), "Lindmark Castle");
        ViewPager pager = (ViewPager) place.findViewById(R.id.PoiDetailActivity_FragmentPager);
        // the page the user swipes to has its data: the tutorial shows over its trip button
        pager.setCurrentItem(1, false);
        AppStartTest.idle(2_000);
        MaterialShowcaseView tutorial = showcase(place);
        assertNotNull("no tutorial", tutorial);
        ViewGroup box = (ViewGroup) tutorial.getChildAt(0);
        assertEquals(mContext.getString(R.string.tutorial_message_add_to_trip), ((TextView) box.getChildAt(0)).getText().toString());
        // Reads the trip button from the fragment of page 1, the page the tutorial points at.
        View trip = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView().findViewById(R.id.PoiDetailFragment_ButtonTrip);
        int[] at = new int[2];
        trip.getLocationInWindow(at);
        // centre is the button's vertical middle in window coordinates; radius is the small
        // thumbnail size taken as the highlight's radius.
        float centre = at[1] + trip.getHeight() / 2f, radius = mContext.getResources().getDimensionPixelSize(R.dimen.square_size_list_item_thumbnail_small);
        // The text box lies just below the highlight (top near centre + radius) or just above it
        // (bottom near centre - radius), within 2 px; with centre 400 and radius 48, top near 448
        // or bottom near 352.
        assertTrue(box.getY() + " vs " + centre, Math.abs(box.getY() - centre - radius) < 2 || Math.abs(box.getY() + box.getHeight() - centre + radius) < 2);
        // The trip button lies fully within the window's width.
        assertTrue(at[0] + " " + trip.getWidth(), at[0] >= 0 && at[0] + trip.getWidth() <= place.getWindow().getDecorView().getWidth());
        JobTests.draw(place.getWindow().getDecorView(), SHOTS, "7-tutorial");
        // The box's second child closes the tutorial, so no showcase remains.
        box.getChildAt(1).performClick();
        assertNull(showcase(place));
        // once per guide: the next page does not show it again
        pager.setCurrentItem(2, false);
        AppStartTest.idle(2_000);
        assertNull(showcase(place));
        // One display is counted for the guide, under the tutorial's key.
        assertEquals(1, DataController.getInstance().getUserSharedPreferences().getTutorialDisplayCount("ADD_TO_TRIP_ON_PLACE_DETAIL_OPEN"));

        // server override: the developer options' server list, in force after the restart on back
        clickOption(options, DeveloperOption.API_REQUEST_SERVER);
        AlertDialog override = (AlertDialog) ShadowDialog.getLatestDialog();
        JobTests.draw(override.getWindow().getDecorView(), SHOTS, "5-server-override");
        override.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStartTest.idle(300);
        // After the positive button, ApiManager reports the chosen server as its request URL.
        assertEquals("http://127.0.0.1:8080", ApiManager.getInstance().getApiRequestServerUrl().toString());
        // Back on the developer screen after the server change starts MainActivity with
        // CLEAR_TASK, a restart under the new server.
        developer.onBackPressed();
        Intent restart = shadowOf(developer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private static MaterialShowcaseView showcase(Activity activity) {
        // The showcase is attached as a direct child of the decor view, so only those children are
        // searched; null when none is shown.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) return (MaterialShowcaseView) decor.getChildAt(i);
        }
        return null;
    }

    /** Starts the app, downloads the guide through DownloadService as GuideDownloadTest does and opens it from the welcome page. */
    private Activity openDownloadedGuide() throws Exception {
        // Skips the app introduction so the splash starts MainActivity directly.
        DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
        Activity splash = Robolectric.buildActivity(Main.class).setup().get();
        Intent mainIntent = AppStartTest.waitForStartedActivity(splash, 30_000);
        // The guide is downloaded after the splash and before MainActivity is built, so its
        // welcome card offers the guide.
        JobTests.downloadPreview();
        Activity main = open(mainIntent);
        View action = JobTests.welcomeAction(main);
        // Each call removes one started intent; the loop empties the queue so the wait below sees
        // only what the card's tap starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop what was started before
        }
        action.performClick();
        Activity start = open(AppStartTest.waitForStartedActivity(main, 10_000));
        DialogFragment upgrade = (DialogFragment) ((FragmentActivity) start).getSupportFragmentManager().findFragmentByTag("ContainerDialogFragment");
        // The upgrade dialog may or may not appear on the start screen; it is closed only when
        // present.
        if (upgrade != null) {
            upgrade.dismiss();
        }
        return start;
    }

    private Activity tapItem(Activity from, String title) throws Exception {
        RecyclerView grid = (RecyclerView) from.findViewById(R.id.SscGridFragment_RecyclerView);
        int position = JobTests.gridPosition(from, title);
        // gridPosition gives a negative value when the title is absent.
        assertTrue(title + " not in the grid", position >= 0);
        grid.scrollToPosition(position);
        AppStartTest.idle(300);
        // Empties older started intents so waitForStartedActivity returns the one this tap starts.
        while (shadowOf(from).getNextStartedActivity() != null) {
            // drop what was started before
        }
        // Scrolling first gives the position a bound view holder whose tap detector can be
        // clicked.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.primary_tap_detector).performClick();
        return open(AppStartTest.waitForStartedActivity(from, 10_000));
    }

    private String log() throws Exception {
        // The whole server output so far, decoded as UTF-8.
        return mLog.toString("UTF-8");
    }

    private MainActivity startApp() throws Exception {
        DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
        Activity splash = Robolectric.buildActivity(Main.class).setup().get();
        Intent next = AppStartTest.waitForStartedActivity(splash, 30_000);
        // Fails early if the splash started nothing within 30 s.
        assertNotNull("Main opened no activity", next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Gives MainActivity time to load before settle waits for its background tasks.
        AppStartTest.idle(1_500);
        settle();
        return main;
    }

    private static Intent clickDrawer(Activity activity, NavigationItem item) throws Exception {
        tapDrawer(activity, item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(item.name() + " opened nothing", intent);
        return intent;
    }

    private static void tapDrawer(Activity activity, NavigationItem item) throws Exception {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // List positions count the header views, so the search starts after them; items are
        // compared by identity with the enum constant.
        int position = list.getHeaderViewsCount();
        while (list.getAdapter().getItem(position) != item) {
            position++;
        }
        // A null view is passed; only position and id reach the listener.
        list.performItemClick(null, position, position);
        AppStartTest.idle(300);
    }

    private static void clickOption(ListView options, DeveloperOption option) throws Exception {
        // Assumes the adapter lists options in enum order after the headers; the assertEquals
        // checks this before the click.
        int position = option.ordinal() + options.getHeaderViewsCount();
        assertEquals(option, options.getAdapter().getItem(position));
        // Passes a row view made by the adapter for this position along with position and id.
        options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
        AppStartTest.idle(300);
    }

    private static String dialogMessage() {
        assertNotNull("no dialog", ShadowDialog.getLatestDialog());
        // The AlertDialog's message text lives in android.R.id.message.
        return ((TextView) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.message)).getText().toString();
    }

    private List<String> rssTitles(String url) throws Exception {
        final List<String> titles = new ArrayList<>();
        // A one-element array lets the anonymous callback set the flag from inside; a failed load
        // also ends the wait and leaves titles empty.
        final boolean[] done = {false};
        PkRSS.with(mContext).load(url).callback(new Callback() {
            @Override public void OnPreLoad() { }
            @Override public void OnLoaded(List<Article> articles) {
                for (Article article : articles) titles.add(article.getTitle());
                done[0] = true;
            }
            @Override public void OnLoadFailed() { done[0] = true; }
        }).async();
        // Idles in 100 ms steps for up to 15 s so the callback, delivered on the main looper, can
        // run.
        for (long end = System.currentTimeMillis() + 15_000; !done[0] && System.currentTimeMillis() < end; ) {
            AppStartTest.idle(100);
        }
        return titles;
    }

    private Activity open(Intent intent) throws Exception {
        // The class comes from the intent's component name, so any intent naming an activity can
        // be opened.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        // Fails when the screen closed itself during creation, e.g. on missing intent data.
        assertFalse(type.getSimpleName() + " finished itself", activity.isFinishing());
        return activity;
    }

    /** Runs the main looper until the AsyncTask pool, where the app does its background work, is idle. */
    private static void settle() throws InterruptedException {
        // AsyncTask's shared executor is a ThreadPoolExecutor, so its active count and queue can
        // be read.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20_000;
        do {
            AppStartTest.idle(100);
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        // A final half second delivers results posted by the last tasks to finish.
        AppStartTest.idle(500);
    }
}
