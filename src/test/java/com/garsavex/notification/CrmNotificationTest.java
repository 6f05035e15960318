/*
 * Drives CRM reminders end to end under Robolectric. setUp starts a loopback HTTP server that
 * always answers with CONFIG and points ApiManager at it. It also deletes every stored preference
 * whose key contains CRM or NOTIFICATION and resets, by reflection, the manager's cached list of
 * enabled types. The first two tests refresh the server config, which schedules alarms, then read
 * ShadowAlarmManager's alarms, fire them and look up the notification shown under the type name's
 * hashCode. The last test instead runs the whole app against JobTests' API server while
 * Robolectric's clock moves in hours. The main looper must be idled after each firing or clock
 * change for posted work to run.
 */
package com.garsavex.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garsavex.AppStartTest;
import com.garsavex.DataController;
import com.garsavex.JobTests;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.StartupRulesTest;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.alarm.AlarmBroadcastReceiver;
import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.api.ApiManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.crm.CrmNotificationManager;
import com.garsavex.notification.crm.CrmNotificationType;
import com.garsavex.notification.push.gcm.GcmBroadcastReceiver;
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
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * CRM reminders: the server configuration schedules them through AlarmScheduler, the alarm fires
 * through AlarmBroadcastReceiver and the handler shows the notification; a boot schedules again.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmNotificationTest {

    /**
     * Used as the alarm intents' action and, through its hashCode, as the shown notification's id.
     */
    private static final String ACTION = CrmNotificationType.NO_GUIDE_REMINDER.name();
    /**
     * Step timeouts 1, 2 and 3 and a final repeat of 24, which the first test reads as hours, plus
     * the title and the three texts the steps show.
     */
    private static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<response status=\"OK\" err_code=\"0\"><config guide_version=\"1\""
            + " mobile_crm_no_guide_notification_timeout_step_1=\"1\""
            + " mobile_crm_no_guide_notification_timeout_step_2=\"2\""
            + " mobile_crm_no_guide_notification_timeout_step_3=\"3\""
            + " mobile_crm_no_guide_notification_final_repeat_interval=\"24\""
            + " mobile_crm_no_guide_title=\"Pick a guide\""
            + " mobile_crm_no_guide_notification_text_step_1=\"First reminder\""
            + " mobile_crm_no_guide_notification_text_step_2=\"Second reminder\""
            + " mobile_crm_no_guide_notification_text_step_3=\"Third reminder\"/></response>";

    private Application mContext;
    private HttpServer mServer;
    /**
     * Shadow of the app's AlarmManager, which records every alarm set or cancelled.
     */
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAlarms = shadowOf(mContext.getSystemService(AlarmManager.class));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // Every path gets the same body, so any request the app makes receives this config.
            byte[] body = CONFIG.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        ApiManager.getInstance().setApiRequestServerUrl(new URL("http", "127.0.0.1", mServer.getAddress().getPort(), ""));
        // Counters, opt-outs and pending conversions kept by earlier tests would change
        // scheduling, so every CRM or NOTIFICATION key is removed.
        SharedPreferences.Editor fresh = StartupRulesTest.prefs().edit();
        for (String key : StartupRulesTest.prefs().getAll().keySet()) {
            if (key.contains("CRM") || key.contains("NOTIFICATION")) {
                fresh.remove(key);
            }
        }
        // commit writes synchronously, so the cleared state holds before the test body runs.
        fresh.commit();
        // Null makes the manager reload the types from its resource on next use.
        enableTypes((CrmNotificationType[]) null);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop(0);
        DataController.getInstance().getUserSharedPreferences().setApiRequestServerUrlOverride(null);
        // Undoes any enableTypes call the test made.
        enableTypes((CrmNotificationType[]) null);
    }

    /** Sets the enabled types the manager caches from R.array.enabled_crm_notification_types; null reloads them. */
    private static void enableTypes(CrmNotificationType... types) throws Exception {
        // Reflects into a private static field; renaming that field makes this helper throw
        // NoSuchFieldException.
        Field enabled = CrmNotificationManager.class.getDeclaredField("sEnabledCrmNotificationTypes");
        enabled.setAccessible(true);
        // The types are copied into a new ArrayList; a null array clears the cache instead.
        enabled.set(null, types == null ? null : new ArrayList<>(Arrays.asList(types)));
    }

    /** Refreshes the server configuration the way the app does, which schedules the reminders. */
    private static void refreshServerConfig() throws Exception {
        // Removing the old event first makes the loop wait for this refresh's event.
        EventBus.getDefault().removeStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class);
        ServerConfig.refresh();
        // Waits up to 10 s, idling the main looper so events posted to it are delivered.
        long end = System.currentTimeMillis() + 10_000;
        ServerConfig.ServerConfigRefreshedEvent event = null;
        while (event == null && System.currentTimeMillis() < end) {
            idle(100);
            event = EventBus.getDefault().getStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class);
        }
        assertNotNull("no server configuration arrived", event);
        // A refresh reporting failure fails the test as well.
        assertTrue(event.isSuccess());
    }

    /**
     * Advances the looper clock in 100 ms slices with 10 ms of real sleep between, giving
     * background threads time to post work; 3 500 ms means 35 slices.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * Keeps alarms whose intent action is the reminder type with exactly one category, sorted by
     * trigger time so index 0 is step 1.
     */
    private List<ScheduledAlarm> reminderAlarms() {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (ACTION.equals(intent.getAction()) && intent.getCategories().size() == 1) {
                found.add(alarm);
            }
        }
        found.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        return found;
    }

    /**
     * Null when nothing is shown under that id.
     */
    private Notification shownReminder() {
        return shadowOf(mContext.getSystemService(NotificationManager.class))
                .getNotification(ACTION.hashCode());
    }

    @Test
    public void noGuideReminderScheduledShownWhenItsAlarmFiresAndScheduledAgainAfterBoot() throws Exception {
        // The app's own configuration enables the reminder: the server configuration schedules its steps.
        long before = System.currentTimeMillis();
        refreshServerConfig();
        List<ScheduledAlarm> alarms = reminderAlarms();
        assertEquals(3, alarms.size());
        for (int step = 1; step <= 3; step++) {
            ScheduledAlarm alarm = alarms.get(step - 1);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            long due = before + TimeUnit.HOURS.toMillis(step);
            // Up to 60 000 ms of slack for the refresh's own time; step 2 must fall in [before + 7
            // 200 000, before + 7 260 000).
            assertTrue("step " + step + " due at " + alarm.triggerAtTime, alarm.triggerAtTime >= due && alarm.triggerAtTime < due + 60_000);
            // Only step 3 repeats, every 86 400 000 ms; steps 1 and 2 fire once with interval 0.
            assertEquals(step == 3 ? TimeUnit.HOURS.toMillis(24) : 0, alarm.interval);
            // Each alarm's intent carries its step ordinal, 1 to 3.
            assertEquals(step, shadowOf(alarm.operation).getSavedIntent().getIntExtra(CrmNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 0));
        }

        // The first alarm fires: the receiver routes it to the handler, which shows the reminder.
        mAlarms.fireAlarm(alarms.get(0));
        // Runs the work the receiver posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shownReminder();
        assertNotNull("the reminder was not shown", shown);
        assertEquals("First reminder", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Pick a guide", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // Auto-cancel is set, so tapping removes the notification.
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(shadowOf(shown.contentIntent).isActivityIntent());
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        assertEquals(ACTION, open.getAction());
        assertTrue(open.getCategories().contains(CrmNotificationManager.class.getName()));
        assertTrue(open.getCategories().contains("com.garsavex.intent.category.GARSAVEX_NOTIFICATION"));
        assertEquals(1, open.getIntExtra(CrmNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 0));
        // The content intent's request code equals the notification id extra it carries.
        assertEquals(open.getIntExtra(GcmBroadcastReceiver.NOTIFICATION_ID, 0), shadowOf(shown.contentIntent).getRequestCode());
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        // Showing step 1 brings the count to 1.
        assertEquals(1, preferences.getCrmNoGuideReminderNotificationCount());

        // Cancelling removes the shown reminder and every step's alarm.
        CrmNotificationManager.cancelNoGuideReminders(mContext, false);
        // Both the shown notification and all three step alarms are gone.
        assertNull(shownReminder());
        assertTrue(reminderAlarms().isEmpty());

        // After a boot the receiver schedules the series again from the kept server configuration.
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives the boot handling 35 slices of 100 ms to finish scheduling.
        idle(3_500);
        assertEquals(3, reminderAlarms().size());
    }

    @Test
    public void partialSeriesIsKeptAndClicksOptOutAndDisabledNotificationsAreHonoured() throws Exception {
        // The config comes first so the steps have their timings.
        refreshServerConfig();
        // Forces the type on regardless of the resource; tearDown resets the cache.
        enableTypes(CrmNotificationType.NO_GUIDE_REMINDER);
        String[] categories = {CrmNotificationManager.class.getName()};
        CrmNotificationManager.scheduleNoGuideReminders(mContext);
        assertEquals(3, reminderAlarms().size());

        // One step still pending counts as a scheduled series: nothing is scheduled again.
        AlarmScheduler.cancelAlarm(mContext, (ACTION + 1).hashCode(), categories, ACTION);
        AlarmScheduler.cancelAlarm(mContext, (ACTION + 2).hashCode(), categories, ACTION);
        // Scheduling again must not add steps 1 and 2 back.
        CrmNotificationManager.scheduleNoGuideReminders(mContext);
        List<ScheduledAlarm> left = reminderAlarms();
        assertEquals(1, left.size());
        assertEquals(3, shadowOf(left.get(0).operation).getSavedIntent().getIntExtra(CrmNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 0));

        // With notifications turned off a firing alarm shows nothing; an alarm without category is dropped.
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        // Notifications are switched off only for this firing, then back on, so the next case
        // tests the missing category alone.
        preferences.setNotificationsEnabled(false);
        mAlarms.fireAlarm(left.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownReminder());
        preferences.setNotificationsEnabled(true);
        // Calls the receiver directly with an intent that has no category, which must show
        // nothing.
        new AlarmBroadcastReceiver().onReceive(mContext, new Intent(ACTION).putExtra(CrmNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 1));
        assertNull(shownReminder());

        // A click marks a pending conversion and sets an alarm, 60 minutes on, that clears it
        // without showing a notification.
        Main host = Robolectric.buildActivity(Main.class).setup().get();
        // The click is handled against a running Main activity, for step ordinal 1.
        CrmNotificationManager.onNotificationClicked(host, new Intent(ACTION).putExtra(CrmNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 1));
        assertTrue(preferences.isPendingCrmReminderConversion(CrmNotificationType.NO_GUIDE_REMINDER));
        ScheduledAlarm clear = null;
        for (ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            // Picks the alarm with the clear-pending-conversion category; if several match, the
            // last one is kept.
            if (shadowOf(alarm.operation).getSavedIntent().hasCategory(CrmNotificationManager.INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION)) {
                clear = alarm;
            }
        }
        assertNotNull("no alarm clears the pending conversion", clear);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, clear.type);
        // Exactly now plus 3 600 000 ms, which holds because Robolectric's clock did not move
        // since the click.
        assertEquals(SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(60), clear.triggerAtTime);
        mAlarms.fireAlarm(clear);
        shadowOf(Looper.getMainLooper()).idle();
        // Firing that alarm clears the flag and shows no notification.
        assertFalse(preferences.isPendingCrmReminderConversion(CrmNotificationType.NO_GUIDE_REMINDER));
        assertNull(shownReminder());

        // After opting out no series is scheduled.
        CrmNotificationManager.cancelNoGuideReminders(mContext, true);
        // Records the opt-out date for the type; after it, scheduling adds no alarm.
        preferences.updateNoGuideReminderOptOutDate(CrmNotificationType.NO_GUIDE_REMINDER);
        CrmNotificationManager.scheduleNoGuideReminders(mContext);
        assertTrue(reminderAlarms().isEmpty());
    }

    /**
     * The event based discount of the stand-in's config, from the app's start. The app's
     * classes are instrumented so that they read Robolectric's clock, which the test moves on as
     * the device's would, and the alarm manager fires each step's alarm when it is due.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.garsavex")
    public void eventBasedDiscountShowsItsNotificationAndBannerUntilItsEnd() throws Exception {
        final String product = "com.garsavex.package_102";
        final String firstText = "All of Veldoria at a special price for two days: every guide of the country in one package.";
        // Screenshots of each stage are written under this directory.
        final File screenshots = new File("target/screenshots-crm-notification");
        // Starts Robolectric's clock at the real current time, which the instrumented app classes
        // then read.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // With auto-schedule on, alarms fire by themselves once the looper clock passes their
        // time.
        ShadowAlarmManager.setAutoSchedule(true);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log is captured so the package list request can be checked later.
        server.ApiServer server = JobTests.serve(new PrintStream(log, true));
        try {
            DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
            // Starts the activity Main opens, after waiting up to 30 000 ms for it.
            Activity main = JobTests.start(AppStartTest.waitForStartedActivity(Robolectric.buildActivity(Main.class).setup().get(), 30_000), 2_000);
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
            View banner = main.findViewById(R.id.GuideGridFragment_EventBasedDiscountBannerContainer);
            // No banner text before the first step.
            assertTrue(JobTests.texts(banner).isEmpty());

            // An hour on, the first step starts the discount: its notification with the config's
            // text, the coupon kept for the package, the banner and its countdown.
            passHours(1);
            // Looked up under the hashCode of the type's name.
            Notification shown = discountNotification();
            assertEquals("Special offers", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
            assertEquals(firstText, String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
            UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
            assertEquals("VELDORIA30", preferences.getPreAppliedCouponCode(product));
            // The package list was fetched from the server.
            assertTrue(log.toString("UTF-8").contains("GET /en/api/packages/list"));
            List<String> texts = JobTests.texts(banner);
            assertEquals("All of Veldoria: every guide in one package", texts.get(0));
            // One hour into a 48-hour offer, fewer than 47 hours remain, so the countdown reads
            // 46:59:ss.
            assertTrue(texts.toString(), texts.get(1).matches("46:59:\\d\\d"));
            JobTests.draw(main.getWindow().getDecorView(), screenshots, "1-banner");

            // The banner opens the package's purchase with the coupon pre-applied; the store
            // stand-in can't be reached, and the package stays unpaid.
            Activity purchase = JobTests.tapTo(main, banner.findViewById(R.id.event_based_discount_banner_fragment_selector), PurchaseActivity.class);
            // Reaches the purchase screen by reflection; renaming getChildFragment or
            // hasPreAppliedCouponCode breaks these checks.
            Object screen = ReflectionHelpers.callInstanceMethod(purchase, "getChildFragment");
            assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(screen, "hasPreAppliedCouponCode"));
            assertTrue(JobTests.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Could not connect to the store. Please try again later."));
            JobTests.draw(purchase.getWindow().getDecorView(), screenshots, "2-purchase");
            // The package stays unpurchased after the failed store connection.
            assertFalse(GuideManager.getInstance().getCurrentPackageList().isPurchased(product, 0));

            // The notification, tapped, opens the home screen, which marks a pending conversion and
            // prompts with the step's text; "Details" opens the package's purchase, still unpaid.
            ShadowDialog.reset();
            // Builds a new Main with the notification's saved intent, as a tap would, and waits
            // for the activity it forwards to.
            Intent opened = AppStartTest.waitForStartedActivity(Robolectric.buildActivity(Main.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get(), 30_000);
            // The forwarded intent keeps the type's name as its action.
            assertEquals(CrmNotificationType.EVENT_BASED_DISCOUNT.name(), opened.getAction());
            Activity home = JobTests.start(opened, 2_000);
            assertTrue(preferences.isPendingCrmReminderConversion(CrmNotificationType.EVENT_BASED_DISCOUNT));
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            // Dialog texts in order: title, step text, negative button, positive button.
            assertEquals(Arrays.asList("Special offers", firstText, "No, thanks", "Details"), JobTests.texts(prompt.getWindow().getDecorView()));
            JobTests.draw(prompt.getWindow().getDecorView(), screenshots, "3-prompt");
            purchase = JobTests.tapTo(home, prompt.getButton(DialogInterface.BUTTON_POSITIVE), PurchaseActivity.class);
            // The purchase is tagged with SALES_PUSH as its source.
            assertEquals(PurchaseSource.SALES_PUSH, purchase.getIntent().getSerializableExtra("KEY_PURCHASE_SOURCE"));
            assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callInstanceMethod(purchase, "getChildFragment"), "hasPreAppliedCouponCode"));
            JobTests.draw(purchase.getWindow().getDecorView(), screenshots, "4-purchase-from-prompt");
            assertFalse(GuideManager.getInstance().getCurrentPackageList().isPurchased(product, 0));

            // The follow-up a day later with its text; at 48 hours the end: the notification and
            // the banner go.
            passHours(23);
            // After 1 + 23 = 24 hours the second step's text is shown.
            assertEquals("One day left: every Veldoria guide in one package at its special price.",
                    String.valueOf(discountNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
            // Two notifications are counted for this product.
            assertEquals(2, preferences.getCrmEventBasedDiscountNotificationCount(product));
            // 48 − 24 = 24 hours remain, shown as 23:59:ss.
            assertTrue(JobTests.texts(banner).toString(), JobTests.texts(banner).get(1).startsWith("23:59:"));
            // A total of 48 hours reaches the offer's end.
            passHours(24);
            assertNull(discountNotification());
            assertTrue(JobTests.texts(banner).isEmpty());
            assertTrue(preferences.isEventBasedDiscountFinished(product));
            // The pre-applied coupon is removed at the end.
            assertNull(preferences.getPreAppliedCouponCode(product));
            JobTests.draw(main.getWindow().getDecorView(), screenshots, "5-ended");
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Moves the main looper's clock by whole hours in one step so every auto-scheduled alarm due
     * in between fires, then idles 3 s in slices for follow-up work.
     */
    private static void passHours(int hours) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(hours));
        idle(3_000);
    }

    /**
     * Null once the discount notification is gone.
     */
    private Notification discountNotification() {
        return shadowOf(mContext.getSystemService(NotificationManager.class))
                .getNotification(CrmNotificationType.EVENT_BASED_DISCOUNT.name().hashCode());
    }
}
