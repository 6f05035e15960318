/*
 * Single-fragment screen that hosts the location chapter fragment and clears the title at
 * creation.
 */
package com.garsavex.activities;

import android.os.Bundle;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.LocationChapterFragment;

public class LocationChapterActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty title leaves the app bar text blank.
        setTitle("");
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return LocationChapterFragment.class;
    }
}
