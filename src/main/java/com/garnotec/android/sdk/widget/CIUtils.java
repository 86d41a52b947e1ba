/*
 * Shared helpers that turn a color or dimension id into a background tint or a text size for the
 * CI widgets.
 */
package com.garnotec.android.sdk.widget;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.TextView;

import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.graphics.CustomDimensionSet;

final class CIUtils {
  static void setCIBackGroundTint(View view, String colorId) {
    // also set ripple color if it is a ripple drawable
    ColorStateList rippleColor = ColorStateList.valueOf(CustomColorSet.cached(view.getContext()).getColor(colorId));
    if (view.getBackground() instanceof RippleDrawable) {
      ((RippleDrawable) view.getBackground()).setColor(rippleColor);
    }
    // The same single-color list tints the background whether or not it is a ripple.
    view.setBackgroundTintList(rippleColor);
  }
  static void setCITextSize(TextView view, String dimen) {
      // Adds the optional android_font_add dimension to the looked-up size and applies the sum in
      // sp, so 14 plus 2 gives 16 sp.
      view.setTextSize(CustomDimensionSet.cached(view.getContext()).getDimension(dimen) + CustomDimensionSet.cached(view.getContext()).optDimension("android_font_add"));

  }
}
