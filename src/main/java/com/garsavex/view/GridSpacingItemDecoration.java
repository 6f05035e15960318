package com.garsavex.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garsavex.helpers.TwLog;

/**
 * Drop-in implementation for controlling cell spacing in a {@link android.support.v7.widget.RecyclerView} with a {@link GridLayoutManager} layout manager.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Fetched lazily from the parent's layout manager on first use, which must be a
     * GridLayoutManager or the cast fails.
     */
    private GridLayoutManager.SpanSizeLookup mSpanSizeLookup;

    private boolean mIncludeEdges;

    private int mSpacing;
    private int mSpanCount;

    /**
     * Creates a new spacing item decoration with the given settings.
     *
     * @param spanCount the span count for your grid layout manager
     * @param spacing the global spacing to use
     * @param includeEdges whether to include the edges in the calculated item spacing
     */
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdges) {
        mSpanCount = spanCount;
        mSpacing = spacing;
        mIncludeEdges = includeEdges;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position;

        if (mSpanSizeLookup == null) {
            mSpanSizeLookup = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup();
        }

        position = parent.getChildAdapterPosition(view);

        if (position == RecyclerView.NO_POSITION) {
            TwLog.w(getClass(), "The item is no longer in the adapter.");
        } else {
            int span = mSpanSizeLookup.getSpanSize(position);
            int column;

            // Full span, simple case
            if (span == mSpanCount) {
                if (mIncludeEdges) {
                    outRect.left = mSpacing;
                    outRect.right = mSpacing;

                    outRect.top = mSpacing;
                    // Only the last item gets a bottom inset, so inner gaps are not doubled.
                    outRect.bottom = (position == parent.getAdapter().getItemCount() - 1) ? mSpacing : 0;
                } else {
                    outRect.left = 0;
                    outRect.right = 0;

                    // The first item gets no top gap when edges are excluded.
                    outRect.top = (position == 0) ? 0 : mSpacing;
                    outRect.bottom = 0;
                }
            } else {
                // Figure out at which column this element is positioned
                column = mSpanSizeLookup.getSpanIndex(position, mSpanCount);

                if (mIncludeEdges) {
                    // Insets shared so each column gets the same total; e.g. spacing 30, 3
                    // columns, column 1 gives left 20, right 20.
                    outRect.left = mSpacing - mSpacing * column / mSpanCount;
                    outRect.right = ((column + 1) * mSpacing / mSpanCount);

                    outRect.top = mSpacing;
                } else {
                    // Without edges, e.g. spacing 30, 3 columns: column 0 gets 0 and 20, column 1
                    // gets 10 and 10, column 2 gets 20 and 0.
                    outRect.left = mSpacing * column / mSpanCount;
                    outRect.right = mSpacing - ((column + 1) * mSpacing / mSpanCount);

                    // Only rows after the first get a top gap; otherwise top is left as
                    // RecyclerView reset it, which is 0.
                    if (mSpanSizeLookup.getSpanGroupIndex(position, mSpanCount) > 0) {
                        outRect.top = mSpacing;
                    }
                }
            }
        }
    }
}
