/*
 * Drives the place screens of a downloaded guide through Robolectric against an ApiServer, then
 * checks both what the screens show and what the server printed. Before each test a server is
 * started that prints into mOutput, and the guide is opened, so every test begins on mStart; after
 * each test the server stops and its output is printed. Helpers walk from a chapter grid to a
 * place, sign up with a code read from the server's output, and find views by their text or hint.
 * log() is the only way the assertions read what the server did.
 */
package com.garsavex.activities.placedetail;

import static com.garsavex.AppStartTest.idle;
import static com.garsavex.AppStartTest.waitForStartedActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.*;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.garsavex.DataController;
import com.garsavex.JobTests;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.*;
import com.garsavex.activities.account.*;
import com.garsavex.activities.fragments.SocialNetworkShareDialogFragment;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;

import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.regex.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import server.ApiServer;

/** A user opens places of the downloaded guide and acts on them, against the server's stand-in; the tenth place viewed asks for a rating. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A 1080 px wide phone: narrower screens have no cover format to upload a photo in (PhotoManager).
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PlaceDetailJobTest {

    /**
     * Folder that every screenshot of this class is drawn into, whether taken by shot() or by a
     * direct JobTests.draw call.
     */
    private static final File SHOTS = new File("target/screenshots-place-detail");
    /**
     * Collects everything the server prints. The autoflushing PrintStream made in startServer
     * makes each printed line readable by log() at once.
     */
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    private ApiServer mServer;
    /**
     * Guide start screen reached before each test. openPlace always begins here, so each place is
     * reached through its chapter grid again.
     */
    private Activity mStart;

    @Before
    public void startServer() throws Exception {
        // The server is up before openGuide runs, because the guide is downloaded while the guide
        // is being opened.
        mServer = JobTests.serve(new PrintStream(mOutput, true, "UTF-8"));
        mStart = openGuide();
    }

    @After
    public void stopServer() throws Exception {
        mServer.stop();
        // JUnit runs @After even when the test failed, so the server's side of a failed run still
        // reaches the report.
        System.out.println(mOutput.toString("UTF-8"));
    }

    @Test
    public void userActsOnTwoPlaces() throws Exception {
        Activity castle = openPlace("Sights", "Lindmark Castle");
        shot(castle, "01-castle");
        // The opening times show as a fact; the screen works out no open/closed status from them.
        assertTrue(texts(castle).toString(), texts(castle).containsAll(Arrays.asList("Opening hours", "Daily 9:00-21:00 (Oct-Mar 10:00-18:00)", "Grajska pot 1, Lindmark", "10/12/26 by Mara K.")));
        // contains() matches anywhere in the output. The trailing '?' allows any query string
        // after the castle's details path.
        assertTrue(log().contains("GET /en/api/locations/details/703501?"));
        // A review needs a signed-in user: the place asks for the sign-in first.
        JobTests.tapTo(castle, castle.findViewById(R.id.PoiDetailFragment_ButtonReview), AccountActivity.class);
        signUp("eva@example.org");
        // The array is built before the loop runs, so the second place is opened right after
        // sign-up, while the castle screen is still alive. Each row pairs a screen with the place
        // id that the log patterns and the DAO lookups use.
        for (Object[] place : new Object[][] {{castle, 703501}, {openPlace("Food & drink", "Gostilna Pri Mlinu"), 703508}}) {
            Activity screen = (Activity) place[0];
            int id = (Integer) place[1];
            review(screen, "Worth the climb " + id);
            // (?s) lets '.' cross newlines, so the pattern finds a line such as 'review <any
            // number>: place 703501 ...' anywhere in the whole output.
            assertTrue(log(), log().matches("(?s).*review \\d+: place " + id + " .*"));
            feedback(screen, id);
            // The place's photos, its map and a trip.
            Activity photos = JobTests.tapTo(screen, screen.findViewById(R.id.PoiDetailFragment_ButtonGallery), LocationMediaGalleryActivity.class);
            shot(photos, "photos-" + id);
            assertTrue(texts(photos).toString(), texts(photos).contains(id == 703501 ? "Lindmark Castle 1/2" : "Gostilna Pri Mlinu 1/1"));
            // clickMenuItem returns true only when the menu holds the item and it was handled.
            assertTrue(shadowOf(screen).clickMenuItem(R.id.action_map));
            assertEquals(MapActivity.class.getName(), waitForStartedActivity(screen, 5_000).getComponent().getClassName());
            JobTests.tapTo(screen, screen.findViewById(R.id.PoiDetailFragment_ButtonTrip), com.garsavex.activities.tripplanner.ManageTripsActivity.class);
            // No view, menu item or listener reaches like, unlike or a photo upload (their only callers
            // are ApiManager's own redoers and no class implements APITaskListener), and nothing shows
            // SocialNetworkShareDialogFragment: the app's ApiManager sends them as the screen would.
            com.garsavex.database.dao.LocationDao dao = com.garsavex.database.DBHelperFactory.getHelper().getLocationDao();
            // The place is read from the DAO rather than from the screen, so the vote count is the
            // stored one. It is read again after each call to see what that response changed.
            com.garsavex.models.Location location = dao.findLocation(id, 7035, 0);
            int votes = location.getVotes();
            ApiManager.getInstance().likeAPlaceAsync(screen, location, Language.en, listener());
            idle(1_500);
            // A like adds exactly one stored vote: for example, 4 votes become 5, and the unlike
            // below brings them back to 4.
            assertEquals(votes + 1, dao.findLocation(id, 7035, 0).getVotes());
            ApiManager.getInstance().notLikeAPlaceAsync(screen, location, Language.en, listener());
            idle(1_500);
            assertEquals(votes, dao.findLocation(id, 7035, 0).getVotes());
            // The boolean result of addPhoto must be true. The 3 s idle leaves time for the upload
            // and for the server's log line.
            assertTrue(ApiManager.getInstance().addPhoto(screen, Language.en, jpeg(), id, 7035, 0, listener()));
            idle(3_000);
            // Each entry is a regex fragment. The photo line's upload number varies, so it is
            // matched with \d+.
            for (String line : new String[] {"like: place " + id, "unlike: place " + id, "photo upload \\d+: place " + id}) {
                assertTrue(line, log().matches("(?s).*" + line + " .*"));
            }
        }
    }

    @Test
    public void feedbackTheServerRefusesIsNotShownAsSent() throws Exception {
        Activity place = openPlace("Food & drink", "Gostilna Pri Mlinu");
        Activity form = JobTests.tapTo(place, textView(place, "Send feedback"), PoiFeedbackActivity.class);
        // Clearing the phone number is a change here, but the app sends no emptied fact: the server
        // answers that the feedback holds no change.
        find(form.getWindow().getDecorView(), EditText.class, "+386 71 425 33 10").setText("");
        // 2 s of idling covers the request, the server's answer and the toast that follows it.
        tap(form.findViewById(R.id.poi_feedback_fragment_send), 2_000);
        assertTrue(log(), log().contains("The feedback holds no change."));
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        // The form is not finished, unlike after a feedback the server accepts (see feedback()).
        assertFalse(form.isFinishing());
    }

    @Test
    public void theTenthPlaceViewAsksForARatingThenWaitsItsHoldOff() throws Exception {
        Activity castle = openPlace("Sights", "Lindmark Castle");
        ViewPager pager = (ViewPager) castle.findViewById(R.id.PoiDetailActivity_FragmentPager);
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        // nine places swiped to are counted, the tenth asks, with a never-ask-again box
        for (int view = 1; view <= 10; view++) {
            assertNull("asked at view " + view, ratingPrompt());
            // 2 - view % 2 alternates the page: view 1 gives 1, view 2 gives 2, view 3 gives 1
            // again. Every one of the ten calls therefore moves to the other place, and none is a
            // no-op. The null check at the top of each round shows that no prompt followed moves 1
            // to 9.
            pager.setCurrentItem(2 - view % 2, false);
            idle(1_000);
        }
        AlertDialog prompt = ratingPrompt();
        assertNotNull("the tenth place view asked nothing", prompt);
        assertTrue(JobTests.texts(prompt.getWindow().getDecorView()).toString(), JobTests.texts(prompt.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Do you enjoy this guide? Tell us what you think.", "Don't ask again", "I like it", "Needs work", "Not now")));
        JobTests.draw(prompt.getWindow().getDecorView(), SHOTS, "rate-tenth-place");
        // The prompt is closed with its neutral button while the box is left unticked, so asking
        // may return once the hold-off is over.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(500);
        // later: the next place waits the hold-off (72 hours); once it has passed, it asks again
        pager.setCurrentItem(1, false);
        idle(1_000);
        assertNull(ratingPrompt());
        // 73 hours back is one hour past the 72-hour hold-off, so the next move comes after it.
        preferences.setAppPromptLastDisplayed(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(73));
        pager.setCurrentItem(2, false);
        idle(1_000);
        prompt = ratingPrompt();
        assertNotNull("nothing asked after the hold-off", prompt);
        // never again: ticked, no place asks after another hold-off
        ((CheckBox) prompt.findViewById(R.id.Dialog_Warning_CheckBox)).setChecked(true);
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(500);
        // This is the same 73-hour rewind as above, so now only the ticked box can keep the prompt
        // away.
        preferences.setAppPromptLastDisplayed(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(73));
        pager.setCurrentItem(1, false);
        idle(1_000);
        assertNull(ratingPrompt());
    }

    /** The shown rate-the-app prompt, or null. */
    private static AlertDialog ratingPrompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog whose views contain 'Rate the app' counts. A dismissed
        // dialog, or a dialog of any other kind, yields null.
        return dialog instanceof AlertDialog && dialog.isShowing() && JobTests.texts(dialog.getWindow().getDecorView()).contains("Rate the app")
                ? (AlertDialog) dialog : null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends com.garsavex.network.api.APIResponse> com.garsavex.api.APITaskListener<T> listener() {
        // A proxy that answers every listener call without acting: methods returning boolean get
        // true, and all others get null. The unchecked cast lets one proxy serve any response
        // type.
        return (com.garsavex.api.APITaskListener<T>) java.lang.reflect.Proxy.newProxyInstance(PlaceDetailJobTest.class.getClassLoader(),
                new Class<?>[] {com.garsavex.api.APITaskListener.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
    }

    /** A photo the user took. */
    private static File jpeg() throws Exception {
        // Drawn fresh in the cache dir: an 800 x 600 bitmap of one colour, compressed as a JPEG at
        // quality 90, so the upload sends a real image file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(120, 160, 90));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private void review(Activity place, String text) throws Exception {
        tap(place.findViewById(R.id.PoiDetailFragment_ButtonReview), 1_000);
        // The review form is the latest dialog, the one shown by the tap.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.DialogReview__Text)).setText(text);
        // \W strips every non-word character from the file name, so 'Worth the climb 703501'
        // becomes 'Worththeclimb703501'.
        JobTests.draw(dialog, SHOTS, "review-" + text.replaceAll("\\W", ""));
        // button1 is the dialog's positive button. The 3 s idle leaves time for sending and for
        // the place screen to show the review.
        tap(dialog.findViewById(android.R.id.button1), 3_000);
        shot(place, "reviewed-" + text.replaceAll("\\W", ""));
        assertTrue(texts(place).contains(text));
    }

    private void feedback(Activity place, int id) throws Exception {
        Activity form = JobTests.tapTo(place, textView(place, "Send feedback"), PoiFeedbackActivity.class);
        // Sending with no change only yields a toast. The 500 ms idle is enough for it.
        tap(form.findViewById(R.id.poi_feedback_fragment_send), 500);
        assertEquals("Nothing has been changed yet.", ShadowToast.getTextOfLatestToast());
        ViewGroup fields = (ViewGroup) form.findViewById(R.id.poi_feedback_fragment_form);
        ((CheckBox) fields.getChildAt(0)).setChecked(true);
        find(fields, EditText.class, "Additional notes").setText("Closed for renovation");
        shot(form, "feedback-" + id);
        tap(form.findViewById(R.id.poi_feedback_fragment_send), 2_000);
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertTrue(log(), log().matches("(?s).*content feedback \\d+: place " + id + " .*closed, comment.*"));
    }

    /** Signs up through the app's screens with the code the stand-in mails. */
    private void signUp(String email) throws Exception {
        UserAccountManager.getInstance().sendSignupEmail(email, null, null, Language.en);
        // find() takes the first mail to this address in the output. Its six digits are the code
        // passed to CompleteSignupActivity.
        Matcher m = Pattern.compile("MAIL to " + Pattern.quote(email) + ": .* is (\\d{6})").matcher(log());
        assertTrue(m.find());
        Activity complete = JobTests.start(CompleteSignupActivity.newIntent(null, m.group(1), mStart), 1_500);
        ((EditText) complete.findViewById(R.id.complete_signup_fragment_input_password)).setText("secret1");
        idle(3_000);
        JobTests.tapTo(complete, complete.findViewById(R.id.complete_signup_fragment_button_complete_signup), AccountActivity.class);
        // Sign-up only counts as done once a user is signed in.
        assertNotNull(UserAccountManager.getInstance().getSignedInUser());
    }

    // --- the way there ---

    private Activity openPlace(String chapter, String place) throws Exception {
        // Two taps from the guide start: the chapter opens its grid, and the place's tile in that
        // grid opens the place screen.
        Activity grid = tapItem(mStart, chapter, PoiGridActivity.class);
        return tapItem(grid, place, PlaceDetailActivity.class);
    }

    /** Starts the app, takes the free preview, downloads the guide through DownloadService and opens it. */
    private Activity openGuide() throws Exception {
        Activity main = JobTests.startWithPreview();
        View action = JobTests.welcomeAction(main);
        Activity start = JobTests.tapTo(main, action, GuideStartActivity.class);
        // The guide start may show an upgrade offer as a dialog fragment. It is dismissed when
        // present, so later taps reach the grid below it.
        DialogFragment upgrade = (DialogFragment) ((FragmentActivity) start).getSupportFragmentManager().findFragmentByTag("ContainerDialogFragment");
        if (upgrade != null) {
            upgrade.dismiss();
        }
        return start;
    }

    private Activity tapItem(Activity from, String title, Class<? extends Activity> expected) throws Exception {
        RecyclerView grid = (RecyclerView) from.findViewById(R.id.SscGridFragment_RecyclerView);
        // gridPosition gives a negative value when the title is missing, hence the >= 0 check.
        int position = JobTests.gridPosition(from, title);
        assertTrue(title + " not in the grid", position >= 0);
        grid.scrollToPosition(position);
        // Scrolling and then idling lays the row out. findViewHolderForAdapterPosition only finds
        // rows that are laid out; otherwise it returns null.
        idle(300);
        return JobTests.tapTo(from, grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.primary_tap_detector), expected);
    }

    private String log() throws Exception {
        return mOutput.toString("UTF-8");
    }

    private static void tap(View view, long millis) throws Exception {
        // performClick runs the listener at once. The idle then lets the work it posted run.
        view.performClick();
        idle(millis);
    }

    private static View textView(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text);
    }

    /** The shown view of this type whose text or hint is the given one. */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        // The search is depth first in child order, and the first match wins. A view must be of
        // the type and shown, and its text or its hint must equal the string, so an empty field is
        // found by its hint.
        if (type.isInstance(v) && v.isShown() && (text.equals(String.valueOf(((TextView) v).getText())) || text.equals(String.valueOf(((TextView) v).getHint())))) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(Activity activity) {
        return JobTests.texts(activity.getWindow().getDecorView());
    }

    private static void shot(Activity activity, String name) throws Exception {
        JobTests.draw(activity.getWindow().getDecorView(), SHOTS, name);
    }

    /** The place's share preview (shown as a screen would: nothing in the app shows it) closes on cancel after share was pressed. */
    @Test
    public void sharePreviewClosesOnCancelAfterShare() throws Exception {
        FragmentActivity castle = (FragmentActivity) openPlace("Sights", "Lindmark Castle");
        SocialNetworkShareDialogFragment share = new SocialNetworkShareDialogFragment();
        // The castle's chapter comes from the DAO, and the guide from the place screen's own
        // intent, so the preview gets the same data the screen has.
        share.setup(castle, com.garsavex.database.DBHelperFactory.getHelper().getServerSideChapterDao().findServerSideChapter(7035, 0, Language.en, 703501),
                (Guide) castle.getIntent().getSerializableExtra(PlaceDetailActivity.KEY_GUIDE), Language.en);
        share.show(castle.getSupportFragmentManager(), "share");
        idle(500);
        Dialog dialog = share.getDialog();
        // Share is pressed first and cancel after it, the order that this test covers.
        tap(dialog.findViewById(R.id.SocialShare_FacebookShareButton), 500);
        tap(dialog.findViewById(R.id.SocialShare_CancelButton), 500);
        assertFalse("the share preview stayed open after cancel", dialog.isShowing());
    }

    /** A place with a teaser but no description shows its teaser. */
    @Test
    public void placeWithoutDescriptionShowsItsTeaser() throws Exception {
        // Only the description of place 703509 is set to NULL by the raw update. Every other
        // column, the teaser included, is left as it was.
        com.garsavex.database.DBHelperFactory.getHelper().getTextsDao()
                .updateRaw("UPDATE LocationLanguage SET description = NULL WHERE locationId = ?", "703509");
        Activity bar = openPlace("Food & drink", "River Terrace Bar");
        shot(bar, "place-without-description");
        assertTrue(texts(bar).toString(), texts(bar).toString().contains("Drinks on a terrace right above the water."));
    }
}
