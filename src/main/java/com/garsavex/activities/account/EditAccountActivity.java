package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

/**
 * The edit account activity, hosting a single
 * {@link com.garsavex.activities.account.EditAccountFragment}.
 */
public class EditAccountActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the title after super.onCreate, which runs the SingleFragmentActivity setup first.
        setTitle(R.string.edit_account_activity_title);
    }

    /**
     * Returns {@link com.garsavex.activities.account.EditAccountFragment}
     * as the fragment class.
     *
     * @return the edit account fragment class
     */
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        // SingleFragmentActivity uses this class to create the hosted fragment.
        return EditAccountFragment.class;
    }

    /**
     * Returns a new Intent starting the edit account activity.
     *
     * @param caller the calling activity's instance
     */
    public static Intent newIntent(Activity caller) {
        // Adds no extras, so EditAccountFragment receives no arguments from this Intent.
        return new Intent(caller, EditAccountActivity.class);
    }
}
