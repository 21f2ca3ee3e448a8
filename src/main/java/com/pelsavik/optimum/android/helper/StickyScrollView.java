package com.pelsavik.optimum.android.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.pelsavik.android.IObservable;

import java.util.ArrayList;
import java.util.List;

/**
 * A ScrollView whose descendants tagged "sticky" (android:tag="sticky") act as section headers:
 * the last header scrolled past the top stays drawn pinned at the top, until the next header
 * pushes it up and takes its place. Touches on the pinned header go to that header, not to the
 * rows scrolled beneath it. Listeners hear which header is pinned each time it changes.
 */
public class StickyScrollView extends ScrollView implements IObservable<StickyScrollView.Listener> {

    private static final String STICKY_TAG = "sticky";

    public interface Listener {
        /**
         * @param header the tagged view now pinned at the top
         */
        void onHeaderChanged(View header);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final List<View> stickyViews = new ArrayList<>();
    private View currentSticky;
    /** Vertical offset (<= 0) of the pinned header while the next one pushes it up. */
    private int stickyOffset;
    private boolean redirectTouchesToSticky;
    private float touchShift;

    public StickyScrollView(Context context) {
        super(context);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void registerListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Headers are added and removed at any depth, and every such change lays this view out
        // again, so the list is rebuilt here.
        stickyViews.clear();
        for (int i = 0; i < getChildCount(); i++) {
            collectStickyViews(getChildAt(i));
        }
        updateSticky();
    }

    private void collectStickyViews(View view) {
        if (view.getVisibility() != VISIBLE) {
            return;
        }
        if (STICKY_TAG.equals(view.getTag())) {
            stickyViews.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectStickyViews(group.getChildAt(i));
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateSticky();
    }

    /**
     * Top of a descendant in this view's content coordinates.
     */
    private int getTopInContent(View view) {
        int top = view.getTop();
        ViewParent parent = view.getParent();
        while (parent instanceof View && parent != this) {
            top += ((View) parent).getTop();
            parent = parent.getParent();
        }
        return top;
    }

    private int getLeftInContent(View view) {
        int left = view.getLeft();
        ViewParent parent = view.getParent();
        while (parent instanceof View && parent != this) {
            left += ((View) parent).getLeft();
            parent = parent.getParent();
        }
        return left;
    }

    private void updateSticky() {
        int scrollY = getScrollY();
        View sticky = null;
        View next = null;
        int stickyTop = Integer.MIN_VALUE;
        int nextTop = Integer.MAX_VALUE;
        for (View view : stickyViews) {
            int top = getTopInContent(view);
            if (top <= scrollY) {
                if (top >= stickyTop) {
                    stickyTop = top;
                    sticky = view;
                }
            } else if (top < nextTop) {
                nextTop = top;
                next = view;
            }
        }
        stickyOffset = 0;
        if (sticky != null && next != null) {
            stickyOffset = Math.min(0, nextTop - scrollY - sticky.getHeight());
        }
        if (sticky != currentSticky) {
            currentSticky = sticky;
            if (sticky != null) {
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onHeaderChanged(sticky);
                }
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (currentSticky != null) {
            canvas.save();
            canvas.translate(getLeftInContent(currentSticky), getScrollY() + stickyOffset);
            canvas.clipRect(0, 0, currentSticky.getWidth(), currentSticky.getHeight());
            currentSticky.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            redirectTouchesToSticky = false;
            if (currentSticky != null) {
                int left = getLeftInContent(currentSticky) - getScrollX();
                boolean inside = ev.getY() >= stickyOffset && ev.getY() < stickyOffset + currentSticky.getHeight()
                        && ev.getX() >= left && ev.getX() < left + currentSticky.getWidth();
                if (inside) {
                    redirectTouchesToSticky = true;
                    // moves the touch onto the header where it really lies in the scrolled content
                    touchShift = getTopInContent(currentSticky) - getScrollY() - stickyOffset;
                }
            }
        }
        if (redirectTouchesToSticky) {
            ev.offsetLocation(0, touchShift);
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (redirectTouchesToSticky) {
            ev.offsetLocation(0, -touchShift);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            redirectTouchesToSticky = false;
        }
        return handled;
    }
}
