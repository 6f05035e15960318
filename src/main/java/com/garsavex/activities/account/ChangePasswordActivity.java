/*
 * A single-fragment screen that shows ChangePasswordFragment under the change-password title;
 * newIntent builds a plain intent for it with no extras.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class ChangePasswordActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.change_password_activity_title);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        // SingleFragmentActivity hosts whichever fragment class is returned here.
        return ChangePasswordFragment.class;
    }

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, ChangePasswordActivity.class);
    }
}
