package com.pelsavik.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A support ViewPager whose page-change scroll can be slowed down, and which, when its height
 * is not fixed (wrap_content, for example inside a ScrollView), takes the height of its tallest
 * loaded page.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
    private DurationScroller scroller = null;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Multiplies the duration of every later animated page change (setCurrentItem with smooth
     * scroll and the settling after a swipe): 20 turns a 200 ms page change into 4 s. 1 restores
     * the normal speed.
     */
    public void setScrollDurationFactor(double factor) {
        if (scroller == null) {
            try {
                Interpolator interpolator = null;
                Field interpolatorField = android.support.v4.view.ViewPager.class.getDeclaredField("sInterpolator");
                interpolatorField.setAccessible(true);
                interpolator = (Interpolator) interpolatorField.get(null);

                DurationScroller durationScroller = new DurationScroller(getContext(), interpolator);
                Field scrollerField = android.support.v4.view.ViewPager.class.getDeclaredField("mScroller");
                scrollerField.setAccessible(true);
                scrollerField.set(this, durationScroller);
                scroller = durationScroller;
            } catch (Exception e) {
                // Without the field the pager keeps its own scroller and normal speed.
                Log.e(getClass().getSimpleName(), "Unable to replace the scroller", e);
                return;
            }
        }
        scroller.setFactor(factor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass also creates the pages (the support pager populates in onMeasure).
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            return;
        }

        // Decor views (title strips, tabs) were measured by the first pass: those at the top or
        // bottom add to the height, those at the left or right narrow the pages.
        int pagesWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int decorHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            if (child.getVisibility() != GONE && params.isDecor) {
                int vgrav = params.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                int hgrav = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                if (vgrav == Gravity.TOP || vgrav == Gravity.BOTTOM) {
                    decorHeight += child.getMeasuredHeight();
                } else if (hgrav == Gravity.LEFT || hgrav == Gravity.RIGHT) {
                    pagesWidth -= child.getMeasuredWidth();
                }
            }
        }

        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, pagesWidth), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int pagesHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            if (child.getVisibility() != GONE && !params.isDecor) {
                child.measure(childWidthSpec, childHeightSpec);
                pagesHeight = Math.max(pagesHeight, child.getMeasuredHeight());
            }
        }

        int height = pagesHeight + decorHeight + getPaddingTop() + getPaddingBottom();
        height = Math.max(height, getSuggestedMinimumHeight());
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * A Scroller that stretches the duration the pager asks for.
     */
    private static class DurationScroller extends Scroller {
        private double factor = 1;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        void setFactor(double factor) {
            this.factor = factor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
