/*
 * Lays out children to fill a rounded-corner box, clips drawing to that shape and strokes a black
 * border along it. calcOutline rebuilds the shared inset path, the border paint and the outline
 * provider from the current size. It runs in each constructor, while the size is still zero, and
 * again on every layout; draw() uses the path both as the clip and as the border.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

public class CardBoxView extends ViewGroup {

    private Typeface cardTitleTypeFace;

    private float cardTitleTextSize;

    private float cornerRadius;

    private Path outlinePath = new Path();
    private Paint blackPaint;

    public CardBoxView(Context context) {
        super(context);
        doInit();
    }

    public CardBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInit();
    }

    public CardBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        doInit();
    }

    private void calcOutline() {
        outlinePath.reset();

        Resources resources = getContext().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;
        float stroke = 2;
        // Integer division happens before the multiply: 480 dpi gives 3 * 2 = 6 px, 240 dpi gives
        // 2 px, and 120 dpi gives 0, which removes both the inset and the border.
        float dim = densityDpi / 160 * stroke;
        // Every corner gets cornerRadius for both its x and y radius, which is why the array has
        // eight entries.
        outlinePath.addRoundRect(dim, dim, getWidth()-dim, getHeight()-dim, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, Path.Direction.CW);

        blackPaint = new Paint();
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStrokeWidth(dim);
        blackPaint.setAntiAlias(true);

        // Uses the same inset rectangle, truncated to ints, so the view outline matches the drawn
        // border; the width and height are read when the outline is queried.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect((int)dim, (int)dim, (int)(getWidth()-dim), (int)(getHeight()-dim), cornerRadius);
            }
        });
    }

    private void doInit() {
        this.cardTitleTypeFace = Typeface.DEFAULT;
        this.cardTitleTextSize = 14.f;
        this.cornerRadius = 90.f;

        // Without clearing this flag, a ViewGroup with nothing of its own to draw can skip the
        // overridden draw() and only draw its children.
        setWillNotDraw(false);

        calcOutline();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rebuilds the path here because it depends on the view's width and height.
        calcOutline();
        // Each child fills the box, as the outline clips it to the rounded shape anyway.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The clip is restored before the border is drawn, so the stroke, centred on the path, is
        // not cut in half.
        canvas.save();
        canvas.clipPath(outlinePath);
        super.draw(canvas);

        canvas.restore();

        canvas.drawPath(outlinePath, blackPaint);
    }
}
