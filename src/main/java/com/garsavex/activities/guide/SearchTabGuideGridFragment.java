/*
 * Serves as one tab of the guide search and shows lists set by the search activity. When guides
 * have been set, onLoadGuides returns a copy of them; only when none are set does it fall back to
 * the parent's loading.
 */
package com.garsavex.activities.guide;

import android.support.annotation.NonNull;

import com.garsavex.R;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is used as a tab in the guide search.
 */
public class SearchTabGuideGridFragment extends AbstractGuideGridFragment {

    @NonNull
    @Override
    protected List<GuideGridCardModel> onLoadGuides(final boolean isInitialLoading) {
        List<GuideGridCardModel> currentGuides = getGuides();

        if (currentGuides.isEmpty()) {
            currentGuides = super.onLoadGuides(isInitialLoading);
        } else {
            currentGuides = new ArrayList<>(currentGuides);
        }

        return currentGuides;
    }

    @Override
    protected ScreenView getScreenView() {
        return StaticScreenView.GUIDE_SEARCH;
    }

    @Override
    protected String onGetEmptyMessage() {
        return getString(R.string.results_empty_guide_search_message);
    }
}
