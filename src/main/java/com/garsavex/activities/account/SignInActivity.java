/*
 * Hosts SignInFragment as the single fragment of an activity titled for signing in, and builds the
 * intents that open it. The three newIntent overloads build on one another. The base one sets
 * FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing instance in the task are closed. The
 * next adds the email under "USER_EMAIL", and the last adds the identity provider and whether
 * sign-in should start on its own.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.account.Authenticator;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class SignInActivity extends SingleFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in_activity_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return SignInFragment.class;
    }

    public static Intent newIntent(Activity caller) {
        Intent intent = new Intent(caller, SignInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent newIntent(String email, Activity caller) {
        Intent intent = newIntent(caller);
        intent.putExtra("USER_EMAIL", email);
        return intent;
    }

    public static Intent newIntent(Authenticator identityProvider, String userEmail, boolean initiateSignInAutomatically, Activity caller) {
        Intent intent = newIntent(userEmail, caller);
        intent.putExtra("USER_IDENTITY_PROVIDER", identityProvider);
        intent.putExtra("KEY_INITIATE_SIGN_IN_AUTOMATICALLY", initiateSignInAutomatically);
        return intent;
    }
}
