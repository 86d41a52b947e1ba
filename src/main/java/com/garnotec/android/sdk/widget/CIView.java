/*
 * Plain view whose background tint is set from a color id, either in XML through ciBackgroundTint
 * or in code through setCiBackgroundTint.
 */
package com.garnotec.android.sdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garnotec.android.sdk.R;

public class CIView extends View {
  public CIView(Context context) {
    super(context);
    init(context, null);
  }

  public CIView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public CIView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  protected void init(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CIView);
      try {
        setCiBackgroundTint(a.getString(R.styleable.CIView_ciBackgroundTint));
      } finally {
        a.recycle();
      }
      // Only views inflated with attributes filter touches, dropping them while another window
      // covers the view; views built in code keep the default.
      setFilterTouchesWhenObscured(true);
    }
  }

  public void setCiBackgroundTint(String colorId) {
    if (!TextUtils.isEmpty(colorId)) {
      CIUtils.setCIBackGroundTint(this, colorId);
    } else {
      setBackgroundTintList(null);
    }
  }
}
