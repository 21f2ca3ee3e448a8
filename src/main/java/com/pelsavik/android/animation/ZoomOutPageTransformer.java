package com.pelsavik.android.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * While sliding, pages shrink towards 85% and fade towards 50% as they move away from the
 * centre, and grow back to full size as they arrive.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen.
            page.setAlpha(0);
        } else {
            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();

            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            // The shrunk page is pulled back towards the centre so that the gap between pages
            // does not grow.
            if (position < 0) {
                page.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                page.setTranslationX(-horzMargin + vertMargin / 2);
            }

            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);

            // The alpha follows the scale: full size is opaque, MIN_SCALE is MIN_ALPHA.
            page.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}
