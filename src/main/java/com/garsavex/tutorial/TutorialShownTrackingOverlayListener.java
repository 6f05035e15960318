/*
 * Wraps an optional listener and records a display with the tracker whenever the overlay reports
 * it was shown, then forwards the callback. Dismissals are only forwarded and never counted.
 */
package com.garsavex.tutorial;

public final class TutorialShownTrackingOverlayListener implements TutorialOverlayListener {

    private TutorialOverlayListener mWrappedListener;
    private Tutorial mTutorial;
    private TutorialDisplayCountTracker mOverlayShownTracker;

    public TutorialShownTrackingOverlayListener(TutorialOverlayListener wrappedListener, Tutorial tutorial, TutorialDisplayCountTracker overlayShownTracker) {
        // The tutorial and the tracker are required because onShown uses both; a null wrapped
        // listener is allowed and is skipped.
        if (tutorial == null) {
            throw new IllegalArgumentException("Tutorial must not be null!");
        }

        if (overlayShownTracker == null) {
            throw new IllegalArgumentException("TutorialDisplayCountTracker must not be null!");
        }

        mWrappedListener = wrappedListener;
        mTutorial = tutorial;
        mOverlayShownTracker = overlayShownTracker;
    }

    @Override
    public void onShown() {
        // The count is incremented before forwarding, so the wrapped listener already sees the
        // updated total.
        mOverlayShownTracker.incrementDisplayCount(mTutorial);
        if (mWrappedListener != null) {
            mWrappedListener.onShown();
        }
    }

    @Override
    public void onDismissed() {
        if (mWrappedListener != null) {
            mWrappedListener.onDismissed();
        }
    }
}
