/*
 * Switch whose background and thumb tints are set from color ids, either in XML through
 * ciBackgroundTint and ciThumbTint or in code through the setters. Attributes are read only when
 * an AttributeSet is given, so switches created in code start with the default tints.
 */
package com.garnotec.android.sdk.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.SwitchCompat;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.graphics.CustomColorSet;

public class CISwitch extends SwitchCompat {

  public CISwitch(Context context) {
    super(context);
    init(context, null);
  }

  public CISwitch(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public CISwitch(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  protected void init(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CISwitch);
      try {
        // Both attributes are optional, and a missing one yields null, which the setters take as a
        // request to clear that tint.
        setCiBackgroundTint(a.getString(R.styleable.CISwitch_ciBackgroundTint));
        setCiThumbTint(a.getString(R.styleable.CISwitch_ciThumbTint));
      } finally {
        a.recycle();
      }
    }
  }

  public void setCiBackgroundTint(String colorId) {
    if (!TextUtils.isEmpty(colorId)) {
      CIUtils.setCIBackGroundTint(this, colorId);
    } else {
      setBackgroundTintList(null);
    }
  }

  /**
   * Resolves the id through the cached CustomColorSet into one color for every state; a null or
   * empty id removes the thumb tint.
   */
  public void setCiThumbTint(String colorId) {
    if (!TextUtils.isEmpty(colorId)) {
      setThumbTintList(ColorStateList.valueOf(CustomColorSet.cached(getContext()).getColor(colorId)));
    } else {
      setThumbTintList(null);
    }
  }

  public void setThumbTint(@ColorInt int tintColor) {
    setThumbTintList(ColorStateList.valueOf(tintColor));
  }
}
