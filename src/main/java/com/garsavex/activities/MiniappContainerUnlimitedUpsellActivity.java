/*
 * Hosts the upsell fragment under a transparent toolbar with a blank action bar title. The
 * fragment class comes from getFragmentClass and is created by reflection, tagged with its simple
 * name, and skipped when a fragment with that tag was already restored. The fragment receives the
 * launching intent's extras; the factory adds none.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;

public class MiniappContainerUnlimitedUpsellActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_miniapp_container_upsell);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        final ViewGroup fragmentContainer
                = (ViewGroup) findViewById(R.id.MiniappContainerUpsellActivity_FragmentContainer);

        // Container and toolbar are null-checked because findViewById returns null when the layout
        // lacks the id.
        if (fragmentContainer != null) {
            ViewGroup.MarginLayoutParams params
                    = (ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }

        if (toolbar != null) {
            toolbar.setBackgroundColor(Color.TRANSPARENT);
            setSupportActionBar(toolbar);
        }

        // Sets the activity title; the action bar title is then emptied below, so the toolbar text
        // stays blank.
        setTitle(R.string.miniapp_container_unlimited_upsell_screen_title);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle("");
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Class<? extends AbstractFragment> fragmentClass = getFragmentClass();

        Fragment fragment = fragmentManager.findFragmentByTag(fragmentClass.getSimpleName());

        // Reflective creation needs an accessible no-argument constructor; on failure both catch
        // blocks only log, and no fragment is added.
        if (fragment == null) {
            try {
                fragment = fragmentClass.newInstance();
                fragment.setArguments(getIntent().getExtras());
                fragmentManager.beginTransaction()
                        .add(R.id.MiniappContainerUpsellActivity_FragmentContainer,
                                fragment, fragmentClass.getSimpleName())
                        .commit();
                // Executes the add at once so the fragment is attached before onCreate returns.
                fragmentManager.executePendingTransactions();
            }
            catch (InstantiationException instantiationException) {
                TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
                instantiationException.printStackTrace();
            }
            catch (IllegalAccessException illegalAccessException) {
                TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
                illegalAccessException.printStackTrace();
            }
        }
    }

    /**
     * Names the hosted fragment; its simple name also serves as the fragment tag.
     */
    private Class<? extends AbstractFragment> getFragmentClass() {
        return MiniappContainerUnlimitedUpsellFragment.class;
    }

    public static Intent newIntent(final Context context) {
        return new Intent(context, MiniappContainerUnlimitedUpsellActivity.class);
    }
}
