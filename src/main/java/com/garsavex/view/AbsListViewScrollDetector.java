package com.garsavex.view;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;

/**
 * Utility for determining scroll amount for {@link AbsListViewScrollListener}-enabled implementations
 * of {@link android.widget.AbsListView}.
 * <p/>
 * This class will report on the cumulative amount of scroll since scroll detection began.
 */
public class AbsListViewScrollDetector implements AbsListView.OnScrollListener {
    /**
     * May be null; scroll is still tracked but nobody is notified.
     */
    private AbsListViewScrollListener mListener;
    /**
     * Maps adapter position to the child's top offset at the last callback; null until the first
     * onScroll.
     */
    private SparseArray<Integer> mPositions;
    /**
     * Running sum of deltas; it can go negative and is never reset.
     */
    private int mTotalY;

    /**
     * Interface for receivers of scroll feedback from {@link AbsListViewScrollDetector}.
     */
    public interface AbsListViewScrollListener {
        /**
         * Called by {@link AbsListViewScrollDetector} when scroll events are received.
         * <p/>
         * Implementations should accept both positive and negative values for the scroll
         * delta and cumulative scroll amount.
         *
         * @param listView the {@link AbsListView} that was receiving scroll events
         * @param deltaY   the change in the top position of a visible item since the last callback
         * @param totalY   the cumulative magnitude of all scroll events received (this event included)
         */
        void onScroll(AbsListView listView, float deltaY, float totalY);
    }

    /**
     * Instantiates a new AbsListViewScrollDetector. The supplied {@link AbsListViewScrollListener}
     * will be notified of scroll calculations.
     *
     * @param listener the {@link AbsListViewScrollListener} to notify
     */
    public AbsListViewScrollDetector(AbsListViewScrollListener listener) {
        mListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // Don't care (this data is not available in the onScroll event handler)
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Store a snapshot of our previous scroll data
        SparseArray<Integer> prevPositions = mPositions;

        // Recalculate current scroll data
        mPositions = new SparseArray<>();
        // Children are indexed from 0 within the visible range, so child i is adapter position
        // firstVisibleItem + i.
        for (int i = 0; i < visibleItemCount; i++) {
            int position = firstVisibleItem + i;
            View view = absListView.getChildAt(i);
            int top = view.getTop();
            mPositions.put(position, top);
        }

        // If we already have a previous scroll snapshot, compare positions and deltas
        // to set the overall scroll
        if (prevPositions != null) {
            // The first position visible in both snapshots decides the delta; e.g. position 5
            // moving from top 120 to 80 gives deltaY -40.
            for (int i = 0; i < prevPositions.size(); i++) {
                int index = prevPositions.keyAt(i);
                int prevTop = prevPositions.get(index);
                Integer curTop = mPositions.get(index);

                // With no shared position, as on a jump past a whole screen, this event adds
                // nothing to the total.
                if (curTop != null) {
                    int deltaY = curTop - prevTop;
                    mTotalY += deltaY;

                    if (mListener != null) {
                        mListener.onScroll(absListView, deltaY, mTotalY);
                    }

                    // One delta per event; measuring more shared items would count the same
                    // movement again.
                    break;
                }
            }
        }
    }
}
