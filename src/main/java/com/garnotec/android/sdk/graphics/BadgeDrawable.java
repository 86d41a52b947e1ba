/*
 * Draws a pill-shaped badge whose text is cut out of a filled rounded rectangle. A bounds change
 * sizes the text from the bounds height, sets the right edge to fit the text, and allocates an
 * offscreen bitmap of the new size. It also works out the text origin. draw paints the background
 * and text into that bitmap and copies it onto the target canvas. setText sets new bounds, and
 * onBoundsChange then lays the badge out again.
 */
package com.garnotec.android.sdk.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class BadgeDrawable extends Drawable {
    private final Paint textPaint;
    private final Paint backPaint;

    /**
     * Text baseline origin in the drawable's own coordinates, recomputed on each bounds change.
     */
    private final PointF drawLoc;

    /**
     * Offscreen canvas and bitmap exist only after the first bounds change, so draw needs
     * setBounds to have been called first.
     */
    private Canvas drawCanvas;
    private Bitmap drawBitmap;

    public BadgeDrawable(Typeface typeface, String text) {
        super();

        this.text = text;

        drawLoc = new PointF();

        textPaint = new Paint();
        textPaint.setAlpha(0);
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(typeface);
        // With XOR, text pixels drawn over the opaque background become transparent, which is why
        // both are painted into a separate bitmap rather than straight onto the target canvas.
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        textPaint.setAntiAlias(true);

        backPaint = new Paint();
        backPaint.setAlpha(1);
        backPaint.setColor(Color.WHITE);
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setAntiAlias(true);
    }

    public BadgeDrawable(Typeface typeface) {
        this(typeface, "");
    }

    private String text;

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (drawBitmap != null)
            drawBitmap.recycle();

        // Text is 12 px shorter than the bounds height, so bounds 40 px tall give 28 px text.
        textPaint.setTextSize(bounds.height() - 12);
        // The rect passed here is the drawable's own bounds, so changing its right edge changes
        // what getBounds returns afterwards. Example with height 40: text 20 px wide gives width
        // 40, a circle; text 60 px wide gives width 68.
        bounds.right = (int) (bounds.left + textPaint.measureText(text));
        if (bounds.width() < bounds.height())
            bounds.right = bounds.left + bounds.height();
        else bounds.right = bounds.right + 8;

        // Bounds need a positive width and height or createBitmap throws; the previous bitmap was
        // recycled above.
        drawBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawBitmap);

        drawLoc.x = bounds.centerX() - textPaint.measureText(text) / 2;
        // ascent is negative, so subtracting half of descent+ascent moves the baseline down until
        // the glyphs' vertical middle sits on the bounds centre.
        drawLoc.y = bounds.top + (bounds.height() * 0.5f - (textPaint.descent() + textPaint.ascent()) * 0.5f);

        super.onBoundsChange(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        // The bitmap is reused between draws, so it is cleared first; with empty or null text only
        // this transparent bitmap is drawn.
        drawBitmap.eraseColor(Color.TRANSPARENT);

        if (!TextUtils.isEmpty(text)) {
            drawCanvas.drawRoundRect(0, 0, getBounds().width(), getBounds().height(), getBounds().height() * 0.5f, getBounds().height() * 0.5f, backPaint);
            // drawLoc is in bounds coordinates, while the bitmap starts at 0,0, so left and top
            // are subtracted.
            drawCanvas.drawText(text, drawLoc.x - getBounds().left, drawLoc.y - getBounds().top, textPaint);
        }

        canvas.drawBitmap(drawBitmap, getBounds().left, getBounds().top, null);
    }

    @Override
    public void setAlpha(int alpha) {
        //NO OP
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the background paint takes the filter; the text keeps its XOR paint.
        backPaint.setColorFilter(colorFilter);
    }

    @Override
    public void setTint(int tintColor) {
        setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        setBounds(getBounds());
    }

    public void setText(String text) {
        this.text = text;
        // The new right edge is the raw text width; when it differs from the current bounds,
        // onBoundsChange runs again and re-adds padding or squares the badge.
        setBounds(getBounds().left, getBounds().top, (int) (getBounds().left + textPaint.measureText(text)), getBounds().bottom);
    }

    @Override
    public int getOpacity() {
        // Corners and cut-out text are transparent, hence translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
