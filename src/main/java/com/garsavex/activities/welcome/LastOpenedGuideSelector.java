/*
 * Looks up the key of the last opened guide in the user's shared preferences and, on a background
 * thread, scans the cached server-listed guides for the caller's language for a guide whose string
 * key matches. A match is posted to the event bus as a WelcomeGuideSelectedEvent tagged
 * LAST_OPENED; if nothing matches, or the task is cancelled first, no event is posted.
 */
package com.garsavex.activities.welcome;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garsavex.DataController;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * {@link AsyncTask}-based implementation of {@link WelcomeGuideSelector} that attempts to select
 * the most recently opened guide.
 */
public class LastOpenedGuideSelector extends WelcomeGuideAsyncTaskSelector {

    @Override
    protected AsyncTask<Void, Void, Void> newSelectionTask() {
        return new LastOpenedGuideSelectionTask();
    }

    private final class LastOpenedGuideSelectionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            final String lastOpenedGuideKey = DataController.getInstance()
                    .getUserSharedPreferences().getLastOpenedGuideKey();
            // A null or empty key means no guide has been recorded, so the scan is skipped and no
            // event is posted.
            if (!TextUtils.isEmpty(lastOpenedGuideKey)) {
                final List<? extends Guide> listedGuides = GuideManager.getInstance()
                        .getCachedServerListedGuides(getLanguage());
                for (Guide guide : listedGuides) {
                    // Honor cancellation
                    if (isCancelled()) break;
                    // Check the guide
                    if (lastOpenedGuideKey.equals(guide.getStringKey())) {
                        // Only the first matching guide is reported, because the break ends the
                        // scan there.
                        EventBus.getDefault().post(new WelcomeGuideSelectedEvent(guide,
                                WelcomeGuideSelectionStrategy.LAST_OPENED));
                        break;
                    }
                }
            }
            return null;
        }
    }
}
