package com.garsavex.ads;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * A special presenter for FragmentPagerAdapters with pages whose layout is a ScrollView. These pages are internally modified to adhere to the
 * ad position. Those are:
 * <ul>
 *     <li>The scrollview is given an extra bottom padding</li>
 *     <li>The view is scrolled up if its last child would end up behind the ad</li>
 * </ul>
 */
public class ScrollViewFragmentPagerAdPresenter extends BannerAdRotationPresenter {

    /**
     * Volatile because the global layout callback and later page selections may set it, while the
     * animation methods read it.
     */
    private volatile ScrollView mCurrentScrollView;

    private Rect                mScrollViewRect;
    private Rect                mLastChildRect;
    private int                 mCurrentAdHeight;
    private int                 mOriginalScrollViewPaddingBottom;

    /**
     * Constructor.
     * @param activity the activity showing the ads.
     * @param targetGuide the guide to show ads for.
     * @param screenChapter the chapter of the screen.
     * @param bannerContainer the container in which to display the banner.
     * @param pager The pager that holds the adapter. It must not be null, otherwise IllegalArgumentException is thrown.
     * @param showAdAnimationEnabled whether the animation for ad containers shall be enabled or not.
     */
    public ScrollViewFragmentPagerAdPresenter(final Activity activity, final Guide targetGuide, final ServerSideChapter screenChapter, final ViewGroup bannerContainer, final ViewPager pager, final boolean showAdAnimationEnabled, final long adRotationDuration) {
        super(activity, targetGuide, bannerContainer, showAdAnimationEnabled, true, adRotationDuration);

        if (pager == null) {
            throw new IllegalArgumentException("The pager must not be null!");
        } else if (pager.getAdapter() == null) {
            throw new IllegalArgumentException("The pager adapter must not be null!");
        }

        // Ensure the adapter is of the correct type
        final PagerAdapter adapter = pager.getAdapter();
        // Only these two adapter types expose getItem(int), which is needed to reach the page
        // fragments.
        if (!(adapter instanceof FragmentPagerAdapter) && !(adapter instanceof FragmentStatePagerAdapter)) {
            throw new IllegalArgumentException("The pager adapter must be an instance of FragmentPagerAdapter or FragmentStatePagerAdapter!");
        } else if (adapter.getCount() == 0) {
            throw new IllegalArgumentException("The pager adapter must not be empty!");
        }

        Fragment firstItem;
        if (adapter instanceof FragmentPagerAdapter) {
            firstItem = ((FragmentPagerAdapter) adapter).getItem(0);
        } else {
            firstItem = ((FragmentStatePagerAdapter) adapter).getItem(0);
        }
        // Only the first item is checked here. Other pages are cast unchecked in the layout
        // listener and would throw ClassCastException if they are a different type.
        if (!(firstItem instanceof AbstractFragment)) {
            throw new IllegalArgumentException("The adapter items must be instances of AbstractFragment!");
        }

        mScrollViewRect = new Rect();
        mLastChildRect = new Rect();

        // Attach to the current page as soon as the pager has laid out
        final ViewTreeObserver observer = pager.getViewTreeObserver();
        if (!observer.isAlive()) {
            TwLog.w(getClass(), "The ViewPager's ViewTreeObserver has been killed, can't attach to first page!");
        } else {
            // The listener removes itself on its first callback, so it attaches to the page shown
            // at that first layout only. Later pages must be passed in through onPageSelected.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // directly notify on global layout of the current page
                    int currentItem = pager.getCurrentItem();
                    Fragment fragment;
                    if (adapter instanceof FragmentPagerAdapter) {
                        fragment = ((FragmentPagerAdapter) adapter).getItem(currentItem);
                    } else {
                        fragment = ((FragmentStatePagerAdapter) adapter).getItem(currentItem);
                    }
                    // getItem may create a new fragment instance instead of returning the one
                    // being displayed, so the main scrollable view can be null here, in which case
                    // nothing is attached.
                    View scrollableView = ((AbstractFragment) fragment).getMainScrollableView();

                    // Remove the listener after a layout has been found
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    if (scrollableView != null) {
                        if (scrollableView instanceof ScrollView) {
                            onPageSelected((ScrollView) scrollableView);
                        } else {
                            throw new IllegalArgumentException("The page fragments' main view must be an instance of ScrollView!");
                        }
                    }
                }
            });
        }
    }

    @Override
    protected boolean animateAdShown(final ViewGroup bannerContainerParameter) {
        mCurrentAdHeight = bannerContainerParameter.getMeasuredHeight();

        // The banner starts pushed fully below its own height. The early return below leaves it
        // hidden there when there is no content.
        bannerContainerParameter.setTranslationY(mCurrentAdHeight);

        // Nothing to do if there is no scroll view or it has no content
        if (mCurrentScrollView == null || mCurrentScrollView.getChildCount() == 0) {
            return false;
        }

        bannerContainerParameter.animate().translationY(0).setDuration(getShowAdAnimationDuration()).start();

        updateScrollViewPosition();

        return true;
    }

    @Override
    protected boolean animateAdHidden(final ViewGroup bannerContainerParameter) {
        // Hide below bottom
        bannerContainerParameter.animate().translationY(bannerContainerParameter.getMeasuredHeight()).setDuration(getHideAdAnimationDuration());
        return true;
    }

    @Override
    protected void resetViewChanges() {
        // reset the current scrollview only
        if (mCurrentScrollView != null) {
            mCurrentScrollView.setPadding(mCurrentScrollView.getPaddingLeft(), mCurrentScrollView.getPaddingTop(), mCurrentScrollView.getPaddingRight(), mOriginalScrollViewPaddingBottom);
        }
    }

    private void updateScrollViewPosition() {
        // Padding is always rebuilt from the stored original, so calling this repeatedly does not
        // stack the ad height.
        mCurrentScrollView.setPadding(mCurrentScrollView.getPaddingLeft(), mCurrentScrollView.getPaddingTop(), mCurrentScrollView.getPaddingRight(), mOriginalScrollViewPaddingBottom + mCurrentAdHeight);

        mCurrentScrollView.getGlobalVisibleRect(mScrollViewRect);
        mCurrentScrollView.getChildAt(mCurrentScrollView.getChildCount() - 1).getGlobalVisibleRect(mLastChildRect);

        // If the last child would end up behind the ad, scroll the content up
        int numHiddenPixelsFromBottom = mScrollViewRect.bottom - mLastChildRect.bottom;

        // Scrolls only when the last child ends within the ad height of the scroll view's bottom.
        // For example, with a 50 px ad and an 20 px gap, it scrolls by 70 px.
        if (numHiddenPixelsFromBottom > 0 && numHiddenPixelsFromBottom < mCurrentAdHeight) {
            mCurrentScrollView.smoothScrollBy(0, mCurrentAdHeight + numHiddenPixelsFromBottom);
        }
    }

    /**
     * Should be called whenever a new page is selected.
     * @param scrollView the scrollview of the newly selected page.
     */
    public synchronized void onPageSelected(final ScrollView scrollView) {
        // On the first page, ad rotation is restarted so that animateAdShown runs with the new
        // scroll view. Later pages only move the existing padding over from the old page.
        boolean isFirstPage = false;
        if (mCurrentScrollView == null) {
            isFirstPage = true;
        }

        if (!isFirstPage) {
            // The old page must get its original padding back before
            // mOriginalScrollViewPaddingBottom is overwritten by the new page's value.
            resetViewChanges();
        }

        mCurrentScrollView = scrollView;
        // This is read before any ad padding is applied to this view. Passing the same, already
        // padded view again would store the padded value as the original.
        mOriginalScrollViewPaddingBottom = mCurrentScrollView.getPaddingBottom();

        if (isFirstPage) {
            stopAdRotation();
            startAdRotation();
        } else {
            updateScrollViewPosition();
        }

    }
}
