/*
 * Shows the about-us fragment on its own screen, with no navigation drawer. Before the base
 * onCreate runs, it merges the extras of the intent built by ActivityHelper.createAboutUsIntent
 * into its own start intent and sets the title. Anything the superclass reads from getIntent()
 * during creation therefore already includes those extras.
 */
package com.garsavex.activities;

import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.fragments.AboutUsFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.helpers.ActivityHelper;

public class AboutUsActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent startIntent = getIntent();
        final Intent serverIntent = ActivityHelper.createAboutUsIntent(this);
        // Where a key exists in both intents, the value from the helper's intent wins.
        startIntent.putExtras(serverIntent.getExtras());

        setTitle(R.string.about_dialog_title);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return AboutUsFragment.class;
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return NavigationItem.ABOUT_US;
    }

    @Override
    protected boolean shouldShowNavigationDrawer() {
        return false;
    }
}
