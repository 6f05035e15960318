/*
 * Asks SingleGuideAppUtils, on a background thread, for the app's single guide and posts its
 * transient guide as a WelcomeGuideSelectedEvent tagged SINGLE_GUIDE_APP.
 */
package com.garsavex.activities.welcome;

import android.os.AsyncTask;

import com.garsavex.guide.GuideDataModel;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import de.greenrobot.event.EventBus;

/**
 * {@link AsyncTask}-based implementation of {@link WelcomeGuideSelector} that attempts to select
 * the "single guide app" guide.
 */
public class SingleGuideAppSelector extends WelcomeGuideAsyncTaskSelector {

    @Override
    protected AsyncTask<Void, Void, Void> newSelectionTask() {
        return new SingleGuideAppGuideSelectionTask();
    }

    private final class SingleGuideAppGuideSelectionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            final GuideDataModel singleGuide = SingleGuideAppUtils
                    .getSingleGuide(getApplicationContext());
            // When no single guide is returned, nothing is posted, so subscribers hear nothing
            // from this selector.
            if (singleGuide != null) {
                EventBus.getDefault().post(new WelcomeGuideSelectedEvent(
                        singleGuide.getTransientGuide(),
                        WelcomeGuideSelectionStrategy.SINGLE_GUIDE_APP));
            }
            return null;
        }
    }
}
