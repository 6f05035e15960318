/*
 * Opens the screens a user reaches from the start screen under Robolectric, with no API server
 * running, and checks what each shows. startApp sets the introduction as seen and steps from the
 * splash activity to MainActivity. Drawer items are then tapped one by one, and the intent each
 * tap starts is collected; open builds each activity from its intent, settles it and asserts it
 * did not finish itself. settle waits on the AsyncTask pool where the app's background work runs.
 * setUp gives the database directory storage statistics before any test.
 */
package com.garsavex.activities;

import static com.garsavex.AppStartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.JobTests;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.developer.DeveloperOptionsActivity;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.activities.guide.SearchGuidesActivity;
import com.garsavex.activities.tripplanner.TripPlannerStartActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManager;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens the screens a user reaches from the start screen, each built with the intent the app's
 * own code made for it (API server down, bundled guide list, empty guide database):
 * <ul>
 * <li>drawer: AccountActivity (signed out intro and buttons), RestorePurchasesActivity,
 * SettingsActivity (three toggles), AboutUsActivity (version), external
 * help/blog/feedback/rating/business intents, DeveloperOptionsActivity once enabled; offline the
 * online-only items show a hint instead;</li>
 * <li>guide 7035: purchase screen from the welcome header, GuideStartActivity after a preview
 * acquisition (no chapters, as the guide is not downloaded), SearchGuidesActivity from the main
 * menu, TripPlannerStartActivity (no trips).</li>
 * </ul>
 * Not reachable without server data: guide search inside a guide, place details (no locations).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {

    /**
     * The Robolectric application context, used to read the expected strings and system services.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers block counts for the database directory, so StatFs queries on that path see
        // non-zero totals instead of Robolectric's defaults.
        ShadowStatFs.registerStats(StorageManager.getInstance().getDatabaseDir(), 262144, 262144, 262144);
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        MainActivity main = startApp();
        // Every drawer item must start something here, because clickDrawerItems fails on the first
        // item that opens nothing; the network is still up in this test.
        Map<NavigationItem, Intent> started = clickDrawerItems(main);

        // LOGIN sits in the list header, and click taps the account header for it rather than a
        // row.
        assertEquals(AccountActivity.class.getName(), started.get(NavigationItem.LOGIN).getComponent().getClassName());
        Activity account = open(started.get(NavigationItem.LOGIN));
        assertTrue(texts(account).contains(mContext.getString(R.string.account_intro_slide_title_1)));
        assertTrue(account.findViewById(R.id.signed_out_account_fragment_button_sign_in).isShown());
        assertTrue(account.findViewById(R.id.signed_out_account_fragment_button_register_account).isShown());

        assertEquals(RestorePurchasesActivity.class.getName(), started.get(NavigationItem.RESTORE_PURCHASES).getComponent().getClassName());
        Activity restore = open(started.get(NavigationItem.RESTORE_PURCHASES));
        assertEquals(mContext.getString(R.string.common_restore_purchases), restore.getTitle().toString());
        assertTrue(restore.findViewById(R.id.RestorePurchaseFragment_RestoreButton).isShown());

        assertEquals(SettingsActivity.class.getName(), started.get(NavigationItem.SETTINGS).getComponent().getClassName());
        Activity settings = open(started.get(NavigationItem.SETTINGS));
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.settings_fragment_list);
        // Exactly three rows; the third row (index 2) is the metric-system toggle.
        assertEquals(3, rows.getChildCount());
        assertTrue(texts(settings).contains(mContext.getString(R.string.settings_metric_system_title)));
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        boolean metric = preferences.shouldUseMetricSystem();
        // The toggle starts out matching the stored preference.
        assertEquals(metric, ((CompoundButton) rows.getChildAt(2).findViewById(R.id.SettingListItem_Toggle)).isChecked());
        // A tap on the row flips the preference at once; no settle is needed before the check.
        rows.getChildAt(2).performClick();
        assertEquals(!metric, preferences.shouldUseMetricSystem());

        assertEquals(AboutUsActivity.class.getName(), started.get(NavigationItem.ABOUT_US).getComponent().getClassName());
        Activity about = open(started.get(NavigationItem.ABOUT_US));
        // Only the version prefix is pinned, so text after it is allowed.
        assertTrue(((TextView) about.findViewById(R.id.version_string)).getText().toString().startsWith("4.11.1 (59)"));

        // Help, blog, rating and business items leave the app through VIEW intents that must carry
        // a data URI; feedback uses SEND instead.
        for (NavigationItem item : new NavigationItem[] {NavigationItem.HELP, NavigationItem.GARSAVEX_BLOG, NavigationItem.RATE_THE_APP, NavigationItem.FOR_BUSINESSES}) {
            assertEquals(item.name(), Intent.ACTION_VIEW, started.get(item).getAction());
            assertNotNull(item.name(), started.get(item).getData());
        }
        assertEquals(Intent.ACTION_SEND, started.get(NavigationItem.FEEDBACK).getAction());
    }

    @Test
    public void drawerFollowsNetworkAndDeveloperOptions() throws Exception {
        MainActivity main = startApp();
        ListView list = (ListView) main.findViewById(android.R.id.list);

        // offline, online-only items show a hint and open nothing; settings still open
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkManager must report that no network is connected.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkManager.getInstance().isActiveNetworkConnected());
        for (NavigationItem item : new NavigationItem[] {NavigationItem.ABOUT_US, NavigationItem.HELP}) {
            // Clears older dialogs, so the dialog checked is the one this item's tap showed.
            ShadowDialog.reset();
            click(list, item);
            // getNextStartedActivity also removes the intent it returns, so null here means this
            // tap started nothing.
            assertNull(item.name(), shadowOf(main).getNextStartedActivity());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(item.name(), dialog);
            assertTrue(JobTests.texts(dialog.getWindow().getDecorView()).contains(mContext.getString(R.string.dialog_need_to_go_online)));
            dialog.dismiss();
        }
        // Settings does not need the network and still opens while offline.
        click(list, NavigationItem.SETTINGS);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // developer options add their item at the end of the drawer, and remove it again
        assertFalse(items(list).contains(NavigationItem.DEVELOPER_OPTIONS));
        // The enabled flag alone does not change the drawer; setDeveloperOptions also runs the
        // state-change task.
        setDeveloperOptions(true);
        List<NavigationItem> items = items(list);
        // The developer item is added as the last entry.
        assertEquals(NavigationItem.DEVELOPER_OPTIONS, items.get(items.size() - 1));
        click(list, NavigationItem.DEVELOPER_OPTIONS);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DeveloperOptionsActivity.class.getName(), intent.getComponent().getClassName());
        Activity developer = open(intent);
        assertEquals(mContext.getString(R.string.nav_drawer_developer_options), developer.getTitle().toString());
        setDeveloperOptions(false);
        assertFalse(items(list).contains(NavigationItem.DEVELOPER_OPTIONS));
    }

    @Test
    public void singleGuideScreensOpen() throws Exception {
        MainActivity main = startApp();
        // the background guide update has failed by now (no server) and must not block the guide
        assertFalse(SingleGuideAppUtils.isUpdateInProgress());

        View action = JobTests.welcomeAction(main);
        assertNotNull("welcome header not shown", action);
        action.performClick();
        // A short idle is enough for the tap's intent; the purchase screen's own loading is
        // settled by open.
        idle(300);
        Intent purchaseIntent = shadowOf(main).getNextStartedActivity();
        assertNotNull("welcome action opened nothing", purchaseIntent);
        assertEquals(PurchaseActivity.class.getName(), purchaseIntent.getComponent().getClassName());
        Activity purchase = open(purchaseIntent);
        TransientGuide guide = SingleGuideAppUtils.getSingleGuide(mContext).getTransientGuide();
        assertEquals(7035, guide.getGuideId());
        assertTrue(texts(purchase).contains(guide.getName()));

        // the free preview links the guide on the device even though the server cannot be told
        purchase.findViewById(R.id.free_preview).performClick();
        // Read before settling; the guide row is looked up only after the preview's work has
        // finished.
        CloudGuideDao guides = DBHelperFactory.getHelper().getCloudGuideDao();
        settle();
        // The server cannot be told, so the app shows its general error toast, yet the guide is
        // still linked on the device for user argument 0.
        assertEquals(mContext.getString(R.string.common_general_error), ShadowToast.getTextOfLatestToast());
        assertNotNull(guides.getForGuideAndUser(guide.getGuideId(), 0));

        // Built directly from the single guide's intent factory rather than from a tap.
        Activity guideStart = open(GuideStartActivity.newIntent(guide, main));
        assertEquals(guide.getName(), guideStart.getTitle().toString());
        // the chapters have loaded: none, as the guide is not downloaded (a reload follows the place's details)
        String empty = mContext.getString(R.string.results_empty_default_message);
        // Polls every 200 ms for up to 10 s until the empty-results message appears.
        for (long end = System.currentTimeMillis() + 10_000; !texts(guideStart).contains(empty) && System.currentTimeMillis() < end; ) {
            idle(200);
        }
        assertTrue(texts(guideStart).contains(empty));

        // The search action is triggered through the activity's options menu.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_search));
        Intent searchIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchGuidesActivity.class.getName(), searchIntent.getComponent().getClassName());
        Activity search = open(searchIntent);
        // With an empty database, search still lists the single guide by name.
        assertTrue(texts(search).contains(guide.getName()));

        Activity trips = open(TripPlannerStartActivity.newIntent(guide, main));
        assertEquals(mContext.getString(R.string.trip_planner_title), trips.getTitle().toString());
        assertTrue(texts(trips).contains(mContext.getString(R.string.trip_planner_start_empty_message)));
    }

    /**
     * No server is started here, so every startup request fails. The polling matches the other
     * startup helper: up to 30 s in 100 ms steps.
     */
    private static MainActivity startApp() throws Exception {
        // The introduction was passed at an earlier start.
        DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
        Activity splash = Robolectric.buildActivity(Main.class).setup().get();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 30_000; next == null && System.currentTimeMillis() < end; ) {
            idle(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("Main opened no activity", next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // passes the delayed start of the background guide update, then lets it and the startup
        // requests fail against the absent server
        idle(1_500);
        settle();
        return main;
    }

    /**
     * Taps the items in list order and takes each tap's intent right away; because
     * getNextStartedActivity removes what it returns, each intent belongs to the tap just made.
     * The EnumMap keeps enum order.
     */
    private static Map<NavigationItem, Intent> clickDrawerItems(Activity activity) throws Exception {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        Map<NavigationItem, Intent> started = new EnumMap<>(NavigationItem.class);
        for (NavigationItem item : items(list)) {
            click(list, item);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertNotNull(item.name() + " opened nothing", intent);
            started.put(item, intent);
        }
        return started;
    }

    /**
     * Reads every adapter position, header positions included, since the ListView's adapter covers
     * its headers; the cast requires each header's data to be a NavigationItem.
     */
    private static List<NavigationItem> items(ListView list) {
        List<NavigationItem> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((NavigationItem) list.getAdapter().getItem(i));
        }
        return items;
    }

    /** Taps an item's row, or for LOGIN the account header above the rows. */
    private static void click(ListView list, NavigationItem item) throws Exception {
        // Positions below the header count belong to header views, which are tapped directly; the
        // others go through performItemClick, which returns true only if the item listener ran.
        int position = items(list).indexOf(item);
        if (position < list.getHeaderViewsCount()) {
            assertTrue(item.name(), list.findViewById(R.id.NavigationDrawerAccountHeader).performClick());
        } else {
            assertTrue(item.name(), list.performItemClick(null, position, position));
        }
        // Lets the tap's posted work run before the caller reads the started intent or dialog.
        idle(300);
    }

    /**
     * Stores the flag, then runs the task that applies the new state, and settles so the drawer
     * has changed before the caller reads it.
     */
    private static void setDeveloperOptions(boolean enabled) throws Exception {
        DataController.getInstance().getUserSharedPreferences().setDeveloperOptionsEnabled(enabled);
        new OnDeveloperOptionsStateChangedTask().execute();
        settle();
    }

    /** Builds the activity for the intent the app made, runs its loading and checks it stayed open. */
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        // An activity that finishes itself during setup or loading fails the test here and is
        // never returned.
        assertFalse(type.getSimpleName() + " finished itself", activity.isFinishing());
        return activity;
    }

    /**
     * Collects the texts of the activity's whole window, as JobTests reads them.
     */
    private static List<String> texts(Activity activity) {
        return JobTests.texts(activity.getWindow().getDecorView());
    }

    /** Runs the main looper until the AsyncTask pool, where the app does its background work, is idle (at most 20 s). */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20_000;
        // The do-while idles at least once, even when the pool is already empty; the final 300 ms
        // lets results posted back to the main thread run.
        do {
            idle(100);
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        idle(300);
    }
}
