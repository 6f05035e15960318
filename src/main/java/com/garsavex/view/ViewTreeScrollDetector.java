package com.garsavex.view;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * This class provides notifications when a view scrolls.
 */
public class ViewTreeScrollDetector implements ViewTreeObserver.OnScrollChangedListener {

    /** Listens for scroll changes. */
    public interface ViewTreeScrollListener {
        /**
         * Called when the scroll has been changed.
         * @param targetView The changed view.
         * @param deltaY The change in y-offset.
         * @param totalY The total offset.
         */
        void onScrollChanged(View targetView, float deltaY, float totalY);
    }

    private View mTargetView;

    private float mDeltaY;
    private float mTotalY;

    private ViewTreeScrollListener mListener;

    public ViewTreeScrollDetector(final ViewTreeScrollListener listener) {
        mListener = listener;
    }

    @Override
    public void onScrollChanged() {
        // Previous offset minus current: scrolling down from 100 to 150 gives deltaY -50.
        mDeltaY = mTotalY - mTargetView.getScrollY();
        mTotalY = mTargetView.getScrollY();
        if (mListener != null) {
            mListener.onScrollChanged(mTargetView, mDeltaY, mTotalY);
        }
    }

    /**
     * Set the target view to scroll.
     * @param targetView The target view.
     */
    public void setTargetView(final View targetView) {
        // When the target view changes or is cleared, the listener is removed from the old view's
        // tree observer first.
        if (mTargetView != null && (targetView == null || !mTargetView.equals(targetView))) {
            removeFromViewTreeObserver();
        }
        mTargetView = targetView;
        if (mTargetView != null) {
            // Offsets restart at zero, so the first delta is minus the view's current scroll.
            mTotalY = 0;
            mDeltaY = 0;
            // Setting the same view again adds this listener once more.
            mTargetView.getViewTreeObserver().addOnScrollChangedListener(this);
        }
    }

    /** Remove the object from the view tree observer. */
    public void removeFromViewTreeObserver() {
        // Needs a target view set; throws NullPointerException otherwise.
        mTargetView.getViewTreeObserver().removeOnScrollChangedListener(this);
    }
}
