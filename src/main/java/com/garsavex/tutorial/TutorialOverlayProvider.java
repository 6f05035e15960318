/*
 * Creates and shows a tutorial overlay pointed at a target view inside an activity, using the
 * given colors, and returns a handle to it. Each provider also exposes the display count tracker
 * it works with.
 */
package com.garsavex.tutorial;

import android.app.Activity;
import android.support.annotation.ColorInt;
import android.view.View;

public interface TutorialOverlayProvider {

    TutorialOverlay showTutorialOverlay(Tutorial tutorial, View targetView, Activity activity,
                                        @ColorInt int overlayBackgroundColor, @ColorInt int messageTextColor,
                                        @ColorInt int messageTextAccent, int showcaseMarginPixels,
                                        TutorialOverlayListener listener);

    /**
     * The same as the method above but with no showcase margin; the null provider forwards this
     * one with a margin of 0.
     */
    TutorialOverlay showTutorialOverlay(Tutorial tutorial, View targetView, Activity activity,
                                        @ColorInt int overlayBackgroundColor, @ColorInt int messageTextColor,
                                        @ColorInt int messageTextAccent, TutorialOverlayListener listener);

    TutorialDisplayCountTracker getTutorialDisplayCountTracker();
}
