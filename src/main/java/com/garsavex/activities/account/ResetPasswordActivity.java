/*
 * Hosts ResetPasswordFragment in a single-fragment activity titled from a string resource, and
 * builds intents to start it with or without the user's email.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class ResetPasswordActivity extends SingleFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set the title
        setTitle(R.string.reset_password_activity_title);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return ResetPasswordFragment.class;
    }

    /**
     * An intent built this way carries no extras.
     */
    public static Intent newIntent(Activity caller)
    {
        // create an intent for this activity
        return new Intent(caller, ResetPasswordActivity.class);
    }

    /**
     * Adds the email under the "USER_EMAIL" extra key to the plain intent from the other overload.
     */
    public static Intent newIntent(String userEmail, Activity caller)
    {
        Intent intent = newIntent(caller);
        intent.putExtra("USER_EMAIL", userEmail);
        return intent;
    }
}
