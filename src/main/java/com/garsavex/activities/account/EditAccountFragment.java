/*
 * Lets the signed-in user edit their profile and sign out. Username, first name and last name go
 * to the server through UserAccountManager.updateUserDataAsync in two ways: one second after the
 * last keystroke, or at once when the field loses focus. Date of birth and the newsletter flag are
 * sent when picked. Each request carries a request code string, and the result comes back as an
 * EventBus event whose handler uses that code to find the matching field, hide its progress bar
 * and show or clear its error. Orientation is locked while a request or dialog is open and
 * unlocked by the result event or dialog dismissal; text watchers and focus listeners live only
 * between onResume and onPause.
 */
package com.garsavex.activities.account;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.SetPasswordSuccessfulEvent;
import com.garsavex.account.SignOutFailedEvent;
import com.garsavex.account.SignOutSuccessfulEvent;
import com.garsavex.account.UpdateUserDataFailedEvent;
import com.garsavex.account.UpdateUserDataSuccessfulEvent;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.UserData;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.api.ApiResponseCode;
import com.garsavex.network.api.UpdateUserDataRequest;
import com.garsavex.view.ClickableCheckedTextView;
import com.garsavex.view.ViewTextWatcher;
import com.garsavex.view.ViewTextWatcherProxy;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ListIterator;

/**
 * The fragment is its own listener for the date picker, checkbox, text watcher proxies, focus
 * changes and keyboard actions, so every callback lands in one of the methods below.
 */
