/*
 * Sets up a download screen for several location maps, with its own title and the fragment that
 * does the work. The intent carries the chosen map entries under the extra key that the download
 * fragment reads.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.MultipleMapDownloadFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;

import java.util.ArrayList;

/**
 * Hosts the download of multiple location maps.
 */
public class MultipleMapDownloadActivity extends AbstractDownloadActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.guide_download_download_maps);
        // Applies the inherited primary color once the title has been set.
        setPrimaryColor(getPrimaryColor());
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return MultipleMapDownloadFragment.class;
    }

    public static Intent newIntent(Guide guide, ArrayList<LocationMapEntry> maps, Activity caller) {
        Intent i = newIntent(guide);
        // The inherited intent is redirected to this activity, with the caller as package context.
        i.setClass(caller, MultipleMapDownloadActivity.class);
        i.putExtra("RedesignAbstractDownloadFragment_AvailableMapEntries", maps);
        return i;
    }

}
