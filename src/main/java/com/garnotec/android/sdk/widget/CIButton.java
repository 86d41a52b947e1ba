/*
 * Button whose font, text colour, text size, background tint and text are chosen by string ids,
 * either from XML attributes or through the setters, and resolved through the shared font and
 * colour sets. Each setter falls back to a plain default when given an empty or null id. init
 * applies the attributes in a fixed order, with the localised text last.
 */
package com.garnotec.android.sdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.graphics.CustomFontSet;

public class CIButton extends AppCompatButton {
    protected String localizationId = "";


    public CIButton(Context context) {
        super(context);
        init(context, null);
    }


    public CIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    public CIButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    /**
     * A button built in code has no attrs, so no setter runs here and the AppCompat defaults stay.
     */
    protected void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.CIButton);

            try {
                // An attribute left out of the XML reads as null, so its setter applies the
                // default rather than the theme's value: default typeface, black text, 14 sp and
                // no background tint.
                setCiFont(typedAttrs.getString(R.styleable.CIButton_ciFont));
                setCiTextColor(typedAttrs.getString(R.styleable.CIButton_ciTextColor));
                setCiTextSize(typedAttrs.getString(R.styleable.CIButton_ciTextSize));
                setCiBackgroundTint(typedAttrs.getString(R.styleable.CIButton_ciBackgroundTint));
                setLocalizationId(typedAttrs.getString(R.styleable.CIButton_ciLocalizationId));
            }
            finally {
                // Recycled in finally so the TypedArray is released even if a font or colour
                // lookup throws.
                typedAttrs.recycle();
            }
        }

        // Touches that arrive while another window covers the button are discarded.
        setFilterTouchesWhenObscured(true);
    }

    public void setCiFont(String font) {
        if (!TextUtils.isEmpty(font)) {
            CustomFontSet ts = CustomFontSet.cached(getContext());
            setTypeface(ts.getTypeface(font));
        } else {
            setTypeface(Typeface.DEFAULT);
        }
    }

    public void setCiTextColor(String colorId) {
        if (!TextUtils.isEmpty(colorId)) {
            CustomColorSet cs = CustomColorSet.cached(getContext());
            setTextColor(cs.getColor(colorId));
        } else {
            setTextColor(Color.BLACK);
        }
    }

    public void setCiTextSize(String size) {
        if (!TextUtils.isEmpty(size)) {
            CIUtils.setCITextSize(this, size);
        } else {
            // The float overload takes scaled pixels, so 14 here means 14 sp.
            setTextSize(14f);
        }
    }

    public void setLocalizationId(String localizationId) {
        // The id is stored even when empty; the current text is then left as it is, not cleared.
        this.localizationId = localizationId;

        if (!TextUtils.isEmpty(localizationId)) {
            setText(ResourceUtils.getLocalizedString(localizationId));
        }
    }

    public void setCiBackgroundTint(String tintColorId) {
        if (!TextUtils.isEmpty(tintColorId)) {
            CIUtils.setCIBackGroundTint(this, tintColorId);
        } else {
                setBackgroundTintList(null);
        }
    }
}
