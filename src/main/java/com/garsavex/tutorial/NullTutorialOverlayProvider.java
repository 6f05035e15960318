/*
 * A provider that shows nothing. Both showTutorialOverlay variants log and return a new
 * NullTutorialOverlay without calling the listener, and the tracker it exposes is a
 * NullTutorialDisplayCountTracker that records nothing.
 */
package com.garsavex.tutorial;

import android.app.Activity;
import android.support.annotation.ColorInt;
import android.view.View;

import com.garsavex.helpers.TwLog;

public final class NullTutorialOverlayProvider implements TutorialOverlayProvider {

    /**
     * A single tracker is created per provider, and the same instance is returned on every
     * getTutorialDisplayCountTracker call.
     */
    private NullTutorialDisplayCountTracker mDismissalTracker;

    public NullTutorialOverlayProvider() {
        mDismissalTracker = new NullTutorialDisplayCountTracker();
    }

    @Override
    public TutorialOverlay showTutorialOverlay(Tutorial tutorial, View targetView, Activity activity, @ColorInt int overlayBackgroundColor, @ColorInt int messageTextColor, @ColorInt int messageAccent, TutorialOverlayListener listener) {
        // The overload without a margin forwards with a margin of 0 pixels.
        return showTutorialOverlay(tutorial, targetView, activity, overlayBackgroundColor, messageTextColor, messageAccent, 0, listener);
    }

    @Override
    public TutorialOverlay showTutorialOverlay(Tutorial tutorial, View targetView, Activity activity, @ColorInt int overlayBackgroundColor, @ColorInt int messageTextColor, @ColorInt int messageTextAccent, int showcaseMarginPixels, TutorialOverlayListener listener) {
        TwLog.i(getClass(), "showTutorialOverlay called for tutorial: " + tutorial + " and activity: " + activity);
        // The listener is never invoked, so a TutorialShownTrackingOverlayListener passed here
        // never increments any count.
        return new NullTutorialOverlay();
    }

    @Override
    public TutorialDisplayCountTracker getTutorialDisplayCountTracker() {
        TwLog.i(getClass(), "getTutorialDisplayCountTracker called.");
        return mDismissalTracker;
    }
}
