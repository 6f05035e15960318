/*
 * Base activity with a navigation drawer and one content fragment. onCreate installs the toolbar,
 * takes the title from the subclass's navigation item, and wires the drawer so that picking any
 * item just closes it. It then puts the subclass's container fragment into the content area, with
 * the start intent's extras as its arguments. Each onStart marks the subclass's item as selected
 * again, and the home button navigates up within the same task.
 */
package com.garsavex.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.fragments.navigation.NavigationDrawerFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;

/**
 * Base activity which has navigation drawer and fragment container
 *
 */
public abstract class BaseNavigationActivity extends AbstractFragmentActivity {
    protected DrawerLayout mDrawerLayout;
    protected NavigationDrawerFragment mNavigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_navigation_activity);

        Toolbar appBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        setSupportActionBar(appBar);
        // enable ActionBar home button for up navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // set a custom ActionBar title
        setTitle(getActionBarTitle());

        // set up the drawer layout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.BaseNavigationActivity_DrawerLayout);

        // set up the navigation drawer
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.NavigationDrawer);
        // Apart from closing all drawers, the listener does nothing with the chosen item.
        mNavigationDrawerFragment.setOnItemClickListener(new NavigationDrawerFragment.OnNavigationItemClickListener() {
            @Override
            public void onItemClick(NavigationItem item) {

                mDrawerLayout.closeDrawers();
            }
        });

        // getContainerFragment may return null, and then the container stays empty. Because
        // replace is used without checking the saved state, a recreated activity swaps a fresh
        // fragment in for the one the fragment manager restored.
        Fragment fragment = getContainerFragment();
        if (fragment != null) {
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.BaseNavigationActivity_FragmentContainer, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Needs a parent activity declared for this activity, or NavUtils cannot resolve
                // where "up" leads.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Done in onStart rather than onCreate so the highlight is restored each time the screen
        // becomes visible again, for example after returning from another screen.
        mNavigationDrawerFragment.setSelectedItem(getNavigationItem());
    }

    /**
     * Subclasses may override this; by default the title is the one of their navigation item.
     */
    protected String getActionBarTitle() {
        return getString(getNavigationItem().getTitleResId());
    }

    @Override
    protected abstract NavigationItem getNavigationItem();

    protected abstract Fragment getContainerFragment();
}
