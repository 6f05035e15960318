/*
 * Extends the padding-based banner presenter for a RecyclerView by also scrolling the list when
 * the banner appears. After the parent adds bottom padding, it checks whether the adapter's final
 * item is visible. If that item is at most a third hidden, it smoothly scrolls the list so the
 * item clears the new padding. A position helper made in the constructor supplies the last visible
 * position.
 */
package com.garsavex.ads;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.view.RecyclerViewPositionHelper;

public class RecyclerViewAdPresenter extends ViewGroupLayoutAdPresenter<RecyclerView> {

    private RecyclerViewPositionHelper mRecyclerViewPositionHelper;

    public RecyclerViewAdPresenter(final Activity activity, final Guide guide, final ServerSideChapter bannerContextChapter, final ViewGroup bannerContainer,
                                   final RecyclerView bannerContainerAdjustingView, final boolean showAdAnimationEnabled, final boolean autoStartRotation,
                                   final long adRotationDuration) {
        super(activity, guide, bannerContextChapter, bannerContainer, bannerContainerAdjustingView, showAdAnimationEnabled, autoStartRotation, adRotationDuration);

        // We need the helper to find the last visible position
        mRecyclerViewPositionHelper = RecyclerViewPositionHelper.createHelper(bannerContainerAdjustingView);
    }

    @Override
    protected boolean animateAdShown(final ViewGroup bannerContainerParameter) {
        boolean baseResult = super.animateAdShown(bannerContainerParameter);
        final RecyclerView recyclerView = getViewGroup();

        // The short-circuit order matters: when the parent returns false the view group may be
        // null, so getChildCount must not be reached.
        if (!baseResult || recyclerView.getChildCount() == 0) {
            return false;
        }

        int lastVisiblePosition = mRecyclerViewPositionHelper.findLastVisibleItemPosition();

        int lastAdapterIndex = recyclerView.getAdapter().getItemCount() - 1;
        // Only scroll when the list already shows its final adapter item.
        if (lastVisiblePosition == lastAdapterIndex) {
            // find last child, the distance it is from the bottom, if it fits into our padding, scroll content
            final View lastChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);

            final Rect containerRect = new Rect();
            lastChild.getGlobalVisibleRect(containerRect);

            // Hidden pixels of the last child, e.g. 300 tall with 240 visible gives 60.
            final int distanceFromBottom = lastChild.getHeight() - containerRect.height();

            // Last child is covered by more than a third, don't do anything
            if (distanceFromBottom > lastChild.getHeight() / 3) {
                // With a 300-pixel child the limit is 100: 60 hidden scrolls, 120 hidden does not.
                return true;
            }

            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Scroll to our bottom padding
                    int numPixels = distanceFromBottom + getViewGroup().getPaddingBottom();
                    // The padding read here already includes the ad height and spacing set by the
                    // parent.
                    recyclerView.smoothScrollBy(0, numPixels);
                }
            });
        }

        return true;
    }

}
