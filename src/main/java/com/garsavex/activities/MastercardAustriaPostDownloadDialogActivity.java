/*
 * Single-fragment screen showing the post-download dialog fragment; its factory builds a plain
 * intent with no extras.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.garsavex.activities.fragments.AbstractFragment;

public class MastercardAustriaPostDownloadDialogActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return MastercardAustriaPostDownloadDialogFragment.class;
    }

    /**
     * Returns false so every menu item, home included, is passed on to the fragment, which records
     * the dismissal.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public static Intent newIntent(final Context context) {
        return new Intent(context, MastercardAustriaPostDownloadDialogActivity.class);
    }
}
