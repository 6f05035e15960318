/*
 * Tests how PreviewRestrictionManager restricts a guide that has not been bought. Each test writes
 * a purchase row and key/value metadata rows for one fixed guide id through addGuide, then calls
 * loadGuideRestrictions on the shared instance from getInstance. It then checks the manager's
 * getters, the metadata written back to the database, posted GuideRestrictedEvents and the alarms
 * held by Robolectric's AlarmManager shadow. Because that instance and the database outlive a
 * single test, removeGuide runs after each test to unload the guide and delete its rows.
 */
package com.garsavex.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.BillingListener;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.GoogleProviderV3;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.models.TransientGuide;
import com.j256.ormlite.stmt.DeleteBuilder;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Preview restriction of a guide that is not bought, on the app's guide database, and the billing
 * provider that answers "unpaid".
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewRestrictionTest {

    /**
     * Every row the tests write carries this id, so removeGuide can delete exactly those rows by
     * it.
     */
    static final int GUIDE_ID = 970001;
    /**
     * Used as the mode value in metadata, as the intent action hoursAlarm matches and as the alarm
     * key passed to AlarmScheduler.
     */
    static final String HOURS_ALARM = PreviewRestrictionMode.BY_HOURS_SINCE_GUIDE_DOWNLOAD.name();

    /**
     * greenrobot EventBus subscriber, found through the public onEvent method, that collects each
     * GuideRestrictedEvent in the order it is posted.
     */
    public static class Events {
        final List<GuideRestrictedEvent> restricted = new ArrayList<>();

        public void onEvent(GuideRestrictedEvent event) {
            restricted.add(event);
        }
    }

    /** Leaves neither rows nor a loaded guide behind for other tests. */
    @After
    public void removeGuide() throws Exception {
        // As deletingTheGuideCancelsItsPreviewAlarm shows, this cancels the hours alarm and
        // unloads the restrictions, so no test sees state left by another.
        PreviewRestrictionManager.getInstance().clearDeletedGuideRestrictions(guide());
        DeleteBuilder<CloudGuide, Void> guides = DBHelperFactory.getHelper().getCloudGuideDao().deleteBuilder();
        // Matches on guideId alone, so rows of every user and language for this guide are removed.
        guides.where().eq("guideId", GUIDE_ID);
        guides.delete();
        DeleteBuilder<GuideMetaData, Void> rows = DBHelperFactory.getHelper().getGuideMetaDataDao().deleteBuilder();
        rows.where().eq("guideId", GUIDE_ID);
        rows.delete();
    }

    /**
     * Carries only id and language, which the assertions show is enough for isCurrentGuide,
     * isForGuide and clearDeletedGuideRestrictions to match it.
     */
    static Guide guide() {
        Guide guide = new Guide();
        guide.setGuideId(GUIDE_ID);
        guide.setLanguage(Language.en);
        return guide;
    }

    /**
     * Writes one purchase row and one GuideMetaData row for each key/value pair, so ("a", "1",
     * "b", "2") gives two rows; an odd count throws ArrayIndexOutOfBoundsException at keyValues[i
     * + 1].
     */
    static void addGuide(long userId, boolean bought, String... keyValues) throws Exception {
        CloudGuide guide = new CloudGuide();
        guide.setGuideId(GUIDE_ID);
        guide.setLinkedUserId(userId);
        guide.setLocationType(LocationType.CITY);
        // The bought flag: boughtGuideIsNeverRestricted shows that true keeps the guide
        // unrestricted.
        guide.setIsValue(bought);
        guide.setLastDownloadedFacilities(new Date());
        DBHelperFactory.getHelper().getCloudGuideDao().create(guide);
        for (int i = 0; i < keyValues.length; i += 2) {
            GuideMetaData row = new GuideMetaData();
            row.setGuideId(GUIDE_ID);
            row.setLanguage(Language.en);
            row.setKey(keyValues[i]);
            row.setValue(keyValues[i + 1]);
            DBHelperFactory.getHelper().getGuideMetaDataDao().create(row);
        }
    }

    /**
     * Reads the database rather than the manager, so it shows what was persisted; returns the
     * first English row with the key, or null if there is none.
     */
    static String storedMetaData(String key) throws Exception {
        for (GuideMetaData row : DBHelperFactory.getHelper().getGuideMetaDataDao().getForGuideAndLanguage(GUIDE_ID, Language.en)) {
            if (row.getKey().equals(key)) {
                return row.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the first alarm whose PendingIntent carries the HOURS_ALARM action, or null if no
     * such alarm is scheduled.
     */
    static ShadowAlarmManager.ScheduledAlarm hoursAlarm() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (HOURS_ALARM.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * GUIDE_ID + "en" is the string "970001en", whose hashCode serves as the request code. The
     * method therefore finds only alarms registered under that code and class.
     */
    static boolean hoursAlarmScheduled() {
        return AlarmScheduler.isAlarmScheduled(RuntimeEnvironment.getApplication(), (GUIDE_ID + "en").hashCode(),
                new String[]{PreviewRestrictionManager.class.getName()}, HOURS_ALARM);
    }

    /** Records what the billing provider tells its listener. */
    static class Calls implements BillingListener {
        /**
         * Both onSuccessfulPurchase overloads record "purchased" and both onPurchaseError
         * overloads record "error", so the assertions cannot tell overloads apart.
         */
        final List<String> calls = new ArrayList<>();
        public void onSuccessfulPurchase(String id) { calls.add("purchased"); }
        public void onSuccessfulPurchase(String id, String orderId, String token) { calls.add("purchased"); }
        public void onPurchaseCancelled() { calls.add("cancelled"); }
        public void onPurchaseError() { calls.add("error"); }
        public void onItemAlreadyPurchased() { calls.add("owned"); }
        public void onPurchaseError(String reason) { calls.add("error"); }
        /**
         * Records the list size, for example "info2" for two items.
         */
        public void onInAppInformationRetrieved(List<InAppPurchaseInformation> info) { calls.add("info" + info.size()); }
        public void onBillingNotSupported() { calls.add("unsupported"); }
        public void onInvalidInAppPurchaseId() { calls.add("invalid"); }
        public void onPurchasesConsumeResult(List<String> skus, boolean success) { calls.add("consumed " + success); }
    }

    @Test
    public void guideNotBoughtIsRestrictedInPreviewAndBillingReportsItUnpaid() throws Exception {
        // The lower-case mode value still yields BY_POSITION_IN_POI_LIST, and the upper-case one
        // in boughtGuideIsNeverRestricted is accepted too.
        addGuide(0, false, "pgr_restriction_mode", "by_position_in_poi_list",
                "pgr_restricted_poi_list_display_mode", "HIDDEN",
                "pgr_restricted_introduction_text_character_count", "200");
        Events events = new Events();
        // Registering before the load catches the event posted during it. Unregistering in finally
        // keeps a failing load from leaving the subscriber on the default bus.
        EventBus.getDefault().register(events);
        PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
        try {
            manager.loadGuideRestrictions(GUIDE_ID, Language.en);
        } finally {
            EventBus.getDefault().unregister(events);
        }

        assertTrue(manager.isCurrentGuide(guide()));
        assertTrue(manager.isGuideRestricted());
        assertEquals(PreviewRestrictionMode.BY_POSITION_IN_POI_LIST, manager.getRestrictionMode());
        assertEquals(RestrictedPoiDisplayMode.HIDDEN, manager.getRestrictedPoiDisplayMode());
        assertEquals(200, manager.getIntroductionTextCharacterLimit());
        // No essentials count was stored, and the getter then gives Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, manager.getEssentialsTextCharacterLimit());
        // The lock is kept in the guide's data and announced once.
        assertEquals("1", storedMetaData("pgr_is_guide_restricted_local"));
        // Exactly one event was posted for the load.
        assertEquals(1, events.restricted.size());
        assertTrue(events.restricted.get(0).isForGuide(guide()));

        // Nothing can buy it: the guide list shows the bundled guide unpaid and Google Play billing
        // lets no purchase, inventory or consumption through.
        TransientGuide listed = GuideManager.getInstance().getCachedServerListedGuide(7035, Language.en);
        assertNotNull(listed);
        assertFalse(GuideManager.getInstance().getCurrentGuideList().isPurchased(7035, 0));
        assertEquals(BillingFactory.BillingMethod.GOOGLE_PLAY, BillingFactory.getBillingMethod(RuntimeEnvironment.getApplication()));
        BillingProvider billing = BillingFactory.getInstance();
        assertTrue(billing instanceof GoogleProviderV3);
        // A real Activity created by Robolectric, since init takes one.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calls listener = new Calls();
        billing.init(activity, listener);
        billing.startBilling(listed);
        billing.retrievePurchasedItems();
        billing.consumePurchases(null);
        // Runs five seconds of the main looper's queued work so that the provider's callbacks
        // reach the listener before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The message prints the recorded calls if the check fails.
        assertFalse(listener.calls.toString(), listener.calls.contains("purchased") || listener.calls.contains("owned"));
        // The exact sequence: startBilling and retrievePurchasedItems each report billing
        // unsupported, consumePurchases(null) reports a failed consumption, and nothing else is
        // called.
        assertEquals("[unsupported, unsupported, consumed false]", listener.calls.toString());
    }

    @Test
    public void boughtGuideIsNeverRestricted() throws Exception {
        // A remote lock of "1" on a bought guide is ignored for restriction, yet the guide still
        // counts as restrictable.
        addGuide(0, true, "pgr_restriction_mode", "BY_POSITION_IN_POI_LIST",
                "pgr_is_guide_restricted_remote", "1");
        PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
        manager.loadGuideRestrictions(GUIDE_ID, Language.en);

        assertTrue(manager.isGuideRestrictable());
        assertFalse(manager.isGuideRestricted());
        assertNull(storedMetaData("pgr_is_guide_restricted_local"));
    }

    @Test
    public void remoteLockRestrictsWithoutRunningTheModeHandler() throws Exception {
        // The remote lock wins before the hours handler runs. The mode is still read, but no alarm
        // is scheduled and no elapsed time is stored.
        addGuide(0, false, "pgr_restriction_mode", HOURS_ALARM,
                "pgr_hours_since_guide_download", "1", "pgr_is_guide_restricted_remote", "1");
        PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
        manager.loadGuideRestrictions(GUIDE_ID, Language.en);

        assertTrue(manager.isGuideRestricted());
        assertEquals(PreviewRestrictionMode.BY_HOURS_SINCE_GUIDE_DOWNLOAD, manager.getRestrictionMode());
        assertFalse(hoursAlarmScheduled());
        assertNull(storedMetaData("pgr_elapsed_time_since_guide_download"));
    }

    @Test
    public void hoursSinceDownloadLockTheGuideWhenTheirAlarmFires() throws Exception {
        addGuide(0, false, "pgr_restriction_mode", "by_hours_since_guide_download",
                "pgr_hours_since_guide_download", "2");
        PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
        // Read before loading; the exact trigger check relies on Robolectric's clock moving only
        // when advanced.
        long start = android.os.SystemClock.elapsedRealtime();
        manager.loadGuideRestrictions(GUIDE_ID, Language.en);

        assertFalse(manager.isGuideRestricted());
        assertEquals("0", storedMetaData("pgr_elapsed_time_since_guide_download"));
        ShadowAlarmManager.ScheduledAlarm alarm = hoursAlarm();
        assertNotNull("no alarm for the end of the preview", alarm);
        // Two hours after the start: start + 2 × 3,600,000 = start + 7,200,000 ms.
        assertEquals(start + 2 * 3600_000L, alarm.triggerAtTime);

        // One hour later the guide is loaded again: the hour counts, one more remains.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // After one hour on the fake clock, the stored elapsed time becomes 3,600,000 ms. The
        // remaining time is 7,200,000 − 3,600,000 = 3,600,000 ms.
        manager.loadGuideRestrictions(GUIDE_ID, Language.en);
        assertFalse(manager.isGuideRestricted());
        assertEquals("3600000", storedMetaData("pgr_elapsed_time_since_guide_download"));
        assertEquals(3600_000L, RestrictionByHoursSinceGuideDownloadHandler.getRemainingTime(manager.getMetaDataBundle()));

        // When the time is up, the alarm's broadcast locks the guide.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // With the clock at the trigger time, the test delivers the saved intent of the alarm
        // scheduled at the first load to the receiver itself.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new com.garsavex.alarm.AlarmBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
        // The receiver's work is visible through the same manager instance, which is now locked
        // and has stored the local lock.
        assertTrue(manager.isGuideRestricted());
        assertEquals("1", storedMetaData("pgr_is_guide_restricted_local"));
    }

    @Test
    public void deletingTheGuideCancelsItsPreviewAlarm() throws Exception {
        addGuide(0, false, "pgr_restriction_mode", HOURS_ALARM, "pgr_hours_since_guide_download", "3");
        PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
        manager.loadGuideRestrictions(GUIDE_ID, Language.en);
        assertTrue(hoursAlarmScheduled());

        // Unloads the guide and cancels its alarm in one call.
        manager.clearDeletedGuideRestrictions(guide());
        assertFalse(hoursAlarmScheduled());
        assertFalse(manager.areGuideRestrictionsLoaded());
    }

    @Test
    public void unknownModesFallBackToTheStrictestRules() throws Exception {
        // An unknown mode and a non-numeric essentials count must not fail the load.
        addGuide(0, false, "pgr_restriction_mode", "by_coin_toss",
                "pgr_restricted_essentials_text_character_count", "many");
        PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
        manager.loadGuideRestrictions(GUIDE_ID, Language.en);

        assertEquals(PreviewRestrictionMode.BY_POSITION_IN_POI_LIST, manager.getRestrictionMode());
        // Falls back to the position mode with LOCKED display; the unparsable count gives
        // Integer.MAX_VALUE, as a missing one does.
        assertEquals(RestrictedPoiDisplayMode.LOCKED, manager.getRestrictedPoiDisplayMode());
        assertTrue(manager.isGuideRestricted());
        assertEquals(Integer.MAX_VALUE, manager.getEssentialsTextCharacterLimit());
    }

    @Test
    public void invalidPreviewHoursAreRefused() throws Exception {
        // A preview of 0 hours makes the load throw IllegalArgumentException.
        addGuide(0, false, "pgr_restriction_mode", HOURS_ALARM, "pgr_hours_since_guide_download", "0");
        try {
            PreviewRestrictionManager.getInstance().loadGuideRestrictions(GUIDE_ID, Language.en);
            // fail throws AssertionError, which the catch below does not swallow.
            fail("a preview of 0 hours was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void guideWithoutPurchaseRecordForTheUserIsReported() throws Exception {
        try {
            // Without any purchase row, the load fails, and the message does not name a linked
            // user.
            PreviewRestrictionManager.getInstance().loadGuideRestrictions(GUIDE_ID, Language.en);
            fail("no purchase record, yet restrictions loaded");
        } catch (MissingPreviewRestrictionInformationException expected) {
            assertFalse(expected.getMessage().contains("actually linked"));
        }
        // The purchase row belongs to user 42 rather than user 0, which the other tests use, so
        // the load still fails and the message names 42.
        addGuide(42, false, "pgr_restriction_mode", "BY_POSITION_IN_POI_LIST");
        try {
            PreviewRestrictionManager.getInstance().loadGuideRestrictions(GUIDE_ID, Language.en);
            fail("another user's purchase record was used");
        } catch (MissingPreviewRestrictionInformationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("actually linked to user with ID 42"));
        }
    }
}
