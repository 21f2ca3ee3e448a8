package com.pelsavik.android;

import android.view.ViewGroup;

/**
 * Exposes layout values of a ViewGroup as int properties, so that ObjectAnimator can animate
 * them by name ("layoutHeight", "layoutMarginTop"). Each setter changes the view's LayoutParams
 * and requests a new layout.
 */
public class ViewGroupWrapperAnimator {
    private final ViewGroup view;

    public ViewGroupWrapperAnimator(ViewGroup view) {
        this.view = view;
    }

    /**
     * The height in the LayoutParams, not the measured one; it can be MATCH_PARENT or
     * WRAP_CONTENT (negative), or 0 when the view has no LayoutParams yet.
     */
    public int getLayoutHeight() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params != null ? params.height : 0;
    }

    /**
     * Fixes the height to the given pixels. Does nothing while the view has no LayoutParams.
     */
    public void setLayoutHeight(int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * 0 when the parent's LayoutParams carry no margins.
     */
    public int getLayoutMarginTop() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            return ((ViewGroup.MarginLayoutParams) params).topMargin;
        }
        return 0;
    }

    /**
     * Negative values are allowed and move the view up. Does nothing when the parent's
     * LayoutParams carry no margins.
     */
    public void setLayoutMarginTop(int marginTop) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = marginTop;
            view.setLayoutParams(params);
        }
    }
}
