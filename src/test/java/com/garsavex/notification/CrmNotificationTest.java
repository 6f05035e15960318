package com.garsavex.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.StartupRulesTest;
import com.garsavex.alarm.AlarmBroadcastReceiver;
import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.crm.CrmNotificationManager;
import com.garsavex.notification.crm.CrmNotificationType;
import com.garsavex.notification.push.gcm.GcmBroadcastReceiver;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * CRM reminders: the server configuration schedules them through AlarmScheduler, the alarm fires
 * through AlarmBroadcastReceiver and the handler shows the notification; a boot schedules again.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmNotificationTest {

    private static final String ACTION = CrmNotificationType.NO_GUIDE_REMINDER.name();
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
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAlarms = shadowOf((AlarmManager) mContext.getSystemService(AlarmManager.class));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            byte[] body = CONFIG.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        ApiManager.getInstance().setApiRequestServerUrl(new URL("http", "127.0.0.1", mServer.getAddress().getPort(), ""));
        SharedPreferences.Editor fresh = StartupRulesTest.prefs().edit();
        for (String key : StartupRulesTest.prefs().getAll().keySet()) {
            if (key.contains("CRM") || key.contains("NOTIFICATION")) {
                fresh.remove(key);
            }
        }
        fresh.commit();
        enableTypes((CrmNotificationType[]) null);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop(0);
        DataController.getInstance().getUserSharedPreferences().setApiRequestServerUrlOverride(null);
        enableTypes((CrmNotificationType[]) null);
    }

    /** Sets the enabled types the manager caches from R.array.enabled_crm_notification_types; null reloads them. */
    private static void enableTypes(CrmNotificationType... types) throws Exception {
        Field enabled = CrmNotificationManager.class.getDeclaredField("sEnabledCrmNotificationTypes");
        enabled.setAccessible(true);
        enabled.set(null, types == null ? null : new ArrayList<>(Arrays.asList(types)));
    }

    /** Refreshes the server configuration the way the app does, which schedules the reminders. */
    private static void refreshServerConfig() throws Exception {
        EventBus.getDefault().removeStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class);
        ServerConfig.refresh();
        long end = System.currentTimeMillis() + 10_000;
        ServerConfig.ServerConfigRefreshedEvent event = null;
        while (event == null && System.currentTimeMillis() < end) {
            idle(100);
            event = EventBus.getDefault().getStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class);
        }
        assertNotNull("no server configuration arrived", event);
        assertTrue(event.isSuccess());
    }

    private static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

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

    private Notification shownReminder() {
        return shadowOf((NotificationManager) mContext.getSystemService(NotificationManager.class))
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
            assertTrue("step " + step + " due at " + alarm.triggerAtTime, alarm.triggerAtTime >= due && alarm.triggerAtTime < due + 60_000);
            assertEquals(step == 3 ? TimeUnit.HOURS.toMillis(24) : 0, alarm.interval);
            assertEquals(step, shadowOf(alarm.operation).getSavedIntent().getIntExtra(CrmNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 0));
        }

        // The first alarm fires: the receiver routes it to the handler, which shows the reminder.
        mAlarms.fireAlarm(alarms.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shownReminder();
        assertNotNull("the reminder was not shown", shown);
        assertEquals("First reminder", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Pick a guide", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(shadowOf(shown.contentIntent).isActivityIntent());
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        assertEquals(ACTION, open.getAction());
        assertTrue(open.getCategories().contains(CrmNotificationManager.class.getName()));
        assertTrue(open.getCategories().contains("com.garsavex.intent.category.GARSAVEX_NOTIFICATION"));
        assertEquals(1, open.getIntExtra(CrmNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 0));
        assertEquals(open.getIntExtra(GcmBroadcastReceiver.NOTIFICATION_ID, 0), shadowOf(shown.contentIntent).getRequestCode());
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        assertEquals(1, preferences.getCrmNoGuideReminderNotificationCount());

        // Cancelling removes the shown reminder and every step's alarm.
        CrmNotificationManager.cancelNoGuideReminders(mContext, false);
        assertNull(shownReminder());
        assertTrue(reminderAlarms().isEmpty());

        // After a boot the receiver schedules the series again from the kept server configuration.
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(3_500);
        assertEquals(3, reminderAlarms().size());
    }

    @Test
    public void partialSeriesIsKeptAndClicksOptOutAndDisabledNotificationsAreHonoured() throws Exception {
        refreshServerConfig();
        enableTypes(CrmNotificationType.NO_GUIDE_REMINDER);
        String[] categories = {CrmNotificationManager.class.getName()};
        CrmNotificationManager.scheduleNoGuideReminders(mContext);
        assertEquals(3, reminderAlarms().size());

        // One step still pending counts as a scheduled series: nothing is scheduled again.
        AlarmScheduler.cancelAlarm(mContext, (ACTION + 1).hashCode(), categories, ACTION);
        AlarmScheduler.cancelAlarm(mContext, (ACTION + 2).hashCode(), categories, ACTION);
        CrmNotificationManager.scheduleNoGuideReminders(mContext);
        List<ScheduledAlarm> left = reminderAlarms();
        assertEquals(1, left.size());
        assertEquals(3, shadowOf(left.get(0).operation).getSavedIntent().getIntExtra(CrmNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 0));

        // With notifications turned off a firing alarm shows nothing; an alarm without category is dropped.
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        preferences.setNotificationsEnabled(false);
        mAlarms.fireAlarm(left.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownReminder());
        preferences.setNotificationsEnabled(true);
        new AlarmBroadcastReceiver().onReceive(mContext, new Intent(ACTION).putExtra(CrmNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 1));
        assertNull(shownReminder());

        // A click marks a pending conversion and sets an alarm, 60 minutes on, that clears it
        // without showing a notification.
        Main host = Robolectric.buildActivity(Main.class).setup().get();
        CrmNotificationManager.onNotificationClicked(host, new Intent(ACTION).putExtra(CrmNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, 1));
        assertTrue(preferences.isPendingCrmReminderConversion(CrmNotificationType.NO_GUIDE_REMINDER));
        ScheduledAlarm clear = null;
        for (ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().hasCategory(CrmNotificationManager.INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION)) {
                clear = alarm;
            }
        }
        assertNotNull("no alarm clears the pending conversion", clear);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, clear.type);
        assertEquals(SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(60), clear.triggerAtTime);
        mAlarms.fireAlarm(clear);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences.isPendingCrmReminderConversion(CrmNotificationType.NO_GUIDE_REMINDER));
        assertNull(shownReminder());

        // After opting out no series is scheduled.
        CrmNotificationManager.cancelNoGuideReminders(mContext, true);
        preferences.updateNoGuideReminderOptOutDate(CrmNotificationType.NO_GUIDE_REMINDER);
        CrmNotificationManager.scheduleNoGuideReminders(mContext);
        assertTrue(reminderAlarms().isEmpty());
    }
}
