package com.garnotec.android.sdk.text;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A span that applies the given typeface to the text it covers.
 */
public class TypefaceSpan extends MetricAffectingSpan {
	private final Typeface typeface;

	public TypefaceSpan(Typeface typeface) {
		this.typeface = typeface;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	/**
	 * Measure and draw both set the typeface so the measured width matches the drawn glyphs.
	 */
	@Override
	public void updateMeasureState(TextPaint textPaint) {
		textPaint.setTypeface(typeface);
	}

	@Override
	public void updateDrawState(TextPaint textPaint) {
		textPaint.setTypeface(typeface);
	}
}
