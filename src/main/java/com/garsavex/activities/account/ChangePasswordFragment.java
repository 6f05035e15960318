/*
 * A form for changing the signed-in user's password, made of an old-password field, a new-password
 * field and a Save button. The button is enabled only while both trimmed fields are non-empty.
 * Pressing Save, or the keyboard's Done action, locks the screen orientation, shows a waiting
 * dialog and starts UserAccountManager.changePasswordAsync. The result comes back as EventBus
 * events handled on the main thread: a failure puts the error on the matching field, and a success
 * shows an info dialog that closes the screen when it is dismissed. The field text survives
 * recreation through onSaveInstanceState, and parseArguments reads it back.
 */
package com.garsavex.activities.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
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
import com.garsavex.account.ChangePasswordFailedEvent;
import com.garsavex.account.ChangePasswordSuccessfulEvent;
import com.garsavex.account.ResetPasswordSuccessfulEvent;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.api.ApiResponseCode;
import com.garsavex.view.ViewTextWatcher;
import com.garsavex.view.ViewTextWatcherProxy;

import de.greenrobot.event.EventBus;

public class ChangePasswordFragment extends AbstractFragment
        implements ViewTextWatcher, View.OnFocusChangeListener, EditText.OnEditorActionListener {

    /**
     * Used both as saved-state keys and as argument keys, so initial values may also be given in
     * the fragment arguments.
     */
    private static final String KEY_OLD_PASSWORD = "OLD_PASSWORD";
    private static final String KEY_NEW_PASSWORD = "NEW_PASSWORD";

    /**
     * These hold values only from parseArguments until they are written into the inputs; they are
     * not updated while the user types.
     */
    private String mOldPassword;
    private String mNewPassword;

    private ScrollView mScrollView;
    private TextInputLayout mOldPasswordInputLayout;
    private EditText mOldPasswordInput;
    private TextInputLayout mNewPasswordInputLayout;
    private EditText mNewPasswordInput;
    private Button mSaveButton;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_change_password;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User u = UserAccountManager.getInstance().getSignedInUser();
        // Without a signed-in user who has a password this screen cannot work, so it shows an
        // error and closes; onCreateView still runs afterwards, so it must tolerate a null user.
        if (u == null || !u.hasPassword()) {
            TwLog.e(getClass(),
                    "User must be signed in and must have a password set. Currently signed in user: " + u);
            showGenericErrorToast();
            finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        // Must run before the setText calls below, which read the parsed values.
        parseArguments(savedInstanceState);

        mScrollView = (ScrollView) findViewById(R.id.change_password_fragment_scroll_view);
        mOldPasswordInputLayout = (TextInputLayout) findViewById(R.id.change_password_fragment_text_input_layout_old_password);
        mOldPasswordInput = (EditText) findViewById(R.id.change_password_fragment_input_old_password);
        mNewPasswordInputLayout = (TextInputLayout) findViewById(R.id.change_password_fragment_text_input_layout_new_password);
        mNewPasswordInput = (EditText) findViewById(R.id.change_password_fragment_input_new_password);
        // The hint reads like "New password (<password hint>)"; with no signed-in user it is only
        // the label, because onCreate may already have failed and still let this view be built.
        User signedInUser = UserAccountManager.getInstance().getSignedInUser();
        mNewPasswordInputLayout.setHint(
                getString(R.string.common_account_new_password)
                        + (signedInUser != null ? " (" + signedInUser.getPasswordHint() + ")" : ""));

        // The button is assigned before the watchers are attached and the text is set, because
        // setText can fire onTextChanged, which enables or disables this button.
        mSaveButton = (Button) findViewById(R.id.change_password_fragment_button_save);

        findViewById(R.id.change_password_fragment_button_reset_password).setOnClickListener(this);
        // Each proxy reports changes together with its EditText, so one watcher serves both fields
        // and onTextChanged can tell them apart.
        new ViewTextWatcherProxy(mOldPasswordInput).setViewTextWatcher(this);
        mOldPasswordInput.setOnFocusChangeListener(this);
        mOldPasswordInput.setOnEditorActionListener(this);
        new ViewTextWatcherProxy(mNewPasswordInput).setViewTextWatcher(this);
        mNewPasswordInput.setOnFocusChangeListener(this);
        mNewPasswordInput.setOnEditorActionListener(this);
        mOldPasswordInput.setText(mOldPassword);
        mNewPasswordInput.setText(mNewPassword);
        mSaveButton.setOnClickListener(this);
        // Sets the initial button state even if the setText calls above produced no change
        // callback.
        updateSaveButtonState();

        // Registered together with the view and unregistered in onDestroyView, so results arriving
        // when no view exists are not delivered here.
        EventBus.getDefault().register(this);

        return mContentView;
    }

    private void parseArguments(Bundle savedInstanceState) {
        // Saved state takes precedence over the arguments; a missing key yields null, which
        // setText shows as an empty field.
        Bundle b = savedInstanceState != null ? savedInstanceState : getArguments();
        mOldPassword = b.getString(KEY_OLD_PASSWORD, null);
        mNewPassword = b.getString(KEY_NEW_PASSWORD, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Values are saved trimmed, so restored text has no leading or trailing spaces.
        outState.putString(KEY_OLD_PASSWORD, mOldPasswordInput.getText().toString().trim());
        outState.putString(KEY_NEW_PASSWORD, mNewPasswordInput.getText().toString().trim());
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // The view references are dropped with the view; isViewDestroyed guards the delayed scroll
        // that may still run later.
        mScrollView = null;
        mOldPasswordInputLayout = null;
        mOldPasswordInput = null;
        mNewPasswordInputLayout = null;
        mNewPasswordInput = null;
        mSaveButton = null;
        super.onDestroyView();
    }

    @Override
    public void beforeTextChanged(EditText view, CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(EditText view, CharSequence s, int start, int before, int count) {
        // Any edit re-checks the Save button and clears the error on the edited field. Any view
        // other than the old-password input is treated as the new-password input.
        updateSaveButtonState();
        (view == mOldPasswordInput ? mOldPasswordInputLayout : mNewPasswordInputLayout).setError("");
    }

    @Override
    public void afterTextChanged(EditText view, Editable s) {
    }

    private void updateSaveButtonState() {
        // Whitespace-only input counts as empty; this is the same rule the Done action applies
        // before submitting.
        mSaveButton.setEnabled(
                !mOldPasswordInput.getText().toString().trim().isEmpty()
                        && !mNewPasswordInput.getText().toString().trim().isEmpty());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password_fragment_button_save:
                // Both passwords are sent trimmed, which matches what the enabled state of the
                // button checked.
                changePasswordAsync(mOldPasswordInput.getText().toString().trim(),
                        mNewPasswordInput.getText().toString().trim());
                break;
            case R.id.change_password_fragment_button_reset_password:
                startActivity(ResetPasswordActivity.newIntent(
                        UserAccountManager.getInstance().getSignedInUser().getEmail(),
                        getActivity()));
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!(v instanceof EditText)) {
            return;
        }

        // Only gaining focus scrolls; losing focus does nothing.
        if (hasFocus) {
            smoothScrollToInput((EditText) v);
        }
    }

    private void smoothScrollToInput(final EditText editText) {
        // The scroll runs after 1000 ms, and the runnable checks isViewDestroyed again because the
        // view can be destroyed during the delay. The scroll target is the top of the focused
        // field's TextInputLayout.
        if (!isViewDestroyed()) {
            final long delayMillis = 1000;
            mScrollView.removeCallbacks(null);
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        mScrollView.smoothScrollTo(0, findViewById(
                                editText == mOldPasswordInput
                                        ? R.id.change_password_fragment_text_input_layout_old_password
                                        : R.id.change_password_fragment_text_input_layout_new_password)
                                .getTop());
                    }
                }
            }, delayMillis);
        }
    }

    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);
        mOldPasswordInput.clearFocus();
        mNewPasswordInput.clearFocus();
        // Focus is moved to the main container so that neither password field keeps it.
        findViewById(R.id.change_password_fragment_main_container).requestFocus();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // On Done the keyboard is hidden first, and the change is submitted only when both trimmed
        // fields are non-empty. Returning false lets the default editor handling still run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboardAndClearFocus();
            if (!mOldPasswordInput.getText().toString().trim().isEmpty()
                    && !mNewPasswordInput.getText().toString().trim().isEmpty()) {

                changePasswordAsync(mOldPasswordInput.getText().toString().trim(),
                        mNewPasswordInput.getText().toString().trim());
            }
        }
        return false;
    }

    private void changePasswordAsync(String oldPassword, String newPassword) {
        // The orientation stays locked for the duration of the request. The failure handler
        // unlocks it at once, while on success it is unlocked only when the success dialog is
        // dismissed.
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        UserAccountManager.getInstance().changePasswordAsync(oldPassword, newPassword, getLanguage());
    }

    public void onEventMainThread(ChangePasswordFailedEvent eventData) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());
        switch (eventData.getErrorCode()) {
            // An invalid new password is reported on the new password field and an incorrect old
            // password on the old one; any other code only shows a generic toast.
            case ApiResponseCode.INVALID_PASSWORD:
                mNewPasswordInputLayout.setError(eventData.getErrorMessage());
                showSoftTouchKeyboard(mNewPasswordInput);
                break;
            case ApiResponseCode.INCORRECT_OLD_PASSWORD:
                mOldPasswordInputLayout.setError(eventData.getErrorMessage());
                showSoftTouchKeyboard(mOldPasswordInput);
                break;
            default:
                showGenericErrorToast();
                break;

        }
    }

    /**
     * The orientation stays locked until the user dismisses the info dialog; only then is it
     * unlocked and the screen closed.
     */
    public void onEventMainThread(ChangePasswordSuccessfulEvent eventData) {
        dismissWaitingDialog();
        getDialogManager()
                .showInfo(getString(R.string.change_password_fragment_success_message))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ActivityHelper.unlockOrientation(getActivity());
                        finish();
                    }
                });
    }

    /**
     * A successful password reset, such as one started from the reset button here, also closes
     * this screen.
     */
    public void onEventMainThread(ResetPasswordSuccessfulEvent eventData) {
        finish();
    }
}
