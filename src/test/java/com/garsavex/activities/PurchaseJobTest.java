/*
 * Runs the app's purchase flows under Robolectric against a local API server that each test
 * starts, and checks what each flow shows and what the server logged. startApp starts the server,
 * binds DownloadService by hand and steps from the splash activity to MainActivity. From there,
 * each next screen is built from the intent the previous screen started: open, route and
 * openPurchaseFromWelcomeHeader do this, and settle waits between steps until the app's background
 * work is done. Assertions read the visible texts of activities and of the latest dialog, the
 * server's printed log, and GuideManager's purchase state. tearDown stops whatever server is still
 * set, and each step writes a screenshot PNG.
 */
package com.garsavex.activities;

import static com.garsavex.AppStartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.garsavex.AppStartTest;
import com.garsavex.DataController;
import com.garsavex.JobTests;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.account.CheckEmailActivity;
import com.garsavex.activities.fragments.PurchaseFragment;
import com.garsavex.billing.BillingFactory;
import com.garsavex.deeplink.UriPathIntentRouter;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;
import com.garsavex.services.download.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The purchase screens of the Lindmark guide (7035) and its packages against the API
 * server's stand-in, where nothing can be paid: the guide's purchase screen from the welcome header,
 * buying through Google Play (billing unavailable), coupon codes, restore, the package upsell,
 * the free preview, which the server records as a mobile sale, and the gift package's vouchers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchaseJobTest {

    /**
     * Relative to the working directory; screenshot creates it when needed, and a later run
     * overwrites files with the same name.
     */
    static final File SCREENSHOTS = new File("target/screenshots-purchase");

    /**
     * Set by startApp and null until then. A test that stops the server itself sets this back to
     * null so tearDown does not stop it again.
     */
    private server.ApiServer mServer;
    /**
     * The server prints into this buffer through an auto-flushing PrintStream, so log() sees every
     * finished println without an explicit flush. JUnit builds a new instance for each test, so
     * each test reads only its own server's log.
     */
    private final ByteArrayOutputStream mServerOutput = new ByteArrayOutputStream();

    /**
     * Runs after every test, including one whose assertion failed, so a server never outlives its
     * test.
     */
    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * One ordered scenario. dialogTexts reads only the latest dialog, so each step dismisses its
     * dialog before the next click. The "no mobile sale" check comes before the free preview
     * because the preview is the one step expected to record a sale.
     */
    @Test
    public void guidePurchaseScreenEndsEveryActionUnpaid() throws Exception {
        MainActivity main = startApp();
        Activity purchase = openPurchaseFromWelcomeHeader(main);
        screenshot(purchase, "1-purchase");
        assertTrue(texts(purchase).toString(), texts(purchase).contains("Lindmark"));

        // Buying the single guide through Google Play: billing is unavailable.
        purchase.findViewById(R.id.single_guide_card).performClick();
        // Lets the click's background work finish and its dialog appear before the dialog's texts
        // are read.
        settle();
        screenshot(purchase, "2-google-play-unavailable");
        assertTrue(dialogTexts().toString(), dialogTexts().contains(purchase.getString(R.string.billing_cannot_connect_message)));
        // Dismissed so that it does not cover the next screenshot, since screenshot draws a dialog
        // only while isShowing is true.
        ShadowDialog.getLatestDialog().dismiss();

        // A typed coupon code reaches the server and is not valid.
        purchase.findViewById(R.id.PurchaseFragment_Button_EnterCoupon).performClick();
        settle();
        // The coupon prompt is an AlertDialog whose code field has the id Dialog_EditText.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.Dialog_EditText)).setText("LINDMARK50");
        screenshot(purchase, "3-coupon-typed");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        screenshot(purchase, "4-coupon-not-valid");
        // The screen shows the server's answer. The log check at the end ("coupon code LINDMARK50
        // typed") proves that the request reached the server.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("This coupon code is not valid."));
        ShadowDialog.getLatestDialog().dismiss();

        // An empty code is refused by the server, whose message shows.
        purchase.findViewById(R.id.PurchaseFragment_Button_EnterCoupon).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Only the dialog's second text in view order is compared, so the check pins the server's
        // exact message whatever text comes before it.
        assertEquals("[Please enter a coupon code.]", dialogTexts().subList(1, 2).toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Restore purchases from the screen's footer: nothing paid comes back.
        purchase.findViewById(R.id.PurchaseFragment_Button_RestorePurchase).performClick();
        // The restore button starts a separate activity; open builds that activity from the
        // captured intent.
        Activity restore = open(shadowOf(purchase).getNextStartedActivity());
        restore.findViewById(R.id.RestorePurchaseFragment_RestoreButton).performClick();
        settle();
        screenshot(restore, "5-restore-nothing");
        assertTrue(dialogTexts().toString(), dialogTexts().contains(restore.getString(R.string.restore_purchase_fragment_no_purchases_found)));
        ShadowDialog.getLatestDialog().dismiss();

        // A guide link with a coupon opens the guide's purchase screen; the store's "cannot connect"
        // answer to the price look-up shows first, and the screen checks its coupon only while no
        // dialog shows, so the linked code is kept but not sent.
        Activity linked = open(route("https://go.example.com/open_guide?location_id=7035&coupon=SPRING25"));
        screenshot(linked, "6-coupon-link");
        assertTrue(texts(linked).contains("Lindmark"));
        assertTrue(dialogTexts().contains(linked.getString(R.string.billing_cannot_connect_message)));
        // The linked coupon sits in PurchaseFragment's static state, so it is still there after
        // the dialog, even though no check was sent.
        assertEquals("SPRING25", PurchaseFragment.getDeeplinkUniversalCoupon());
        ShadowDialog.getLatestDialog().dismiss();

        // The Amazon and Samsung builds: their stores answer unpaid and the screen says so.
        for (BillingFactory.BillingMethod market : new BillingFactory.BillingMethod[] {
                BillingFactory.BillingMethod.AMAZON_APPSTORE, BillingFactory.BillingMethod.SAMSUNG_GALAXY_APPS}) {
            // Rewriting the private static billing method through reflection makes this same build
            // act as another store's build.
            ReflectionHelpers.setStaticField(BillingFactory.class, "mBillingMethod", market);
            Activity store = openPurchaseFromWelcomeHeader(main);
            // Clears any dialog the screen showed while opening, so the dialog read after the
            // click is the one the click produced.
            ShadowDialog.reset();
            store.findViewById(R.id.single_guide_card).performClick();
            settle();
            screenshot(store, "7-" + market.name().toLowerCase());
            // Only the prefix is compared, because the store's failure text can carry more detail
            // after the billing_failed string.
            assertTrue(market + ": " + dialogTexts(), dialogTexts().get(1).startsWith(store.getString(R.string.billing_failed)));
            ShadowDialog.getLatestDialog().dismiss();
            // Closing each store's screen keeps the next pass from reading views of the previous
            // one.
            store.finish();
        }
        // Put back so that the steps after the loop buy through the default store again.
        ReflectionHelpers.setStaticField(BillingFactory.class, "mBillingMethod", BillingFactory.BillingMethod.GOOGLE_PLAY);
        // None of the unpaid attempts so far has recorded a sale; only the free preview below is
        // expected to.
        assertFalse(log(), log().contains("mobile_sales/add"));

        // The free preview records a mobile sale on the server; the guide downloads.
        purchase.findViewById(R.id.free_preview).performClick();
        settle();
        screenshot(purchase, "8-preview");

        // The decoy package's link: its purchase screen hands the sale to the container app.
        Activity decoy = open(route("https://go.example.com/special_offers/com.garsavex.package_101"));
        screenshot(decoy, "9-decoy-package");
        assertTrue(texts(decoy).toString(), texts(decoy).contains("The city and its region"));
        decoy.findViewById(R.id.decoy_package_card).performClick();
        settle();
        Intent container = shadowOf(decoy).getNextStartedActivity();
        // The decoy card starts Main inside another package, the container app, instead of selling
        // here.
        assertEquals(new ComponentName("com.garsavex.miniapp_7035_free", Main.class.getName()), container.getComponent());

        // The unlimited package's link opens the container upsell.
        Activity upsell = open(route("https://go.example.com/special_offers/com.garsavex.package_102"));
        screenshot(upsell, "10-unlimited-upsell");
        upsell.findViewById(R.id.miniapp_container_unlimited_upsell_fragment_button_get_container).performClick();
        settle();
        // The unlimited upsell's button targets the same container component as the decoy card.
        assertEquals(container.getComponent(), shadowOf(upsell).getNextStartedActivity().getComponent());

        // The gift package's link opens its gift screen: the voucher preview opens in the gallery,
        // a voucher is made for the gifter and the purchase answers unpaid; recovering mails it again.
        Activity gift = open(route("https://go.example.com/special_offers/com.garsavex.package_103"));
        // The gift link resolves to its own activity class, not to the purchase screen.
        assertEquals(GiftUnlimitedPackageActivity.class, gift.getClass());
        assertTrue(dialogTexts().contains(gift.getString(R.string.billing_cannot_connect_message)));
        ShadowDialog.getLatestDialog().dismiss();
        // Gives the gift screen's delayed work two more seconds before its texts and screenshot
        // are taken.
        idle(2_000);
        screenshot(gift, "11-gift");
        assertTrue(texts(gift).toString(), texts(gift).containsAll(Arrays.asList("Give All of Veldoria", "Give all guides as a gift.")));
        // Clears the dialogs shown so far, so the preview and purchase steps read only their own
        // dialogs.
        ShadowDialog.reset();
        ((EditText) gift.findViewById(R.id.gift_unlimited_package_fragment_input_gifter_email)).setText("mira@example.com");
        gift.findViewById(R.id.gift_unlimited_package_fragment_action_preview).performClick();
        settle();
        // The preview action starts a separate viewer activity; its texts are read from the
        // activity built from that intent.
        Activity preview = open(shadowOf(gift).getNextStartedActivity());
        screenshot(preview, "12-voucher-preview");
        assertTrue(texts(preview).toString(), texts(preview).contains("Give All of Veldoria"));
        gift.findViewById(R.id.gift_unlimited_package_fragment_action_purchase).performClick();
        settle();
        screenshot(gift, "13-gift-unpaid");
        assertTrue(dialogTexts().toString(), dialogTexts().contains(gift.getString(R.string.billing_cannot_connect_message)));
        ShadowDialog.getLatestDialog().dismiss();
        gift.findViewById(R.id.gift_unlimited_package_fragment_action_recover).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // A successful recovery ends by starting the check-email screen, and its texts must carry
        // the gifter's address typed earlier.
        Intent sent = shadowOf(gift).getNextStartedActivity();
        assertEquals(CheckEmailActivity.class.getName(), sent.getComponent().getClassName());
        Activity checkEmail = open(sent);
        screenshot(checkEmail, "14-voucher-sent");
        assertTrue(texts(checkEmail).toString(), texts(checkEmail).toString().contains("mira@example.com"));

        // The log is read once, after every step. The two upsell lines are numbered in the order
        // their links were opened: decoy first, unlimited second.
        String log = log();
        assertTrue(log, log.contains("coupon code LINDMARK50 typed"));
        assertTrue(log, log.contains("nothing paid to restore"));
        assertTrue(log, log.contains("recorded: preview of guide 7035"));
        assertTrue(log, log.contains("upsell intent 1: guide 7035, type 4"));
        assertTrue(log, log.contains("upsell intent 2: guide 7035, type 3"));
        assertTrue(log, log.contains("voucher preview: "));
        assertTrue(log, log.contains("voucher 1 created: code V"));
        assertTrue(log, log.contains("mail to mira@example.com: your gift voucher codes V"));
        // No unpaid attempt may be logged by the server as a refused sale.
        assertFalse(log, log.contains("sale refused"));
        // Nothing paid: neither the guide nor the gift package is marked purchased for user
        // argument 0.
        assertFalse(GuideManager.getInstance().getCurrentGuideList().isPurchased(7035, 0));
        assertFalse(GuideManager.getInstance().getCurrentPackageList().isPurchased("com.garsavex.package_103", 0));
    }

    /**
     * With enable_package_deals, a push that names the unlimited package and a startup
     * notification whose button links a package deal open their package's screen; neither is paid.
     */
    @Test
    public void packageDealsOpenFromAPushAndAStartupNotificationUnpaid() throws Exception {
        // The returned activity is unused; this test reaches its screens through the push and the
        // startup notification.
        startApp();
        // The server sends its package deal push; the app's GCM receiver shows it and, opened, the
        // home screen asks the server for its details and opens the package.
        Matcher sent = Pattern.compile("push_notification_id=\"(\\d+)\"").matcher(request("/en/api/developer/send_push_notification?push_notification_template=package_deal", null));
        assertTrue(sent.find());
        // Delivers the push as the messaging service would: an implicit RECEIVE broadcast with the
        // message and the captured id as pn_id.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "All of Veldoria: every guide in one package").putExtra("pn_id", sent.group(1)));
        settle();
        // The receiver's notification is looked up under the numeric pn_id; a notification posted
        // under another id would make this null.
        Notification push = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(Integer.parseInt(sent.group(1)));
        // Fires the notification's content intent at a fresh Main, then waits up to 30 s for it to
        // start the home screen.
        Activity home = open(AppStartTest.waitForStartedActivity(Robolectric.buildActivity(Main.class, shadowOf(push.contentIntent).getSavedIntent()).setup().get(), 30_000));
        // The home screen asks the server for the push's details (checked in the log) and then
        // starts the upsell within 10 s.
        Activity upsell = open(AppStartTest.waitForStartedActivity(home, 10_000));
        assertEquals(MiniappContainerUnlimitedUpsellActivity.class, upsell.getClass());
        screenshot(upsell, "15-push-package");
        upsell.findViewById(R.id.miniapp_container_unlimited_upsell_fragment_button_get_container).performClick();
        settle();
        assertEquals(Main.class.getName(), shadowOf(upsell).getNextStartedActivity().getComponent().getClassName());

        // The next start's notification links the decoy package with a URL the intent parser
        // refuses: its button opens the package's purchase, which hands the sale to the container.
        request("/admin/startup_notification", "message=" + URLEncoder.encode("Two guides, one price", "UTF-8") + "&button_text=Show"
                + "&button_url=" + URLEncoder.encode("garsavex://package_deal?product_id=com.garsavex.package_101#Intent;", "UTF-8"));
        // A fresh MainActivity plays the role of the next app start and shows the startup
        // notification as a dialog.
        Activity later = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(Arrays.asList("Two guides, one price", "Show")));
        screenshot(later, "16-startup-notification");
        // tapTo presses the positive "Show" button and returns the PurchaseActivity the tap
        // starts.
        Activity purchase = JobTests.tapTo(later, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE), PurchaseActivity.class);
        settle();
        screenshot(purchase, "17-startup-notification-package");
        assertTrue(texts(purchase).toString(), texts(purchase).contains("The city and its region"));
        purchase.findViewById(R.id.decoy_package_card).performClick();
        settle();
        assertEquals(Main.class.getName(), shadowOf(purchase).getNextStartedActivity().getComponent().getClassName());
        // Neither package opened in this test ends up purchased.
        assertFalse(GuideManager.getInstance().getCurrentPackageList().isPurchased("com.garsavex.package_101", 0));
        assertFalse(GuideManager.getInstance().getCurrentPackageList().isPurchased("com.garsavex.package_102", 0));
        String log = log();
        assertTrue(log, log.contains("GET /en/api/push_notifications/details"));
        assertTrue(log, log.contains("startup notification sent"));
    }

    /** Asks the stand-in for path, a POST of the form when one is given; returns its answer. */
    private String request(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.baseUrl() + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Returns the router's intent for the VIEW intent of uri, and fails if the router maps the
     * link to nothing.
     */
    private static Intent route(String uri) {
        Intent intent = new UriPathIntentRouter().routeIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), RuntimeEnvironment.getApplication());
        assertNotNull(uri + " opened nothing", intent);
        return intent;
    }

    /**
     * Returns the texts of the most recently created dialog. If no dialog was ever created,
     * getLatestDialog is null and this throws.
     */
    private static List<String> dialogTexts() {
        return JobTests.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * The order matters. The server starts first so the app's startup requests reach it, the
     * service binding is registered before anything binds, and the introduction flag is set so the
     * splash goes straight to MainActivity.
     */
    private MainActivity startApp() throws Exception {
        // The auto-flushing stream sends every server line into mServerOutput, which log()
        // decodes.
        mServer = JobTests.serve(new PrintStream(mServerOutput, true));
        // Robolectric binds no service by itself: the app's DownloadService answers its binding.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(new Intent()));
        DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
        ActivityController<Main> splash = Robolectric.buildActivity(Main.class).setup();
        Intent next = null;
        // Polls every 100 ms until the splash has started something or 30 s have passed.
        // getNextStartedActivity removes the intent it returns, so the first one found is kept in
        // next.
        for (long end = System.currentTimeMillis() + 30_000; next == null && System.currentTimeMillis() < end; ) {
            idle(100);
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertNotNull("Main opened no activity", next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Lets work that MainActivity posts with a delay begin, then waits until it has finished.
        idle(1_500);
        settle();
        // Main has finished itself: gone, as on a device, it opens no home screen for a later start.
        splash.pause().stop().destroy();
        return main;
    }

    /**
     * Taps the welcome header's action, checks that it started PurchaseActivity, and returns that
     * activity built and settled.
     */
    private Activity openPurchaseFromWelcomeHeader(MainActivity main) throws Exception {
        View action = JobTests.welcomeAction(main);
        assertNotNull("welcome header not shown", action);
        action.performClick();
        settle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("welcome action opened nothing", intent);
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    /**
     * Decodes everything the server has printed so far; each call sees the whole log from the
     * start of the test.
     */
    private String log() throws Exception {
        return mServerOutput.toString("UTF-8");
    }

    /**
     * Needs an intent with an explicit component whose class is on the test classpath; otherwise
     * Class.forName or asSubclass throws. The activity is fully set up and settled before it is
     * returned.
     */
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static List<String> texts(Activity activity) {
        return JobTests.texts(activity.getWindow().getDecorView());
    }

    /**
     * Idles the main looper in 100 ms steps until the AsyncTask pool has no running or queued
     * task, at most about 20 s. The final 500 ms lets results that tasks posted back to the main
     * thread run. A task that never ends only delays the test by 20 s; it does not fail it.
     */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20_000;
        do {
            idle(100);
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        idle(500);
    }

    /** The activity's window, with the latest dialog drawn over it when one is showing. */
    private static void screenshot(Activity activity, String name) throws Exception {
        // Draws the decor view's root into an ARGB bitmap. Each side is at least 1 px, because
        // Bitmap.createBitmap rejects a zero width or height.
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            canvas.save();
            // Centres the dialog over the window, with each offset clamped to 0. For example, a
            // 720 px root and a 640 px dialog give an x offset of (720 - 640) / 2 = 40.
            canvas.translate(Math.max(0, (root.getWidth() - d.getWidth()) / 2f), Math.max(0, (root.getHeight() - d.getHeight()) / 2f));
            d.draw(canvas);
            canvas.restore();
        }
        SCREENSHOTS.mkdirs();
        // The PNG is written at quality 100; PNG is lossless, so the quality value has no effect.
        try (FileOutputStream out = new FileOutputStream(new File(SCREENSHOTS, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Stops the server partway through, so the coupon check that follows meets a network error
     * rather than a server answer.
     */
    @Test
    public void aTypedCouponWhoseCheckMeetsANetworkErrorEndsItsWait() throws Exception {
        MainActivity main = startApp();
        // Opened as the app's up-sell does, as another test of this class may have downloaded the guide.
        Activity purchase = open(PurchaseActivity.newPurchaseIntent(
                GuideManager.getInstance().getCachedServerListedGuide(7035, Language.en), null, main));
        settle();
        // The server goes away: the typed code's check fails on the network thread.
        mServer.stop();
        // Cleared so that tearDown does not stop the server a second time.
        mServer = null;
        purchase.findViewById(R.id.PurchaseFragment_Button_EnterCoupon).performClick();
        settle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.Dialog_EditText)).setText("LINDMARK50");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // One more second for the failed check's result to reach the screen before the dialog is
        // read.
        idle(1_000);
        // The check ends (no waiting dialog left open) and the code is not taken.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("This coupon code is not valid."));
    }
}
