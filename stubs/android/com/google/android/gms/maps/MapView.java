// Part of the Google Maps stand-in (see GoogleMap): the plain view a SupportMapFragment shows. It
// draws a flat background, the markers as dots and the open info window, and turns taps into
// GoogleMap.onTap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;

/**
 * Unlike the Maps API's public MapView, a FrameLayout whose host must forward lifecycle calls to
 * it, this is a package-private plain View with no lifecycle methods, and it draws dots instead of
 * tiles.
 */
final class MapView extends View {

    private static final int BACKGROUND_COLOR = Color.rgb(0xE5, 0xE3, 0xDF);
    private static final int MARKER_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);
    private static final float MARKER_RADIUS_DP = 8f;
    private static final float TEXT_SIZE_DP = 14f;

    private final GoogleMap map;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX;
    private float downY;

    MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setBackgroundColor(BACKGROUND_COLOR);
        markerPaint.setColor(MARKER_COLOR);
        windowPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(TEXT_SIZE_DP * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.onLaidOut(getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = map.getDensity();
        for (Marker marker : map.getMarkers()) {
            PointF point = map.toScreen(marker.getPosition());
            canvas.drawCircle(point.x, point.y, MARKER_RADIUS_DP * density, markerPaint);
        }
        Marker shown = map.getInfoWindowMarker();
        if (shown != null) {
            RectF window = map.infoWindowBounds(shown);
            canvas.drawRect(window, windowPaint);
            float lineHeight = textPaint.getTextSize() * 1.2f;
            float x = window.left + 8 * density;
            canvas.drawText(shown.getTitle(), x, window.top + lineHeight, textPaint);
            if (shown.getSnippet() != null) {
                canvas.drawText(shown.getSnippet(), x, window.top + 2 * lineHeight, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // A drag past the touch slop is swallowed without moving the camera, while the
                // Maps API map pans and zooms under gestures.
                if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    performClick();
                    map.onTap(event.getX(), event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
