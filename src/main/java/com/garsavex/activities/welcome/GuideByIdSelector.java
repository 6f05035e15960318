package com.garsavex.activities.welcome;

import android.os.AsyncTask;

import com.garsavex.R;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * {@link AsyncTask}-based implementation of {@link WelcomeGuideSelector} that attempts to select
 * the guide by a target guide ID and is intended to be used as a low-priority fallback.
 */
public class GuideByIdSelector extends WelcomeGuideAsyncTaskSelector {

    @Override
    protected AsyncTask<Void, Void, Void> newSelectionTask() {
        // The task reads the fallback ID itself when it runs, not when it is created.
        return new TargetGuideSelectionTask();
    }

    private class TargetGuideSelectionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The fallback guide ID comes from an integer resource; a guide is posted only if a
            // cached listed guide has exactly this ID.
            final int guideId = getApplicationContext().getResources()
                    .getInteger(R.integer.welcome_guide_fallback_id);
            final List<? extends Guide> listedGuides = GuideManager.getInstance()
                    .getCachedServerListedGuides(getLanguage());
            // Nothing is posted when no guide matches, the list is empty, or the task is cancelled
            // before a match.
            for (Guide guide : listedGuides) {
                // Honor cancellation
                if (isCancelled()) break;
                // Check the guide
                if (guide.getGuideId() == guideId) {
                    // The event is posted from the background thread, and at most once, because
                    // the loop stops at the first match.
                    EventBus.getDefault().post(new WelcomeGuideSelectedEvent(guide,
                            WelcomeGuideSelectionStrategy.GUIDE_ID));
                    break;
                }
            }
            return null;
        }
    }
}
