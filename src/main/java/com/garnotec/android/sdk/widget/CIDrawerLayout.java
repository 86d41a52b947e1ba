/*
 * Drawer layout whose background tint can be set from a colour id, given either as an XML
 * attribute or through the setter.
 */
package com.garnotec.android.sdk.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.graphics.CustomColorSet;

public class CIDrawerLayout extends DrawerLayout {

    public CIDrawerLayout(Context context) {
        super(context);
        init(context, null);
    }


    public CIDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    public CIDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    /**
     * The tint is only read for inflated instances; a missing attribute reads as null and clears
     * the tint.
     */
    protected void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.CIDrawerLayout);

            try {
                setCiBackgroundTint(typedAttrs.getString(R.styleable.CIDrawerLayout_ciBackgroundTint));
            }
            finally {
                typedAttrs.recycle();
            }
        }
    }


    public void setCiBackgroundTint(String tintColorId) {
        if (!TextUtils.isEmpty(tintColorId)) {
            CustomColorSet cs = CustomColorSet.cached(getContext());
            // ColorStateList.valueOf gives the same colour for every state, resolved here directly
            // from the cached colour set.
            setBackgroundTintList(ColorStateList.valueOf(cs.getColor(tintColorId)));
        } else {
                // Null removes any background tint, so the background drawable shows its own
                // colours.
                setBackgroundTintList(null);
        }
    }
}
