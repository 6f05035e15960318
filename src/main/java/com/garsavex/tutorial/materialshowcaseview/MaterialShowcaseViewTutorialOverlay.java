/*
 * Adapts one MaterialShowcaseView to the TutorialOverlay contract, mapping show, dismiss, the
 * visibility query and destroy onto calls to the wrapped view. Each method returns true only when
 * it acted on a live view. A null view field marks the overlay as destroyed, so after destroy
 * every call logs a warning and returns false.
 */
package com.garsavex.tutorial.materialshowcaseview;

import android.app.Activity;

import com.garsavex.helpers.TwLog;
import com.garsavex.tutorial.TutorialOverlay;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Implementation of {@link TutorialOverlay} that wraps a {@link MaterialShowcaseView}.
 */
public final class MaterialShowcaseViewTutorialOverlay implements TutorialOverlay {

    /**
     * Null once destroy has run, or if null was passed in; every method checks this before
     * touching the view.
     */
    private MaterialShowcaseView mShowcaseView;

    /**
     * Instantiates a new TutorialOverlay that wraps the given MaterialShowcaseView object.
     *
     * @param showcaseView the MaterialShowcaseView object to wrap
     */
    public MaterialShowcaseViewTutorialOverlay(MaterialShowcaseView showcaseView) {
        mShowcaseView = showcaseView;
    }

    @Override
    public boolean show(Activity activity) {
        boolean result = false;

        if (mShowcaseView == null) {
            TwLog.w(getClass(), "Already destroyed!");
        } else if (mShowcaseView.isShown()) {
            TwLog.w(getClass(), "Already shown!");
        } else {
            // Reached only when the view is not already shown, so a repeated call returns false
            // instead of showing it twice.
            mShowcaseView.show(activity);
            result = true;
        }

        return result;
    }

    @Override
    public boolean dismiss() {
        boolean result = false;

        if (mShowcaseView == null) {
            TwLog.w(getClass(), "Already destroyed!");
        } else if (!mShowcaseView.isShown()) {
            TwLog.w(getClass(), "Already hidden!");
        } else {
            mShowcaseView.hide();
            result = true;
        }

        return result;
    }

    @Override
    public boolean isShowing() {
        boolean result = false;

        if (mShowcaseView == null) {
            TwLog.w(getClass(), "Already destroyed!");
        } else {
            result = mShowcaseView.isShown();
        }

        return result;
    }

    @Override
    public boolean destroy() {
        boolean result = false;

        if (mShowcaseView == null) {
            TwLog.w(getClass(), "Already destroyed!");
        } else {
            // The view is removed from the window before the reference is dropped, so a second
            // destroy finds null, logs and returns false.
            mShowcaseView.removeFromWindow();
            mShowcaseView = null;

            result = true;
        }

        return result;
    }
}
