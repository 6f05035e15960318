/*
 * Runs the sign-in screen: email/password sign-in with GarsavexIdentityProvider, plus Facebook and
 * Google sign-in through Authenticator objects. A button click or the keyboard Done action locks
 * orientation, shows a waiting dialog and then calls one of two paths. The first starts an
 * Authenticator, whose AuthenticationSuccessfulEvent continues into
 * UserAccountManager.signInAsync. The second calls signInAsync directly. The onEventMainThread
 * handlers log analytics, close the dialog, unlock orientation and open the account, device-limit,
 * complete-signup or check-email screens, or show an error. EventBus registration lasts from
 * onCreateView to onDestroyView, and mAuthenticator and mIdentityProvider hold the current attempt
 * for later results and events.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.AuthenticationFailedEvent;
import com.garsavex.account.AuthenticationSuccessfulEvent;
import com.garsavex.account.Authenticator;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.SendSignUpEmailFailedEvent;
import com.garsavex.account.SendSignUpEmailSuccessfulEvent;
import com.garsavex.account.SignInFailedEvent;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.facebook.FacebookAuthenticator;
import com.garsavex.account.google.GoogleAuthenticator;
import com.garsavex.account.google.GoogleIdentityProvider;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.api.ApiResponseCode;
import com.garsavex.view.ViewTextWatcher;
import com.garsavex.view.ViewTextWatcherProxy;

import de.greenrobot.event.EventBus;

public class SignInFragment extends AbstractFragment implements View.OnFocusChangeListener, ViewTextWatcher, TextView.OnEditorActionListener {

    /**
     * Argument flag read only on first creation, when there is no saved state; when true, the
     * Authenticator stored under KEY_USER_AUTHENTICATOR is started without user action.
     */
    static final String KEY_INITIATE_SIGN_IN_AUTOMATICALLY = "KEY_INITIATE_SIGN_IN_AUTOMATICALLY";
    /**
     * The value stored under this key is read back as a Serializable Authenticator, not as an
     * IdentityProvider.
     */
    static final String KEY_USER_AUTHENTICATOR = "USER_IDENTITY_PROVIDER";
    /**
     * Used both as an argument key and as a saved-state key, so parseArguments can read either
     * bundle the same way.
     */
    static final String KEY_USER_EMAIL = "USER_EMAIL";
    static final String KEY_USER_PASSWORD = "USER_PASSWORD";

    private View mResetPasswordButton;
    private Button mFacebookButton;
    private Button mGooglePlusButton;
    private Button mSignInButton;
    private EditText mEmailInput;
    private EditText mPasswordInput;
    private TextInputLayout mEmailInputLayout;
    private ScrollView mScrollView;
    
    /**
     * Set only by signIn(Authenticator) and kept so onActivityResult can hand results of an
     * external flow back to the authenticator that started it.
     */
    private Authenticator mAuthenticator;
    /**
     * Set by signIn(IdentityProvider, String) before the async call, so every sign-in event
     * handler can use it for analytics and pass it to follow-up screens.
     */
    private IdentityProvider mIdentityProvider;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_sign_in;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mScrollView = (ScrollView) findViewById(R.id.sign_in_fragment_scroll_view);
        mEmailInput = (EditText)findViewById(R.id.sign_in_fragment_input_email);
        mEmailInputLayout = (TextInputLayout) findViewById(R.id.sign_in_fragment_text_input_layout_email);
        mPasswordInput = (EditText)findViewById(R.id.sign_in_fragment_input_password);
        mFacebookButton = (Button)findViewById(R.id.sign_in_fragment_button_facebook);
        mGooglePlusButton = (Button)findViewById(R.id.sign_in_fragment_button_google_plus);
        mSignInButton = (Button)findViewById(R.id.sign_in_fragment_button_sign_in);
        mResetPasswordButton = findViewById(R.id.sign_in_fragment_button_reset_password);

        // It is possible for the sign in fragment to gain focus when the layout is
        // inflated. Before setting the focus change listener, we clear the focus,
        // so that there is an actual change later on when the user interacts by
        // touching the text field.
        mEmailInput.clearFocus();
        // The proxy forwards edits to onTextChanged, which keeps the sign-in button state and the
        // email error in step with the text.
        new ViewTextWatcherProxy(mEmailInput).setViewTextWatcher(this);
        mEmailInput.setOnFocusChangeListener(this);
        mPasswordInput.clearFocus();
        new ViewTextWatcherProxy(mPasswordInput).setViewTextWatcher(this);
        mPasswordInput.setOnFocusChangeListener(this);
        // Only the password field submits on the keyboard Done action; the email field has no
        // editor action listener.
        mPasswordInput.setOnEditorActionListener(this);

        mFacebookButton.setOnClickListener(this);
        mGooglePlusButton.setOnClickListener(this);
        mSignInButton.setOnClickListener(this);
        mResetPasswordButton.setOnClickListener(this);

        // Fields are restored before the button state is computed, so the button starts enabled
        // only when both restored values are non-blank.
        parseArguments(savedInstanceState);
        updateSignInButtonState();
        
        // Registration comes before checkForAutomaticSignIn so events from an automatic sign-in
        // reach this fragment; onDestroyView unregisters it.
        EventBus.getDefault().register(this);

        checkForAutomaticSignIn(savedInstanceState);
        
        return mContentView;
    }

    /**
     * Starts the stored authenticator only on a fresh creation with the flag set; a null
     * authenticator only logs a warning, with no dialog shown and orientation left unlocked.
     */
    private void checkForAutomaticSignIn(Bundle savedInstanceState) {
        // Do not trigger automatic sign-in in case we have a saved state, e.g. caused by a display rotation.
        if (savedInstanceState == null && getArguments() != null && getArguments().getBoolean(KEY_INITIATE_SIGN_IN_AUTOMATICALLY)) {
            Authenticator authenticator = (Authenticator)getArguments().getSerializable(KEY_USER_AUTHENTICATOR);
            if (authenticator == null) {
                TwLog.w(getClass(), "Received intent for automatic sign-in, but no identity provider was specified!");
            } else {
                // Same order as a manual click: lock orientation, show the waiting dialog, then
                // start; the event handlers later dismiss the dialog and unlock.
                ActivityHelper.lockOrientation(getActivity());
                showWaitingDialog();
                signIn(authenticator);
            }
        }
    }

    /**
     * Parses the arguments provided. If the fragment has a saved instance state,
     * then this one will be used. Otherwise, it extracts the entries from
     * <code>getArguments()</code>.
     */
    private void parseArguments(Bundle savedInstanceState) {
        // With no saved state, the fragment must have been given arguments, because receivedData
        // is used without a null check; a missing key gives null, which leaves the field empty.
        Bundle receivedData = savedInstanceState != null ? savedInstanceState : getArguments();
        mEmailInput.setText(receivedData.getString(KEY_USER_EMAIL));
        mPasswordInput.setText(receivedData.getString(KEY_USER_PASSWORD));
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mAuthenticator stays null for email sign-in and before any attempt, and in that case the
        // result is not forwarded.
        if (mAuthenticator != null) {
            mAuthenticator.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onDestroyView() {
        // Unregistering first stops event handlers, which read mEmailInput and mEmailInputLayout,
        // from running once the views below are nulled.
        EventBus.getDefault().unregister(this);
        mScrollView.removeCallbacks(null);
        mScrollView = null;
        mFacebookButton = null;
        mGooglePlusButton = null;
        mEmailInput = null;
        mEmailInputLayout = null;
        mPasswordInput = null;
        mSignInButton = null;
        mResetPasswordButton = null;
        super.onDestroyView();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Values are saved trimmed, so a restored field loses any leading or trailing spaces the
        // user typed.
        outState.putString(KEY_USER_EMAIL, mEmailInput.getText().toString().trim());
        outState.putString(KEY_USER_PASSWORD, mPasswordInput.getText().toString().trim());
    }

    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);
        mPasswordInput.clearFocus();
        mEmailInput.clearFocus();
        // Moving focus to the main container keeps focus off both inputs, so neither one takes it
        // back and triggers onFocusChange scrolling.
        findViewById(R.id.sign_in_fragment_main_container).requestFocus();
    }
    
    @Override
    public void onClick(View v) {
        // Every click first hides the keyboard and clears input focus, whichever button was
        // pressed.
        hideKeyboardAndClearFocus();
        switch(v.getId()) {
        case R.id.sign_in_fragment_button_facebook:
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();
            signIn(new FacebookAuthenticator());
            break;
        case R.id.sign_in_fragment_button_google_plus:
            // A boolean resource decides whether Google sign-in runs at all.
            boolean googleEnabled = getResources().getBoolean(R.bool.enable_google_identity_provider);
            if (googleEnabled) {
                ActivityHelper.lockOrientation(getActivity());
                showWaitingDialog();
                signIn(new GoogleAuthenticator());
            } else {
                // When Google is disabled, a failed Google attempt with error code 0 is logged and
                // an info dialog is shown; no sign-in starts and orientation stays unlocked.
                AnalyticsManager.getInstance().logSignInAttempted(new GoogleIdentityProvider(""), false, true, 0);
                getDialogManager().showInfo(getString(R.string.sign_in_fragment_google_not_ready_description));
            }
            break;
        case R.id.sign_in_fragment_button_sign_in:
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();
            // The password goes into the provider and the email is passed separately, both
            // trimmed; onTextChanged keeps this button enabled only when both are non-blank.
            signIn(new GarsavexIdentityProvider(mPasswordInput.getText().toString().trim()), mEmailInput.getText().toString().trim());
            break;
        case R.id.sign_in_fragment_button_reset_password:
            String emailInputContent = mEmailInput.getText().toString().trim();
            // The reset screen is prefilled only when the trimmed text matches the email pattern;
            // for example, "bob" opens it empty.
            if(Patterns.EMAIL_ADDRESS.matcher(emailInputContent).matches()) {
                startActivity(ResetPasswordActivity.newIntent(emailInputContent, getActivity()));
            } else {
                startActivity(ResetPasswordActivity.newIntent(getActivity()));
            }
        }
    }
    
    /**
     * Signs in the user via the given authenticator, e.g. Facebook or Google.
     * 
     * @param authenticator
     */
    private void signIn(Authenticator authenticator) {
        mAuthenticator = authenticator;
        // The AuthenticationSuccessfulEvent and AuthenticationFailedEvent handlers below continue
        // or end this attempt.
        mAuthenticator.authenticateForSignIn(this);
    }

    private void smoothScrollToEmailInput() {
        // Does nothing once the view is gone, since mScrollView is nulled in onDestroyView.
        if (!isViewDestroyed()) {
            // Reset callbacks, otherwise we may smooth scroll too many times if
            // the focus changes a lot.
            mScrollView.removeCallbacks(null);
            // The scroll runs one second later, after keyboard-driven layout changes, and the view
            // state is checked again because it may be destroyed within that second.
            mScrollView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        // The scrolling destination depends on the state of
                        // displayed UI elements. The specified ID ensures that
                        // the email input box and the whole UI above it will be
                        // visible regardless of all changes to the view which
                        // may happen while the soft keyboard is displayed or
                        // hidden.
                        mScrollView.smoothScrollTo(0, findViewById(R.id.sign_in_fragment_text_input_layout_email).getTop());
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Smooth scroll the view automatically as soon as either the
        // password editor or the email editor gets focus.
        if (hasFocus) {
            // Only gaining focus scrolls; losing focus does nothing.
            smoothScrollToEmailInput();
        }
    }

    /**
     * Whitespace-only input counts as empty: for example, an email of three spaces trims to "" and
     * keeps the button disabled.
     */
    private boolean hasAllDataForGarsavexSignIn() {
        // The input fields may be null when no view is present.
        return mEmailInput != null && mPasswordInput != null && !mEmailInput.getText().toString().trim().isEmpty() && !mPasswordInput.getText().toString().trim().isEmpty();
    }

    private void updateSignInButtonState() {
        // Runs on every text change in either field, and once after arguments are restored.
        mSignInButton.setEnabled(hasAllDataForGarsavexSignIn());
    }

    @Override
    public void onTextChanged(EditText view, CharSequence s, int start, int before, int count) {
        updateSignInButtonState();
        if (view == mEmailInput) {
            // Any edit in the email field clears an error set by the INVALID_EMAIL branch of the
            // SendSignUpEmailFailedEvent handler.
            mEmailInputLayout.setError("");
        }
    }

    @Override
    public void beforeTextChanged(EditText view, CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(EditText view, Editable s) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other IME actions are ignored.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboardAndClearFocus();
            
            // The done action may arrive while the sign in button is disabled.
            if (hasAllDataForGarsavexSignIn()) {
                ActivityHelper.lockOrientation(getActivity());
                showWaitingDialog();
                signIn(new GarsavexIdentityProvider(mPasswordInput.getText().toString().trim()), mEmailInput.getText().toString().trim());
            }
        }
        // Returning false leaves the action to the default handling as well.
        return false;
    }
    
    private void signIn(IdentityProvider provider, String email) {
        mIdentityProvider = provider;
        // The email argument is null when this comes from an external authenticator through
        // AuthenticationSuccessfulEvent.
        UserAccountManager.getInstance().signInAsync(mIdentityProvider, email, 
                                                     LocationManager.getInstance().getLastKnownLocation(), 
                                                     DeviceInfo.getInstance().getCountryIso(),  
                                                     true,  
                                                     getLanguage());
    }
    
    public void onEventMainThread(SignInSuccessfulEvent event) {
        // Logged as a successful sign-in before the account screen opens.
        AnalyticsManager.getInstance().logSignInAttempted(mIdentityProvider, true, true, 0);
        ActivityHelper.unlockOrientation(getActivity());
        getDialogManager().dismissDialog();
        startActivity(AccountActivity.newIntent(getActivity()));
        // The host activity is finished unless isLaunchedFrom reports AccountActivity.
        if (!isLaunchedFrom(AccountActivity.class)) {
            finish();
        }
    }
    
    public void onEventMainThread(SignInFailedEvent event) {
        String errorMessage = event.getErrorMessage();
        // A null message means no server text to show, so only the generic toast appears and the
        // whole waiting state is ended here.
        if (errorMessage == null) {
            dismissWaitingDialog();
            ActivityHelper.unlockOrientation(getActivity());
            AnalyticsManager.getInstance().logSignInAttempted(mIdentityProvider, false, true, event.getErrorCode());
            showGenericErrorToast();
        }
        else {
            // An uncompleted sign-up is logged as a successful sign-up. Other errors count as
            // sign-up attempts for non-Garsavex providers and as sign-in attempts for Garsavex.
            if (event.getErrorCode() == ApiResponseCode.SIGNUP_NOT_COMPLETED) {
                AnalyticsManager.getInstance().logSignUpAttempted(mIdentityProvider, true, 0);
            }
            else if (!(mIdentityProvider instanceof GarsavexIdentityProvider)){
                AnalyticsManager.getInstance().logSignUpAttempted(mIdentityProvider, false, event.getErrorCode());
            }else {
                AnalyticsManager.getInstance().logSignInAttempted(mIdentityProvider, false, true, event.getErrorCode());
            }
            
            // Case order does not affect matching: INVALID_CREDENTIALS, NO_EMAIL and any unlisted
            // code all run the default branch.
            switch (event.getErrorCode()) {
            case ApiResponseCode.INVALID_CREDENTIALS:
            case ApiResponseCode.NO_EMAIL:
            // Unknown codes also close the waiting state and show the error message.
            default:
                dismissWaitingDialog();
                ActivityHelper.unlockOrientation(getActivity());
                getDialogManager().showError(errorMessage);
                break;
            // Orientation stays locked here; the dialog listener in
            // showUnconfirmedEmailErrorMessage unlocks it, or the resend flow's events do.
            case ApiResponseCode.EMAIL_NOT_CONFIRMED:
                dismissWaitingDialog();
                showUnconfirmedEmailErrorMessage(errorMessage);
                break;
            case ApiResponseCode.TOO_MANY_LINKED_DEVICES:
                dismissWaitingDialog();
                ActivityHelper.unlockOrientation(getActivity());
                // The device-limit screen receives the trimmed email field text along with the
                // device data from the event.
                startActivity(DeviceLimitReachedActivity.newIntent(event.getUserId(),
                                                                   event.getCode(),
                                                                   mIdentityProvider,
                                                                   mEmailInput.getText().toString().trim(),
                                                                   event.getImmutableDeviceList(),
                                                                   event.getActiveDeviceLimit(),
                                                                   getActivity()));
                
                break;
            // Only the waiting dialog is dismissed here; orientation is not unlocked before
            // CompleteSignupActivity opens.
            case ApiResponseCode.SIGNUP_NOT_COMPLETED :
                dismissWaitingDialog();
                startActivity(CompleteSignupActivity.newIntent(mIdentityProvider, event.getCode(), getActivity()));
                break;
            }
        }
    }
    
    /**
     * Reached after the resend link sends the confirmation email: opens the check-email screen for
     * sign-up with the trimmed email, then finishes the host activity.
     */
    public void onEventMainThread(SendSignUpEmailSuccessfulEvent event) {
        getDialogManager().dismissDialog();
        
        Activity destinationActivity = getActivity();
        ActivityHelper.unlockOrientation(destinationActivity);
    
        String email = mEmailInput.getText().toString().trim();
        getString(R.string.check_email_fragment_description_reset_password);
        
        Intent intent = new Intent(CheckEmailActivity.newIntent(CheckEmailActivity.Action.SIGNUP, email, destinationActivity));
        startActivity(intent);
        // The slide-up transition is applied right after startActivity and before finish.
        ActivityHelper.transitionSlideUp(destinationActivity);
        getActivity().finish();
    }
    
    /**
     * Handles failure of the resend request started from the unconfirmed-email dialog.
     */
    public void onEventMainThread(SendSignUpEmailFailedEvent event) {
        getDialogManager().dismissDialog();
        String errorMessage = event.getErrorMessage();
        if (errorMessage == null) {
            ActivityHelper.unlockOrientation(getActivity());
            showGenericErrorToast();
        }
        else {
            switch (event.getErrorCode()) {
            case ApiResponseCode.INVALID_EMAIL: {
                // The error appears under the email field and stays until the next email edit
                // clears it through onTextChanged.
                mEmailInputLayout.setError(errorMessage);
                mEmailInput.requestFocus();
                ActivityHelper.unlockOrientation(getActivity());
                break;
            }
            // Orientation is not unlocked here; the prompt's click listener unlocks it whichever
            // button is pressed.
            case ApiResponseCode.EMAIL_ALREADY_REGISTERED: {
                // Inform the user and offer the option to go to the sign in page.
                showAlreadyRegisteredErrorMessage(errorMessage);
                break;
            }
            default:
                ActivityHelper.unlockOrientation(getActivity());
                showGenericErrorToast();
                break;
            }
        }
    }
    
    /**
     * Ends a Facebook or Google attempt that failed before sign-in; a canceled attempt only
     * dismisses and unlocks, with no toast.
     */
    public void onEventMainThread(AuthenticationFailedEvent event) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());
        if (!event.isCanceled()) {
            showGenericErrorToast();
        }
    }
    
    public void onEventMainThread(AuthenticationSuccessfulEvent event) {
        // Hands the provider from the authenticator to signInAsync with no email, so the sign-in
        // events above finish the flow.
        signIn(event.getProvider(), null);
    }
    
    private void showAlreadyRegisteredErrorMessage(String errorMessage) {
        getDialogManager().showPromptUser(getString(R.string.common_info),
                             errorMessage,
                             null,
                             getString(R.string.signed_out_account_fragment_action_sign_in),
                             getString(R.string.dialog_ok),
                             null)
                          .setOnClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs for any button, so orientation is always unlocked once this prompt is
                // answered.
                ActivityHelper.unlockOrientation(getActivity());
                // Only the positive "sign in" button opens SignInActivity with the current email
                // and finishes the host activity.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(SignInActivity.newIntent(mEmailInput.getText().toString().trim(), getActivity()));
                    getActivity().finish();
                }
            }
        });
    }
    
    private void showUnconfirmedEmailErrorMessage(String errorMessage) {
        final String email = mEmailInput.getText().toString().trim();
        // Resending is offered only for a well-formed email; for example, "bob" gets a single OK
        // button.
        final boolean showResendOption = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without the resend option, or for any non-positive button, the listener only
                // unlocks orientation; a resend keeps it locked until the SendSignUpEmail events
                // unlock it.
                if (!showResendOption || which != DialogInterface.BUTTON_POSITIVE)  {
                    ActivityHelper.unlockOrientation(getActivity());
                    return;
                }
                // Triggers the sending of confirmation emails.
                UserAccountManager.getInstance().sendSignupEmail(email, 
                                                                 LocationManager.getInstance().getLastKnownLocation(), 
                                                                 DeviceInfo.getInstance().getCountryIso(), 
                                                                 getLanguage());
            }
        };
        
        if (showResendOption) {
            getDialogManager().showPromptUser(getString(R.string.common_info),
                                              errorMessage,
                                              null,
                                              getString(R.string.common_account_resend_link),
                                              getString(R.string.dialog_ok),
                                              null)
                              .setOnClickListener(listener);
        } else {
            // Here OK is the only button and sits in the positive slot, but showResendOption is
            // false, so the listener just unlocks orientation.
            getDialogManager().showPromptUser(getString(R.string.common_info),
                                              errorMessage,
                                              null,
                                              getString(R.string.dialog_ok),
                                              null,
                                              null)
                              .setOnClickListener(listener);
        } 
    }
}
