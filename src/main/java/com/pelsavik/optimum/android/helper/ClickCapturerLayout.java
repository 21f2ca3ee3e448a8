/*
 * RelativeLayout that by default takes every touch event away from its children, so taps reach the
 * layout itself; setInterceptClick(false) restores normal dispatch to children.
 */
package com.pelsavik.optimum.android.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ClickCapturerLayout extends RelativeLayout {

    private boolean interceptClick = true;

    public ClickCapturerLayout(Context context) {
        super(context);
    }

    public ClickCapturerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickCapturerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // When interception is on, super is never consulted; when off, RelativeLayout's own
        // decision applies.
        return interceptClick || super.onInterceptTouchEvent(ev);
    }

    public void setInterceptClick(boolean interceptClick) {
        this.interceptClick = interceptClick;
    }
}
