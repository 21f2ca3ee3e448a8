/*
 * Draws each frame into an offscreen bitmap using the normal ImageView drawing, then paints that
 * bitmap onto the real canvas through a shader, so only a circle of it appears. The bitmap, its
 * canvas and the shader are kept between frames until the view size changes, and they are dropped
 * on detach.
 */
package com.pelsavik.optimum.android.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView whose image is shown inside a circle: the image is drawn as the ImageView
 * would draw it (scale type, padding), then only the largest circle centred in the padded area is
 * painted.
 */
public class CircularNetworkImageView extends NetworkImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap buffer;
    private Canvas bufferCanvas;

    public CircularNetworkImageView(Context context) {
        super(context);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (getDrawable() == null || width <= 0 || height <= 0) {
            return;
        }
        // The shader samples this same bitmap, so each later draw into bufferCanvas shows through
        // it without a new shader.
        if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
            paint.setShader(new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        // Clearing the bitmap keeps areas the image does not cover transparent, instead of showing
        // the previous frame.
        buffer.eraseColor(Color.TRANSPARENT);
        super.onDraw(bufferCanvas);

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int innerWidth = width - left - getPaddingRight();
        int innerHeight = height - top - getPaddingBottom();
        // For a 100x80 view with padding 10 on each side, the inner area is 80x60, so radius is 30
        // and the centre is (50, 40).
        float radius = Math.min(innerWidth, innerHeight) / 2f;
        if (radius <= 0) {
            return;
        }
        // The shader maps the bitmap one to one onto view coordinates, so the circle shows exactly
        // the pixels drawn at those places.
        canvas.drawCircle(left + innerWidth / 2f, top + innerHeight / 2f, radius, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        buffer = null;
        bufferCanvas = null;
        paint.setShader(null);
    }
}
