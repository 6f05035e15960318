package com.garsavex.view;

import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * This class helps to make a scroll view nicer, so that when child views get focus, they scroll into view.
 */
public class ScrollViewFocusScroller implements View.OnFocusChangeListener {

    private final ScrollView mScrollView;
    private final View mScrollViewChild;

    public ScrollViewFocusScroller(final ScrollView scrollView) {
        mScrollView = scrollView;
        // Only the first child at construction is kept; focused views are matched against its
        // direct children.
        mScrollViewChild = scrollView.getChildAt(0);
    }

    public void listenTo(final View view) {
        view.setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Delayed by one second so layout changes from the focus change, such as the keyboard
        // opening, settle before scrolling. Runs on loss of focus as well as on gain.
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (v != null) {
                    // Find out which grandchild v is.
                    final View grandChild = getScrollViewGrandchild(v);
                    if (grandChild != null) {
                        // Scroll the grandchild into view.
                        mScrollView.smoothScrollTo(0, grandChild.getTop());
                    }
                }
            }
        }, 1_000);
    }

    /**
     * Repetitively recurse on the parents of a child until we find the scroll view's grandchild.
     * @param view The child view to determine the grandchild from.
     * @return The grandchild of the scroll view, or null.
     */
    private View getScrollViewGrandchild(final View view) {
        final ViewParent parent = view.getParent();
        final View parentView = parent instanceof View ? (View) parent : null;
        if (parentView != null &&
            parentView == mScrollViewChild) {  // (Can use reference equality because there should only be 1 parent and its child.)
            // This is the scroll view's grandchild.
            return view;

        } else if (parentView != null) {
            // Recurse on the parent.
            return getScrollViewGrandchild(parentView);

        } else {
            // Reached when v isn't inside the scroll view's child.
            return null;
        }
    }

}
