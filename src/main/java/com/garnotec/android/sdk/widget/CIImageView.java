/*
 * Image view that shows named glyphs from the shared glyph set, tints them by colour id or raw
 * colour, and can draw a round badge with optional text over its bottom right corner. The tint
 * field keeps the last colour id so that a newly set glyph gets the same tint. setBadge creates
 * the badge paints, and every draw reads them, recomputing sizes from the current view size.
 */
package com.garnotec.android.sdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.graphics.CustomGlyphSet;
import com.garnotec.android.sdk.graphics.GlyphDrawable;
import com.garnotec.android.sdk.math.Point;
import com.garnotec.android.sdk.math.Rectangle;

public class CIImageView extends AppCompatImageView {
    /**
     * Colour id last given to setCiGlyphTint; setGlyphTint sets it to null because it uses a raw
     * colour instead.
     */
    private String tint;
    private Paint badgePaint;
    private String badgeText;
    private Paint badgeTextPaint;


    public CIImageView(Context context) {
        super(context);
        initialize(context, null);
    }


    public CIImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(context, attributeSet);
    }


    public CIImageView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        initialize(context, attributeSet);
    }


    protected void initialize(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray typedAttrs = context.obtainStyledAttributes(attributeSet, R.styleable.CIImageView);

            try {
                // The glyph is set before the tint; while tint is still null, the glyph call
                // clears filters, and the next line then applies the XML colour.
                setCiGlyph(typedAttrs.getString(R.styleable.CIImageView_ciGlyph));
                setCiGlyphTint(typedAttrs.getString(R.styleable.CIImageView_ciTint));
                setCiBackgroundTint(typedAttrs.getString(R.styleable.CIImageView_ciBackgroundTint));
            }
            finally {
                typedAttrs.recycle();
            }
        }
    }


    public void setCiGlyph(String glyphName) {
        if (!TextUtils.isEmpty(glyphName)) {
            CustomGlyphSet gs = CustomGlyphSet.cached(getContext());
            GlyphDrawable gd = gs.getGlyphDrawable(glyphName);
            // An unknown glyph name keeps the previous drawable, but the stored tint is still
            // reapplied to it.
            if (gd != null) {
                setImageDrawable(gd);
            }

            setCiGlyphTint(tint);
        }
    }


    public void setCiGlyphTint(String colorId) {
        this.tint = colorId;

        // SRC_IN keeps the drawable's alpha and replaces its colour, so the glyph shape shows in
        // one solid colour.
        if (!TextUtils.isEmpty(colorId) && getDrawable() != null) {
            CustomColorSet cs = CustomColorSet.cached(getContext());
            getDrawable().setColorFilter(cs.getColor(colorId), PorterDuff.Mode.SRC_IN);
            invalidate();
        } else {
            // Clears both the colour filter and any image tint list so the glyph shows its own
            // colours.
            if (getDrawable() != null) {
                getDrawable().clearColorFilter();
            }
            setImageTintList(null);
        }
    }


    public void setGlyphTint(int color) {
        // With the id cleared, a later setCiGlyph resets the new glyph to its own colours rather
        // than this raw colour.
        this.tint = null;
        if (getDrawable() != null) {
            getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            invalidate();
        }
    }


    public void setCiBackgroundTint(String tintColorId) {
            if (!TextUtils.isEmpty(tintColorId)) {
                CIUtils.setCIBackGroundTint(this, tintColorId);
            } else {
                    setBackgroundTintList(null);
            }
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Drawn after super.draw so the badge sits on top of the image.
        if (badgePaint != null) {
            float dim = getBadgeDim();
            // For a 100 by 80 view, dim is 0.4 times 80, which is 32, so the oval is built from
            // point (68, 48) with width and height 32.
            RectF oval = new Rectangle(new Point(getWidth() - dim, getHeight() - dim), dim, dim).toRectF();
            // A full 360 degree sweep with a fill paint draws a solid disc.
            canvas.drawArc(oval, 0f, 360f, false, badgePaint);

            if (!TextUtils.isEmpty(badgeText) && badgeTextPaint != null) {
                // Text size follows the badge, 32 - 6 = 26 in the example above, and is reset on
                // every draw so it keeps up with size changes.
                badgeTextPaint.setTextSize(dim - 6f);
                float textLength = badgeTextPaint.measureText(badgeText);
                // x moves left by half the measured text width; ascent is negative, so subtracting
                // half of descent plus ascent lowers the baseline until the text is centred
                // vertically in the oval.
                canvas.drawText(badgeText, oval.centerX() - (0.5f * textLength), oval.centerY() - (0.5f * (badgeTextPaint.descent() + badgeTextPaint.ascent())), badgeTextPaint);
            }
        }
    }


    private float getBadgeDim() {
        float sz = getWidth() < getHeight() ? getWidth() : getHeight();
        return 0.4f * sz;
    }


    public void setBadge(int bgColor, int textColor) {
        // A bgColor of 0 (fully transparent) removes the badge; a textColor of 0 falls back to
        // black.
        if (bgColor == 0) {
            badgePaint = null;
            badgeTextPaint = null;
        } else {
            badgePaint = new Paint();
            badgePaint.setAntiAlias(true);
            badgePaint.setStyle(Paint.Style.FILL);
            badgePaint.setColor(bgColor);
            badgeTextPaint = new Paint();
            badgeTextPaint.setColor(textColor == 0 ? Color.BLACK : textColor);
            badgeTextPaint.setAntiAlias(true);
            badgeTextPaint.setAlpha(255);
            badgeTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // Before layout the size here comes from a zero width or height; draw sets the size
            // again from the laid-out view.
            badgeTextPaint.setTextSize(getBadgeDim() - 6f);
        }
        invalidate();
    }


    public void setBadgeText(String text) {
        badgeText = text;
        invalidate();
    }
}
