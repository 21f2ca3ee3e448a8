/*
 * An ImageView that tints its drawable with the filter_color attribute. When the view's drawable
 * state changes and when it draws, it applies the color for the current state, or a single color
 * if no state list was loaded.
 */
package com.pelsavik.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelsavik.android.R;

public class ColorizableImageView extends ImageView {

    private ColorStateList og_colorStateList;
    private int og_filterColor = 0;

    public ColorizableImageView(Context context) {
        super(context);
    }

    /**
     * Only this constructor reads filter_color. The other two constructors leave the list null and
     * the color 0, so no filter is applied.
     */
    public ColorizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ColorizableImageView, 0, 0);

        try {
            og_filterColor = a.getColor(R.styleable.ColorizableImageView_filter_color, 0x000000);
            og_colorStateList = a.getColorStateList(R.styleable.ColorizableImageView_filter_color);
        } finally {
            a.recycle();
        }
    }

    public ColorizableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateFilterColor() {
        // The state list takes priority. The plain color is used only when it is positive as a
        // signed int, so a color with alpha 0x80 or above, such as 0xFFFF0000, is skipped.
        if (og_colorStateList != null)
            setColorFilter(og_colorStateList.getColorForState(getDrawableState(), 0x000000));
        else if (og_filterColor > 0)
            setColorFilter(og_filterColor);
    }

    /**
     * Reapplies the tint whenever the drawable state changes, for example on press or focus.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateFilterColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateFilterColor();
    }

}
