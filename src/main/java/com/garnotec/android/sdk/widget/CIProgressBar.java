/*
 * Progress bar whose indeterminate and progress drawables can both be tinted with one colour from
 * the shared colour set, given by id in XML or through setCiTint.
 */
package com.garnotec.android.sdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.graphics.CustomColorSet;

public class CIProgressBar extends ProgressBar {
    public CIProgressBar(Context context) {
        super(context);
        init(context, null);
    }


    public CIProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    public CIProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    protected void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.CIProgressBar);

            try {
                setCiTint(typedAttrs.getString(R.styleable.CIProgressBar_ciTint));
            }
            finally {
                typedAttrs.recycle();
            }
        }
    }


    /**
     * Unlike the other CI setters, an empty or null id does nothing here, so any existing colour
     * filters stay in place.
     */
    public void setCiTint(String colorId) {
        if (!TextUtils.isEmpty(colorId)) {
            CustomColorSet cs = CustomColorSet.cached(getContext());
            // The colour is resolved once and used for both drawables, so the spinner and the bar
            // match.
            int color = cs.getColor(colorId);

            Drawable indicatorDrawable = getIndeterminateDrawable();
            // Either drawable can be null, so each is checked on its own; SRC_IN recolours the
            // drawable while keeping its alpha.
            if (indicatorDrawable != null) {
                indicatorDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            Drawable progDrawable = getProgressDrawable();
            if (progDrawable != null) {
                progDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
