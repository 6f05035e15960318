package com.garsavex.ads;

import android.app.Activity;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * An abstract implementation of AdPresenter which adjusts the given ViewGroup to fit for the bottom padding.
 */
public abstract class ViewGroupLayoutAdPresenter<T extends ViewGroup> extends BannerAdRotationPresenter {

    private static final int VIEW_GROUP_CHILDREN_TO_BANNER_CONTAINER_SPACING_DP = 4;

    private int                 mOriginalPaddingBottom;
    private volatile T          mViewGroup;
    private int                 mViewGroupChildrenToBannerContainerSpacing;

    /**
     * Constructor.
     * @param viewGroup the view group to adjust according to the animation state.
     */
    public ViewGroupLayoutAdPresenter(final Activity activity, final Guide targetGuide, final ServerSideChapter screenChapter, final ViewGroup bannerContainer, final T viewGroup, final boolean showAdAnimationEnabled, final boolean startAdRotation, final long adRotationIntervalDuration) {
        super(activity, targetGuide, bannerContainer, showAdAnimationEnabled, startAdRotation, adRotationIntervalDuration);
        mViewGroup = viewGroup;
        // The original padding is captured once at construction. Padding changes made to the view
        // group afterwards are overwritten on reset.
        mOriginalPaddingBottom = viewGroup.getPaddingBottom();

        // Spacing between the view group's children and the banner container
        mViewGroupChildrenToBannerContainerSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, VIEW_GROUP_CHILDREN_TO_BANNER_CONTAINER_SPACING_DP, activity.getResources().getDisplayMetrics());
    }

    @Override
    protected boolean animateAdShown(final ViewGroup bannerContainerParameter) {
        if (mViewGroup == null) {
            TwLog.w(getClass(), "The ViewGroup is null, aborting ad display!");
            return false;
        }

        int adHeight = bannerContainerParameter.getMeasuredHeight();
        // The banner is placed one full height below its resting position before sliding up to 0.
        // It must be measured at this point, or its height is 0 and no slide is visible.
        bannerContainerParameter.setTranslationY(adHeight);
        bannerContainerParameter.animate().translationY(0).setDuration(getShowAdAnimationDuration()).start();

        // Add some padding
        mViewGroup.setPadding(mViewGroup.getPaddingLeft(), mViewGroup.getPaddingTop(),
                mViewGroup.getPaddingRight(), mOriginalPaddingBottom + adHeight + mViewGroupChildrenToBannerContainerSpacing);

        return true;
    }

    @Override
    protected boolean animateAdHidden(final ViewGroup bannerContainerParameter) {
        // Hide the ad below the bottom
        bannerContainerParameter.animate().translationY(bannerContainerParameter.getMeasuredHeight()).setDuration(getHideAdAnimationDuration()).start();
        return true;
    }

    @Override
    protected void resetViewChanges() {
        if (mViewGroup != null) {
            // reset padding
            mViewGroup.setPadding(mViewGroup.getPaddingLeft(), mViewGroup.getPaddingTop(),
                    mViewGroup.getPaddingRight(), mOriginalPaddingBottom);
        }
    }

    /**
     * Retrieves the view group of this ad handler.
     */
    public final T getViewGroup() {
        return mViewGroup;
    }

}
