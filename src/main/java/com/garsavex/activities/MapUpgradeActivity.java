/*
 * Single-fragment screen whose content is the map upgrade fragment, named by getFragmentClass.
 */
package com.garsavex.activities;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.MapUpgradeFragment;

public class MapUpgradeActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return MapUpgradeFragment.class;
    }

}
