/*
 * Checks where UriPathIntentRouter sends view intents. Each test builds an ACTION_VIEW intent from
 * a link and passes it either to the router through route or, for links opened from outside, to
 * the package manager through resolved. It then asserts the component that the returned intent
 * targets, read by screen, and the extras it carries. Routes that end on a page of the home screen
 * return null instead and post a StartScreenPageSelectedEvent, which a registered Pages records.
 * The tests share process-wide state (the default EventBus, GuideManager, ApiManager, the database
 * and PurchaseFragment's coupon), so each one registers, redirects or inserts only inside try and
 * undoes that in finally.
 */
package com.garsavex.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.garsavex.AppStartTest;
import com.garsavex.DataController;
import com.garsavex.JobTests;
import com.garsavex.Main;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.activities.account.CompleteSignupActivity;
import com.garsavex.activities.fragments.PurchaseFragment;
import com.garsavex.api.ApiManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.models.PackageDeal;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Deep link URIs routed by the app's router to the screens it builds intents for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeeplinkTest {

    static final int GUIDE_ID = 7035; // the guide in the bundled guide list

    /**
     * EventBus subscriber that records every start screen page the router selects, in arrival
     * order. It only receives events between register and unregister, so each test registers a
     * fresh instance around its routes and reads selected afterwards.
     */
    public static class Pages {
        final List<MainActivity.StartScreenPage> selected = new ArrayList<>();

        /**
         * EventBus finds this handler by the onEvent name and the parameter type, so renaming it
         * or changing its parameter silently stops the recording.
         */
        public void onEvent(MainActivity.StartScreenPageSelectedEvent event) {
            selected.add(event.getPage());
        }
    }

    /**
     * Routes a link directly through a new router with the application context, without going
     * through the manifest. It returns whatever routeIntent returns, which is null when the link
     * leads to a home page or to nothing.
     */
    static Intent route(String uri) {
        Context app = RuntimeEnvironment.getApplication();
        return new UriPathIntentRouter().routeIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), app);
    }

    /**
     * Fully qualified class name of the intent's target. It throws NullPointerException when the
     * intent has no component, so call it only on intents a test expects to be routed.
     */
    static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** A link opened from outside: the activity the package manager picks for it from the manifest. */
    static Intent resolved(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolution goes through the manifest's intent filters. Because the intent carries the
        // browsable category, only activities whose filter accepts browsable view links can match.
        // When none does, info is null and the next line fails.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Makes the intent explicit, so Robolectric builds exactly the activity the manifest
        // chose.
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** A link starts the app at Main, whose router opens the package's offer; a mailed sign-up link opens its screen. */
    @Test
    public void linksOpenedFromOutsideReachTheirScreens() throws Exception {
        // Collects every line the API server prints, including its mail lines; the mail lookup
        // further down reads from here.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The server prints to the log, and finally stops it whatever the assertions do, so the
        // next test can start its own.
        server.ApiServer server = JobTests.serve(new PrintStream(log, true));
        try {
            // Marking the introduction as shown lets Main continue to MainActivity, as the
            // assertion below expects.
            DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
            Intent link = resolved("garsavex://app/special_offers/com.garsavex.package_101");
            assertEquals(Main.class.getName(), screen(link));
            // setup runs create, start and resume. Main then starts activities asynchronously, and
            // waitForStartedActivity takes them in order: first the home screen, then the offer
            // the router builds for the package.
            Activity splash = Robolectric.buildActivity(Main.class, link).setup().get();
            assertEquals(MainActivity.class.getName(), screen(AppStartTest.waitForStartedActivity(splash, 30_000)));
            Intent offer = AppStartTest.waitForStartedActivity(splash, 10_000);
            assertEquals(PurchaseActivity.class.getName(), screen(offer));
            // Builds the purchase screen and lets it settle for 1.5 s before its view tree is
            // drawn to a screenshot and its texts are searched.
            Activity shown = JobTests.start(offer, 1_500);
            JobTests.draw(shown.getWindow().getDecorView(), new File("target/screenshots-deeplink"), "special-offer");
            assertTrue(JobTests.texts(shown.getWindow().getDecorView()).contains("The city and its region"));

            // Has the server mail a sign-up link; only the log line naming this address matters
            // below.
            UserAccountManager.getInstance().sendSignupEmailAsync("anna@example.org", null, "US", Language.en);
            // Matches the server's mail log line and captures the first run of non-space
            // characters after the word link as group 1.
            Matcher mail = Pattern.compile("MAIL to anna@example.org: .* link (\\S+)").matcher("");
            // Polls every 100 ms for up to 10 s. reset re-reads the whole log each turn because
            // the log grows while the app works, and the loop stops as soon as find succeeds,
            // leaving the matcher on that match for group(1).
            for (long end = System.currentTimeMillis() + 10_000; !mail.reset(log.toString("UTF-8")).find() && System.currentTimeMillis() < end; ) {
                AppStartTest.idle(100);
            }
            // The mailed link is resolved as if it were tapped in a mail client, so it has to
            // match a browsable intent filter of CompleteSignupActivity.
            Intent mailed = resolved(mail.group(1));
            assertEquals(CompleteSignupActivity.class.getName(), screen(mailed));
            Activity complete = JobTests.start(mailed, 2_000);
            JobTests.draw(complete.getWindow().getDecorView(), new File("target/screenshots-deeplink"), "complete-signup");
            // The screen verified the mailed code and proposes a name.
            assertEquals("anna", JobTests.texts(complete.getWindow().getDecorView()).get(0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void openGuideLinkWithCouponLeadsToTheGuidePurchaseScreen() {
        // Even with the extra link segment before open_guide, the router picks the purchase screen
        // for a guide that is listed but not downloaded.
        Intent intent = route("https://go.example.com/link/open_guide?location_id=7035&coupon=SPRING25");

        assertEquals(PurchaseActivity.class.getName(), screen(intent));
        Guide guide = (Guide) intent.getSerializableExtra("KEY_PURCHASABLE_ITEM");
        assertEquals(GUIDE_ID, guide.getGuideId());
        // The coupon is read back from PurchaseFragment, not from the intent.
        assertEquals("SPRING25", PurchaseFragment.getDeeplinkUniversalCoupon());
    }

    @Test
    public void openGuideLinkOfADownloadedGuideOpensTheGuide() throws Exception {
        // Inserts an English basic guide directly into the database, with both download dates set
        // as for a guide already on the device. Both rows need the same guide id.
        CloudGuide cloudGuide = new CloudGuide();
        cloudGuide.setGuideId(GUIDE_ID);
        cloudGuide.setLocationType(LocationType.CITY);
        cloudGuide.setLastDownloadedFacilities(new Date());
        CloudGuideLanguage language = new CloudGuideLanguage();
        language.setGuideId(GUIDE_ID);
        language.setLanguage(Language.en);
        language.setName("City Guide");
        language.setProductType(GuideProductType.BASIC);
        language.setLastDownloadedGuide(new Date());
        DBHelperFactory.getHelper().getCloudGuideDao().create(cloudGuide);
        DBHelperFactory.getHelper().getCloudGuideLanguageDao().create(language);
        try {
            // Reloads GuideManager's list so that the router sees the inserted rows.
            GuideManager.getInstance().updateGuideList(0, Language.en);
            Intent intent = route("https://go.example.com/open_guide?location_id=7035");

            assertEquals(GuideStartActivity.class.getName(), screen(intent));
            assertEquals(GUIDE_ID, ((Guide) intent.getSerializableExtra("KEY_GUIDE")).getGuideId());
        } finally {
            // Removes both rows by guideId and reloads the list, so later tests in the process do
            // not find this guide downloaded.
            DeleteBuilder<CloudGuide, Void> guides = DBHelperFactory.getHelper().getCloudGuideDao().deleteBuilder();
            guides.where().eq("guideId", GUIDE_ID);
            guides.delete();
            DeleteBuilder<CloudGuideLanguage, Void> languages = DBHelperFactory.getHelper().getCloudGuideLanguageDao().deleteBuilder();
            languages.where().eq("guideId", GUIDE_ID);
            languages.delete();
            GuideManager.getInstance().updateGuideList(0, Language.en);
        }
    }

    @Test
    public void openGuideLinkWithoutAKnownGuideShowsTheGuidesPage() {
        Pages pages = new Pages();
        EventBus.getDefault().register(pages);
        try {
            // Three unusable open_guide links: one with no id, one whose id is not a number, and
            // one with a number no listed guide has. Each routes to null.
            assertNull(route("https://go.example.com/open_guide"));
            assertNull(route("https://go.example.com/open_guide?location_id=x7035"));
            assertNull(route("https://go.example.com/open_guide?location_id=424242&coupon=C1"));
        } finally {
            EventBus.getDefault().unregister(pages);
        }
        // Only the lookups that could be made fall back to the guides page; the coupon is kept.
        assertEquals("[GUIDES]", pages.selected.toString());
        // The coupon from the third link is kept even though that route returned null.
        assertEquals("C1", PurchaseFragment.getDeeplinkUniversalCoupon());
        // A path the router does not know yields null, and so does an intent with no data at all,
        // which checks that the router copes without a Uri.
        assertNull(route("https://go.example.com/about"));
        assertNull(new UriPathIntentRouter().routeIntent(new Intent(), RuntimeEnvironment.getApplication()));
    }

    @Test
    public void specialOffersLinkOpensTheScreenOfItsPackage() throws Exception {
        // A local HTTP server on a free port answers the packages list with three deals. The first
        // two differ only in product id, and the third carries a type_id. Every other path gets a
        // 404 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response status=\"OK\" err_code=\"0\">"
                    + "<list coupon_id=\"101\" uses_per_client=\"1\" iapp_id=\"pkg.decoy\" product_description=\"d\"/>"
                    + "<list coupon_id=\"102\" uses_per_client=\"1\" iapp_id=\"pkg.unlimited\" product_description=\"d\"/>"
                    + "<list coupon_id=\"103\" type_id=\"6\" iapp_id=\"pkg.gift\" product_description=\"d\"/>"
                    + "</response>";
            byte[] body = exchange.getRequestURI().getPath().endsWith("/api/packages/list")
                    ? xml.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // A length of -1 tells HttpServer that no body follows, which the 404 case needs
            // because its body is empty.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Pages pages = new Pages();
        EventBus.getDefault().register(pages);
        try {
            // Points the API client at the local server; finally resets it so other tests reach
            // the usual server.
            ApiManager.getInstance().setApiRequestServerUrl(new URL("http://127.0.0.1:" + server.getAddress().getPort()));

            // Each special_offers link is looked up by product id in the fetched package list. The
            // deal's kind picks the screen: purchase, unlimited upsell or gift. An id that is not
            // in the list yields null.
            Intent decoy = route("https://go.example.com/special_offers/pkg.decoy");
            assertEquals(PurchaseActivity.class.getName(), screen(decoy));
            assertEquals("pkg.decoy", ((PackageDeal) decoy.getSerializableExtra("KEY_PURCHASABLE_ITEM")).getInAppProductId());
            assertEquals(MiniappContainerUnlimitedUpsellActivity.class.getName(),
                    screen(route("https://go.example.com/special_offers/pkg.unlimited")));
            Intent gift = route("https://go.example.com/special_offers/pkg.gift");
            assertEquals(GiftUnlimitedPackageActivity.class.getName(), screen(gift));
            assertEquals(103, ((PackageDeal) gift.getSerializableExtra("KEY_GIFT_PACKAGE")).getCouponId());
            assertNull(route("https://go.example.com/special_offers/pkg.unknown"));
            // contains rather than equals leaves any other page events unchecked.
            assertTrue(pages.selected.contains(MainActivity.StartScreenPage.SPECIAL_OFFERS));
        } finally {
            EventBus.getDefault().unregister(pages);
            ApiManager.getInstance().resetApiRequestServerToDefault();
            server.stop(0);
            // Other tests in this process must not see these packages.
            for (String field : new String[]{"mServerListedPackages", "mCurrentPackageList"}) {
                Field held = GuideManager.class.getDeclaredField(field);
                held.setAccessible(true);
                held.set(GuideManager.getInstance(), null);
            }
        }
    }
}
