/*
 * Edit text styled by string ids like the other CI widgets, adding a hint colour and a localised
 * hint, and keeping its own set of text watchers. Watchers go through that set, so the same
 * watcher is attached once and all of them can be detached in one call.
 */
package com.garnotec.android.sdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.graphics.CustomFontSet;

import java.util.HashSet;

public class CIEditText extends AppCompatEditText {
    protected String hintLocalizationId = "";
    /**
     * Mirrors the watchers added through this class; matching uses equals and hashCode, so a
     * watcher equal to one already present counts as a duplicate.
     */
    protected final HashSet<TextWatcher> proxyWatchers = new HashSet<>();


    public CIEditText(Context context) {
        super(context);
        init(context, null);
    }


    public CIEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    public CIEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    /**
     * Attributes are applied font first and hint text last; any that are absent reset to the
     * setters' defaults instead of keeping the theme's values.
     */
    protected void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.CIEditText);

            try {
                setCiFont(typedAttrs.getString(R.styleable.CIEditText_ciFont));
                setCiTextColor(typedAttrs.getString(R.styleable.CIEditText_ciTextColor));
                setCiTextSize(typedAttrs.getString(R.styleable.CIEditText_ciTextSize));
                setCiBackgroundTint(typedAttrs.getString(R.styleable.CIEditText_ciBackgroundTint));
                setCiTextColorHint(typedAttrs.getString(R.styleable.CIEditText_ciTextColorHint));
                setHintLocalizationId(typedAttrs.getString(R.styleable.CIEditText_ciHintLocalizationId));
            }
            finally {
                typedAttrs.recycle();
            }
        }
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


    public void setCiTextColorHint(String colorId) {
        if (!TextUtils.isEmpty(colorId)) {
            CustomColorSet cs = CustomColorSet.cached(getContext());
            setHintTextColor(cs.getColor(colorId));
        } else {
            // An empty id makes hints black, the same as the default text colour.
            setHintTextColor(Color.BLACK);
        }
    }


    public void setCiTextSize(String size) {
        if (!TextUtils.isEmpty(size)) {
            CIUtils.setCITextSize(this, size);
        } else {
            // 14 is in scaled pixels.
            setTextSize(14f);
        }
    }


    public void setCiBackgroundTint(String tintColorId) {
        if (!TextUtils.isEmpty(tintColorId)) {
                CIUtils.setCIBackGroundTint(this, tintColorId);
        } else {
                setBackgroundTintList(null);
        }
    }


    public void setHintLocalizationId(String localizationId) {
        // Stored even when empty; an empty id leaves the current hint in place.
        this.hintLocalizationId = localizationId;

        if (!TextUtils.isEmpty(hintLocalizationId)) {
            setHint(ResourceUtils.getLocalizedString(hintLocalizationId));
        }
    }


    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // Adding a watcher that is already present does nothing, so it fires once per change.
        if (!proxyWatchers.contains(watcher)) {
            proxyWatchers.add(watcher);
            super.addTextChangedListener(watcher);
        }
    }


    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        // Removing a watcher that is not in the set does nothing.
        if (proxyWatchers.contains(watcher)) {
            proxyWatchers.remove(watcher);
            super.removeTextChangedListener(watcher);
        }
    }


    public void removeAllTextChangedListeners() {
        for(TextWatcher watcher : proxyWatchers) {
            // Calls the super method directly, because the overridden remove would change
            // proxyWatchers during this loop and throw ConcurrentModificationException.
            super.removeTextChangedListener(watcher);
        }

        // Cleared after the loop so the same watchers can be added again later.
        proxyWatchers.clear();
    }
}
