package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The device limit reached activity. Contains a single {@link com.garsavex.activities.account.DeviceLimitReachedFragment}.
 */
public class DeviceLimitReachedActivity extends AbstractFragmentActivity {

    /**
     * Sets the container layout, then restores the Fragment or creates it with the Intent's extras and adds it to
     * the FragmentManager so that it will show up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_fragment_container_layout);

        // Restore Fragment if there is any or create it with the passed arguments
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The class simple name is the fragment tag, so after a configuration change the existing
        // fragment is found here instead of a second one being added on top of it.
        final String contentTag = DeviceLimitReachedFragment.class.getSimpleName();
        Fragment f = fragmentManager.findFragmentByTag(contentTag);

        // Create new Fragment
        if (f == null) {
            try {
                // If instantiation fails, both catch blocks only log, and the activity stays open
                // with an empty container.
                f = DeviceLimitReachedFragment.class.newInstance();
                // The Intent extras from newIntent become the fragment arguments; parseArguments
                // throws if any required key is missing.
                f.setArguments(getIntent().getExtras());

                fragmentManager.beginTransaction()
                        .add(R.id.FragmentActivity_FragmentContainer, f, contentTag)
                        .commit();
                // Runs the add right away so the fragment is attached before onCreate returns.
                fragmentManager.executePendingTransactions();
            } catch (InstantiationException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the activity with a slide down animation when the home button is tapped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Runs after finish() so the slide-down exit animation replaces the default one.
                ActivityHelper.transitionSlideDown(this);
                break;
        }

        // Returns true for every item, so other menu items are never passed on to the superclass.
        return true;
    }

    /**
     * Sets slide down animation while overriding {@link android.app.Activity#onBackPressed()}.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.transitionSlideDown(this);
    }

    /**
     * Creates and returns the Intent with the extra parameters.
     */
    public static Intent newIntent(long userId, String code, IdentityProvider provider, String email,
                                   List<UserDevice> devices, int activeDeviceLimit, Activity callerContext) {
        final Intent intent = new Intent(callerContext, DeviceLimitReachedActivity.class);
        intent.putExtra(DeviceLimitReachedFragment.KEY_USER_ID, userId);
        intent.putExtra(DeviceLimitReachedFragment.KEY_VERIFICATION_CODE, code);
        intent.putExtra(DeviceLimitReachedFragment.KEY_USER_IDENTITY_PROVIDER, provider);
        intent.putExtra(DeviceLimitReachedFragment.KEY_USER_EMAIL, email);
        // Copies the list into an ArrayList because the extra is stored as a Serializable and read
        // back as an ArrayList. The copy also means the fragment's filtering never changes the
        // caller's list.
        intent.putExtra(DeviceLimitReachedFragment.KEY_DEVICES, new ArrayList<>(devices));
        intent.putExtra(DeviceLimitReachedFragment.KEY_ACTIVE_DEVICE_LIMIT, activeDeviceLimit);
        return intent;
    }
}
