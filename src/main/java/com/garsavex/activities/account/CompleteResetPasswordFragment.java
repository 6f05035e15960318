/*
 * Completes a password reset from a code that comes from saved state, the fragment arguments or
 * the "code" query parameter of the launching intent's URI. Until the code is verified, the screen
 * locks orientation, shows a waiting dialog and calls UserAccountManager.verifyCodeAsync. The
 * fragment is registered on EventBus from onCreateView until onDestroyView, and results arrive as
 * onEventMainThread callbacks. A successful verification fills in the password field and hint and
 * attaches the listeners; save or Done then calls resetPasswordAsync. After a successful reset,
 * any signed-in user is signed out before the success dialog leads to AccountActivity, and all
 * progress is kept in the instance-state bundle so a recreated fragment does not verify again.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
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
import com.garsavex.account.ResetPasswordFailedEvent;
import com.garsavex.account.ResetPasswordSuccessfulEvent;
import com.garsavex.account.SignOutFailedEvent;
import com.garsavex.account.SignOutSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.VerifyCodeFailedEvent;
import com.garsavex.account.VerifyCodeSuccessfulEvent;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.api.ApiResponseCode;
import com.garsavex.network.api.VerifyCodeResponse;

import de.greenrobot.event.EventBus;

public class CompleteResetPasswordFragment extends AbstractFragment implements 
	TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {
	
	/**
	 * These keys are used both for onSaveInstanceState and for reading the arguments bundle, so
	 * both sources share one layout.
	 */
	private static final String KEY_CODE = "CODE";
	private static final String KEY_CODE_VERIFIED = "CODE_VERIFIED";
	private static final String KEY_USER_ID = "USER_ID";
	private static final String KEY_PASSWORD = "PASSWORD";
	private static final String KEY_PASSWORD_HINT = "PASSWORD_HINT";
	private static final String KEY_USERNAME = "USERNAME";
	
	private static final String URI_PARAMETER_CODE = "code";
	
	private ScrollView mScrollView;
	private TextInputLayout mPasswordInputLayout;
	private EditText mPasswordInput;
	private Button mSaveButton;
	private String mPassword;
	private String mCode;
	/**
	 * Once true, a recreated fragment skips verifyCodeAsync and fills the inputs from the saved
	 * values instead.
	 */
	private boolean mCodeVerified;
	/**
	 * Taken from the verify response, or 0 when absent from the bundle; ResetPasswordFailedEvent
	 * is matched against it.
	 */
	private long mUserId;
	private String mPasswordHint;
	private String mUsername;
	
	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_complete_reset_password;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mContentView = super.onCreateView(inflater, container, savedInstanceState);
		
		// Must run before the branch below because it sets mCode and mCodeVerified.
		parseArguments(savedInstanceState);
		
		mScrollView = (ScrollView) findViewById(R.id.complete_reset_password_fragment_scroll_view);
		mPasswordInputLayout = (TextInputLayout) findViewById(R.id.complete_reset_password_fragment_text_input_layout_password);
		mPasswordInput = (EditText) findViewById(R.id.complete_reset_password_fragment_input_password);
		mSaveButton = (Button) findViewById(R.id.complete_reset_password_fragment_button_save);
		
		if (!mCodeVerified) {
			// The lock is released by the verify handlers: directly on success, or when the error
			// dialog is dismissed on failure.
			ActivityHelper.lockOrientation(getActivity());
			showWaitingDialog();
			
			UserAccountManager
				.getInstance()
				.verifyCodeAsync(mCode, DeviceInfo.getInstance().getCountryIso(), getLanguage());
		}
		else {
			populateInputsInternal();
			
			showSoftTouchKeyboard(mPasswordInput);
		}
		
		// Runs in both branches, so the save button starts disabled whenever the field is blank.
		updateSaveButtonState();
		
		// Registered only after the views are found, because the event handlers use them.
		EventBus.getDefault().register(this);
		
		return mContentView;
	}
	
	private void parseArguments(final Bundle savedInstanceState) {
		// Saved state wins over arguments so that recreation restores progress; Bundle.EMPTY lets
		// the reads below return null, false or 0.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
		
		if (bundle == null) {
			bundle = Bundle.EMPTY;
		}
		
		mCode = bundle.getString(KEY_CODE);
		
		if (mCode == null) {
			// For example, a URI ending in "?code=abc" gives mCode "abc".
			final Uri intentUri = getActivity().getIntent().getData();
			
			mCode = intentUri != null? intentUri.getQueryParameter(URI_PARAMETER_CODE) : null;
		}
		
		if (mCode == null) {
			// With no code, the activity is asked to finish, but onCreateView still continues
			// after this returns.
			TwLog.e(getClass(), "No code received to complete the registration!");
			
			showGenericErrorToast();
			getActivity().finish();
		}
		else {
			TwLog.i(getClass(), "Received verification code");
			
			mUsername = bundle.getString(KEY_USERNAME);
			mCodeVerified = bundle.getBoolean(KEY_CODE_VERIFIED, false);
			mUserId = bundle.getLong(KEY_USER_ID);
			mPassword = bundle.getString(KEY_PASSWORD);
			mPasswordHint = bundle.getString(KEY_PASSWORD_HINT);
		}
	}

	private void populateInputsInternal() {
		// The text is set before the watcher is added, so restoring it does not trigger
		// onTextChanged.
		mPasswordInput.setText(mPassword);
		mPasswordInputLayout.setHint(mPasswordHint);
		
		// Listeners are only attached here, after verification, so the button and field do nothing
		// before the code is accepted.
		mSaveButton.setOnClickListener(this);
		
		mPasswordInput.setOnFocusChangeListener(this);
		mPasswordInput.addTextChangedListener(this);
		mPasswordInput.setOnEditorActionListener(this);
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(KEY_CODE, mCode);
		outState.putBoolean(KEY_CODE_VERIFIED, mCodeVerified);
		outState.putLong(KEY_USER_ID, mUserId);
		outState.putString(KEY_USERNAME, mUsername);
		
		// The live field text, trimmed, is saved rather than mPassword, so edits made since the
		// last restore survive recreation.
		outState.putString(KEY_PASSWORD, mPasswordInput.getText().toString().trim());
		outState.putString(KEY_PASSWORD_HINT, mPasswordHint);
	}
	
	@Override
	public void onDestroyView() {
		// Unregistered first so that no later event reaches handlers that use the views nulled
		// below.
		EventBus.getDefault().unregister(this);
		
		mScrollView = null;
		mPasswordInputLayout = null;
		mPasswordInput = null;
		mSaveButton = null;
		
		super.onDestroyView();
	}
	
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.complete_reset_password_fragment_button_save:
				resetPassword(mUserId, mCode, mPasswordInput.getText().toString().trim());
				break;
		}
	}

	@Override
	public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
		// Done hides the keyboard and sends the reset only when the trimmed text is non-blank;
		// returning false leaves the default IME handling in place.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			hideKeyboardAndClearFocus();
			
			if (hasAllData()) {
				resetPassword(mUserId, mCode, mPasswordInput.getText().toString().trim());
			}
		}
		
		return false;
	}

	@Override
	public void onFocusChange(final View view, final boolean hasFocus) {
		if (view == mPasswordInput && hasFocus) {
			smoothScrollToPasswordInput();
		}
	}
	
	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		updateSaveButtonState();
		
		// Any edit clears an error set by the INVALID_PASSWORD case.
		mPasswordInputLayout.setError("");
	}

	@Override
	public void afterTextChanged(final Editable s) {
	}
	
	private void updateSaveButtonState() {
		mSaveButton.setEnabled(hasAllData());
	}
	
	private boolean hasAllData() {
		// Whitespace such as "   " trims to "" and counts as missing.
		return !mPasswordInput.getText().toString().trim().isEmpty();
	}
	
	private void hideKeyboardAndClearFocus() {
		hideSoftTouchKeyboard(null);
		
		mPasswordInput.clearFocus();
		
		// Moving focus to the main container leaves no input field focused.
		findViewById(R.id.complete_reset_password_fragment_main_container).requestFocus();
	}

	private void smoothScrollToPasswordInput() {
		// The scroll waits 1000 ms, so the view is checked again inside the runnable in case it
		// was destroyed meanwhile; it scrolls to the top of the password layout.
		if (!isViewDestroyed()) {
			mScrollView.removeCallbacks(null);
			mScrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isViewDestroyed()) {
						mScrollView.smoothScrollTo(0, findViewById(R.id.complete_reset_password_fragment_text_input_layout_password).getTop());
					}
				}
			}, 1000);
		}
	}
	
	private void resetPassword(final long userId, final String code, final String password) {
		// Orientation stays locked and the waiting dialog stays up until a ResetPassword or
		// SignOut event handles the outcome.
		ActivityHelper.lockOrientation(getActivity());
		
		showWaitingDialog();
		
		UserAccountManager
			.getInstance()
			.resetPasswordAsync(userId, code, password, getLanguage());
	}

	private void showFinalError(final String errorMessage, final boolean redirectToAccountScreen) {
		// On dismissal, if the activity is still alive and not finishing, this unlocks
		// orientation, optionally opens AccountActivity and finishes.
		getDialogManager().showError(errorMessage).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				final Activity activity = getActivity();
				
				if (activity != null && !activity.isFinishing()) {
					ActivityHelper.unlockOrientation(activity);
					
					if (redirectToAccountScreen) {
						startActivity(AccountActivity.newIntent(getActivity()));
					}

					activity.finish();
				}
			}
		});
	}

	public void onEventMainThread(final VerifyCodeSuccessfulEvent event) {
		mCodeVerified = true;
		
		dismissWaitingDialog();
		ActivityHelper.unlockOrientation(getActivity());
		
		final VerifyCodeResponse response = event.getResponse();
		
		// For example, a label "Password" and a server hint "8+ chars" give the hint "Password, 8+
		// chars".
		mPasswordHint = getString(R.string.common_account_password) + ", " + response.getPasswordHint();
		mUserId = response.getUserId();
		mUsername = response.getUserName();
		
		populateInputsInternal();
		
		showSoftTouchKeyboard(mPasswordInput);
	}

	public void onEventMainThread(final VerifyCodeFailedEvent event) {
		String errorMessage = event.getErrorMessage();
		
		// An empty message falls back to common_error; the error dialog then closes the screen and
		// redirects to AccountActivity.
		if (TextUtils.isEmpty(errorMessage)) {
			errorMessage = getString(R.string.common_error);
		}
		
		showFinalError(errorMessage, true);
	}
	
	public void onEventMainThread(final ResetPasswordFailedEvent event) {
		// Failures carrying a different user id are ignored.
		if (event.getUserId() == mUserId) {
			dismissWaitingDialog();
			
			final String errorMessage = event.getErrorMessage();
			
			if (TextUtils.isEmpty(errorMessage)) {
				// With no message, the user stays on the screen with orientation unlocked and only
				// a toast shown.
				ActivityHelper.unlockOrientation(getActivity());
				
				showGenericErrorToast();
			}
			else {
				switch (event.getErrorCode()) {
					// An invalid password keeps the user on the screen with the message shown on
					// the field so the password can be changed; other errors close the screen.
					case ApiResponseCode.INVALID_PASSWORD:
						mPasswordInputLayout.setError(errorMessage);
						showSoftTouchKeyboard(mPasswordInput);
						
						ActivityHelper.unlockOrientation(getActivity());
						
						break;
					default:
						showFinalError(errorMessage, true);
				}
			}
		}
	}
	
	public void onEventMainThread(final ResetPasswordSuccessfulEvent event) {
		final UserAccountManager manager = UserAccountManager.getInstance();
		
		// With a user signed in, the waiting dialog stays open and the SignOut events finish the
		// flow; otherwise the success dialog is shown at once.
		if (manager.getSignedInUser() != null) {
			manager.signOutAsync();
		}
		else {
			dismissWaitingDialog();
			showSuccessMessage();
		}
	}
	
	public void onEventMainThread(final SignOutSuccessfulEvent event) {
		dismissWaitingDialog();
		
		showSuccessMessage();
	}
	
	public void onEventMainThread(final SignOutFailedEvent event) {
		// On sign-out failure the screen stays open with a toast, and no success dialog is shown.
		ActivityHelper.unlockOrientation(getActivity());
		dismissWaitingDialog();
		
		showGenericErrorToast();
	}

	private void showSuccessMessage() {
		// Dismissing the success dialog unlocks orientation, opens AccountActivity and finishes
		// this screen.
		getDialogManager()
			.showInfo(getString(R.string.reset_password_fragment_success_message))
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					ActivityHelper.unlockOrientation(getActivity());
					
					startActivity(AccountActivity.newIntent(getActivity()));

					finish();
				}
			});
	}
}
