// Stand-in for com.github.pengrad.mapscaleview.MapScaleView (the MapScaleView library), which can't be had
// here. Own code, only the members the code calls.
package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws a metric scale bar for a Web Mercator map: the longest bar of 1, 2 or 5 times a power of ten metres
 * that fits the view's width, its length written above it.
 */
public class MapScaleView extends View {
    /** Earth's circumference at the equator, in metres. */
    private static final double EQUATOR_METERS = 40075016.686;
    /** Width of the map's world at zoom 0, in density-independent pixels. */
    private static final double TILE_SIZE = 256.0;
    private static final int DEFAULT_WIDTH_DP = 100;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float barLength;
    private String text = "";

    public MapScaleView(Context context) {
        this(context, null);
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        setColor(Color.BLACK);
    }

    /**
     * Only metres and kilometres are shown. This stand-in knows no other units.
     */
    public void metersOnly() {
    }

    public void setColor(int color) {
        linePaint.setColor(color);
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets the scale for a map at this zoom, around this latitude (degrees).
     */
    public void update(float zoom, double latitude) {
        double metersPerPixel = EQUATOR_METERS * Math.cos(Math.toRadians(latitude))
                / (TILE_SIZE * Math.pow(2, zoom) * getResources().getDisplayMetrics().density);
        int maxWidth = (getWidth() > 0 ? getWidth() : (int) dp(DEFAULT_WIDTH_DP)) - getPaddingLeft() - getPaddingRight();
        double maxMeters = maxWidth * metersPerPixel;
        double meters = Math.pow(10, Math.floor(Math.log10(maxMeters)));
        if (5 * meters <= maxMeters) {
            meters *= 5;
        } else if (2 * meters <= maxMeters) {
            meters *= 2;
        }
        barLength = (float) (meters / metersPerPixel);
        text = meters >= 1000 ? Math.round(meters / 1000) + " km" : Math.round(meters) + " m";
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(textPaint.getFontSpacing() + dp(6)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize((int) dp(DEFAULT_WIDTH_DP), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float lineY = getPaddingTop() + textPaint.getFontSpacing() + dp(4);
        canvas.drawText(text, left, getPaddingTop() - textPaint.ascent(), textPaint);
        canvas.drawLine(left, lineY, left + barLength, lineY, linePaint);
        // end ticks
        canvas.drawLine(left, lineY - dp(4), left, lineY, linePaint);
        canvas.drawLine(left + barLength, lineY - dp(4), left + barLength, lineY, linePaint);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
