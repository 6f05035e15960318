package com.garsavex.view;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves chosen views of a page at their own speed while the page scrolls. A view with an effect
 * of 2 moves at half the page speed; {@link ParallaxTransformInformation#PARALLAX_EFFECT_DEFAULT}
 * leaves the view moving with its page.
 */
public class ParallaxPageTransformer implements ViewPager.PageTransformer {

    private final List<ParallaxTransformInformation> mViewsToParallax = new ArrayList<>();

    public ParallaxPageTransformer addViewToParallax(ParallaxTransformInformation information) {
        mViewsToParallax.add(information);
        return this;
    }

    @Override
    public void transformPage(View page, float position) {
        // Pages lying more than a full page away are left as they are.
        if (position < -1 || position > 1) {
            return;
        }
        int pageWidth = page.getWidth();
        // A positive position means the page lies to the right of the current one, so the enter
        // effect applies to it.
        boolean isEnter = position > 0;
        for (ParallaxTransformInformation information : mViewsToParallax) {
            View view = page.findViewById(information.resource);
            if (view == null) {
                continue;
            }
            float effect = isEnter ? information.parallaxEnterEffect : information.parallaxExitEffect;
            // The sentinel and 0 both leave the translation untouched. An effect of 0 would give
            // an infinite shift.
            if (effect != ParallaxTransformInformation.PARALLAX_EFFECT_DEFAULT && effect != 0) {
                // Width 1000, effect 2 and position 0.5 give -250. This undoes half the page's 500
                // offset, so the view moves at half speed.
                view.setTranslationX(-position * (pageWidth / effect));
            }
        }
    }

    /**
     * The view id and the enter and exit parallax effects of one view.
     */
    public static class ParallaxTransformInformation {

        public static final float PARALLAX_EFFECT_DEFAULT = -101.1986f;

        final int resource;
        final float parallaxEnterEffect;
        final float parallaxExitEffect;

        public ParallaxTransformInformation(int resource, float parallaxEnterEffect, float parallaxExitEffect) {
            this.resource = resource;
            this.parallaxEnterEffect = parallaxEnterEffect;
            this.parallaxExitEffect = parallaxExitEffect;
        }
    }
}
