/*
 * Drives the app's account screens end to end under Robolectric against an ApiServer started for
 * each test on a free port, drawing a screenshot at each step. Each test moves between screens
 * with next, which clicks a view, waits for the started intent and builds that activity through
 * start; mControllers keeps every built activity so finished ones can be paused, stopped and
 * destroyed in order. The server logs into mOutput through mLog, and mailedCode reads sign-up and
 * reset codes back from that log. The same log stream can hold back one user-data answer until the
 * device list has been logged. post lets the test act as other devices that sign up or sign in
 * over plain HTTP.
 */
package com.garsavex.account;

import static com.garsavex.AppStartTest.idle;
import static com.garsavex.AppStartTest.settle;
import static com.garsavex.AppStartTest.waitForStartedActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.facebook.FacebookActivity;
import com.garsavex.JobTests;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.account.*;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.StorageManager;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import server.ApiServer;

/** A user manages an account through the app's own screens against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobTest {

    /**
     * Screenshots are named with a numeric step prefix, so a directory listing sorts them in the
     * order the test took them.
     */
    private static final File SHOTS = new File("target/screenshots-account");
    /**
     * Everything the server logs during one test, kept whole because mailedCode rescans all of it
     * for the newest mail; JUnit builds a new test instance per test method, so each test starts
     * empty.
     */
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    /**
     * Activities built by start, each mapped to its controller until close removes it; close only
     * works on activities that are in this map.
     */
    private final Map<Activity, ActivityController<? extends Activity>> mControllers = new HashMap<>();
    private ApiServer mServer;
    /** When set, the server's next user-data answer waits for its device list's, as a slower server's would. */
    private volatile boolean mDataAfterDevices;
    /**
     * println is synchronized so wait and notifyAll use this stream's monitor. wait releases the
     * monitor, which lets another thread print the devices line and wake the held-back data line.
     */
    private final PrintStream mLog = new PrintStream(mOutput, true, java.nio.charset.StandardCharsets.UTF_8) {
        @Override
        public synchronized void println(String line) {
            try {
                // The flag is cleared before waiting, so only the first user-data line after it is
                // set gets held back. If no devices line ever arrives, the thread resumes after
                // 2,000 ms, then pauses 300 ms more before printing.
                if (mDataAfterDevices && line.contains("/api/users/data")) {
                    mDataAfterDevices = false;
                    wait(2_000);
                    Thread.sleep(300);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still prints the line, so the log never loses an
                // entry.
                Thread.currentThread().interrupt();
            }
            super.println(line);
            // The wake-up comes after this line is printed, so a held-back data line always
            // appears after the devices line in the log.
            if (line.contains("/api/users/devices")) {
                notifyAll();
            }
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and baseUrl then reports it. The server writes
        // its files under target and logs into mLog.
        mServer = new ApiServer(0, new File("stubs/server"), new File("target/server-account"), mLog);
        mServer.start();
        // Registers fixed StatFs figures for the app's database directory, so storage checks made
        // during the test read these values rather than the host's.
        ShadowStatFs.registerStats(StorageManager.getInstance().getDatabaseDir(), 262144, 262144, 262144);
        // Points every app request at this test's server. This must run before any screen is
        // started.
        ApiManager.getInstance().setApiRequestServerUrl(new URL(mServer.baseUrl()));
    }

    @After
    public void stopServer() throws Exception {
        // Lets work the app still has running finish while the server can answer it, before the
        // server goes away.
        settle();
        mServer.stop();
        // Prints the captured server log after each test, so the requests and mails of a failing
        // run can be read.
        System.out.println(mOutput.toString("UTF-8"));
    }

    @Test
    public void signUpSignInEditPasswordsDevices() throws Exception {
        Activity account = openAccountFromDrawer();
        shot(account, "01-account-intro");
        Activity signUp = next(account, R.id.signed_out_account_fragment_button_register_account, SignUpActivity.class);
        type(signUp, R.id.sign_up_fragment_input_email, "anna@example.org");
        shot(signUp, "02-sign-up");
        Activity checkEmail = next(signUp, R.id.sign_up_fragment_button_sign_up, CheckEmailActivity.class);
        shot(checkEmail, "03-check-email");
        // Takes the newest code mailed to the address and starts the completion screen with it
        // directly, the way the mail's code would be entered.
        String code = mailedCode("anna@example.org");
        Activity complete = start(CompleteSignupActivity.newIntent(null, code, checkEmail));
        type(complete, R.id.complete_signup_fragment_input_password, "secret1");
        idle(3_000);
        shot(complete, "04-complete-signup");
        account = next(complete, R.id.complete_signup_fragment_button_complete_signup, AccountActivity.class);
        idle(2_000);
        shot(account, "05-signed-in");
        assertEquals("anna@example.org", text(account, R.id.signed_in_account_fragment_email));
        Activity edit = next(account, R.id.signed_in_account_fragment_edit, EditAccountActivity.class);
        type(edit, R.id.edit_account_fragment_input_first_name, "Anna");
        type(edit, R.id.edit_account_fragment_input_last_name, "Berg");
        edit.findViewById(R.id.edit_account_fragment_input_username).requestFocus();
        idle(3_000);
        shot(edit, "06-edit-account");
        Activity change = next(edit, R.id.edit_account_fragment_container_password, ChangePasswordActivity.class);
        type(change, R.id.change_password_fragment_input_old_password, "wrong-one");
        type(change, R.id.change_password_fragment_input_new_password, "secret2");
        // The first save uses a wrong old password, so the screen stays open to show its error.
        // The retry below re-types only the old password, because the new one is still in its
        // field.
        tap(change, R.id.change_password_fragment_button_save, 2_000);
        shot(change, "07-change-password-wrong");
        type(change, R.id.change_password_fragment_input_old_password, "secret1");
        tap(change, R.id.change_password_fragment_button_save, 2_000);
        shotDialog("08-change-password-done");
        // button1 is the dialog's positive button. Confirming it ends the change-password screen,
        // which is checked after a short idle.
        clickDialog(android.R.id.button1);
        idle(500);
        assertTrue(change.isFinishing());
        // Signing out from the edit screen asks for confirmation first. After it, the edit screen
        // finishes and the account screen underneath shows its signed-out state.
        tap(edit, R.id.edit_account_fragment_button_sign_out, 500);
        shotDialog("09-sign-out-confirm");
        clickDialog(android.R.id.button1);
        idle(2_000);
        assertTrue(edit.isFinishing());
        shot(account, "10-signed-out");
        // Registering the same address a second time must fail with the already-registered
        // message. button2 dismisses that dialog, and the sign-up screen stays open, so it is
        // closed explicitly.
        signUp = next(account, R.id.signed_out_account_fragment_button_register_account, SignUpActivity.class);
        type(signUp, R.id.sign_up_fragment_input_email, "anna@example.org");
        tap(signUp, R.id.sign_up_fragment_button_sign_up, 2_000);
        assertEquals("This e-mail address is already registered. Please sign in.", dialogText());
        clickDialog(android.R.id.button2);
        idle(500);
        close(signUp);
        // Sign in: a wrong password first, then the reset by a mailed code.
        Activity signIn = next(account, R.id.signed_out_account_fragment_button_sign_in, SignInActivity.class);
        type(signIn, R.id.sign_in_fragment_input_email, "anna@example.org");
        type(signIn, R.id.sign_in_fragment_input_password, "secret1");
        // This sign-in fails on purpose: the password was changed from this value during the edit
        // step above.
        tap(signIn, R.id.sign_in_fragment_button_sign_in, 2_000);
        shotDialog("11-sign-in-wrong-password");
        assertEquals("The e-mail address or the password is wrong.", dialogText());
        clickDialog(android.R.id.button1);
        Activity reset = next(signIn, R.id.sign_in_fragment_button_reset_password, ResetPasswordActivity.class);
        assertEquals("anna@example.org", text(reset, R.id.reset_password_fragment_input_email));
        checkEmail = next(reset, R.id.reset_password_fragment_button_send, CheckEmailActivity.class);
        shot(checkEmail, "12-check-email-reset");
        // Builds a VIEW intent carrying the reset URL with the newest mailed code as its query,
        // and sends it explicitly to the completion screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(mServer.baseUrl() + "/reset?code=" + mailedCode("anna@example.org")));
        Activity completeReset = start(link.setClass(checkEmail, CompleteResetPasswordActivity.class));
        type(completeReset, R.id.complete_reset_password_fragment_input_password, "secret3");
        shot(completeReset, "13-complete-reset");
        tap(completeReset, R.id.complete_reset_password_fragment_button_save, 2_000);
        shotDialog("14-reset-done");
        clickDialog(android.R.id.button1);
        // The intent started after the reset dialog is kept, and it is started only after the
        // stale screens are closed. Each screen therefore exists once, as after a CLEAR_TOP start.
        Intent accountIntent = waitForStartedActivity(completeReset, 5_000);
        close(account, signIn, checkEmail, completeReset);
        account = start(accountIntent);
        // Three other devices are signed in: this one reaches the limit and deactivates one.
        for (int device = 1; device <= 3; device++) {
            // Each install_id counts as a separate device, so together with this device the
            // account goes over its device limit.
            signInElsewhere("anna@example.org", "secret3", "other-device-" + device);
        }
        signIn = next(account, R.id.signed_out_account_fragment_button_sign_in, SignInActivity.class);
        type(signIn, R.id.sign_in_fragment_input_email, "anna@example.org");
        type(signIn, R.id.sign_in_fragment_input_password, "secret3");
        // Because the device limit is reached, signing in opens the device-limit screen instead of
        // the account screen.
        Activity limit = next(signIn, R.id.sign_in_fragment_button_sign_in, DeviceLimitReachedActivity.class);
        shot(limit, "15-device-limit");
        // its title is dark on the light bar
        TextView title = (TextView) ((ViewGroup) limit.findViewById(R.id.device_limit_reached_fragment_fake_app_bar)).getChildAt(0);
        assertEquals("Device limit reached", title.getText().toString());
        assertNotEquals(android.graphics.Color.WHITE, title.getCurrentTextColor());
        ViewGroup devices = (ViewGroup) limit.findViewById(R.id.device_limit_reached_fragment_device_list_container);
        assertEquals(3, devices.getChildCount());
        // Tapping a listed device asks before deactivating it. After confirming, the sign-in goes
        // on to an AccountActivity start, which can take up to 15 s.
        devices.getChildAt(0).performClick();
        idle(500);
        shotDialog("16-deactivate-confirm");
        clickDialog(android.R.id.button1);
        Intent signedIn = waitForStartedActivity(limit, 15_000);
        assertEquals(AccountActivity.class.getName(), signedIn.getComponent().getClassName());
        close(account, signIn);
        // The flag is set just before the account screen starts, so that screen's user-data answer
        // reaches it after its device list. The name and the device list must both show all the
        // same.
        mDataAfterDevices = true;
        account = start(signedIn);
        idle(2_000);
        // the held-back user-data answer and its refresh delivered
        settle();
        shot(account, "17-signed-in");
        assertEquals("Anna Berg", text(account, R.id.signed_in_account_fragment_name));
        // "Your devices": this one, the two others and the deactivated one, as the stand-in answers.
        RecyclerView shown = (RecyclerView) account.findViewById(R.id.signed_in_account_fragment_devices);
        assertEquals(4, shown.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, account.findViewById(R.id.signed_in_account_fragment_devices_header).getVisibility());
    }

    /** Another device signs in to the account, the way the app's SignInRequest does. */
    private void signInElsewhere(String email, String password, String installId) throws Exception {
        // The answer must contain status="OK" for the sign-in to count. Only the e-mail is
        // URL-encoded in the form.
        assertTrue(post("sign_in", installId, "provider=garsavex&email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password).contains("status=\"OK\""));
    }

    /**
     * Reads the message view of the most recent dialog. A dialog must have been shown before this
     * is called.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A dialog has its own window, so its decor view is drawn rather than the activity's.
     */
    private static void shotDialog(String name) throws Exception {
        assertNotNull("no dialog", ShadowDialog.getLatestDialog());
        JobTests.draw(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SHOTS, name);
    }

    private static void clickDialog(int buttonId) {
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(buttonId).performClick();
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        Activity account = openAccountFromDrawer();
        Activity signIn = next(account, R.id.signed_out_account_fragment_button_sign_in, SignInActivity.class);
        type(signIn, R.id.sign_in_fragment_input_email, "nobody@example.org");
        // With an e-mail entered but no password, the sign-in button stays disabled.
        assertFalse("empty password", signIn.findViewById(R.id.sign_in_fragment_button_sign_in).isEnabled());
        Activity reset = next(signIn, R.id.sign_in_fragment_button_reset_password, ResetPasswordActivity.class);
        tap(reset, R.id.reset_password_fragment_button_send, 2_000);
        shot(reset, "22-reset-unknown-email");
        // An unknown address is reported as an error on the e-mail TextInputLayout, not in a
        // dialog.
        assertEquals("There is no account with this e-mail address.", String.valueOf(
                ((TextInputLayout) reset.findViewById(R.id.reset_password_fragment_text_input_layout_email)).getError()));
        Activity signUp = next(account, R.id.signed_out_account_fragment_button_register_account, SignUpActivity.class);
        type(signUp, R.id.sign_up_fragment_input_email, "anna@example");
        assertFalse("malformed e-mail", signUp.findViewById(R.id.sign_up_fragment_button_sign_up).isEnabled());
        start(CompleteSignupActivity.newIntent(null, "000000", signUp));
        idle(2_000);
        shotDialog("23-wrong-code");
        assertEquals("This code is not valid.", dialogText());
    }

    /**
     * Signed out, the drawer's header offers sign-in; the Facebook login (a stand-in that
     * signs nobody in) comes back cancelled and the sign-in screen stays usable; an e-mail sign-in
     * then shows the user in the header.
     */
    @Test
    public void facebookCancelledThenEmailSignInShowsInTheDrawer() throws Exception {
        // The account is created over HTTP first, so the app itself starts signed out while a
        // valid account exists for the later e-mail sign-in.
        signUpElsewhere("berit@example.org", "secret1");
        Activity home = startHome();
        View header = home.findViewById(R.id.NavigationDrawerAccountHeader);
        assertEquals(Arrays.asList("Sign in"), JobTests.texts(header));
        shot(home, "30-drawer-signed-out");
        Activity account = next(home, R.id.NavigationDrawerAccountHeader, AccountActivity.class);
        Activity signIn = next(account, R.id.signed_out_account_fragment_button_sign_in, SignInActivity.class);
        signIn.findViewById(R.id.sign_in_fragment_button_facebook).performClick();
        // Tapping the Facebook button starts FacebookActivity and shows a waiting dialog. The test
        // builds that activity itself; it finishes at once, and its result code and intent are
        // handed back to the sign-in screen as an activity result.
        Intent login = waitForStartedActivity(signIn, 5_000);
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        assertTrue("waiting dialog", ShadowDialog.getLatestDialog().isShowing());
        Activity facebook = Robolectric.buildActivity(FacebookActivity.class, login).setup().get();
        assertTrue(facebook.isFinishing());
        shadowOf(signIn).receiveResult(login, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        idle(1_000);
        // cancelled: the waiting dialog goes, no error shows
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A cancelled login must show neither a toast nor the waiting dialog.
        assertEquals(0, ShadowToast.shownToastCount());
        shot(signIn, "31-facebook-cancelled");
        type(signIn, R.id.sign_in_fragment_input_email, "berit@example.org");
        type(signIn, R.id.sign_in_fragment_input_password, "secret1");
        account = next(signIn, R.id.sign_in_fragment_button_sign_in, AccountActivity.class);
        assertEquals("berit@example.org", text(account, R.id.signed_in_account_fragment_email));
        // back on the home screen (the drawer's close on the tap did not finish while it was stopped)
        mControllers.get(home).pause().stop().restart().resume();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START, false);
        drawer.openDrawer(Gravity.START, false);
        idle(500);
        assertEquals(Arrays.asList("berit", "berit@example.org"), JobTests.texts(header));
        shot(home, "32-drawer-signed-in");
    }

    /** The Google buttons of the sign-in and sign-up screens (enable_google_identity_provider); Google's sign-in (a stand-in) declines. */
    @Test
    public void googleSignInDeclined() throws Exception {
        Activity account = openAccountFromDrawer();
        Activity signIn = next(account, R.id.signed_out_account_fragment_button_sign_in, SignInActivity.class);
        // The tap must end with the waiting dialog gone and the generic error toast shown.
        tap(signIn, R.id.sign_in_fragment_button_google_plus, 2_000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        shot(signIn, "40-google-sign-in-declined");
        close(signIn);
        // Clears recorded toasts, so the next check sees only the toast from the sign-up screen's
        // tap.
        ShadowToast.reset();
        Activity signUp = next(account, R.id.signed_out_account_fragment_button_register_account, SignUpActivity.class);
        tap(signUp, R.id.sign_up_fragment_button_google_plus, 2_000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        shot(signUp, "41-google-sign-up-declined");
    }

    /** Signs up on another device, as the app's sign-up requests do: the mailed code, its check, then name and password. */
    private void signUpElsewhere(String email, String password) throws Exception {
        // Requests the sign-up mail, reads its code from the log, and exchanges the code for a
        // user_id with verify_code. sign_up then needs the user_id, the code and the password
        // together.
        post("send_signup_email", "other-device", "email=" + URLEncoder.encode(email, "UTF-8"));
        String code = mailedCode(email);
        Matcher user = Pattern.compile("user_id=\"(\\d+)\"").matcher(post("verify_code", "other-device", "code=" + code));
        assertTrue(user.find());
        assertTrue(post("sign_up", "other-device", "provider=garsavex&user_id=" + user.group(1) + "&code=" + code + "&password=" + password).contains("status=\"OK\""));
    }

    /** A users request of the device installId, as the app's requests send it; the answer. */
    private String post(String request, String installId, String form) throws Exception {
        // install_id goes in the query string and the form goes in the body. setDoOutput makes
        // HttpURLConnection send a POST.
        HttpURLConnection http = (HttpURLConnection) new URL(mServer.baseUrl() + "/en/api/users/" + request + "?install_id=" + installId).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(form.getBytes("UTF-8"));
        // Scanner's \A delimiter reads the whole answer as a single token.
        return new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Tapping the drawer's account header opens AccountActivity, and that screen is returned.
     */
    private Activity openAccountFromDrawer() throws Exception {
        Activity home = startHome();
        shot(home, "00-drawer");
        return next(home, R.id.NavigationDrawerAccountHeader, AccountActivity.class);
    }

    /** Starts the app to its home screen and opens the drawer. */
    private Activity startHome() throws Exception {
        // The introduction was passed at an earlier start.
        com.garsavex.DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
        // The splash activity must hand over to MainActivity within 30 s. The home screen is then
        // built from that intent, so the app starts the way a real launch does.
        Activity splash = Robolectric.buildActivity(Main.class).setup().get();
        Intent main = waitForStartedActivity(splash, 30_000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Activity home = start(main);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        idle(500);
        return home;
    }

    /** Clicks a view and builds the activity that the click (and the work it starts) opens. */
    private Activity next(Activity from, int buttonId, Class<? extends Activity> expected) throws Exception {
        // Drains the started intents recorded so far. Without this, an intent left from earlier
        // could be taken as the one the click starts.
        while (shadowOf(from).getNextStartedActivity() != null) {
            // started activities are recorded app-wide: drop those that were not followed
        }
        from.findViewById(buttonId).performClick();
        Intent intent = waitForStartedActivity(from, 15_000);
        assertNotNull(expected.getSimpleName() + " not started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    private Activity start(Intent intent) throws Exception {
        // The intent must name its target component, because the activity class is loaded from
        // that class name.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Iterates over a copy because close removes entries. Screens that have finished are ended
        // before the new one is built, which keeps the lifecycle order of a real back stack.
        for (Activity finished : new ArrayList<>(mControllers.keySet())) {
            if (finished.isFinishing()) {
                close(finished);
            }
        }
        // setup runs the new activity through create, start and resume. The idle that follows lets
        // the requests and messages those start run.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.put(controller.get(), controller);
        idle(1_000);
        return controller.get();
    }

    /** Ends activities the way a CLEAR_TOP start or the back stack would. */
    private void close(Activity... activities) {
        for (Activity activity : activities) {
            // remove hands back the controller, so an activity that start never built has no entry
            // here to end.
            mControllers.remove(activity).pause().stop().destroy();
        }
    }

    private static void tap(Activity activity, int id, long idleMillis) throws InterruptedException {
        activity.findViewById(id).performClick();
        idle(idleMillis);
    }

    private static void type(Activity activity, int id, String text) {
        EditText input = (EditText) activity.findViewById(id);
        // The field takes focus before its text is set, just as it would when a user types into
        // it.
        input.requestFocus();
        input.setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The code in the last mail the stand-in "sent" to the address. */
    private String mailedCode(String email) throws Exception {
        String code = null;
        // Quoting makes the address match literally. The loop keeps the last match, so after both
        // a sign-up mail and a reset mail, the reset's six-digit code is returned.
        Matcher m = Pattern.compile("MAIL to " + Pattern.quote(email) + ": .* is (\\d{6})").matcher(mOutput.toString("UTF-8"));
        while (m.find()) {
            code = m.group(1);
        }
        assertNotNull("no mail to " + email, code);
        return code;
    }

    private static void shot(Activity activity, String name) throws Exception {
        JobTests.draw(activity.getWindow().getDecorView().getRootView(), SHOTS, name);
    }

    /** Of two mail apps, the second has no launcher entry; the check-e-mail screen still opens and offers the first. */
    @Test
    public void checkEmailOpensWhenAMailAppHasNoLauncher() throws Exception {
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Both apps get a compose activity that answers SENDTO mailto intents. Only the first app
        // gets a MAIN/LAUNCHER entry below.
        for (String app : new String[] {"org.example.mail", "org.example.webmail"}) {
            ComponentName compose = new ComponentName(app, app + ".Compose");
            apps.addActivityIfNotPresent(compose);
            IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
            mailto.addCategory(Intent.CATEGORY_DEFAULT);
            mailto.addDataScheme("mailto");
            apps.addIntentFilterForActivity(compose, mailto);
        }
        ComponentName launcher = new ComponentName("org.example.mail", "org.example.mail.Main");
        apps.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        apps.addIntentFilterForActivity(launcher, main);
        Activity home = startHome();
        Activity checkEmail = start(CheckEmailActivity.newIntent(CheckEmailActivity.Action.SIGNUP, "carl@example.org", home));
        // The screen opened and its check-e-mail button can be clicked, even though one mail app
        // has no launcher activity.
        assertTrue(checkEmail.findViewById(R.id.check_email_fragment_check_email_button).isClickable());
    }

    /** Account screens restored with nobody signed in (e.g. the session ended meanwhile) close without a crash. */
    @Test
    public void accountScreensWithoutAUserCloseCleanly() throws Exception {
        // Ends any session, so each account screen starts with nobody signed in. Each screen must
        // finish at once rather than stay open.
        UserAccountManager.getInstance().invalidateSession();
        for (Class<? extends Activity> screen : Arrays.asList(EditAccountActivity.class, ChangePasswordActivity.class, SetPasswordActivity.class)) {
            // as the app's own screens start it (they add the caller's name)
            Activity opened = start(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("LAUNCHED_FROM", AccountActivity.class.getName()));
            assertTrue(screen.getSimpleName() + " stayed open", opened.isFinishing());
        }
    }
}
