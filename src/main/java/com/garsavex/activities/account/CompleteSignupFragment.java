/*
 * Completes an account signup from a verification code, found in saved state, fragment arguments
 * or the launching intent's "code" query parameter. If the code is not yet verified, it asks
 * UserAccountManager to verify it and shows a waiting dialog. The VerifyCode events from the
 * EventBus then fill the username, password and newsletter inputs. Each field is checked on the
 * server after a typing pause or when it loses focus. The results arrive as CheckUserInput events
 * and are tracked in a pending map and a validity map, and together these enable the complete
 * button. Completing calls signUpAsync, then SignInSuccessful opens the account screen, while
 * SignUpFailed either marks a field or ends the screen. EventBus registration spans onCreateView
 * to onDestroyView, and input listeners are attached only between onResume and onPause.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.CheckUserInputFailedEvent;
import com.garsavex.account.CheckUserInputSuccessfulEvent;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.SignUpFailedEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.VerifyCodeFailedEvent;
import com.garsavex.account.VerifyCodeSuccessfulEvent;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.api.ApiResponseCode;
import com.garsavex.network.api.VerifyCodeResponse;
import com.garsavex.view.ClickableCheckedTextView;
import com.garsavex.view.ViewTextWatcher;
import com.garsavex.view.ViewTextWatcherProxy;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class CompleteSignupFragment extends AbstractFragment
										implements ViewTextWatcher,
												   View.OnFocusChangeListener,
												   TextView.OnEditorActionListener {

	/**
	 * Serves as both the debounce for text-change checks and the delay before scrolling. Typing
	 * "a" then "b" within one second cancels the first check, so only one check runs, one second
	 * after "b", with the text "ab".
	 */
	private static final long INPUT_CHANGE_CHECK_DELAY = 1000L; // 1s

	/**
	 * Query parameter read from the intent's data URI, used only when neither saved state nor
	 * arguments hold a code.
	 */
	private static final String URI_PARAMETER_CODE = "code";

	/**
	 * These two keys are package-visible, unlike the rest; all keys are used both for reading
	 * arguments and for writing saved state.
	 */
	static final String KEY_CODE = "CODE";
	static final String KEY_IDENTITY_PROVIDER = "IDENTITY_PROVIDER";
	private static final String KEY_CODE_VERIFIED = "CODE_VERIFIED";
	private static final String KEY_USER_ID = "USER_ID";
	/**
	 * KEY_USERNAME and KEY_PASSWORD also serve as the keys of the pending-check and validity maps.
	 */
	private static final String KEY_USERNAME = "USERNAME";
	private static final String KEY_PASSWORD = "PASSWORD";
	private static final String KEY_PASSWORD_HINT = "PASSWORD_HINT";
	private static final String KEY_NEWSLETTER_CHECKED = "NEWSLETTER_CHECKED";
	private static final String KEY_NEWSLETTER_CHECKBOX_MODE = "NEWSLETTER_CHECKBOX_MODE";
	private static final String KEY_TERMS_OF_SERVICE_URL = "TERMS_OF_SERVICE_URL";

	/**
	 * Compared with the mode from the verify response: modes 0 and 2 pre-check the newsletter box,
	 * mode 2 also hides it, and mode 1 keeps the restored checked value. A missing saved mode
	 * reads as 0.
	 */
	private static final int NEWSLETTER_CHECKBOX_MODE_SHOW_AND_CHECK = 0;
	private static final int NEWSLETTER_CHECKBOX_MODE_SHOW_AND_UNCHECK = 1;
	private static final int NEWSLETTER_CHECKBOX_MODE_HIDE_AND_CHECK = 2;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_complete_signup;
	}

	private String mCode;
	/**
	 * When non-null, signup uses this provider instead of a password: the password container is
	 * hidden and the password counts as valid from the start.
	 */
	private IdentityProvider mIdentityProvider;
	/**
	 * When false, onCreateView sends the code for verification. It is saved with the state, so a
	 * recreated fragment does not verify again.
	 */
	private boolean mCodeVerified;
	/**
	 * Events carrying a different user id are ignored by every handler that checks user ids.
	 */
	private long mUserId;
	private String mUsername;
	private String mPassword;
	private String mPasswordHint;
	private boolean mNewsletterChecked;
	private int mNewsletterCheckboxMode;
	private String mTermsOfServiceUrl;

	// input views

	private ScrollView mScrollView;

	private TextInputLayout mUsernameTextInputLayout;
	private EditText mUsernameInput;
	private ProgressBar mUsernameProgress;

	private TextInputLayout mPasswordTextInputLayout;
	private EditText mPasswordInput;
	private ProgressBar mPasswordProgress;

	private ClickableCheckedTextView mNewsletterCheckBox;
	private Button mCompleteSignupButton;

	private View mShowTermsOfServiceButton;

	/**
	 * The password proxy is created only when there is no identity provider; the start and stop
	 * methods repeat that same null check before touching it.
	 */
	private ViewTextWatcherProxy mUsernameTextWatcher;
	private ViewTextWatcherProxy mPasswordTextWatcher;

	/**
	 * Holds the runnables posted for delayed checks. onTextChanged drops the ones still queued on
	 * the edited view, and onDestroyView cancels them all.
	 */
	private List<Runnable> mPendingInputChecksForTextChange;
	/**
	 * A field is pending from the moment its check request is sent until a matching result event
	 * arrives. The button is enabled only when no field is pending and every field is valid.
	 */
	private HashMap<String, Boolean> mInputToPendingCheckMap;
	private HashMap<String, Boolean> mInputToValidityMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		this.mPendingInputChecksForTextChange = new ArrayList<>();

		this.mInputToPendingCheckMap = new HashMap<>(2);
		this.mInputToValidityMap = new HashMap<>(2);

		// Must run before the views are set up, because mIdentityProvider and mCodeVerified decide
		// which password UI and which start-up path follow.
		parseArguments(savedInstanceState);

		this.mScrollView = (ScrollView) findViewById(R.id.complete_signup_fragment_scroll_view);

		this.mUsernameTextInputLayout = (TextInputLayout) findViewById(R.id.complete_signup_fragment_text_input_layout_username);
		this.mUsernameInput = (EditText) findViewById(R.id.complete_signup_fragment_input_username);
		this.mUsernameProgress = (ProgressBar) findViewById(R.id.complete_signup_fragment_progress_username);

		this.mPasswordTextInputLayout = (TextInputLayout) findViewById(R.id.complete_signup_fragment_text_input_layout_password);
		this.mPasswordInput = (EditText) findViewById(R.id.complete_signup_fragment_input_password);
		this.mPasswordProgress = (ProgressBar) findViewById(R.id.complete_signup_fragment_progress_password);

		this.mNewsletterCheckBox = (ClickableCheckedTextView) findViewById(R.id.complete_signup_fragment_checkbox_newsletter);
		this.mCompleteSignupButton = (Button) findViewById(R.id.complete_signup_fragment_button_complete_signup);

		this.mShowTermsOfServiceButton = findViewById(R.id.complete_signup_fragment_terms_of_service_action);

		this.mUsernameTextWatcher = new ViewTextWatcherProxy(this.mUsernameInput);

		if (this.mIdentityProvider != null)
			findViewById(R.id.complete_signup_fragment_container_password).setVisibility(View.GONE);

		else this.mPasswordTextWatcher = new ViewTextWatcherProxy(this.mPasswordInput);

		// Orientation stays locked while verification runs. The success handler unlocks it, and on
		// failure it is unlocked when the error dialog is dismissed.
		if (!this.mCodeVerified) {
			ActivityHelper.lockOrientation(getActivity());
			showWaitingDialog();

			UserAccountManager.getInstance()
					.verifyCodeAsync(this.mCode, DeviceInfo.getInstance().getCountryIso(),
									 getLanguage());

		} else populateInputsInternal();

		this.mCompleteSignupButton.setOnClickListener(this);
		this.mShowTermsOfServiceButton.setOnClickListener(this);

		int progressColor = ContextCompat.getColor(getActivity(), R.color.color_accent);
		this.mUsernameProgress.getIndeterminateDrawable()
							  .setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);

		this.mPasswordProgress.getIndeterminateDrawable()
							  .setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);

		// Initial state: the username is invalid until a check passes or the verify response
		// supplies a non-empty name, and the password is valid up front only with an identity
		// provider.
		this.mInputToPendingCheckMap.put(KEY_USERNAME, false);
		this.mInputToValidityMap.put(KEY_USERNAME, false);

		this.mInputToPendingCheckMap.put(KEY_PASSWORD, false);
		this.mInputToValidityMap.put(KEY_PASSWORD, this.mIdentityProvider != null);

		EventBus.getDefault().register(this);

		// After recreation the maps were just reset, so the restored texts are checked again. It
		// takes two calls because one call with both values marks only the username as pending.
		if (savedInstanceState != null) {
			checkInputsAsync(this.mUsername, null);
			checkInputsAsync(null, this.mPassword);
		}

		return this.mContentView;
	}

	/**
	 * Shows one progress bar, marks that field pending and sends both values to the server. If
	 * both are non-null, only the username is marked. A password-only call with an identity
	 * provider returns without sending anything.
	 */
	private void checkInputsAsync(@Nullable String username, @Nullable String password) {
		if (username == null && password == null) return;

		if (username != null) {
			this.mUsernameProgress.setVisibility(View.VISIBLE);
			this.mInputToPendingCheckMap.put(KEY_USERNAME, true);

		} else if (this.mIdentityProvider == null) {
			this.mPasswordProgress.setVisibility(View.VISIBLE);
			this.mInputToPendingCheckMap.put(KEY_PASSWORD, true);
		} else return;

		UserAccountManager.getInstance()
						  .checkUserInputAsync(this.mUserId, username, password,
											   getLanguage());
	}

	private void parseArguments(Bundle savedInstanceState) {
		// Saved state takes priority over arguments. An empty bundle stands in when neither
		// exists, so every getter below returns its default: null, false, 0 or 0L.
		Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();

		if (arguments == null) arguments = Bundle.EMPTY;

		this.mCode = arguments.getString(KEY_CODE);

		if (this.mCode == null) {
			Uri intentData = getActivity().getIntent().getData();

			this.mCode = intentData != null ? intentData.getQueryParameter(
					URI_PARAMETER_CODE) : null;
		}

		// With no code from any source, an error is shown and the activity is finished.
		if (this.mCode == null) {
			TwLog.e(getClass(), "No code received to complete the registration!");
			showGenericErrorToast();
			getActivity().finish();

		} else {
			TwLog.i(getClass(), "Received verification code");

			this.mIdentityProvider = (IdentityProvider) arguments.getSerializable(
					KEY_IDENTITY_PROVIDER);

			this.mCodeVerified = arguments.getBoolean(KEY_CODE_VERIFIED, false);
			this.mUserId = arguments.getLong(KEY_USER_ID);

			this.mUsername = arguments.getString(KEY_USERNAME);
			this.mPassword = arguments.getString(KEY_PASSWORD);
			this.mPasswordHint = arguments.getString(KEY_PASSWORD_HINT);

			this.mNewsletterChecked = arguments.getBoolean(KEY_NEWSLETTER_CHECKED);
			this.mNewsletterCheckboxMode = arguments.getInt(KEY_NEWSLETTER_CHECKBOX_MODE);

			this.mTermsOfServiceUrl = arguments.getString(KEY_TERMS_OF_SERVICE_URL);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(KEY_CODE, this.mCode);
		outState.putSerializable(KEY_IDENTITY_PROVIDER, this.mIdentityProvider);
		outState.putBoolean(KEY_CODE_VERIFIED, this.mCodeVerified);
		outState.putLong(KEY_USER_ID, this.mUserId);

		// The trimmed texts the user typed are saved, not mUsername and mPassword, so the restored
		// inputs show the edited values.
		outState.putString(KEY_USERNAME, this.mUsernameInput.getText().toString().trim());
		outState.putString(KEY_PASSWORD, this.mPasswordInput.getText().toString().trim());
		outState.putString(KEY_PASSWORD_HINT, this.mPasswordHint);

		outState.putBoolean(KEY_NEWSLETTER_CHECKED, this.mNewsletterCheckBox.isChecked());
		outState.putInt(KEY_NEWSLETTER_CHECKBOX_MODE, this.mNewsletterCheckboxMode);

		outState.putString(KEY_TERMS_OF_SERVICE_URL, this.mTermsOfServiceUrl);
	}

	/**
	 * Attached in onResume and after populateInputsInternal fills the fields, so the programmatic
	 * setText calls there don't queue any checks.
	 */
	private void startCheckingInput() {
		this.mUsernameInput.setOnFocusChangeListener(this);
		this.mUsernameInput.setOnEditorActionListener(this);
		this.mUsernameTextWatcher.setViewTextWatcher(this);

		if (this.mIdentityProvider == null) {
			this.mPasswordInput.setOnFocusChangeListener(this);
			this.mPasswordInput.setOnEditorActionListener(this);
			this.mPasswordTextWatcher.setViewTextWatcher(this);
		}
	}

	private void stopCheckingInput() {
		this.mUsernameInput.setOnFocusChangeListener(null);
		this.mUsernameInput.setOnEditorActionListener(null);
		this.mUsernameTextWatcher.setViewTextWatcher(null);

		if (this.mIdentityProvider == null) {
			this.mPasswordInput.setOnFocusChangeListener(null);
			this.mPasswordInput.setOnEditorActionListener(null);
			this.mPasswordTextWatcher.setViewTextWatcher(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		startCheckingInput();
	}

	@Override
	public void onPause() {
		stopCheckingInput();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);

		// Each runnable was posted to one of the two inputs, so it is removed from both; removing
		// it from the view that doesn't hold it does nothing.
		if (this.mPendingInputChecksForTextChange != null) {
			for (Runnable pendingInputCheck : this.mPendingInputChecksForTextChange) {
				this.mUsernameInput.removeCallbacks(pendingInputCheck);
				this.mPasswordInput.removeCallbacks(pendingInputCheck);
			}

			this.mPendingInputChecksForTextChange = null;
		}

		this.mScrollView = null;

		this.mUsernameTextInputLayout = null;
		this.mUsernameInput = null;
		this.mUsernameProgress = null;

		this.mPasswordTextInputLayout = null;
		this.mPasswordInput = null;
		this.mPasswordProgress = null;

		this.mNewsletterCheckBox = null;
		this.mCompleteSignupButton = null;

		this.mShowTermsOfServiceButton = null;

		super.onDestroyView();
	}

	/**
	 * Can run from a verify event after the view is gone, hence the guard. Listeners are detached
	 * while texts are set and re-attached after the button state is recomputed.
	 */
	private void populateInputsInternal() {
		if (isViewDestroyed()) return;

		stopCheckingInput();

		this.mUsernameInput.setText(this.mUsername);

		if (this.mIdentityProvider == null) {
			this.mPasswordTextInputLayout.setHint(this.mPasswordHint);
			this.mPasswordInput.setText(this.mPassword);

		} else this.mPasswordInput.setVisibility(View.GONE);

		if (this.mNewsletterCheckboxMode == NEWSLETTER_CHECKBOX_MODE_HIDE_AND_CHECK)
			this.mNewsletterCheckBox.setVisibility(View.GONE);

		this.mNewsletterCheckBox.setChecked(this.mNewsletterChecked);

		updateCompleteSignupButtonState();
		startCheckingInput();
	}

	private void updateCompleteSignupButtonState() {
		this.mCompleteSignupButton.setEnabled(hasAllData());
	}

	// View.OnClickListener

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.complete_signup_fragment_button_complete_signup:
				// Both values are trimmed here, as they are in hasAllData and in the check
				// requests.
				completeSignup(this.mUserId, this.mCode,
							   this.mUsernameInput.getText().toString().trim(),
							   this.mPasswordInput.getText().toString().trim(),
							   this.mNewsletterCheckBox.isChecked());
				break;

			case R.id.complete_signup_fragment_terms_of_service_action:
				// The URL comes from the verify response or from saved state.
				startActivity(ActivityHelper.createExternalUrlIntent(this.mTermsOfServiceUrl));
				break;
		}
	}

	// ViewTextWatcher

	@Override
	public void beforeTextChanged(EditText view, CharSequence text, int index, int count,
								  int replacedCount) {}

	/**
	 * removeCallbacks returns true only for a runnable still queued on this view. So only those
	 * runnables are dropped, while ones for the other input or ones that already ran stay in the
	 * list.
	 */
	@Override
	public void onTextChanged(EditText view, CharSequence text, int index, int replacedCount,
							  int count) {
		// remove all pending input checks for this input

		for (ListIterator<Runnable> iterator = this.mPendingInputChecksForTextChange
				.listIterator();
			 iterator.hasNext(); ) {

			Runnable pendingCheck = iterator.next();

			if (view.removeCallbacks(pendingCheck))
				iterator.remove();
		}

		// add a new pending input check

		Runnable pendingCheck = new Runnable() {

			@Override
			public void run() {
				// The text is read when the runnable fires, not when it was posted, so it checks
				// the latest content.
				if (isViewDestroyed()) return;

				if (view == CompleteSignupFragment.this.mUsernameInput)
					checkInputsAsync(
							CompleteSignupFragment.this.mUsernameInput.getText().toString().trim(),
							null);

				else if (CompleteSignupFragment.this.mIdentityProvider == null &&
						 view == CompleteSignupFragment.this.mPasswordInput)

					checkInputsAsync(null,
									 CompleteSignupFragment.this.mPasswordInput.getText().toString()
											 .trim());
			}
		};

		this.mPendingInputChecksForTextChange.add(pendingCheck);
		view.postDelayed(pendingCheck, INPUT_CHANGE_CHECK_DELAY);

		// The text change does not mark the field pending, so until the delayed check starts, the
		// validity of the previous text still decides the button.
		updateCompleteSignupButtonState();
	}

	@Override
	public void afterTextChanged(EditText view, Editable text) {}

	// View.OnFocusChangeListener

	@Override
	public void onFocusChange(View focusedView, boolean hasFocus) {
		// Gaining focus schedules the scroll. Losing focus checks that field at once, in addition
		// to any delayed check from typing.
		if (focusedView == this.mUsernameInput || focusedView == this.mPasswordInput) {
			if (hasFocus)
				smoothScrollToUsernameInput();

			else if (focusedView == this.mUsernameInput)
				checkInputsAsync(this.mUsernameInput.getText().toString().trim(), null);

			else checkInputsAsync(null, this.mPasswordInput.getText().toString().trim());
		}
	}

	private void smoothScrollToUsernameInput() {
		if (isViewDestroyed()) return;

		this.mScrollView.removeCallbacks(null);

		this.mScrollView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isViewDestroyed()) return;

				// Both inputs scroll to the username container's top, one delay period after focus
				// is gained.
				CompleteSignupFragment.this.mScrollView.smoothScrollTo(0,
																	   findViewById(R.id.complete_signup_fragment_container_username)
																			   .getTop());
			}

		}, INPUT_CHANGE_CHECK_DELAY);
	}

	/**
	 * Clearing focus fires onFocusChange with hasFocus false for the field that had focus, which
	 * starts its check. Focus then moves to the main container.
	 */
	private void hideKeyboardAndClearFocus() {
		hideSoftTouchKeyboard(null);
		this.mPasswordInput.clearFocus();
		this.mUsernameInput.clearFocus();

		findViewById(R.id.complete_signup_fragment_main_container).requestFocus();
	}

	// TextView.OnEditorActionListener

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
		// Only the Done action is handled: it submits only when hasAllData passes and hides the
		// keyboard in every case. Returning false leaves the default editor handling in place.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (hasAllData())
				completeSignup(this.mUserId, this.mCode,
							   this.mUsernameInput.getText().toString().trim(),
							   this.mPasswordInput.getText().toString().trim(),
							   this.mNewsletterCheckBox.isChecked());

			hideKeyboardAndClearFocus();
		}

		return false;
	}

	private void completeSignup(long userId, String code, String username, String password,
								boolean newsletter) {
		// Orientation lock and waiting dialog last until a sign-in or sign-up result. Without an
		// identity provider, a GarsavexIdentityProvider built from the typed password is sent.
		ActivityHelper.lockOrientation(getActivity());
		showWaitingDialog();

		UserAccountManager.getInstance()
				.signUpAsync(userId, code,
							 this.mIdentityProvider != null ? this.mIdentityProvider :
									 new GarsavexIdentityProvider(password),
							 username, LocationManager.getInstance().getLastKnownLocation(),
							 DeviceInfo.getInstance().getCountryIso(),
							 newsletter, getLanguage());
	}

	/**
	 * For example, with an identity provider and username "bob" checked valid, this returns true
	 * even though the password is empty. Without a provider, an empty password returns false.
	 */
	private boolean hasAllData() {
		String username = this.mUsernameInput.getText().toString().trim();
		String password = this.mPasswordInput.getText().toString().trim();

		return !TextUtils.isEmpty(username) &&
			   (this.mIdentityProvider != null || !TextUtils.isEmpty(password)) &&
			   !isInputCheckPending() && isAllInputValid();
	}

	/**
	 * With empty maps, this and isInputCheckPending allow the button.
	 */
	private boolean isAllInputValid() {
		for (boolean isValid : this.mInputToValidityMap.values())
			if (!isValid)
				return false;

		return true;
	}

	private boolean isInputCheckPending() {
		for (boolean isPending : this.mInputToPendingCheckMap.values())
			if (isPending)
				return true;

		return false;
	}

	/**
	 * On dismiss, nothing happens if the activity is gone or finishing. Otherwise orientation is
	 * unlocked, the account screen is optionally opened, and the activity finishes.
	 */
	private void showFinalError(String errorMessage, final boolean backToAccountScreen) {
		getDialogManager()
				.showError(errorMessage)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						Activity activity = CompleteSignupFragment.this.getActivity();

						if (activity != null && !activity.isFinishing()) {
							ActivityHelper.unlockOrientation(activity);

							if (backToAccountScreen)
								startActivity(
										AccountActivity.newIntent(
												CompleteSignupFragment.this.getActivity()));

							activity.finish();
						}
					}
				});
	}

	/**
	 * The password hint becomes the password label string, followed by ", " and the server hint. A
	 * non-empty server username is marked valid without a server check.
	 */
	public void onEventMainThread(VerifyCodeSuccessfulEvent event) {
		this.mCodeVerified = true;

		dismissWaitingDialog();
		ActivityHelper.unlockOrientation(getActivity());

		VerifyCodeResponse verifyCodeResponse = event.getResponse();

		this.mPasswordHint =
				getString(R.string.common_account_password) + ", " +
				verifyCodeResponse.getPasswordHint();

		this.mUserId = verifyCodeResponse.getUserId();
		this.mUsername = verifyCodeResponse.getUserName();

		if (!TextUtils.isEmpty(this.mUsername))
			this.mInputToValidityMap.put(KEY_USERNAME, true);

		this.mNewsletterCheckboxMode = verifyCodeResponse.getNewsletterCheckboxMode();

		// Mode 1 leaves mNewsletterChecked as parsed, which is false unless it was restored from
		// saved state.
		if (this.mNewsletterCheckboxMode == NEWSLETTER_CHECKBOX_MODE_HIDE_AND_CHECK ||
			this.mNewsletterCheckboxMode == NEWSLETTER_CHECKBOX_MODE_SHOW_AND_CHECK)

			this.mNewsletterChecked = true;

		this.mTermsOfServiceUrl = verifyCodeResponse.getTermsOfServiceUrl();

		populateInputsInternal();
	}

	/**
	 * An empty message falls back to the generic error string, and the dialog leads back to the
	 * account screen.
	 */
	public void onEventMainThread(VerifyCodeFailedEvent event) {
		String errorMessage = event.getErrorMessage();

		if (TextUtils.isEmpty(errorMessage))
			errorMessage = getString(R.string.common_error);

		showFinalError(errorMessage, true);
	}

	/**
	 * A result counts for a field only if its value equals the field's current trimmed text. A
	 * stale result for text that has since changed is dropped, and the field stays pending until a
	 * matching result arrives. One event can match both fields.
	 */
	public void onEventMainThread(CheckUserInputSuccessfulEvent event) {
		if (event.getUserId() != this.mUserId)
			return;

		boolean forUsername =
				event.getUsername() != null &&
				this.mUsernameInput.getText().toString().trim().equals(event.getUsername());

		boolean forPassword =
				event.getPassword() != null &&
				this.mPasswordInput.getText().toString().trim().equals(event.getPassword());

		if (forUsername) {
			this.mInputToPendingCheckMap.put(KEY_USERNAME, false);
			this.mInputToValidityMap.put(KEY_USERNAME, true);

			this.mUsernameProgress.setVisibility(View.GONE);
			this.mUsernameTextInputLayout.setError("");
		}

		if (forPassword) {
			this.mInputToPendingCheckMap.put(KEY_PASSWORD, false);
			this.mInputToValidityMap.put(KEY_PASSWORD, true);

			this.mPasswordProgress.setVisibility(View.GONE);
			this.mPasswordTextInputLayout.setError("");
		}

		if (forUsername || forPassword)
			updateCompleteSignupButtonState();
	}

	/**
	 * With an empty message, only a toast is shown and the maps are untouched, so a pending field
	 * stays pending. Otherwise only one field is marked, the username first if both match.
	 */
	public void onEventMainThread(CheckUserInputFailedEvent event) {
		if (event.getUserId() != this.mUserId)
			return;

		String errorMessage = event.getErrorMessage();

		if (TextUtils.isEmpty(errorMessage))
			showGenericErrorToast();

		else {
			boolean forUsername =
					event.getUsername() != null &&
					this.mUsernameInput.getText().toString().trim().equals(event.getUsername());

			boolean forPassword =
					event.getPassword() != null &&
					this.mPasswordInput.getText().toString().trim().equals(event.getPassword());

			if (forUsername) {
				this.mInputToPendingCheckMap.put(KEY_USERNAME, false);
				this.mInputToValidityMap.put(KEY_USERNAME, false);

				this.mUsernameProgress.setVisibility(View.GONE);
				this.mUsernameTextInputLayout.setError(errorMessage);

			} else if (forPassword) {
				this.mInputToPendingCheckMap.put(KEY_PASSWORD, false);
				this.mInputToValidityMap.put(KEY_PASSWORD, false);

				this.mPasswordProgress.setVisibility(View.GONE);
				this.mPasswordTextInputLayout.setError(errorMessage);
			}

			if (forUsername || forPassword) updateCompleteSignupButtonState();
		}
	}

	/**
	 * The user id match is required here too. Success unlocks orientation, opens the account
	 * screen and finishes this fragment.
	 */
	public void onEventMainThread(SignInSuccessfulEvent event) {
		if (event.getUser().getId() != this.mUserId)
			return;

		Activity activity = getActivity();

		ActivityHelper.unlockOrientation(activity);
		dismissWaitingDialog();

		startActivity(AccountActivity.newIntent(activity));
		finish();
	}

	/**
	 * With an empty message, only orientation is unlocked and a toast is shown; the fields and
	 * maps stay as they were.
	 */
	public void onEventMainThread(SignUpFailedEvent event) {
		if (event.getUserId() != this.mUserId)
			return;

		dismissWaitingDialog();

		String errorMessage = event.getErrorMessage();

		if (TextUtils.isEmpty(errorMessage)) {
			ActivityHelper.unlockOrientation(getActivity());
			showGenericErrorToast();
			return;
		}

		// Username errors mark the username field and a password error the password field, so the
		// user can correct the field in place; any other code ends the screen.
		switch (event.getErrorCode()) {
			// username errors
			case ApiResponseCode.USERNAME_ALREADY_TAKEN:
			case ApiResponseCode.INVALID_USERNAME:
				this.mUsernameTextInputLayout.setError(errorMessage);
				this.mUsernameProgress.setVisibility(View.GONE);

				this.mInputToPendingCheckMap.put(KEY_USERNAME, false);
				this.mInputToValidityMap.put(KEY_USERNAME, false);

				// The keyboard opens on the rejected field so it can be corrected, and orientation
				// is unlocked because no final dialog follows.
				showSoftTouchKeyboard(this.mUsernameInput);
				ActivityHelper.unlockOrientation(getActivity());
				break;

			// password error
			case ApiResponseCode.INVALID_PASSWORD:
				this.mPasswordTextInputLayout.setError(errorMessage);
				this.mPasswordProgress.setVisibility(View.GONE);

				this.mInputToPendingCheckMap.put(KEY_PASSWORD, false);
				this.mInputToValidityMap.put(KEY_PASSWORD, false);

				showSoftTouchKeyboard(this.mPasswordInput);
				ActivityHelper.unlockOrientation(getActivity());
				break;

			default:
				showFinalError(errorMessage, true);
				break;
		}
	}

}
