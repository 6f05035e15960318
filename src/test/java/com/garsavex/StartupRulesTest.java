package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.activities.MainActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.migration.MigrationManager;
import com.garsavex.migration.UnrecovarableMigrationException;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The rules of the start beyond the happy path: the free-space check of Main and the migrations
 * that the startup task runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupRulesTest {

    private static void freeBytes(long bytes) {
        long blocks = bytes / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(StorageManager.getInstance().getDatabaseDir(), (int) blocks, (int) blocks, (int) blocks);
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void startRefusedOnTooLittleSpaceAndWarnedWhenLow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The introduction was passed at an earlier start.
        DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
        // 5 MB free: the start is refused, nothing is opened and confirming the error ends Main.
        freeBytes(5_000_000);
        ActivityController<Main> refused = Robolectric.buildActivity(Main.class).setup();
        AppStartTest.idle(500);
        assertEquals(context.getString(R.string.service_download_no_space_left), latestDialogMessage());
        assertNull(shadowOf(refused.get()).getNextStartedActivity());
        assertFalse(AppState.getInstance().isInitializationComplete());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStartTest.idle(200);
        assertTrue(refused.get().isFinishing());
        refused.destroy();

        // 30 MB free: low, so the user is warned, but the start goes on to MainActivity.
        ShadowDialog.reset();
        freeBytes(30_000_000);
        ActivityController<Main> low = Robolectric.buildActivity(Main.class).setup();
        AppStartTest.idle(200);
        assertEquals(context.getString(R.string.warning_running_low_on_space), latestDialogMessage());
        Intent next = AppStartTest.waitForStartedActivity(low.get(), 30_000);
        assertNotNull("a low but sufficient free space must not stop the start", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppState.getInstance().isInitializationComplete());
    }

    @Test
    public void leavingTheAppIsReportedAfterAScreenWasPausedWithoutStopping() throws Exception {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        AppStartTest.idle(600);
        assertTrue(AppState.getInstance().isInForeground());
        // A translucent screen opens over it and closes: paused and resumed, never stopped.
        screen.pause().resume();
        AppStartTest.idle(600);
        // The user leaves the app, and later comes back.
        screen.pause().stop();
        AppStartTest.idle(600);
        assertFalse("the app left is still reported in the foreground", AppState.getInstance().isInForeground());
        screen.restart().resume();
        AppStartTest.idle(600);
        assertTrue(AppState.getInstance().isInForeground());
    }

    /** The store the app's UserSharedPreferences writes to (DataController keeps one per process). */
    public static SharedPreferences prefs() throws Exception {
        Field store = UserSharedPreferences.class.getDeclaredField("mPreferences");
        store.setAccessible(true);
        return (SharedPreferences) store.get(DataController.getInstance().getUserSharedPreferences());
    }

    private static boolean hasIndex(SQLiteDatabase db, String name) {
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'index' AND name = ?", new String[] {name})) {
            return c.moveToFirst();
        }
    }

    @Test
    public void migrationsRunOnceAreRecordedAndAnUnrecoverableFailureStopsTheRest() throws Exception {
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        SQLiteDatabase db = DBHelperFactory.getHelper().getWritableDatabase();
        SharedPreferences.Editor fresh = prefs().edit();
        for (int id = 1; id <= 9; id++) {
            fresh.remove("MIGRATION_PERFORMED_" + id);
        }
        fresh.commit();
        preferences.setString("USERNAME", "old-user");

        MigrationManager.getInstance().migrate();
        for (int id = 1; id <= 9; id++) {
            assertTrue("migration " + id + " not recorded", preferences.isMigrationPerformed(id));
        }
        // The user model migration cleared the stored credentials; the index migration ran.
        assertNull(prefs().getString("USERNAME", null));
        assertTrue(hasIndex(db, "Location_lazy_loading_idx"));

        // Recorded migrations do not run again.
        preferences.setString("USERNAME", "new-user");
        db.execSQL("DROP INDEX Location_lazy_loading_idx");
        MigrationManager.getInstance().migrate();
        assertEquals("new-user", prefs().getString("USERNAME", null));
        assertFalse(hasIndex(db, "Location_lazy_loading_idx"));

        // Migration 7 cannot update a missing Guide table: the failure is unrecoverable, it stays
        // unrecorded and the later migration 9 is not attempted.
        prefs().edit().remove("MIGRATION_PERFORMED_7").remove("MIGRATION_PERFORMED_9").commit();
        db.execSQL("ALTER TABLE Guide RENAME TO Guide_away");
        try {
            MigrationManager.getInstance().migrate();
            fail("an unrecoverable migration failure must reach the caller");
        } catch (UnrecovarableMigrationException expected) {
            assertNotNull(expected.getCause());
        }
        assertFalse(preferences.isMigrationPerformed(7));
        assertFalse(preferences.isMigrationPerformed(9));
        assertFalse(hasIndex(db, "Location_lazy_loading_idx"));

        // Once the cause is gone, the next start performs and records both.
        db.execSQL("ALTER TABLE Guide_away RENAME TO Guide");
        MigrationManager.getInstance().migrate();
        assertTrue(preferences.isMigrationPerformed(7));
        assertTrue(preferences.isMigrationPerformed(9));
        assertTrue(hasIndex(db, "Location_lazy_loading_idx"));
    }
}
