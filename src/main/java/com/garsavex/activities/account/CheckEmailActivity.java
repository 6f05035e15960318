/*
 * Hosts a single CheckEmailFragment, which tells the user to check their e-mail after a sign-up, a
 * password reset or a voucher request. The fragment is added only when none with its tag exists,
 * so recreating the activity keeps the restored instance. Both the Up button and Back finish the
 * activity with a slide-down transition.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;

public class CheckEmailActivity extends AbstractFragmentActivity {

    /**
     * The fragment uses this value to choose its message text.
     */
    public static enum Action {
        SIGNUP,
        RESET_PASSWORD,
        VOUCHER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_fragment_container_layout);

        FragmentManager fm = getSupportFragmentManager();
        String fragTag = CheckEmailFragment.class.getSimpleName();
        Fragment f = fm.findFragmentByTag(fragTag);
        if (f == null) {
            try {
                f = CheckEmailFragment.class.newInstance();
                // The intent extras, whose keys are set in newIntent, become the fragment
                // arguments that the fragment checks and reads.
                f.setArguments(getIntent().getExtras());
                fm.beginTransaction().add(R.id.FragmentActivity_FragmentContainer, f, fragTag).commit();
                // Runs the add right away instead of later on the main thread, so the fragment
                // exists as soon as onCreate returns.
                fm.executePendingTransactions();

            } catch (InstantiationException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
                e.printStackTrace();

            } catch (IllegalAccessException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            ActivityHelper.transitionSlideDown(this);
        }
        // Returns true for every item, so all menu selections count as handled, even those other
        // than Up.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.transitionSlideDown(this);
    }

    public static Intent newIntent(Action action, String email, Activity activity) {
        Intent i = new Intent(activity, CheckEmailActivity.class);
        // Action is an enum and so Serializable; the fragment reads it back with getSerializable.
        i.putExtra("ACTION", action);
        i.putExtra("USER_EMAIL", email);
        return i;
    }
}
