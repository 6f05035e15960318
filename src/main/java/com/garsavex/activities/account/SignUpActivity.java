/*
 * Hosts SignUpFragment as the single fragment of a SingleFragmentActivity and sets the screen
 * title from the join string resource after the base onCreate.
 */
package com.garsavex.activities.account;

import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class SignUpActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.common_account_join_garsavex);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return SignUpFragment.class;
    }
}
