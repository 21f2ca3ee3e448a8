package com.pelsavik.android.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages do not slide: they stay in place and cross-fade, the leaving page fading out while the
 * arriving one fades in.
 */
public class FadePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            // Off screen.
            page.setTranslationX(0);
            page.setAlpha(0);
        } else {
            // Cancels the slide, so that the page stays over the pager; position 0 is fully
            // opaque, +-0.5 half transparent.
            page.setTranslationX(-position * page.getWidth());
            page.setAlpha(1 - Math.abs(position));
        }
    }
}
