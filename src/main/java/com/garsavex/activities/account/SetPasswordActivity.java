/*
 * Hosts SetPasswordFragment as the single fragment of an activity titled for setting a password,
 * and newIntent builds a plain explicit intent with no extras or flags; the fragment itself checks
 * that a user is signed in without a password.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class SetPasswordActivity extends SingleFragmentActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.set_password_activity_title);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return SetPasswordFragment.class;
    }

    public static Intent newIntent(Activity caller) {
        return new Intent(caller, SetPasswordActivity.class);
    }
}
