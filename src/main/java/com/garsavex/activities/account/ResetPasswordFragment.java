/*
 * Collects an email address and asks the account manager to send a password reset message to it.
 * Each edit re-validates the field against the platform email pattern to enable the send button,
 * and either the button or the keyboard's done action starts the request. The request runs
 * asynchronously, and its result comes back as one of two EventBus events handled on the main
 * thread. These either open the check-email screen or show an error. The email is seeded from
 * saved state or launch arguments, and the EventBus registration and view references last only
 * from onCreateView to onDestroyView.
 */
package com.garsavex.activities.account;

import android.app.Activity;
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
import com.garsavex.account.SendResetPasswordEmailFailedEvent;
import com.garsavex.account.SendResetPasswordEmailSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.network.api.ApiResponseCode;

import de.greenrobot.event.EventBus;

public class ResetPasswordFragment extends AbstractFragment implements View.OnFocusChangeListener, TextWatcher, TextView.OnEditorActionListener {
    /**
     * Bundle key for the email, used both for the launch arguments and for saved state, so either
     * source fills the field the same way.
     */
    final static String KEY_USER_EMAIL = "USER_EMAIL";
    private String mEmail;
    private ScrollView mScrollView;
    private TextInputLayout mEmailInputLayout;
    private EditText mEmailInput;
    private Button mSendButton;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_reset_password;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parseArguments(savedInstanceState);
        mContentView = super.onCreateView(inflater, container, savedInstanceState);
        mScrollView = (ScrollView) findViewById(R.id.reset_password_fragment_scroll_view);
        mEmailInputLayout = (TextInputLayout) findViewById(R.id.reset_password_fragment_text_input_layout_email);
        mEmailInput = (EditText) findViewById(R.id.reset_password_fragment_input_email);
        mSendButton = (Button) findViewById(R.id.reset_password_fragment_button_send);

        // The text is set before the text watcher is attached, so it does not fire onTextChanged;
        // the explicit updateSendButtonState call below is what enables the button for a prefilled
        // valid address.
        if (mEmail != null) {
            mEmailInput.setText(mEmail);
        }

        mSendButton.setOnClickListener(this);
        mEmailInput.setOnFocusChangeListener(this);
        mEmailInput.addTextChangedListener(this);
        mEmailInput.setOnEditorActionListener(this);

        updateSendButtonState();
        showSoftTouchKeyboard(mEmailInput);

        // Registered here and unregistered in onDestroyView, so result events only reach the
        // handlers while the views they touch exist.
        EventBus.getDefault().register(this);
        return mContentView;
    }

    private void parseArguments(Bundle savedInstanceState) {
        // Saved state wins over launch arguments, so after recreation the field shows what the
        // user had typed; with no saved state the fragment must have been given arguments, or
        // getString is called on null.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        mEmail = args.getString(KEY_USER_EMAIL);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_USER_EMAIL, mEmailInput.getText().toString().trim());
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // Views are dropped here, which is why code that can run later, such as the delayed
        // scroll, checks isViewDestroyed before touching them.
        mScrollView = null;
        mEmailInputLayout = null;
        mEmailInput = null;
        mSendButton = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_password_fragment_button_send:
                sendResetPasswordEmail(mEmailInput.getText().toString().trim());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The request is sent only when the trimmed text matches the email pattern, the same test
        // that enables the button. Returning false leaves the action unreported as handled, so the
        // editor's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboardAndClearFocus();

            if (hasEmail()) {
                sendResetPasswordEmail(mEmailInput.getText().toString().trim());
            }
        }

        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mEmailInput && hasFocus) {
            smoothScrollToEmailInput();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSendButtonState();
        // Clears an error set by a failed request as soon as the user edits the field.
        mEmailInputLayout.setError("");
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private boolean hasEmail() {
        return Patterns.EMAIL_ADDRESS.matcher(mEmailInput.getText().toString().trim()).matches();
    }

    private void updateSendButtonState() {
        mSendButton.setEnabled(hasEmail());
    }

    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);
        mEmailInput.clearFocus();
        findViewById(R.id.reset_password_fragment_main_container).requestFocus();
    }

    private void smoothScrollToEmailInput() {
        if (isViewDestroyed()) {
            return;
        }

        mScrollView.removeCallbacks(null);
        // Scrolls the field's layout to the top of the scroll view after one second; the check
        // inside the runnable is needed because the view can be destroyed during the delay,
        // leaving mScrollView null.
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed()) {
                    return;
                }

                mScrollView.smoothScrollTo(0, findViewById(R.id.reset_password_fragment_text_input_layout_email).getTop());
            }
        }, 1000);
    }

    private void sendResetPasswordEmail(String email) {
        // Locks orientation and shows a waiting dialog until a result event arrives; every branch
        // of both handlers below dismisses the dialog and unlocks orientation again.
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        UserAccountManager.getInstance().sendResetPasswordEmailAsync(email, getLanguage());
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SendResetPasswordEmailSuccessfulEvent event) {
        getDialogManager().dismissDialog();

        Activity activity = getActivity();
        ActivityHelper.unlockOrientation(activity);

        // Passes the field's current trimmed text to the check-email screen, then finishes the
        // host activity so going back does not return to this form.
        startActivity(new Intent(CheckEmailActivity.newIntent(CheckEmailActivity.Action.RESET_PASSWORD, mEmailInput.getText().toString().trim(), activity)));
        ActivityHelper.transitionSlideUp(activity);
        getActivity().finish();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SendResetPasswordEmailFailedEvent event) {
        getDialogManager().dismissDialog();

        String errorMessage = event.getErrorMessage();

        if (errorMessage == null) {
            ActivityHelper.unlockOrientation(getActivity());
            showGenericErrorToast();
        } else {
            switch (event.getErrorCode()) {
                // Only an invalid email is shown on the email field; a null message or any other
                // code gives a generic toast.
                case ApiResponseCode.INVALID_EMAIL:
                    mEmailInputLayout.setError(errorMessage);
                    // Reopens the keyboard on the field so the address can be corrected right
                    // away.
                    showSoftTouchKeyboard(mEmailInput);
                    ActivityHelper.unlockOrientation(getActivity());
                    break;

                default:
                    ActivityHelper.unlockOrientation(getActivity());
                    showGenericErrorToast();
                    break;
            }
        }
    }
}
