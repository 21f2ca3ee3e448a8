package com.pelsavik.android.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A GridView that, when its parent measures it without a height limit (a ScrollView, or a
 * wrap_content pager), takes the height of all its rows instead of one row, so that it can sit
 * inside another scrolling view. With a fixed or limited height it behaves as usual.
 */
public class GridView extends android.widget.GridView {

    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // GridView measures only its first row for an UNSPECIFIED height, but adds up every
            // row for AT_MOST; the limit here is the largest size a MeasureSpec can carry.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
