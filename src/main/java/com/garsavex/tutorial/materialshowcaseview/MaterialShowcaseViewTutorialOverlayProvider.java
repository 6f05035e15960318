/*
 * Builds MaterialShowcaseView highlights for tutorials and hands them back as TutorialOverlay
 * handles. A request gets an inert NullTutorialOverlay when the target view or activity is null,
 * or when the shared display-count tracker says the tutorial should not be displayed. Otherwise
 * the builder is configured from the tutorial's string resources and the given colors, shown, and
 * wrapped. The caller's listener is wrapped twice: first in a TutorialShownTrackingOverlayListener
 * given the tutorial and the tracker, then in an adapter that forwards the library's displayed and
 * dismissed callbacks.
 */
package com.garsavex.tutorial.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.garsavex.helpers.TwLog;
import com.garsavex.tutorial.NullTutorialOverlay;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialDisplayCountTracker;
import com.garsavex.tutorial.TutorialOverlay;
import com.garsavex.tutorial.TutorialOverlayListener;
import com.garsavex.tutorial.TutorialOverlayProvider;
import com.garsavex.tutorial.TutorialShownTrackingOverlayListener;

import java.util.Locale;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Provider for TutorialOverlay objects implemented via the
 * {@link MaterialShowcaseView} library.
 */
public final class MaterialShowcaseViewTutorialOverlayProvider implements TutorialOverlayProvider {
    /**
     * Alpha of 240 out of 255, so the mask is nearly opaque whatever alpha the background color
     * carried.
     */
    private static final int MATERIAL_BACKGROUND_ALPHA = 240;

    /**
     * The same tracker is passed to every tracking listener created here and returned by
     * getTutorialDisplayCountTracker, so resetting counts through it affects later requests.
     */
    private TutorialDisplayCountTracker mTutorialDisplayCountTracker;

    /**
     * Instantiates a new MaterialShowcaseView provider.
     *
     * @param tutorialDisplayCountTracker the appropriate version of {@link TutorialDisplayCountTracker}
     */
    public MaterialShowcaseViewTutorialOverlayProvider(TutorialDisplayCountTracker tutorialDisplayCountTracker) {
        if (tutorialDisplayCountTracker == null) {
            throw new IllegalArgumentException("Dismissal tracker must not be null!");
        }

        mTutorialDisplayCountTracker = tutorialDisplayCountTracker;
    }

    @Override
    public TutorialOverlay showTutorialOverlay(Tutorial tutorial,
                                               View target,
                                               Activity activity,
                                               int backgroundColor,
                                               int messageColor,
                                               int dismissButtonLabelColor,
                                               TutorialOverlayListener listener) {
        // A radius of 0 keeps the library's automatic radius, since the full overload overrides
        // the radius only when it is positive.
        return showTutorialOverlay(tutorial,
                target,
                activity,
                backgroundColor,
                messageColor,
                dismissButtonLabelColor,
                0,
                listener);
    }

    @Override
    public TutorialOverlay showTutorialOverlay(Tutorial tutorial,
                                               View target,
                                               Activity activity,
                                               int backgroundColor,
                                               int messageColor,
                                               int dismissButtonLabelColor,
                                               int highlightRadius,
                                               TutorialOverlayListener listener) {
        TutorialOverlay tutorialOverlayView;

        if (target == null) {
            TwLog.w(getClass(), "Could not show tutorial overlay for null target view!");
            tutorialOverlayView = new NullTutorialOverlay();
        } else if (activity == null) {
            TwLog.w(getClass(), "Could not show tutorial overlay for null activity!");
            tutorialOverlayView = new NullTutorialOverlay();
        } else if (!mTutorialDisplayCountTracker.shouldDisplay(tutorial)) {
            TwLog.i(getClass(), "The tutorial " + tutorial + " was already displayed the" +
                    " maximum allowed number of times. Use the TutorialDisplayCountTracker returned" +
                    " from getTutorialDisplayCountTracker if you would like to reset the display" +
                    " count.");
            tutorialOverlayView = new NullTutorialOverlay();
        } else {
            // Example: backgroundColor 0x80336699 gives red 0x33, green 0x66, blue 0x99, and
            // maskColor becomes 0xF0336699, keeping the hue but replacing alpha 0x80 with 240.
            int red = Color.red(backgroundColor);
            int green = Color.green(backgroundColor);
            int blue = Color.blue(backgroundColor);

            // The mask always uses a fixed, slightly translucent alpha
            int maskColor = Color.argb(MATERIAL_BACKGROUND_ALPHA, red, green, blue);

            Locale currentLocale = activity.getResources().getConfiguration().locale;
            // A resource id of 0 means no message, and null goes to the builder instead of a
            // string lookup.
            String tutorialMessage = tutorial.getMessageResId() != 0 ? activity.getString(tutorial.getMessageResId()) : null;
            // The label is uppercased with the activity's configured locale, so locale-specific
            // case rules apply; an id of 0 gives null as for the message.
            String dismissButtonText = tutorial.getDismissButtonLabelResId() != 0 ?
                    activity.getString(tutorial.getDismissButtonLabelResId()).toUpperCase(currentLocale) :
                    null;

            MaterialShowcaseView.Builder builder = new MaterialShowcaseView.Builder(activity)
                    .setTarget(target)
                    .setContentText(tutorialMessage)
                    .setDismissText(dismissButtonText)
                    .setMaskColour(maskColor)
                    .setContentTextColor(messageColor)
                    .setDismissTextColor(dismissButtonLabelColor)
                    .setDismissOnTouch(tutorial.isDismissOnTapAnywhere())
                    .setListener(new MaterialShowcaseViewListenerWrapper(new TutorialShownTrackingOverlayListener(listener, tutorial, mTutorialDisplayCountTracker)));

            // A positive value such as 48 turns off automatic sizing and sets 48 as the fixed
            // radius; zero or negative values leave the builder's automatic radius in place.
            if (highlightRadius > 0) {
                builder.setUseAutoRadius(false);
                builder.setRadius(highlightRadius);
            }

            // builder.show() starts displaying the view before the wrapper exists, so the returned
            // overlay is used mainly to dismiss, query or destroy it.
            MaterialShowcaseView showcaseView = builder.show();

            tutorialOverlayView = new MaterialShowcaseViewTutorialOverlay(showcaseView);
        }

        return tutorialOverlayView;
    }

    @Override
    public TutorialDisplayCountTracker getTutorialDisplayCountTracker() {
        return mTutorialDisplayCountTracker;
    }
}
