/*
 * Collects an email address or a social login and starts account creation, reporting the outcome
 * through dialogs, analytics and navigation. On the email path, input is validated on every
 * keystroke, a sign-up email is requested through UserAccountManager, and on success
 * CheckEmailActivity is opened and the host activity finished. On the social path, a Facebook or
 * Google authenticator is created and receives activity results, and its
 * AuthenticationSuccessfulEvent triggers signInAsync with the returned provider. Results arrive as
 * EventBus events on the onEventMainThread handlers, which are registered only while the view
 * exists. Screen orientation is locked when a request starts and unlocked in the outcome handlers
 * or in the already-registered prompt.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.api.ApiResponseCode;

import de.greenrobot.event.EventBus;

/**
* Fragment that enables user to sign up to his GarsaVex account.
*/
public class SignUpFragment extends AbstractFragment implements View.OnFocusChangeListener, TextWatcher,
        TextView.OnEditorActionListener {

    /**
     * Bundle key under which the trimmed email text survives recreation and is restored in
     * onCreateView.
     */
    private static final String KEY_USER_EMAIL = "USER_EMAIL";

    private ScrollView mScrollView;
    private EditText mEmailInput;
    private TextInputLayout mEmailInputLayout;
    private Button mFacebookButton;
    private Button mGooglePlusButton;
    private Button mSignUpButton;
    private View mSignInButton;

    /**
     * Provider from the last successful social authentication. The sign-in failure handler uses it
     * to log the attempt and to pass it to CompleteSignupActivity.
     */
    private IdentityProvider mIdentityProvider;
    /**
     * Authenticator of the latest social button press, replaced on each press. It must stay set so
     * onActivityResult can forward the login result to it.
     */
    private Authenticator mAuthenticator;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_sign_up;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mScrollView = (ScrollView) findViewById(R.id.sign_up_fragment_scroll_view);
        mEmailInput = (EditText) findViewById(R.id.sign_up_fragment_input_email);
        mEmailInputLayout = (TextInputLayout) findViewById(R.id.sign_up_fragment_text_input_layout_email);
        mFacebookButton = (Button) findViewById(R.id.sign_up_fragment_button_facebook);
        mGooglePlusButton = (Button) findViewById(R.id.sign_up_fragment_button_google_plus);
        mSignUpButton = (Button) findViewById(R.id.sign_up_fragment_button_sign_up);
        mSignInButton = findViewById(R.id.sign_up_fragment_button_sign_in);

        mEmailInput.clearFocus();
        mEmailInput.setOnEditorActionListener(this);
        // The watcher is attached before any saved text is restored, so the restore below also
        // triggers onTextChanged.
        mEmailInput.addTextChangedListener(this);
        mEmailInput.setOnFocusChangeListener(this);
        mFacebookButton.setOnClickListener(this);
        mGooglePlusButton.setOnClickListener(this);
        mSignUpButton.setOnClickListener(this);
        mSignInButton.setOnClickListener(this);

        // On recreation the saved email is put back, and the text change re-evaluates the sign-up
        // button.
        if (savedInstanceState != null) {
            mEmailInput.setText(savedInstanceState.getString(KEY_USER_EMAIL));
        }

        // Needed when nothing is restored, so the sign-up button starts disabled for an empty
        // field.
        updateRegisterAccountButtonState();

        // Registration lasts until onDestroyView, so events arriving after the view is gone are
        // not delivered here.
        EventBus.getDefault().register(this);

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view fields are nulled, so no event handler runs against cleared
        // views.
        EventBus.getDefault().unregister(this);

        mScrollView.removeCallbacks(null);
        mScrollView = null;
        mFacebookButton = null;
        mGooglePlusButton = null;
        mEmailInput = null;
        mEmailInputLayout = null;
        mSignUpButton = null;
        mSignInButton = null;

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_USER_EMAIL, mEmailInput.getText().toString().trim());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only social sign-ins create an authenticator, so results from other requests are ignored
        // until one exists.
        if (mAuthenticator != null) {
            mAuthenticator.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);
        mEmailInput.clearFocus();
        // Gives focus to the main container so the email field loses it. Otherwise the field could
        // keep focus after clearFocus.
        findViewById(R.id.sign_up_fragment_main_container).requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Every click first hides the keyboard and drops focus from the email field.
        hideKeyboardAndClearFocus();

        switch (v.getId()) {
            case R.id.sign_up_fragment_button_facebook:
                ActivityHelper.lockOrientation(getActivity());

                showWaitingDialog();
                mAuthenticator = new FacebookAuthenticator();
                mAuthenticator.authenticateForSignIn(this);
                break;
            case R.id.sign_up_fragment_button_google_plus:
                // When the resource flag is false, no authenticator is created and orientation is
                // not locked. A failed attempt with code 0 is logged and an info dialog is shown.
                if (getResources().getBoolean(R.bool.enable_google_identity_provider)) {
                    ActivityHelper.lockOrientation(getActivity());

                    showWaitingDialog();
                    mAuthenticator = new GoogleAuthenticator();
                    mAuthenticator.authenticateForSignIn(this);
                } else {
                    AnalyticsManager.getInstance().logSignUpAttempted(new GoogleIdentityProvider(""), false, 0);
                    getDialogManager().showInfo(getString(R.string.sign_up_fragment_google_not_ready_description));
                }
                break;
            case R.id.sign_up_fragment_button_sign_up:
                // Reached only while the button is enabled, which requires a valid email.
                sendSignUpEmail(mEmailInput.getText().toString().trim());
                break;
            case R.id.sign_up_fragment_button_sign_in:
                Intent intent;
                if (hasAllDataForAccountRegistration()) {
                    intent = SignInActivity.newIntent(mEmailInput.getText().toString().trim(), getActivity());
                } else {
                    intent = SignInActivity.newIntent(getActivity());
                }
                startActivity(intent);
                break;
        }
    }

    /**
     * Scrolls to the email input after a delay.
     */
    private void smoothScrollToEmailInput() {
        if (!isViewDestroyed()) {
            mScrollView.removeCallbacks(null);
            // Runs after 1000 ms. The run method checks isViewDestroyed again because the view may
            // be torn down during that delay.
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        mScrollView.smoothScrollTo(0, findViewById(R.id.sign_up_fragment_text_input_layout_email).getTop());
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Scrolling happens only when focus is gained. Losing focus does nothing.
        if (hasFocus) {
            smoothScrollToEmailInput();
        }
    }

    private boolean hasAllDataForAccountRegistration() {
        // Returns false after onDestroyView nulls the field. The text is trimmed before matching,
        // so surrounding spaces do not make a valid address fail.
        return mEmailInput != null && Patterns.EMAIL_ADDRESS.matcher(mEmailInput.getText().toString().trim()).matches();
    }

    private void updateRegisterAccountButtonState() {
        mSignUpButton.setEnabled(hasAllDataForAccountRegistration());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Re-evaluated on each change, so the button follows validity as the user types.
        updateRegisterAccountButtonState();
        mEmailInputLayout.setError("");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits, and only with a valid email. The keyboard is hidden in
        // either case.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboardAndClearFocus();
            if (hasAllDataForAccountRegistration()) {
                sendSignUpEmail(mEmailInput.getText().toString().trim());
            }
        }

        // Returning false means the editor action is not reported as consumed.
        return false;
    }

    private void sendSignUpEmail(String email) {
        // The lock is held until a SendSignUpEmail event handler, or the already-registered
        // prompt, releases it.
        ActivityHelper.lockOrientation(getActivity());

        getDialogManager().showProgress(getString(R.string.dialog_wait_title), getString(R.string.dialog_wait_text), -1, null);

        UserAccountManager.getInstance().sendSignupEmailAsync(
                email,
                LocationManager.getInstance().getLastKnownLocation(),
                DeviceInfo.getInstance().getCountryIso(),
                getLanguage()
        );
    }

    private void signUpWithSocial(IdentityProvider provider) {
        // Saved before the request, so the SignIn event handlers can tell which provider was used.
        mIdentityProvider = provider;

        UserAccountManager.getInstance().signInAsync(
                mIdentityProvider,
                null,
                LocationManager.getInstance().getLastKnownLocation(),
                DeviceInfo.getInstance().getCountryIso(),
                true,
                getLanguage()
        );
    }

    /**
     * The email is read from the field again rather than taken from the event. The host activity
     * is finished after the slide-up transition, so back navigation does not return here.
     */
    public void onEventMainThread(SendSignUpEmailSuccessfulEvent event) {
        AnalyticsManager.getInstance().logSignUpAttempted(new GarsavexIdentityProvider(""), true, 0);
        getDialogManager().dismissDialog();
        Activity activity = getActivity();
        ActivityHelper.unlockOrientation(activity);
        Intent intent = CheckEmailActivity.newIntent(
                CheckEmailActivity.Action.SIGNUP,
                mEmailInput.getText().toString().trim(),
                activity
        );
        startActivity(new Intent(intent));
        ActivityHelper.transitionSlideUp(activity);
        getActivity().finish();
    }

    public void onEventMainThread(SendSignUpEmailFailedEvent event) {
        // The failure is logged with the server error code before the message is looked at, so
        // attempts without a message are also counted.
        AnalyticsManager.getInstance().logSignUpAttempted(new GarsavexIdentityProvider(""), false, event.getErrorCode());
        getDialogManager().dismissDialog();

        String errorMessage = event.getErrorMessage();
        if (errorMessage != null) {
            // An invalid email marks the email as the problem. The message is shown under the field
            // and the keyboard is reopened so the user can correct it.
            switch (event.getErrorCode()) {
                case ApiResponseCode.INVALID_EMAIL:
                    mEmailInputLayout.setError(errorMessage);
                    showSoftTouchKeyboard(mEmailInput);
                    ActivityHelper.unlockOrientation(getActivity());
                    break;
                // The address is already registered. The orientation lock is
                // released by the prompt's click listener, not here.
                case ApiResponseCode.EMAIL_ALREADY_REGISTERED:
                    showAlreadyRegisteredErrorMessage(errorMessage);
                    break;
                default:
                    ActivityHelper.unlockOrientation(getActivity());
                    showGenericErrorToast();
                    break;
            }
        } else {
            ActivityHelper.unlockOrientation(getActivity());
            showGenericErrorToast();
        }
    }

    /**
     * Opens AccountActivity without finishing the current activity.
     */
    public void onEventMainThread(SignInSuccessfulEvent event) {
        ActivityHelper.unlockOrientation(getActivity());

        getDialogManager().dismissDialog();

        startActivity(AccountActivity.newIntent(getActivity()));
    }

    public void onEventMainThread(SignInFailedEvent event) {
        String errorMessage = event.getErrorMessage();
        if (errorMessage != null) {
            // An uncompleted sign-up from a social sign-in means the account still needs
            // completing. It is logged as a successful sign-up attempt, and the provider and server
            // code are passed on to CompleteSignupActivity.
            if (event.getErrorCode() == ApiResponseCode.SIGNUP_NOT_COMPLETED) {
                // Counted as a successful attempt because the account exists but still needs
                // completing.
                AnalyticsManager.getInstance().logSignUpAttempted(mIdentityProvider, true, 0);
            } else if (!(mIdentityProvider instanceof GarsavexIdentityProvider)) {
                AnalyticsManager.getInstance().logSignUpAttempted(mIdentityProvider, false, event.getErrorCode());
            }

            // A missing email and an uncompleted sign-up are handled specifically. Any other code
            // that carries a message clears the waiting state and shows the message.
            switch (event.getErrorCode()) {
                // NO_EMAIL falls through to the default branch, so it gets the same handling as
                // any other code that carries a message.
                case ApiResponseCode.NO_EMAIL:
                default:
                    dismissWaitingDialog();
                    ActivityHelper.unlockOrientation(getActivity());
                    getDialogManager().showError(errorMessage);
                    break;
                case ApiResponseCode.SIGNUP_NOT_COMPLETED:
                    // Orientation stays locked here while CompleteSignupActivity is started.
                    dismissWaitingDialog();

                    // Passes the stored provider and the event's code to the next step of sign-up.
                    startActivity(CompleteSignupActivity.newIntent(mIdentityProvider, event.getCode(), getActivity()));
                    break;
            }
        } else {
            // Without a message, only the generic toast is shown, but non-email providers are
            // still logged with the error code.
            if (!(mIdentityProvider instanceof GarsavexIdentityProvider)) {
                AnalyticsManager.getInstance().logSignUpAttempted(mIdentityProvider, false, event.getErrorCode());
            }
            dismissWaitingDialog();
            ActivityHelper.unlockOrientation(getActivity());
            showGenericErrorToast();
        }
    }

    public void onEventMainThread(AuthenticationFailedEvent event) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());

        // A cancelled login also releases the waiting dialog and orientation lock, but no error
        // toast is shown.
        if (!event.isCanceled()) {
            showGenericErrorToast();
        }
    }

    public void onEventMainThread(AuthenticationSuccessfulEvent event) {
        // Moves from provider authentication to the account request. The waiting dialog from the
        // button press stays up until a SignIn event arrives.
        signUpWithSocial(event.getProvider());
    }

    private void showAlreadyRegisteredErrorMessage(String errorMessage) {
        // Unlocks orientation for any button, which ends the lock taken in sendSignUpEmail. Only
        // the positive button opens SignInActivity, prefilled with the current trimmed email.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityHelper.unlockOrientation(getActivity());
                if (which == Dialog.BUTTON_POSITIVE) {
                    startActivity(SignInActivity.newIntent(mEmailInput.getText().toString().trim(), getActivity()));
                }
            }
        };
        // The listener is set on the object returned by showPromptUser, so the prompt's buttons
        // report to it.
        getDialogManager().showPromptUser(getString(R.string.common_info), errorMessage,
                null,
                getString(R.string.signed_out_account_fragment_action_sign_in),
                getString(R.string.dialog_ok),
                null).setOnClickListener(listener);
    }
}
