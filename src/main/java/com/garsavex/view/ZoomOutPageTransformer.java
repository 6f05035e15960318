/*
 * Gives ViewPager pages a zoom-out look: a page within one page width of the center shrinks to no
 * less than 85% and fades to no less than half opacity, while a page farther out is made fully
 * transparent.
 */
package com.garsavex.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades pages as they move away from the center of a {@link ViewPager}.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        if (position < -1 || position > 1) {
            // Off-screen pages are hidden.
            view.setAlpha(0f);
            return;
        }

        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();
        // Shrinks with distance from the center, clamped at MIN_SCALE. At position 0.1 the scale
        // is 0.9; at 0.5 it would be 0.5, so it is clamped to 0.85.
        float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
        float verticalMargin = pageHeight * (1 - scaleFactor) / 2;
        float horizontalMargin = pageWidth * (1 - scaleFactor) / 2;

        // A page left of center (negative position) shifts right, and a page right of center
        // shifts left. The shift is the width lost to scaling less half the height lost.
        if (position < 0) {
            view.setTranslationX(horizontalMargin - verticalMargin / 2);
        } else {
            view.setTranslationX(-horizontalMargin + verticalMargin / 2);
        }

        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);
        // Maps a scale of 0.85 to 1 onto an alpha of 0.5 to 1. A scale of 0.9 gives 0.5 + (0.05 /
        // 0.15) × 0.5 ≈ 0.667.
        view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
