/*
 * Hosts CompleteResetPasswordFragment through SingleFragmentActivity, which asks getFragmentClass
 * for the fragment type, and sets the reset-password title once the base onCreate has run.
 */
package com.garsavex.activities.account;

import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class CompleteResetPasswordActivity extends SingleFragmentActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.complete_reset_password_activity_title);
	}
	
	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return CompleteResetPasswordFragment.class;
	}
}
