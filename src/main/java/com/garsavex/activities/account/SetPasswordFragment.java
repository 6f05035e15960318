/*
 * Lets a signed-in user who has no password yet choose one. On creation it checks that
 * precondition and closes the screen if it fails. The save button is enabled whenever the field's
 * trimmed text is non-empty, and either the button or the keyboard's done action sends the
 * password through the account manager asynchronously. The outcome comes back as an EventBus event
 * on the main thread. A failure shows an error on the field or a toast, while success shows an
 * info dialog whose dismissal closes the screen. The EventBus registration and view references
 * last from onCreateView to onDestroyView.
 */
package com.garsavex.activities.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.garsavex.account.SetPasswordFailedEvent;
import com.garsavex.account.SetPasswordSuccessfulEvent;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.api.ApiResponseCode;

import de.greenrobot.event.EventBus;

public class SetPasswordFragment extends AbstractFragment implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * Key for the typed password in both the launch arguments and saved state.
     */
    private static final String KEY_PASSWORD = "PASSWORD";
    private ScrollView mScrollView;
    private TextInputLayout mPasswordInputLayout;
    private EditText mPasswordInput;
    private Button mSaveButton;
    private String mPassword;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_set_password;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User user = UserAccountManager.getInstance().getSignedInUser();

        // Requires a signed-in user without a password; otherwise it logs the user, shows a toast
        // and calls finish, but the method still returns normally, so later lifecycle methods may
        // run without a user.
        if (user == null || user.hasPassword()) {
            TwLog.e(getClass(), "User must be signed in and must not have a password set. Currently signed in user: " + user);
            showGenericErrorToast();
            finish();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);
        parseArguments(savedInstanceState);

        mScrollView = (ScrollView) findViewById(R.id.set_password_fragment_scroll_view);
        mPasswordInputLayout = (TextInputLayout) findViewById(R.id.set_password_fragment_text_input_layout_password);
        mPasswordInput = (EditText) findViewById(R.id.set_password_fragment_input_password);
        mSaveButton = (Button) findViewById(R.id.set_password_fragment_button_save);

        // Reads the signed-in user again; if none is signed in, onCreate has already closed the screen.
        User user = UserAccountManager.getInstance().getSignedInUser();
        if (user != null) {
            mPasswordInputLayout.setHint(user.getPasswordHint());
        }
        mPasswordInput.addTextChangedListener(this);
        mPasswordInput.setOnEditorActionListener(this);
        // The watcher is already attached, so restoring the password fires onTextChanged, which
        // updates the button and clears any field error.
        mPasswordInput.setText(mPassword);
        mSaveButton.setOnClickListener(this);

        updateSaveButtonState();

        // Registered here and unregistered in onDestroyView, so result events only reach the
        // handlers while the views they touch exist.
        EventBus.getDefault().register(this);
        return mContentView;
    }

    private void parseArguments(final Bundle savedInstanceState) {
        // Saved state wins over launch arguments; with no saved state the fragment must have been
        // given arguments, or getString is called on null.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        mPassword = args.getString(KEY_PASSWORD, null);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the typed password across recreation, trimmed the same way as when it is sent.
        outState.putString(KEY_PASSWORD, mPasswordInput.getText().toString().trim());
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // Views are dropped here, which is why the delayed scroll checks isViewDestroyed before
        // touching them.
        mScrollView = null;
        mPasswordInputLayout = null;
        mPasswordInput = null;
        mSaveButton = null;
        super.onDestroyView();
    }

    private void updateSaveButtonState() {
        // Enabled for any non-blank text: "   " trims to empty and disables the button, while " x
        // " enables it; there is no other check before sending.
        mSaveButton.setEnabled(!mPasswordInput.getText().toString().trim().isEmpty());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSaveButtonState();
        // Clears an error set by a failed request as soon as the user edits the field.
        mPasswordInputLayout.setError("");
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_password_fragment_button_save:
                // The trimmed text is sent, so leading and trailing spaces never become part of
                // the password.
                setPasswordAsync(mPasswordInput.getText().toString().trim());
                break;
            default:
                break;
        }
    }

    private void setPasswordAsync(String password) {
        // Both result handlers dismiss this waiting dialog; the failure handler unlocks
        // orientation at once, while success unlocks only when its info dialog closes.
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        UserAccountManager.getInstance().setPasswordAsync(password, getLanguage());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mPasswordInput && hasFocus) {
            smoothScrollToPasswordInput();
        }
    }

    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);
        mPasswordInput.clearFocus();
        findViewById(R.id.set_password_fragment_main_container).requestFocus();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboardAndClearFocus();

            // Same non-blank rule as the save button, so done on an empty field only hides the
            // keyboard; returning false leaves the action unreported as handled.
            if (!mPasswordInput.getText().toString().trim().isEmpty()) {
                setPasswordAsync(mPasswordInput.getText().toString().trim());
            }
        }

        return false;
    }

    private void smoothScrollToPasswordInput() {
        if (isViewDestroyed()) {
            return;
        }

        mScrollView.removeCallbacks(null);
        // Scrolls after one second; the inner check is needed because the view can be destroyed
        // during the delay, leaving mScrollView null.
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed()) {
                    return;
                }

                mScrollView.smoothScrollTo(0, findViewById(R.id.set_password_fragment_text_input_layout_password).getTop());
            }
        }, 1000);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SetPasswordFailedEvent event) {
        dismissWaitingDialog();
        // Unlocked before branching, so every failure path leaves orientation free again.
        ActivityHelper.unlockOrientation(getActivity());

        // Only an invalid password is shown on the password field; any other failure gives a
        // generic toast.
        if (event.getErrorCode() == ApiResponseCode.INVALID_PASSWORD) {
            mPasswordInputLayout.setError(event.getErrorMessage());
            showSoftTouchKeyboard(mPasswordInput);
        } else {
            showGenericErrorToast();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SetPasswordSuccessfulEvent event) {
        dismissWaitingDialog();

        // Orientation stays locked while the success dialog is shown; unlocking and finishing wait
        // until the dialog is dismissed.
        getDialogManager().showInfo(getString(R.string.set_password_fragment_success_message)).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityHelper.unlockOrientation(getActivity());
                finish();
            }
        });
    }
}
