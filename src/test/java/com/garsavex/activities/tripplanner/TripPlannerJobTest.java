/*
 * Runs the trip planner through the app's own screens against an ApiServer whose output is
 * captured. It checks lists, their order, own pins and sync both on screen and through
 * TripPlannerDataHelper and the DAOs. Every activity is built by start(), which keeps its
 * controller in mControllers. It is torn down by back(), or by start() once it is finishing, so
 * screens go through a whole lifecycle. clickText() and next() clear earlier started intents,
 * click, and build whatever the click opens. awaitLog() and mailedCode() read the server's lines.
 * The first test starts the app through Main; the other two open and migrate the database
 * themselves.
 */
package com.garsavex.activities.tripplanner;

import static com.garsavex.AppStartTest.idle;
import static com.garsavex.AppStartTest.settle;
import static com.garsavex.AppStartTest.waitForStartedActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.garsavex.DataController;
import com.garsavex.JobTests;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.MainActivity;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.*;
import com.garsavex.services.download.DownloadService;
import com.garsavex.services.download.Mode;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import server.ApiServer;

/** Trips, their places and own pins, reorder, edit, map and sync, through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING) // the app's start comes first in the JVM
public class TripPlannerJobTest {

    private static final File SHOTS = new File("target/screenshots-trip-planner");
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    /**
     * Controller of each activity that start() built and that has not yet been torn down. It is
     * keyed by the activity, so back() and start() can end that activity's lifecycle.
     */
    private final Map<Activity, ActivityController<? extends Activity>> mControllers = new HashMap<>();
    private ApiServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = JobTests.serve(new PrintStream(mOutput, true, "UTF-8"));
    }

    @After
    public void stopServer() throws Exception {
        settle();
        mServer.stop();
        // @After runs even when the test failed, so the server's lines are printed either way.
        System.out.println(mOutput.toString("UTF-8"));
    }

    /**
     * Under NAME_ASCENDING this runs first: 'tripW' sorts before 'tripsO' because uppercase 'W'
     * comes before lowercase 's', and both sort before 'unnamed'.
     */
    @Test
    public void tripWithPlacesAndPinIsReorderedEditedMappedSyncedAndDeleted() throws Exception {
        MainActivity main = startAppWithGuide();
        shot(main, "00-main");
        // The downloaded guide is read back from the database. Its id, together with 0 and
        // English, is the key that the helper calls below also use.
        Guide guide = com.garsavex.database.DBHelperFactory.getHelper().getGuideDao().getGuide(7035, 0, Language.en);
        // The trip planner from its card on the guide's start grid.
        Activity guideStart = start(com.garsavex.activities.GuideStartActivity.newIntent(guide, main));
        // clickText returns the screen the card opens, while guideStart stays alive for the later
        // clicks from it.
        Activity start = clickText(guideStart, "My trips");
        shot(guideStart, "01-guide-start-trips-card");
        assertTrue(start instanceof TripPlannerStartActivity);
        shot(start, "02-trip-planner-empty");
        Activity edit = next(start, R.id.TripPlannerStartFragment_Fab_AddTrip, EditTripActivity.class);
        type(edit, R.id.edit_trip_fragment_name, "Lindmark weekend");
        shot(edit, "03-new-trip");
        tap(edit, R.id.edit_trip_fragment_save, 2_000);
        shot(start, "04-trip-created");
        back(start);

        // Three places added from their screens, opened from the Sights chapter grid.
        ((RecyclerView) onScreen(guideStart.getWindow().getDecorView(), v -> v instanceof RecyclerView)).scrollToPosition(0);
        // The grid is scrolled back to the top and idled so the 'Sights' tile is laid out and
        // visible before clickText searches for it.
        idle(300);
        Activity sights = clickText(guideStart, "Sights");
        shot(sights, "05-sights-grid");
        for (String place : new String[] {"Lindmark Castle", "Cathedral of St. Aurel", "Three Bridges"}) {
            // Each place: its screen, then the manage-trips screen, a click on the trip, and two
            // backs. split(" ")[0] keeps the first word, e.g. 'Cathedral', for the shot names.
            Activity detail = clickText(sights, place);
            Activity manage = next(detail, R.id.PoiDetailFragment_ButtonTrip, ManageTripsActivity.class);
            clickText(manage, "Lindmark weekend");
            // The trip row's click starts no screen here. The idle lets the addition finish before
            // the shot.
            idle(1_000);
            shot(manage, "06-added-to-trip-" + place.split(" ")[0]);
            back(manage);
            shot(detail, "07-added-" + place.split(" ")[0]);
            back(detail);
        }

        // The trip's places, the second dragged to the top.
        Activity planner = clickText(guideStart, "My trips");
        Activity trip = clickText(planner, "Lindmark weekend");
        shot(trip, "08-trip");
        RecyclerView items = (RecyclerView) trip.findViewById(R.id.TripPlannerTripFragment_RecyclerView);
        drag(items, "Cathedral of St. Aurel", "Lindmark Castle");
        idle(1_000);
        shot(trip, "09-trip-reordered");
        // get(1) is the second list returned. names() reads that list's items in stored order, so
        // this shows the drag was saved and not only drawn.
        assertEquals("[Cathedral of St. Aurel, Lindmark Castle, Three Bridges]", names(TripPlannerDataHelper.getAllPlaceLists(7035, 0).get(1)));

        // Edit: name and dates.
        assertTrue(shadowOf(trip).clickMenuItem(R.id.action_edit));
        // The edit menu item starts the edit screen, which is then built from the started intent.
        edit = start(waitForStartedActivity(trip, 3_000));
        type(edit, R.id.edit_trip_fragment_name, "Lindmark long weekend");
        tap(edit, R.id.edit_trip_fragment_start_date, 300);
        // updateDate takes a month counted from zero, as DatePickerDialog does.
        pickDate(2027, 4, 14);
        tap(edit, R.id.edit_trip_fragment_end_date, 300);
        pickDate(2027, 4, 17);
        idle(300);
        shot(edit, "10-edit-trip");
        tap(edit, R.id.edit_trip_fragment_save, 2_000);
        shot(trip, "11-trip-edited");

        // The trip on the map with its three places, and an own pin dropped there (tap and hold on
        // the vector map), saved from its preview.
        assertTrue(shadowOf(trip).clickMenuItem(R.id.action_map));
        Activity map = start(waitForStartedActivity(trip, 3_000));
        idle(2_000);
        shot(map, "12-trip-map");
        // The annotations are keyed by place id, in the trip's order after the drag.
        assertEquals("[703502, 703501, 703506]", com.garsavex.map.MapJobTest.annotations(map).keySet().toString());
        com.garsavex.map.MapJobTest.touch(map, 46.0525, 14.5080, 1_500);
        // The long touch at these coordinates must add an annotation under the key that the new
        // own pin gets.
        assertTrue("the dropped pin", com.garsavex.map.MapJobTest.annotations(map).containsKey(1_001_500_001));
        tap(map, R.id.MapLocationPreview_LocationContainer, 2_000);
        // Tapping the preview saves the pin, and My pins then lists it by its default name.
        assertEquals("[Pin 1]", names(TripPlannerDataHelper.getMyPinsList(guide, 0)));
        // The saved pin's page opens: added to the trip from there.
        Activity pin = start(waitForStartedActivity(map, 3_000));
        shot(pin, "13-pin");
        Activity manage = next(pin, R.id.PinDetailFragment_ButtonTrip, ManageTripsActivity.class);
        clickText(manage, "Lindmark long weekend");
        idle(1_000);
        shot(manage, "14-pin-added-to-trip");
        back(manage);
        back(pin);
        // The pin added from its own page goes after the three places.
        assertEquals("[Cathedral of St. Aurel, Lindmark Castle, Three Bridges, Pin 1]", names(TripPlannerDataHelper.getAllPlaceLists(7035, 0).get(1)));
        back(map);
        back(trip);
        back(planner);

        // Signed in (signed up with the mailed code): the lists made signed out are the user's and go up.
        String email = "trips@example.org";
        UserAccountManager accounts = UserAccountManager.getInstance();
        accounts.sendSignupEmail(email, null, null, Language.en);
        String code = mailedCode(email);
        long userId = accounts.verifyCode(code, null, Language.en).getUserId();
        // Sign-up runs through UserAccountManager, not the screens: mail, code, verifyCode for the
        // user id, then signUp.
        assertNotNull(accounts.signUp(userId, code, new GarsavexIdentityProvider("secret1"), "tripper", null, null, false, Language.en));
        // Up: the two trips and My pins, the three places and the pin.
        String up = awaitLog("trip sync: user " + userId + ", last synced 0; received pl 3 pl_data 2 pli 4 ", 1);
        planner = clickText(guideStart, "My trips");
        fragment(planner, TripPlannerStartFragment.class).onRefresh(); // pulled down to sync
        // [1-9] only checks the first digit: the second sync must report a non-zero last-synced
        // time.
        awaitLog("trip sync: user " + userId + ", last synced [1-9]", 1);
        idle(2_000);
        shot(planner, "16-synced");
        back(planner);

        // Another device of the same user: no trips and no sync yet, its own install id, signed in.
        accounts.signOut();
        // The five trip tables are emptied, last synced is set back to 0 and a new install id is
        // set. This sign-in therefore meets the database of a device that never synced.
        for (String table : new String[] {"PlaceListToPlaceListItem", "PlaceListItemData", "PlaceListItem", "PlaceListData", "PlaceList"}) {
            com.garsavex.database.DBHelperFactory.getHelper().getWritableDatabase().execSQL("DELETE FROM " + table);
        }
        TripPlannerDataHelper.setTripsLastSyncedSeconds(userId, 0);
        DataController.getInstance().getUserSharedPreferences().setInstallId(UUID.randomUUID().toString());
        assertNotNull(accounts.signIn(new GarsavexIdentityProvider("secret1"), email, null, null, true, Language.en));
        // 'received pl 0' means this device sends no list up; the user's lists come down instead.
        String down = awaitLog("trip sync: user " + userId + ", last synced 0; received pl 0 ", 1);
        planner = clickText(guideStart, "My trips");
        shot(planner, "17-other-device");
        assertTrue("what came down counts as synced", TripPlannerDataHelper.getUnsyncedPlaceListIds(7035, userId).isEmpty());
        List<String> lists = new ArrayList<>();
        for (PlaceList list : TripPlannerDataHelper.getAllPlaceLists(7035, userId)) {
            lists.add(list.getName() + " " + names(list));
        }
        // The trip that came down must keep its name and the order of its four items, pin
        // included.
        assertTrue(lists.toString(), lists.contains("Lindmark long weekend [Cathedral of St. Aurel, Lindmark Castle, Three Bridges, Pin 1]"));
        trip = clickText(planner, "Lindmark long weekend");
        shot(trip, "18-other-device-trip");
        back(trip);

        // Deleted from its card's menu, and the deletion synced.
        View card = find(planner.getWindow().getDecorView(), "Lindmark long weekend");
        // Climbs from the title text to the first ancestor that holds the card's popup button,
        // which is the card itself.
        while (card.findViewById(R.id.PlaceListCard_PopupMenuButton) == null) {
            card = (View) card.getParent();
        }
        card.findViewById(R.id.PlaceListCard_PopupMenuButton).performClick();
        idle(300);
        // The popup's remove item is fired by its id, as a tap on it would.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_remove, 0);
        idle(300);
        shotDialog("19-delete-question");
        // button1 is the positive button of the delete question.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
        idle(1_000);
        fragment(planner, TripPlannerStartFragment.class).onRefresh();
        // [1-9]\d* requires a non-zero last-synced time, and 'received pl [1-9]' requires at least
        // one list going up after the deletion.
        String deleted = awaitLog("trip sync: user " + userId + ", last synced [1-9]\\d*; received pl [1-9]", 1);
        idle(2_000);
        shot(planner, "20-deleted");
        back(planner);

        // Two new trips typed on a place's manage-trips screen: each listed, and selected as the place is added to it.
        ((RecyclerView) onScreen(guideStart.getWindow().getDecorView(), v -> v instanceof RecyclerView)).scrollToPosition(0);
        idle(300);
        Activity bridges = clickText(clickText(guideStart, "Sights"), "Three Bridges");
        manage = next(bridges, R.id.PoiDetailFragment_ButtonTrip, ManageTripsActivity.class);
        for (String name : new String[] {"Bridges evening", "River day"}) {
            type(manage, R.id.ManageTripsFragment_TripNameInput, name);
            ((EditText) manage.findViewById(R.id.ManageTripsFragment_TripNameInput)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            idle(1_500);
        }
        shot(manage, "22-new-trips");
        List<String> rows = rows(manage);
        System.out.println("manage trips: " + rows);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Bridges evening (selected)", "River day (selected)")));
        // Prints the three sync lines that were awaited, next to the server's full output printed
        // in stopServer.
        System.out.println(up + "\n" + down + "\n" + deleted);
    }

    /** A trip saved with a blank name gets the name shown as the hint (the next "Trip n"). */
    @Test
    public void unnamedTripTakesTheSuggestedName() throws Exception {
        Guide guide = migratedGuide(7035);
        Activity start = start(new Intent(RuntimeEnvironment.getApplication(), TripPlannerStartActivity.class).putExtra("KEY_GUIDE", guide));
        Activity edit = next(start, R.id.TripPlannerStartFragment_Fab_AddTrip, EditTripActivity.class);
        // The hint is read before typing. Saving three spaces must store exactly this hint, so a
        // name of blanks alone counts as no name.
        String suggested = ((EditText) edit.findViewById(R.id.edit_trip_fragment_name)).getHint().toString();
        assertFalse(suggested.trim().isEmpty());
        type(edit, R.id.edit_trip_fragment_name, "   ");
        tap(edit, R.id.edit_trip_fragment_save, 2_000);
        assertTrue(edit.isFinishing());
        shot(start, "21-blank-name");
        List<String> names = new ArrayList<>();
        for (PlaceList list : TripPlannerDataHelper.getAllPlaceLists(7035, UserAccountManager.getInstance().getSignedInUserId())) {
            names.add(list.getName());
        }
        assertTrue(names.toString(), names.contains(suggested));
        // The suggested name must also be shown on the start screen, not only stored.
        assertNotNull(find(start.getWindow().getDecorView(), suggested));
    }

    /** The manage-trips screen made by its factory for an own pin: the trip holding the pin is listed, selected. */
    @Test
    public void tripsOfAPinAreManagedOnTheScreenMadeByItsFactory() throws Exception {
        Guide guide = migratedGuide(7036);
        // Made through TripPlannerDataHelper rather than the screens: a trip, a star pin, and the
        // pin added to that trip.
        PlaceList trip = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Harbour day", 0xFF326EE8, 7036, 0, Language.en, null, null, true);
        PlaceListItem pin = TripPlannerDataHelper.createCustomPin(PlaceItemPinType.STAR, "Kiosk", 46.05, 14.5, null, null, guide, 0,
                RuntimeEnvironment.getApplication()).getPlaceListItem();
        TripPlannerDataHelper.addItemToPlaceList(pin, trip);
        ManageTripsFragment fragment = ManageTripsFragment.newInstance(guide, 0);
        // The factory fills the arguments, and the pin is put into them before the fragment is
        // added, so it is there when the fragment starts.
        fragment.getArguments().putSerializable(ManageTripsFragment.KEY_PLACE_LIST_ITEM, pin);
        ActivityController<FactoryHost> host = Robolectric.buildActivity(FactoryHost.class).setup();
        // commitNow adds the fragment at once instead of on a later pass of the looper.
        host.get().getSupportFragmentManager().beginTransaction().add(R.id.FragmentActivity_FragmentContainer, fragment).commitNow();
        settle();
        idle(1_000);
        shot(host.get(), "23-factory-made");
        assertEquals("[Harbour day (selected)]", rows(host.get()).toString());
        // This host is not in mControllers, so its lifecycle is ended here.
        host.pause().stop().destroy();
    }

    /** The guide, with the app's database opened and migrated as its start does. */
    private static Guide migratedGuide(int guideId) throws Exception {
        // The writable database is opened before migrate() runs against it.
        com.garsavex.database.DBHelperFactory.getHelper().getWritableDatabase();
        com.garsavex.migration.MigrationManager.getInstance().migrate();
        Guide guide = new Guide();
        guide.setGuideId(guideId);
        guide.setLanguage(Language.en);
        guide.setName("Lindmark");
        return guide;
    }

    /** Hosts the fragment a test adds, in the layout of ManageTripsActivity. */
    public static class FactoryHost extends com.garsavex.activities.AbstractFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Public and static, so Robolectric can build it without an instance of the test. The
            // layout supplies FragmentActivity_FragmentContainer, which the fragment is added
            // into.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.common_fragment_container_layout);
        }
    }

    /** The manage-trips rows, each trip's name marked when the place is in it. */
    private static List<String> rows(Activity manage) {
        List<String> rows = new ArrayList<>();
        RecyclerView tripRows = (RecyclerView) manage.findViewById(R.id.ManageTripsFragment_RecyclerView);
        // Only rows the RecyclerView has laid out are its children, so rows scrolled away are not
        // listed. A row is marked selected when its icon was made from ic_check_white_48dp, e.g.
        // 'Harbour day (selected)'.
        for (int i = 0; i < tripRows.getChildCount(); i++) {
            ImageView icon = (ImageView) tripRows.getChildAt(i).findViewById(R.id.PlaceListLinearEntry_Icon);
            rows.add(((TextView) tripRows.getChildAt(i).findViewById(R.id.PlaceListLinearEntry_Title)).getText()
                    + (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_check_white_48dp ? " (selected)" : ""));
        }
        return rows;
    }

    private static String names(PlaceList list) throws Exception {
        List<String> names = new ArrayList<>();
        // The items come in the list's stored order, and each is named by its NAME data.
        for (PlaceListItem item : com.garsavex.database.DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao().getPlaceListItemsOrdered(list)) {
            names.add(item.getStringData(PlaceListItemDataType.NAME));
        }
        return names.toString();
    }

    private static <T> T fragment(Activity activity, Class<T> type) {
        // Returns the first fragment of the type that the support manager holds, and fails the
        // test when there is none.
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits for the stand-in's output line matching the pattern (count times) and returns the last. */
    private String awaitLog(String pattern, int count) throws Exception {
        // The pattern is wrapped in .* and matched line by line, so it may sit anywhere in a line
        // but cannot span two.
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(".*" + pattern + ".*");
        // Polls every 100 ms for up to 20 s, i.e. 200 rounds, idling the app between rounds so
        // that its sync can progress. With count 1, the first round that finds any match returns
        // the newest matching line.
        for (long waited = 0; waited < 20_000; waited += 100) {
            List<String> lines = new ArrayList<>();
            for (String line : mOutput.toString("UTF-8").split("\n")) {
                if (p.matcher(line).matches()) {
                    lines.add(line);
                }
            }
            if (lines.size() >= count) {
                return lines.get(lines.size() - 1);
            }
            idle(100);
        }
        throw new AssertionError("no server line " + pattern + " in\n" + mOutput.toString("UTF-8"));
    }

    private String mailedCode(String email) throws Exception {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("MAIL to " + java.util.regex.Pattern.quote(email) + ": .* is (\\d{6})")
                .matcher(mOutput.toString("UTF-8"));
        String code = null;
        // Every match is walked and the last one kept, so after several mails to the address the
        // newest code wins. No match at all fails the test.
        while (m.find()) {
            code = m.group(1);
        }
        assertNotNull("no mail to " + email, code);
        return code;
    }

    private static void shotDialog(String name) throws Exception {
        JobTests.draw(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SHOTS, name);
    }

    private static void pickDate(int year, int month, int day) {
        // The latest dialog must be the date picker that the preceding tap opened.
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** What ItemTouchHelper does on a long-press drag of one card onto another and the drop. */
    private static void drag(RecyclerView list, String from, String onto) throws Exception {
        // Reflection reaches ItemTouchHelper's callback. ItemTouchHelper is an item decoration, so
        // it is found among the list's decorations; if several are attached, the last one is used.
        java.lang.reflect.Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        java.lang.reflect.Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        field.setAccessible(true);
        decorations.setAccessible(true);
        ItemTouchHelper helper = null;
        for (Object decoration : (List<?>) decorations.get(list)) {
            helper = decoration instanceof ItemTouchHelper ? (ItemTouchHelper) decoration : helper;
        }
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        RecyclerView.ViewHolder dragged = list.findContainingViewHolder(find(list, from));
        RecyclerView.ViewHolder target = list.findContainingViewHolder(find(list, onto));
        // Select as drag, move onto the target, then select null as idle: the order
        // ItemTouchHelper follows from long-press to drop. onMove must accept the move.
        callback.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG);
        assertTrue(callback.onMove(list, dragged, target));
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
    }

    /** Clicks the clickable view around the text and builds the activity the click opens (null when none). */
    private Activity clickText(Activity activity, String text) throws Exception {
        // Empties the app-wide record of started activities, so the wait below sees only what this
        // click starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        if (activity.findViewById(R.id.SscGridFragment_RecyclerView) != null) {
            JobTests.gridPosition(activity, text);
        }
        View view = find(activity.getWindow().getDecorView(), text);
        // Scrolled into sight as a user would.
        for (int i = 0; view == null && i < 20; i++) {
            ((RecyclerView) onScreen(activity.getWindow().getDecorView(), v -> v instanceof RecyclerView)).scrollBy(0, 500);
            // Up to 20 scrolls of 500 px each, 10,000 px in all. Each waits 300 ms so the new rows
            // are laid out before the next search.
            idle(300);
            view = find(activity.getWindow().getDecorView(), text);
        }
        assertNotNull("no \"" + text + "\" shown", view);
        // Up to the clickable view around it, or the row's tap overlay (a plain view over the row).
        while (!view.hasOnClickListeners()) {
            // A view without a click listener passes the click to its first non-group child that
            // has one (the row's overlay), or else to its parent, and so on up to a clickable
            // view.
            View overlay = null;
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                overlay = overlay == null && !(child instanceof ViewGroup) && child.hasOnClickListeners() ? child : overlay;
            }
            view = overlay != null ? overlay : (View) view.getParent();
        }
        view.performClick();
        // null when nothing starts within 3 s, as when the click is handled on the same screen.
        Intent intent = waitForStartedActivity(activity, 3_000);
        return intent == null ? null : start(intent);
    }

    /** The view with the id on the screen (not on a pager's page beside it). */
    private static View onScreen(View root, int id) {
        return onScreen(root, v -> v.getId() == id);
    }

    private static View find(View root, String text) {
        // Matches on equal text only, among views that are visible on screen.
        return onScreen(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static View onScreen(View view, java.util.function.Predicate<View> wanted) {
        // getGlobalVisibleRect is false for a view with no visible part, which leaves out pages
        // beside the shown one and rows scrolled away. A matching but hidden view is passed over,
        // and its children are still searched.
        if (wanted.test(view) && view.getGlobalVisibleRect(new Rect())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = onScreen(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private MainActivity startAppWithGuide() throws Exception {
        // With the introduction marked as shown, Main goes on to MainActivity, as asserted below.
        DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
        Activity splash = Robolectric.buildActivity(Main.class).setup().get();
        Intent intent = waitForStartedActivity(splash, 30_000);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = (MainActivity) start(intent);
        // The guide onto the device: the listed guide, its preview taken, downloaded by the app's service.
        TransientGuide listed = GuideManager.getInstance().getCachedServerListedGuide(7035, Language.en);
        assertNotNull("guide not listed", listed);
        // acquireGuide must return a result for the listed guide before its download can start.
        assertNotNull(GuideManager.getInstance().acquireGuide(listed, null, false, null, null, 0, 0));
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        final List<Integer> messages = new ArrayList<>();
        DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service.onBind(new Intent());
        // The handler runs on the main looper, so each progress message's what is recorded when
        // idle() lets that looper run.
        binder.setProgressReceiver(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        binder.startDownloadAndImport(listed, Mode.download);
        // Waits until one of the codes 6, 7 or 8 arrives, or until 60 s pass. Only 6 lets the test
        // go on.
        for (long waited = 0; !messages.contains(6) && !messages.contains(7) && !messages.contains(8) && waited < 60_000; waited += 100) {
            idle(100);
        }
        assertTrue("download " + messages, messages.contains(6));
        idle(2_000);
        return main;
    }

    /** Clicks a view and builds the activity that the click (and the work it starts) opens. */
    private Activity next(Activity from, int buttonId, Class<? extends Activity> expected) throws Exception {
        while (shadowOf(from).getNextStartedActivity() != null) {
            // started activities are recorded app-wide: drop those that were not followed
        }
        // onScreen finds the button only where it is visible, not on a page beside the shown one.
        onScreen(from.getWindow().getDecorView(), buttonId).performClick();
        // The 15 s allowance covers clicks whose work runs before the screen is started.
        Intent intent = waitForStartedActivity(from, 15_000);
        assertNotNull(expected.getSimpleName() + " not started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Before the next screen is built, each tracked activity that is finishing is paused,
        // stopped and destroyed. The key set is copied first, because entries are removed inside
        // the loop.
        for (Activity finished : new ArrayList<>(mControllers.keySet())) {
            if (finished.isFinishing()) {
                mControllers.remove(finished).pause().stop().destroy();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.put(controller.get(), controller);
        // The idle lets the new screen's loads and posted work finish before the caller acts on
        // it.
        idle(1_000);
        return controller.get();
    }

    /** The back key: the activity finishes and goes away. */
    private void back(Activity activity) throws Exception {
        activity.onBackPressed();
        idle(300);
        // The activity must be one that start() built, since its controller is taken from
        // mControllers to end its lifecycle.
        mControllers.remove(activity).pause().stop().destroy();
    }

    private static void tap(Activity activity, int id, long idleMillis) throws InterruptedException {
        activity.findViewById(id).performClick();
        idle(idleMillis);
    }

    private static void type(Activity activity, int id, String text) {
        EditText input = (EditText) activity.findViewById(id);
        // Focus comes first, as a user's tap would give it; the text is then set all at once.
        input.requestFocus();
        input.setText(text);
    }

    private static void shot(Activity activity, String name) throws Exception {
        // getRootView draws the whole window from its root, for each screenshot of this class.
        JobTests.draw(activity.getWindow().getDecorView().getRootView(), SHOTS, name);
    }
}
