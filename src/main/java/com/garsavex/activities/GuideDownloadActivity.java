/*
 * Hosts the guide download screen: the parent download activity builds the screen around the
 * fragment class returned here, and the static factory produces the launching intent.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.dialogs.IDialogFragmentCallbacks;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.GuideDownloadFragment;
import com.garsavex.models.Guide;

public class GuideDownloadActivity extends AbstractDownloadActivity implements IDialogFragmentCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.data_mgmt_download_btn_download);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return GuideDownloadFragment.class;
    }

    /**
     * Builds an intent from the guide through the parent factory, then points it at this class so
     * the caller opens this screen and not another download screen.
     */
    public static Intent newIntent(Guide guide, Activity caller) {
        Intent intent = AbstractDownloadActivity.newIntent(guide);
        intent.setClass(caller, GuideDownloadActivity.class);
        return intent;
    }
}
