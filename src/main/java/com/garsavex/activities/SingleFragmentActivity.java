package com.garsavex.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;

/**
 * Activity with an app bar that hosts one fragment, given by {@link #getFragmentClass()}. The
 * fragment gets the launch intent extras as its arguments and is tagged with its simple class
 * name, so a recreated activity finds the restored fragment instead of adding a second one.
 */
public abstract class SingleFragmentActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass may swap the layout, but it must contain
        // SingleFragmentActivity_FragmentContainer; the app bar is optional.
        setContentView(getContentViewResourceId());

        Toolbar appBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        if (appBar != null) {
            setSupportActionBar(appBar);
            // The color set in super.onCreate came before the app bar existed.
            setPrimaryColor(getPrimaryColor());
        }
        ActionBar actionBar = getSupportActionBar();
        // Up is enabled for every subclass whenever there is an action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        String tag = getFragmentClass().getSimpleName();
        // After recreation the fragment is restored under this tag, so createFragment runs only
        // when no tagged fragment exists.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            AbstractFragment fragment = createFragment();
            // A null fragment leaves the container empty; the default createFragment returns null
            // when instantiation fails.
            if (fragment != null) {
                // The extras are null when the intent has none.
                fragment.setArguments(getIntent().getExtras());
                fragmentManager.beginTransaction()
                        .add(R.id.SingleFragmentActivity_FragmentContainer, fragment, tag)
                        .commit();
                // The fragment exists once onCreate returns, so subclasses can work with it.
                fragmentManager.executePendingTransactions();
            }
        }
    }

    protected int getContentViewResourceId() {
        return R.layout.activity_single_fragment_app_bar;
    }

    /**
     * Creates the hosted fragment; the default instantiates {@link #getFragmentClass()}.
     */
    protected AbstractFragment createFragment() {
        try {
            // Requires a public no-argument constructor; otherwise one of the exceptions below is
            // logged and null is returned.
            return getFragmentClass().newInstance();
        } catch (InstantiationException e) {
            TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
            e.printStackTrace();
        }
        return null;
    }

    protected abstract Class<? extends AbstractFragment> getFragmentClass();

    /**
     * @return the hosted fragment, or null if there is none.
     */
    protected AbstractFragment getChildFragment() {
        // Same tag as in onCreate, taken from getFragmentClass even when createFragment builds
        // another class.
        return (AbstractFragment) getSupportFragmentManager()
                .findFragmentByTag(getFragmentClass().getSimpleName());
    }
}
