/*
 * Shows the check-your-e-mail message for one CheckEmailActivity.Action, with the user's address
 * filled into an HTML-formatted string. The fragment installs its own toolbar as the activity's
 * action bar, with a close icon as the Up indicator. A button opens an e-mail client chooser when
 * one can be built. A verify-code result or a successful sign-in arrives through EventBus while
 * the view exists and closes the screen.
 */
package com.garsavex.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.VerifyCodeFailedEvent;
import com.garsavex.account.VerifyCodeSuccessfulEvent;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;

import de.greenrobot.event.EventBus;

public class CheckEmailFragment extends AbstractFragment {

    /**
     * These keys match the extra names set in CheckEmailActivity.newIntent and are reused for
     * saved state.
     */
    static final String KEY_ACTION = "ACTION";
    static final String KEY_EMAIL = "USER_EMAIL";

    private CheckEmailActivity.Action mAction;
    private String mEmail;
    private Intent mEmailChooserIntent;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_check_email;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parseArguments(savedInstanceState);

        Toolbar appBar = (Toolbar) findViewById(R.id.check_email_fragment_fake_app_bar);
        AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();
        // With the fragment's toolbar as the action bar, the Up button reaches the host activity's
        // onOptionsItemSelected.
        activity.setSupportActionBar(appBar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }
        activity.setTitle(R.string.check_email_activity_title);

        ((TextView) findViewById(R.id.check_email_fragment_description)).setText(
                getMessage(mEmail, mAction));

        EventBus.getDefault().register(this);

        return mContentView;
    }

    /**
     * Saved state takes precedence over the arguments. A missing action throws, and so does a
     * null, empty or whitespace-only e-mail such as "  ", so the view is never built without both
     * values.
     */
    private void parseArguments(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();

        mAction = (CheckEmailActivity.Action) bundle.getSerializable(KEY_ACTION);
        mEmail = bundle.getString(KEY_EMAIL);

        if (mAction == null) {
            throw new IllegalArgumentException("Action must not be null!");
        }

        if (mEmail == null || mEmail.trim().isEmpty()) {
            throw new IllegalArgumentException("E-mail must not be empty or null! Got: " + mAction);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set up check e-mail button
        mEmailChooserIntent = ActivityHelper.newEmailClientChooserIntent(getActivity());
        View checkEmailButton = findViewById(R.id.check_email_fragment_check_email_button);
        View checkEmailButtonShadow = findViewById(R.id.check_email_fragment_check_email_button_shadow);
        // The chooser is rebuilt on every onStart. When it is null, the button is made inert and
        // its shadow hidden rather than the button being removed.
        if (mEmailChooserIntent == null) {
            checkEmailButtonShadow.setVisibility(View.GONE);
            checkEmailButton.setOnClickListener(null);
            checkEmailButton.setClickable(false);
        } else {
            checkEmailButtonShadow.setVisibility(View.VISIBLE);
            checkEmailButton.setOnClickListener(this);
            checkEmailButton.setClickable(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_EMAIL, mEmail);
        outState.putSerializable(KEY_ACTION, mAction);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        mEmailChooserIntent = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_email_fragment_check_email_button:
                // Reached only when the button was made clickable, which happens only when onStart
                // built a non-null chooser intent.
                startActivity(mEmailChooserIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the action to a string resource, fills the e-mail in as the format argument and renders
     * the result's HTML markup as styled text.
     */
    private Spanned getMessage(String email, CheckEmailActivity.Action action) {
        int resId = R.string.empty;
        switch (action) {
            case RESET_PASSWORD:
                resId = R.string.check_email_fragment_description_reset_password;
                break;
            case VOUCHER:
                resId = R.string.check_email_fragment_description_voucher;
                break;
            case SIGNUP:
                resId = R.string.check_email_fragment_description_signup;
                break;
            default:
                resId = R.string.empty;
                break;
        }

        return Html.fromHtml(getString(resId, email));
    }

    /**
     * A verify-code failure, a verify-code success and a sign-in success all simply finish the
     * screen.
     */
    public void onEventMainThread(VerifyCodeFailedEvent eventData) {
        finish();
    }

    public void onEventMainThread(VerifyCodeSuccessfulEvent eventData) {
        finish();
    }

    public void onEventMainThread(SignInSuccessfulEvent eventData) {
        finish();
    }
}
