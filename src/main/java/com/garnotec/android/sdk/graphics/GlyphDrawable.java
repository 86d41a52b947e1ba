/*
 * Draws a single character in a given typeface, sized to the bounds height and centred in the
 * bounds. A bounds change sets the text size, squeezes the glyph horizontally when it is wider
 * than the bounds, and stores the baseline origin that draw uses. Color comes from the tint list's
 * default color, and alpha and color filter go to the same paint. toBitmap renders at the current
 * bounds size.
 */
package com.garnotec.android.sdk.graphics;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class GlyphDrawable extends Drawable {
    protected final char[] glyph;
    protected final Typeface typeface;

    /**
     * Text size used until the first bounds change.
     */
    protected final float BASE_TEXT_SIZE = 1;

    private final Paint paint;
    private final PointF drawLoc;

    public GlyphDrawable(Typeface typeface, char glyph) {
        super();

        this.typeface = typeface;
        this.glyph = new char[]{glyph};

        drawLoc = new PointF();
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setAlpha(255);

        paint.setTypeface(this.typeface);
        paint.setTextSize(BASE_TEXT_SIZE);
    }

    public GlyphDrawable(char glyph) {
        this(Typeface.DEFAULT, glyph);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        paint.setTextSize(bounds.height());
        // The scale is reset before measuring so a squeeze from earlier bounds does not affect the
        // new measurement.
        paint.setTextScaleX(1f);

        Rect textRect = new Rect();
        paint.getTextBounds(glyph, 0, 1, textRect);
        if (textRect.width() > bounds.width()) {
            // Example: bounds 40 wide with a glyph measuring 50 gives scaleX 0.8.
            float scaleX = (float) bounds.width() / textRect.width();
            paint.setTextScaleX(scaleX);
        }
        drawLoc.x = bounds.left + (bounds.width() * 0.5f - textRect.width() * paint.getTextScaleX() * 0.5f);
        // ascent is negative, so this places the baseline to centre the glyph's ascent-to-descent
        // span vertically.
        drawLoc.y = bounds.top + (bounds.height() * 0.5f - (paint.descent() + paint.ascent()) * 0.5f);
    }

    @Override
    public void draw(Canvas canvas) {
        // Uses the position from the last bounds change; before any bounds change it draws at 0,0
        // with size 1.
        canvas.drawText(glyph, 0, 1, drawLoc.x, drawLoc.y, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public Bitmap toBitmap() {
        Bitmap bitmap = null;
        // Empty bounds return null instead of a bitmap.
        if (getBounds().width() > 0 && getBounds().height() > 0) {
            bitmap = Bitmap.createBitmap(getBounds().width(), getBounds().height(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public ColorFilter getColorFilter() {
        return paint.getColorFilter();
    }

    @Override
    public void setTintList(ColorStateList tint) {
        // Only the default color is used, and state colors are ignored; a null tint falls back to
        // black.
        int color = tint != null ? tint.getDefaultColor() : Color.BLACK;
        paint.setColor(color);
    }

    @Override
    public boolean isStateful() {
        return false;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
