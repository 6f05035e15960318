/*
 * Hosts CompleteSignupFragment through SingleFragmentActivity under the join title; newIntent
 * builds the intent that starts this activity.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class CompleteSignupActivity extends SingleFragmentActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.common_account_join_garsavex);
	}
	
	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return CompleteSignupFragment.class;
	}
	
	/**
	 * Puts the identity provider and the code into the intent under the extras keys
	 * "IDENTITY_PROVIDER" and "CODE", with the given activity as the context.
	 */
	public static Intent newIntent(final IdentityProvider identityProvider, String code, final Activity from) {
		final Intent intent = new Intent(from, CompleteSignupActivity.class);
			
		intent.putExtra("IDENTITY_PROVIDER", identityProvider);
		intent.putExtra("CODE", code);
		
		return intent;
	}
}
