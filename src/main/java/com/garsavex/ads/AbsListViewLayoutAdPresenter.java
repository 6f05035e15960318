/*
 * Scrolls a list further when a new banner ad is shown under it, so the list's last item stays in
 * view above the ad. The shared ad rotation logic comes from the superclass, and this class only
 * adds the list scroll after the superclass's show step.
 */
package com.garsavex.ads;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

public class AbsListViewLayoutAdPresenter extends ViewGroupLayoutAdPresenter<AbsListView> {

    public AbsListViewLayoutAdPresenter(Activity context, Guide guide, ServerSideChapter chapter, ViewGroup adContainer, AbsListView absListView,
                                        boolean shouldAnimate, boolean automatic, long rotationInterval) {
        super(context, guide, chapter, adContainer, absListView, shouldAnimate, automatic, rotationInterval);     }

    /**
     * In case the list is scrolled at its bottom, we want to scroll it down enough to show the ad.
     *
     * @param adContainer the ad container
     * @return true if an animation will take place, false otherwise
     */
    @Override
    protected boolean animateAdShown(ViewGroup adContainer) {
        boolean animating = false;
        final AbsListView absListView = getViewGroup();
        // Nothing happens unless the superclass says it will animate, and an empty list is left
        // alone. A list with children reports true even when no scroll is posted.
        if (super.animateAdShown(adContainer)) {
            int numberOfListItems = absListView.getChildCount();
            if (numberOfListItems != 0) {
                animating = true;
                int lastVisiblePosition = absListView.getLastVisiblePosition();
                if (lastVisiblePosition == absListView.getAdapter().getCount() - 1) {
                    final View lastListItem = absListView.getChildAt(absListView.getChildCount() - 1);
                    Rect visibleRect = new Rect();
                    lastListItem.getGlobalVisibleRect(visibleRect);
                    // Example: a last item 300 pixels tall with 240 visible hides 60, which is at
                    // most 300 / 3 = 100, so the list scrolls 60 plus its bottom padding. With 150
                    // hidden, 150 > 100 and it does not scroll.
                    final int listItemHiddenHeight = lastListItem.getHeight() - visibleRect.height();
                    if (listItemHiddenHeight <= lastListItem.getHeight() / 3) {
                        // Posting puts the scroll on the view's message queue, so it runs after
                        // this call returns and then lasts as long as the show animation.
                        absListView.post(new Runnable() {
                            @Override
                            public void run() {
                                absListView.smoothScrollBy(listItemHiddenHeight + getViewGroup().getPaddingBottom(), getShowAdAnimationDuration());
                            }
                        });
                    }
                }
            }
        }
        return animating;
    }

}
