/*
 * Linear layout whose background tint can be set by colour id, from an XML attribute or through
 * the setter; an empty id removes the tint.
 */
package com.garnotec.android.sdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garnotec.android.sdk.R;

public class CILinearLayout extends LinearLayout {

    public CILinearLayout(Context context) {
        super(context);
        init(context, null);
    }


    public CILinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    public CILinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    /**
     * Runs only for inflated instances; a missing attribute reads as null and clears the tint.
     */
    protected void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.CILinearLayout);

            try {
                setCiBackgroundTint(typedAttrs.getString(R.styleable.CILinearLayout_ciBackgroundTint));
            }
            finally {
                // Recycled in finally so the array is released even if the tint lookup throws.
                typedAttrs.recycle();
            }
        }
    }


    public void setCiBackgroundTint(String tintColorId) {
            if (!TextUtils.isEmpty(tintColorId)) {
                // A non-empty id is resolved and applied by CIUtils.setCIBackGroundTint.
                CIUtils.setCIBackGroundTint(this, tintColorId);
            } else {
                    setBackgroundTintList(null);
            }
    }
}
