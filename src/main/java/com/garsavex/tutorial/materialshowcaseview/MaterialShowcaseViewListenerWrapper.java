package com.garsavex.tutorial.materialshowcaseview;

import com.garsavex.tutorial.TutorialOverlayListener;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Internally wraps {@link TutorialOverlayListener}s as {@link IShowcaseListener}s for the
 * {@link MaterialShowcaseView} library.
 */
public final class MaterialShowcaseViewListenerWrapper implements IShowcaseListener {

    /**
     * Never null after construction, so the callbacks below can forward without checking.
     */
    private TutorialOverlayListener mListener;

    /**
     * Instantiates a new wrapper for the given tutorial overlay listener.
     *
     * @param listener the listener to wrap
     */
    public MaterialShowcaseViewListenerWrapper(TutorialOverlayListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null!");
        }

        mListener = listener;
    }

    @Override
    public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {
        // The showcase argument is ignored; only the wrapped listener is told.
        mListener.onShown();
    }

    @Override
    public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
        mListener.onDismissed();
    }
}