public class EditAccountFragment extends AbstractFragment implements
        DatePickerDialog.OnDateSetListener,
        ClickableCheckedTextView.OnCheckedChangeListener,
        ViewTextWatcher,
        View.OnFocusChangeListener,
        TextView.OnEditorActionListener
{
    /**
     * These tags go with each update request and come back in the result events; showResponse
     * switches on them to decide which field a response belongs to.
     */
    private static final String REQUEST_CODE_USERNAME = "USERNAME";
    private static final String REQUEST_CODE_DATE_OF_BIRTH = "DATE_OF_BIRTH";
    private static final String REQUEST_CODE_NEWSLETTER_CHECKED = "NEWSLETTER";
    private static final String REQUEST_CODE_FIRST_NAME = "FIRST_NAME";
    private static final String REQUEST_CODE_LAST_NAME = "LAST_NAME";

    /**
     * Milliseconds used both as the debounce before a typed value is sent and as the wait before a
     * focused field is scrolled into view.
     */
    private static final long INPUT_CHANGE_CHECK_DELAY = 1000L;

    private TextInputLayout mUsernameInputLayout;
    private EditText mUsernameInput;
    private ProgressBar mUsernameProgress;
    private TextInputLayout mFirstNameInputLayout;
    private EditText mFirstNameInput;
    private ProgressBar mFirstNameProgress;
    private TextInputLayout mLastNameInputLayout;
    private EditText mLastNameInput;
    private ProgressBar mLastNameProgress;

    private TextView mPasswordValue;
    private TextView mDateOfBirthValue;
    private TextView mDateOfBirthError;
    private ProgressBar mDateOfBirthProgress;

    private ClickableCheckedTextView mNotificationViaEmailCheckBox;

    private Button mSignOutButton;

    /**
     * Holds the debounced checks posted by text changes; onDestroyView removes each of them from
     * the inputs so none fires after the view is gone.
     */
    private List<Runnable> mPendingInputChecksForTextChange;

    private ScrollView mScrollView;

    /**
     * Holds the date shown in or picked from the date picker; showResponse compares a returned
     * date of birth against it to tell whether the response matches the latest pick.
     */
    private Calendar mCalendar;

    /**
     * These wrap the three name inputs; the fragment becomes their watcher only in onResume, so
     * text set earlier, as in showData, sends no update.
     */
    private ViewTextWatcherProxy mUsernameTextWatcher;
    private ViewTextWatcherProxy mFirstNameTextWatcher;
    private ViewTextWatcherProxy mLastNameTextWatcher;

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.fragment_edit_account;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // create calendar for the date of birth picker fragment and a signed in user must be available
        if (UserAccountManager.getInstance().getSignedInUser() == null )
        {
            TwLog.e(getClass(), "No user is currently signed in!");
            showGenericErrorToast();
            // The screen closes here, and mCalendar is only created when a user is signed in.
            finish();
        }
        else
        {
            mCalendar = new GregorianCalendar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        // get view elements
        mScrollView = (ScrollView) findViewById(R.id.edit_account_fragment_scroll_view);
        mUsernameInputLayout = (TextInputLayout) findViewById(R.id.edit_account_fragment_text_input_layout_username);
        mUsernameInput = (EditText) findViewById(R.id.edit_account_fragment_input_username);
        mUsernameProgress = (ProgressBar) findViewById(R.id.edit_account_fragment_progress_username);
        mFirstNameInputLayout = (TextInputLayout) findViewById(R.id.edit_account_fragment_text_input_layout_first_name);
        mFirstNameInput = (EditText) findViewById(R.id.edit_account_fragment_input_first_name);
        mFirstNameProgress = (ProgressBar) findViewById(R.id.edit_account_fragment_progress_first_name);
        mLastNameInputLayout = (TextInputLayout) findViewById(R.id.edit_account_fragment_text_input_layout_last_name);
        mLastNameInput = (EditText) findViewById(R.id.edit_account_fragment_input_last_name);
        mLastNameProgress = (ProgressBar) findViewById(R.id.edit_account_fragment_progress_last_name);
        mPasswordValue = (TextView) findViewById(R.id.edit_account_fragment_password_value);
        mDateOfBirthValue = (TextView) findViewById(R.id.edit_account_fragment_date_of_birth_value);
        mDateOfBirthError = (TextView) findViewById(R.id.edit_account_fragment_date_of_birth_error);
        mDateOfBirthProgress = (ProgressBar) findViewById(R.id.edit_account_fragment_progress_date_of_birth);
        mNotificationViaEmailCheckBox = (ClickableCheckedTextView) findViewById(R.id.edit_account_fragment_checkbox_notification_email);

        // A boolean resource decides whether the newsletter checkbox is shown; when it is hidden
        // no listener is attached, so it never triggers an update.
        if (getResources().getBoolean(R.bool.edit_account_show_newsletter_checkbox) )
        {
            mNotificationViaEmailCheckBox.setOnCheckedChangeListener(this);
        }
        else
        {
            mNotificationViaEmailCheckBox.setVisibility(View.GONE);
        }

        mSignOutButton = (Button) findViewById(R.id.edit_account_fragment_button_sign_out);

        mPendingInputChecksForTextChange = new ArrayList<>(3); // we currently have 3 input fields

        // show current user data
        final User user = UserAccountManager.getInstance().getSignedInUser();
        if (user != null)
        {
            // showData runs before the text watcher proxies exist, so filling in the stored values
            // starts no update request.
            showData(user.getUserData());
        }

        // init text watcher proxies
        mUsernameTextWatcher = new ViewTextWatcherProxy(mUsernameInput);
        mFirstNameTextWatcher = new ViewTextWatcherProxy(mFirstNameInput);
        mLastNameTextWatcher = new ViewTextWatcherProxy(mLastNameInput);

        // register callbacks
        mUsernameInput.setOnEditorActionListener(this);
        mFirstNameInput.setOnEditorActionListener(this);
        mLastNameInput.setOnEditorActionListener(this);
        // Password, date-of-birth and sign-out clicks all go to onClick, which picks the action by
        // view ID.
        findViewById(R.id.edit_account_fragment_container_password).setOnClickListener(this);
        findViewById(R.id.edit_account_fragment_container_date_of_birth).setOnClickListener(this);
        mSignOutButton.setOnClickListener(this);

        // Registered here and unregistered in onDestroyView, so the onEventMainThread handlers
        // only run while the views exist.
        EventBus.getDefault().register(this);

        return mContentView;
    }

    /**
     * Fills every field from the given data. Null first or last names become empty strings, and a
     * missing password or date of birth shows a tap-to-set prompt.
     */
    private void showData(UserData userData)
    {
        mUsernameInput.setText(userData.getUsername());
        mPasswordValue.setText(userData.hasPassword() ? R.string.common_tap_to_change : R.string.common_tap_to_set);
        mNotificationViaEmailCheckBox.setChecked(userData.isSubscribedToNewsletter());
        mFirstNameInput.setText(userData.getFirstName() == null ? "" : userData.getFirstName());
        mLastNameInput.setText(userData.getLastName() == null ? "" : userData.getLastName());
        mDateOfBirthValue.setText(
                userData.getDateOfBirth() != null ? DateFormat.getLongDateFormat(getActivity())
                        .format(userData.getDateOfBirth()) : getString(R.string.common_tap_to_set));
    }

    @Override
    public void onPause()
    {
        // clear focus listeners
        mUsernameInput.setOnFocusChangeListener(null);
        mFirstNameInput.setOnFocusChangeListener(null);
        mLastNameInput.setOnFocusChangeListener(null);

        // Detaching the watchers stops text changes made while paused from scheduling debounced
        // updates; onResume attaches them again.
        mUsernameTextWatcher.setViewTextWatcher(null);
        mFirstNameTextWatcher.setViewTextWatcher(null);
        mLastNameTextWatcher.setViewTextWatcher(null);

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // register focus listeners
        mUsernameInput.setOnFocusChangeListener(this);
        mFirstNameInput.setOnFocusChangeListener(this);
        mLastNameInput.setOnFocusChangeListener(this);

        mUsernameTextWatcher.setViewTextWatcher(this);
        mFirstNameTextWatcher.setViewTextWatcher(this);
        mLastNameTextWatcher.setViewTextWatcher(this);
    }

    @Override
    public void onDestroyView()
    {
        // Unsubscribing first means no result event can reach the view fields that are nulled
        // below.
        EventBus.getDefault().unregister(this);

        // cancel any pending input checks
        for (Runnable inputCheck : mPendingInputChecksForTextChange)
        {
            // Each pending check is removed from all three inputs because the list does not record
            // which input it was posted on.
            mUsernameInput.removeCallbacks(inputCheck);
            mFirstNameInput.removeCallbacks(inputCheck);
            mLastNameInput.removeCallbacks(inputCheck);
            mPendingInputChecksForTextChange = null;
        }
        mPendingInputChecksForTextChange = null;

        mUsernameInputLayout = null;
        mUsernameInput = null;
        mUsernameProgress = null;
        mFirstNameInputLayout = null;
        mFirstNameInput = null;
        mFirstNameProgress = null;
        mLastNameInputLayout = null;
        mLastNameInput = null;
        mLastNameProgress = null;
        mPasswordValue = null;
        mDateOfBirthValue = null;
        mNotificationViaEmailCheckBox = null;
        mSignOutButton = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId() )
        {
            case R.id.edit_account_fragment_container_password:
                // Opens the change-password screen when the user already has a password and the
                // set-password screen otherwise; SetPasswordSuccessfulEvent later switches the
                // label to tap-to-change.
                startActivity(UserAccountManager.getInstance().getSignedInUser().hasPassword() ?
                        ChangePasswordActivity.newIntent(getActivity()) :
                        SetPasswordActivity.newIntent(getActivity()));
                break;
            case R.id.edit_account_fragment_container_date_of_birth:
                // Starts from the signed-in user's stored date of birth, not from the label text.
                showDateOfBirthPicker(UserAccountManager.getInstance().getSignedInUser().getUserData() );
                break;
            case R.id.edit_account_fragment_button_sign_out:
                // A boolean resource decides whether sign-out asks for confirmation first or
                // starts at once.
                if (getResources().getBoolean(R.bool.edit_account_show_sign_out_confirmation_message) )
                {
                    showSignOutConfirmation();
                }
                else
                {
                    signOutAsync();
                }
                break;
        }
    }

    /**
     * Locks orientation while the prompt is up, and the dismiss listener unlocks it whichever
     * button closes it. Only the positive button starts sign-out, which takes its own lock until a
     * sign-out event arrives.
     */
    private void showSignOutConfirmation()
    {
        ActivityHelper.lockOrientation(getActivity());

        getDialogManager().showPromptUser(getString(R.string.common_are_you_sure),
                getString(R.string.edit_account_fragment_sign_out_confirmation_message),
                null,
                getString(R.string.dialog_yes),
                getString(R.string.dialog_cancel),
                null)
                .setOnClickListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    signOutAsync();
                }
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                ActivityHelper.unlockOrientation(getActivity());
            }
        });
    }

    /**
     * Shows a waiting dialog and starts sign-out; either sign-out event handler dismisses the
     * dialog and unlocks orientation.
     */
    private void signOutAsync()
    {
        ActivityHelper.lockOrientation(getActivity());

        showWaitingDialog();
        UserAccountManager.getInstance().signOutAsync();
    }

    /**
     * Sends the new newsletter flag twice: in the request and in a copy of the signed-in user's
     * data. When the result arrives it only unlocks orientation, since showResponse does nothing
     * for the newsletter code.
     */
    @Override
    public void onCheckedChanged(ClickableCheckedTextView view, boolean checked)
    {
        ActivityHelper.lockOrientation(getActivity());

        // get the current user and make request to change the setting
        UserAccountManager userAccountManager = UserAccountManager.getInstance();
        UpdateUserDataRequest updateUserDataRequest =
                new UpdateUserDataRequest(getApplicationContext(), getLanguage() );
        updateUserDataRequest.setNewsletterChecked(checked);
        userAccountManager.updateUserDataAsync(new UserData.Builder(userAccountManager.getSignedInUser()
                .getUserData())
                .setSubscribedToNewsletter(checked).build(),
                updateUserDataRequest, REQUEST_CODE_NEWSLETTER_CHECKED);
    }

    /**
     * Waits INPUT_CHANGE_CHECK_DELAY, then scrolls so the top of the field's container sits at the
     * top of the scroll view. If the container is not found it uses the input's own top instead.
     * The delayed runnable checks again that the view still exists.
     */
    private void smoothScrollToInput(final EditText input)
    {
        if (!isViewDestroyed() )
        {
            // scroll to make all input with this ID visible
            mScrollView.removeCallbacks(null);
            mScrollView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isViewDestroyed() && input != null)
                    {
                        View parent// get view to scroll to
                                = null;
                        if (input == mUsernameInput)
                        {
                            parent = findViewById(R.id.edit_account_fragment_container_username);
                        }
                        else if (input == mFirstNameInput)
                        {
                            parent = findViewById(R.id.edit_account_fragment_container_first_name);
                        }
                        else if (input == mLastNameInput)
                        {
                            parent = findViewById(R.id.edit_account_fragment_container_last_name);
                        }
                        else
                        {
                            // Views other than the three name inputs are not scrolled to.
                            return;
                        }

                        mScrollView.smoothScrollTo(0, parent == null ? input.getTop() : parent.getTop());
                    }
                }
            }, INPUT_CHANGE_CHECK_DELAY);
        }
    }

    /**
     * Opens the picker on the stored date of birth, or on today when none is set. Calendar months
     * are zero-based, as DatePickerDialog expects, so 15 March 1990 opens with month 2.
     */
    private void showDateOfBirthPicker(UserData userData)
    {
        ActivityHelper.lockOrientation(getActivity());

        // set up date picker fragment and show it
        final Date dateOfBirth = userData.getDateOfBirth();
        mCalendar.setTime(dateOfBirth != null ? dateOfBirth : new Date(System.currentTimeMillis()) );
        DatePickerDialog datePicker = new DatePickerDialog(getActivity(), this,
                mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH) );
        // A Clear button is offered only when a date exists; it sends null, which resets the label
        // to tap-to-set.
        if (dateOfBirth != null)
        {
            datePicker.setButton(DialogInterface.BUTTON_NEUTRAL,
                    getString(R.string.common_clear),
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_NEUTRAL)
                    {
                        updateDateOfBirthAsync(null);
                    }
                }
            });
        }

        // Unlocks the orientation taken above however the picker closes, including after a date is
        // set or cleared.
        datePicker.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                ActivityHelper.unlockOrientation(getActivity());
            }
        });

        // show the date picker
        datePicker.show();
    }

    /**
     * Shows the new value and a progress bar before the server answers, hides any earlier error,
     * then sends the date, or null to clear it, under the date-of-birth request code. showResponse
     * later hides the progress bar and shows the error if the request failed.
     */
    private void updateDateOfBirthAsync(Date dateOfBirth)
    {
        ActivityHelper.lockOrientation(getActivity());

        // hide and reset error
        mDateOfBirthError.setVisibility(View.GONE);
        mDateOfBirthValue.setVisibility(View.VISIBLE);
        mDateOfBirthValue.setText(dateOfBirth != null ?
                DateFormat.getLongDateFormat(getActivity()).format(dateOfBirth) :
                getString(R.string.common_tap_to_set) );
        mDateOfBirthProgress.setVisibility(View.VISIBLE);

        // send the date to server
        UserAccountManager userAccountManager = UserAccountManager.getInstance();
        UpdateUserDataRequest request = new UpdateUserDataRequest(getApplicationContext(), getLanguage() );
        request.setDateOfBirth(dateOfBirth);
        userAccountManager.updateUserDataAsync(new UserData.Builder(userAccountManager.getSignedInUser()
                .getUserData())
                .setDateOfBirth(dateOfBirth).build(),
                request, REQUEST_CODE_DATE_OF_BIRTH);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day)
    {
        // set replaces only year, month and day, so the time of day stays as setTime left it in
        // showDateOfBirthPicker. The exact resulting instant is what showResponse compares against
        // the returned date.
        mCalendar.set(year, month, day);
        updateDateOfBirthAsync(mCalendar.getTime() );
    }

    @Override
    public void beforeTextChanged(EditText view, CharSequence text, int start, int count, int after)
    {

    }

    /**
     * Every text change restarts the debounce for that field, so only the value present one second
     * after the last keystroke is sent.
     */
    @Override
    public void onTextChanged(EditText view, CharSequence text, int start, int before, int count)
    {
        if (!isViewDestroyed() )
        {
            updateUserDataForInputAsync(view, true);
        }
    }

    @Override
    public void afterTextChanged(EditText view, Editable text)
    {

    }

    /**
     * Gaining focus scrolls the field into view; losing it sends the current value at once,
     * without waiting for the debounce.
     */
    @Override
    public void onFocusChange(View view, boolean focused)
    {
        if (!isViewDestroyed() && view instanceof EditText)
        {
            EditText input = (EditText) view;

            // scroll to input if focused
            if (focused)
            {
                smoothScrollToInput(input);
            }
            else
            {
                // update the user data as changed input loses focus
                updateUserDataForInputAsync(input, false);
            }
        }
    }

    /**
     * Builds the update for one name field from its trimmed text and clears any error on that
     * field first. The request carries only that field, and the new UserData is a copy of the
     * signed-in user's data with that field replaced. With delay the send is posted after
     * INPUT_CHANGE_CHECK_DELAY; otherwise the progress bar, orientation lock and request happen
     * now.
     */
    private void updateUserDataForInputAsync(final EditText input, boolean delay)
    {
        final String requestCode;
        final UserData newUserData;
        final ProgressBar inputProgress;
        final UpdateUserDataRequest updateUserDataRequest =
                new UpdateUserDataRequest(getApplicationContext(), getLanguage() );
        final String inputText = input.getText().toString().trim();
        final UserAccountManager userAccountManager = UserAccountManager.getInstance();
        // The copy is made when the update is built, not later when a delayed check runs.
        final UserData oldUserData = userAccountManager.getSignedInUser().getUserData();

        // create new user data with set input text
        if (input == mUsernameInput)
        {
            inputProgress = mUsernameProgress;
            requestCode = REQUEST_CODE_USERNAME;
            mUsernameInputLayout.setError(""); // clear current error
            newUserData = new UserData.Builder(oldUserData).setUsername(inputText).build();
            updateUserDataRequest.setUsername(inputText);
        }
        else if (input == mFirstNameInput)
        {
            inputProgress = mFirstNameProgress;
            requestCode = REQUEST_CODE_FIRST_NAME;
            mFirstNameInputLayout.setError(""); // clear current error
            newUserData = new UserData.Builder(oldUserData).setFirstName(inputText).build();
            updateUserDataRequest.setFirstName(inputText);
        }
        else if (input == mLastNameInput)
        {
            inputProgress = mLastNameProgress;
            requestCode = REQUEST_CODE_LAST_NAME;
            mLastNameInputLayout.setError(""); // clear current error
            newUserData = new UserData.Builder(oldUserData).setLastName(inputText).build();
            updateUserDataRequest.setLastName(inputText);
        }
        else
        {
            // Any other view is not a name field, and nothing is sent.
            return;
        }

        // either send the request after a delay or right away
        if (delay)
        {
            // search for pending request and cancels them
            for (ListIterator<Runnable> iterator = mPendingInputChecksForTextChange.listIterator();
                 iterator.hasNext(); )
            {
                // Checks that removeCallbacks reports as removed are dropped from the list. For
                // example, typing A, n, n within a second leaves only the check built with "Ann".
                if (input.removeCallbacks(iterator.next()))
                {
                    iterator.remove();
                }
            }

            // schedule delayed input check
            Runnable runnableCheck = new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isViewDestroyed() )
                    {
                        // only send request if view is not destroyed already
                        inputProgress.setVisibility(View.VISIBLE);
                        // Orientation stays locked until an update event for this request arrives
                        // and unlocks it.
                        ActivityHelper.lockOrientation(getActivity());
                        userAccountManager.updateUserDataAsync(newUserData, updateUserDataRequest,
                                requestCode);
                    }
                }
            };
            // onDestroyView walks this list to cancel checks that are still waiting.
            mPendingInputChecksForTextChange.add(runnableCheck);
            input.postDelayed(runnableCheck, INPUT_CHANGE_CHECK_DELAY);
        }
        else
        {
            // show progress and lock orientation
            inputProgress.setVisibility(View.VISIBLE);
            ActivityHelper.lockOrientation(getActivity());

            // send request
            userAccountManager.updateUserDataAsync(newUserData, updateUserDataRequest, requestCode);
        }
    }

    /**
     * Applies a name-field result only when the field's trimmed text still equals the value the
     * server returned. If the user has typed since, the progress bar and error are left for the
     * newer request; for example, a returned "Ann" while the field shows "Anna" changes nothing.
     * On success errorMessage is null, and setError(null) clears the error.
     */
    private void showResponseForInput(String errorMessage, UserData userData, String requestCode)
    {
        TextInputLayout inputLayout;
        ProgressBar inputProgress;
        String currentValue;
        String inputErrorValue;

        switch (requestCode)
        {
            case REQUEST_CODE_USERNAME:
                inputLayout = mUsernameInputLayout;
                inputProgress = mUsernameProgress;
                currentValue = mUsernameInput.getText().toString().trim();
                inputErrorValue = userData.getUsername();
                break;
            case REQUEST_CODE_FIRST_NAME:
                inputLayout = mFirstNameInputLayout;
                inputProgress = mFirstNameProgress;
                currentValue = mFirstNameInput.getText().toString().trim();
                inputErrorValue = userData.getFirstName();
                break;
            case REQUEST_CODE_LAST_NAME:
                inputLayout = mLastNameInputLayout;
                inputProgress = mLastNameProgress;
                currentValue = mLastNameInput.getText().toString().trim();
                inputErrorValue = userData.getLastName();
                break;
            default:
                return;
        }

        // check if the current value equals the error value
        if (inputErrorValue == null)
        {
            inputErrorValue = "";
        }
        if (currentValue.equals(inputErrorValue) )
        {
            // only show error message if the input has not changed
            inputProgress.setVisibility(View.GONE);
            inputLayout.setError(errorMessage);
        }
    }

    /**
     * Routes a result by request code; a null errorMessage means success.
     */
    private void showResponse(String requestCode, UserData userData, String errorMessage)
    {
        boolean success = errorMessage == null;

        switch (requestCode)
        {
            case REQUEST_CODE_USERNAME:
            case REQUEST_CODE_FIRST_NAME:
            case REQUEST_CODE_LAST_NAME:
                showResponseForInput(errorMessage, userData, requestCode);
                break;
            case REQUEST_CODE_DATE_OF_BIRTH:
                // A cleared date (null) always applies. Otherwise the result applies only if it
                // equals mCalendar's time, so a response for an older pick does not overwrite the
                // state of a newer one.
                if (userData.getDateOfBirth() == null ||
                        mCalendar.getTime().compareTo(userData.getDateOfBirth() ) == 0)
                {
                    mDateOfBirthProgress.setVisibility(View.GONE);
                    mDateOfBirthValue.setVisibility(success ? View.VISIBLE : View.GONE);
                    mDateOfBirthError.setVisibility(success ? View.GONE : View.VISIBLE);
                    mDateOfBirthError.setText(success ? "" : errorMessage);
                }
                break;
            case REQUEST_CODE_NEWSLETTER_CHECKED:
            default:
                break; // nothing to do if this happens
        }
    }

    /**
     * Undoes what signOutAsync set up and shows a generic error; the screen stays open.
     */
    public void onEventMainThread(SignOutFailedEvent event)
    {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
    }

    public void onEventMainThread(SignOutSuccessfulEvent event)
    {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();

        // A fresh main screen is started, clearing the task, only when this screen is visible. The
        // sticky event stays on the bus, so the new MainActivity can receive it after registering
        // and open the guides page.
        if (isVisibleToUser() )
        {
            // restart home screen with flags including GUIDE tab
            Intent restartIntent = new Intent(getActivity(), MainActivity.class);
            restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(restartIntent);
            EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(MainActivity
                    .StartScreenPage.GUIDES) );
        }

        // finish self
        finish();

        // log the sign out on Analytics
        AnalyticsManager.getInstance().logSignedOut(event.isInteractive(),
                event.getProvider() );
    }

    /**
     * Unlocks the orientation taken for any user-data update, including the newsletter one.
     */
    public void onEventMainThread(UpdateUserDataFailedEvent event)
    {
        ActivityHelper.unlockOrientation(getActivity());

        // An expired session closes the screen instead of showing a field error, per the
        // comment below.
        if (event.getErrorCode() == ApiResponseCode.SESSION_EXPIRED)
        {
            // user has no valid login, return to home screen
            finish();
        }
        else
        {
            // show the error, falling back to a generic message
            showResponse(event.getRequestCode(),
                    event.getUpdatedUserData(),
                    event.getErrorMessage() == null ? getString(R.string.common_general_error) :
                            event.getErrorMessage());
        }
    }

    /**
     * The returned user's data is treated as the confirmed value: name fields compare their
     * current text against it, and the date of birth is compared with mCalendar.
     */
    public void onEventMainThread(UpdateUserDataSuccessfulEvent event)
    {
        ActivityHelper.unlockOrientation(getActivity());

        UserData updatedUserData = event.getUser().getUserData();
        String requestCode = event.getRequestCode();

        // success case, display updated user data
        showResponse(requestCode, updatedUserData, null);
    }

    /**
     * Changes the label so the next tap opens the change-password screen rather than the
     * set-password one.
     */
    public void onEventMainThread(SetPasswordSuccessfulEvent event)
    {
        // show that user can change password, not set one
        mPasswordValue.setText(R.string.common_tap_to_change);
    }

    /**
     * Done on the keyboard hides it and moves focus to the main container. Clearing focus from the
     * focused input fires onFocusChange, which sends its value at once. Returning false lets the
     * default editor action run too.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {

            // Hide the keyboard
            hideSoftTouchKeyboard(null);
            // Clear focus from any of the inputs.
            mFirstNameInput.clearFocus();
            mLastNameInput.clearFocus();
            mUsernameInput.clearFocus();
            findViewById(R.id.edit_account_fragment_main_container).requestFocus();
        }

        return false;
    }
}
