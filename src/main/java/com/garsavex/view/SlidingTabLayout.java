/*
 * Shows one tab per ViewPager page inside a horizontally scrolling row and keeps the row in step
 * with the pager. setViewPager installs InternalViewPagerListener on the pager and builds the
 * tabs. That listener feeds the page position and fractional offset to TabStrip, scrolls the row,
 * and forwards each event to the listener set through setOnPageChangeListener. TabStrip stores the
 * selected position and offset, which its onDraw uses to slide the indicator between tabs. The tab
 * layout and colors are read when the tabs are built or drawn.
 */
package com.garsavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a {@link ViewPager}, one per page, titled with the adapter's page titles. An
 * indicator under the selected tab follows the pager while it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Both values are in dips and are converted to pixels with the display density when used.
     */
    private static final int INDICATOR_HEIGHT_DIPS = 3;
    private static final int TAB_PADDING_DIPS = 16;

    private final TabStrip mTabStrip;
    /**
     * A value of 0 means no custom layout, so populateTabStrip builds a plain centered TextView
     * instead.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private ViewPager mViewPager;
    /**
     * Receives the pager's events second-hand, after the tabs have updated themselves.
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the viewport width when the tabs are narrower than the screen.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        // The strip is the scroll view's only child, since a HorizontalScrollView takes just one.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Inflates each tab from the given layout and puts the page title into the given text view.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        // Read only by populateTabStrip, so this must be called before setViewPager to affect the
        // tabs.
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Colors cycle per tab: tab i uses colors[i % colors.length].
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * The listener gets the pager's page change events, since the tabs take the pager's listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so calling again with another pager rebuilds the row, and
        // calling with null just clears it.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            // Replaces any listener the pager already had, which is why outside listeners go
            // through setOnPageChangeListener.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // Expects the pager to already have an adapter; one tab is built for each of its pages.
        final PagerAdapter adapter = mViewPager.getAdapter();
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView;
            if (mTabViewLayoutId != 0) {
                tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
                // The lookup can give null when the id is absent from the layout; the title is
                // then skipped rather than set.
                tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            } else {
                tabTitleView = new TextView(getContext());
                tabTitleView.setGravity(Gravity.CENTER);
                // For example, 16 dips at density 2.0 gives 32 px on every side.
                int padding = dipsToPixels(TAB_PADDING_DIPS);
                tabTitleView.setPadding(padding, padding, padding, padding);
                tabView = tabTitleView;
            }
            if (tabTitleView != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            }
            // A final copy of i, so each click listener keeps its own page index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView);
        }
        // Places the indicator on the current page at once, before any scroll event arrives.
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // Brings the current tab into view whenever the layout is attached.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        // Out-of-range indices are ignored, so a page index beyond the built tabs does nothing.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // positionOffset is in pixels here; during a drag it is part of the tab's width.
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // The first tab at rest scrolls to its plain left edge. In any other case the target
            // backs off by 48 dips, e.g. 96 px at density 2.0.
            if (tabIndex > 0 || positionOffset > 0) {
                // Keeps part of the previous tab in view.
                targetScrollX -= dipsToPixels(TAB_PADDING_DIPS * 3);
            }
            // HorizontalScrollView clamps the target to its scroll range, so a negative value
            // scrolls to 0.
            scrollTo(targetScrollX, 0);
        }
    }

    private int dipsToPixels(int dips) {
        // The result is truncated to an int: 16 dips at density 1.5 gives 24, and at 1.33 gives
        // 21.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Holds the pager's last scroll state; onPageSelected checks it to decide whether it must
         * move the indicator itself.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = mTabStrip.getChildAt(position);
            // Adds the pixel share of the current tab's width. Halfway (offset 0.5) past a 200 px
            // tab adds 100 px to the scroll target.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator. Only a
            // selection made while the pager is idle needs it placed here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                // Only the new tab is marked selected, so state-based drawables and text colors
                // follow the page.
                mTabStrip.getChildAt(i).setSelected(position == i);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The tab row; draws the indicator under the selected tab, moving with the pager offset.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        /**
         * A single default color, used for every tab until setSelectedIndicatorColors replaces it.
         */
        private int[] mIndicatorColors = {0xFF33B5E5};
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this line the indicator would never be
            // painted.
            setWillNotDraw(false);
            mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDICATOR_HEIGHT_DIPS,
                    getResources().getDisplayMetrics());
        }

        void setSelectedIndicatorColors(int... colors) {
            mIndicatorColors = colors;
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int childCount = getChildCount();
            // Nothing is drawn before tabs exist, or when the stored position is past the last
            // tab.
            if (childCount == 0 || mSelectedPosition >= childCount) {
                return;
            }
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            // Blends toward the next tab. At offset 0.25, moving from a tab spanning 0 to 100
            // toward one spanning 100 to 220, left is 25 and right is 130.
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View nextTitle = getChildAt(mSelectedPosition + 1);
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1f - mSelectionOffset) * right);
            }
            // Colors cycle by position; with two colors, tab 3 uses the second.
            mIndicatorPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
            int height = getHeight();
            // The indicator sits along the strip's bottom edge and is mIndicatorHeight pixels
            // tall.
            canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
        }
    }
}
