package com.garsavex.view;

import android.support.v7.widget.RecyclerView;

/**
 * Reports the scroll of a {@link RecyclerView} to a {@link RecyclerViewScrollListener}, with the
 * same sign as {@link AbsListViewScrollDetector}: scrolling down gives a negative delta.
 * <p/>
 * The total is the cumulative amount of scroll since scroll detection began.
 */
public class RecyclerViewScrollDetector extends RecyclerView.OnScrollListener {

    private RecyclerViewScrollListener mListener;
    private float mTotalY;

    /**
     * Interface for receivers of scroll feedback from {@link RecyclerViewScrollDetector}.
     */
    public interface RecyclerViewScrollListener {
        /**
         * @param recyclerView the {@link RecyclerView} that was receiving scroll events
         * @param deltaY       the change in the content position since the last callback
         * @param totalY       the cumulative scroll amount (this event included)
         */
        void onScroll(RecyclerView recyclerView, float deltaY, float totalY);
    }

    public RecyclerViewScrollDetector(RecyclerViewScrollListener listener) {
        mListener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Negated so that scrolling down, which is a positive dy, reports a negative delta.
        // Horizontal scroll is ignored.
        float deltaY = -dy;
        // The total grows even without a listener and this class never resets it.
        mTotalY += deltaY;
        if (mListener != null) {
            mListener.onScroll(recyclerView, deltaY, mTotalY);
        }
    }
}
