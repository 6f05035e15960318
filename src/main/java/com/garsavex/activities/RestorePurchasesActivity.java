/*
 * Hosts the restore-purchases fragment under a fixed title with the matching navigation entry, and
 * leaves every menu item to the fragment.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.RestorePurchasesFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;

public class RestorePurchasesActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, which is where SingleFragmentActivity installs the app bar
        // that shows the title.
        setTitle(R.string.common_restore_purchases);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return RestorePurchasesFragment.class;
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return NavigationItem.RESTORE_PURCHASES;
    }

    /**
     * Returning false leaves the home item to the fragment, which may return to the guide list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * The flag becomes an intent extra, which SingleFragmentActivity passes to the fragment as an
     * argument under the fragment's own key.
     */
    public static Intent newIntent(boolean returnToGuideListAfterRestore, Context context) {
        Intent intent = new Intent(context, RestorePurchasesActivity.class);
        intent.putExtra(RestorePurchasesFragment.KEY_RETURN_TO_GUIDE_LIST_AFTER_RESTORE, returnToGuideListAfterRestore);
        return intent;
    }
}
