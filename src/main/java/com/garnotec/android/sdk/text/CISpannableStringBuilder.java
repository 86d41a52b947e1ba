/*
 * Builds a styled Spannable from named styles: putStyle registers a style, setStyle selects it,
 * and append adds text covered by that style's color, typeface and dimension spans. replace swaps
 * the first occurrence of a placeholder for new text in the current style and can attach a click
 * span that reports the placeholder. Without a selected style, append adds unstyled text and
 * replace changes nothing; both log a warning.
 */
package com.garnotec.android.sdk.text;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.UpdateAppearance;

import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.graphics.CustomDimensionSet;
import com.garnotec.android.sdk.graphics.CustomFontSet;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.util.SafeValue;

import java.util.HashMap;

public class CISpannableStringBuilder {
	private final Context context;
	private final SpannableStringBuilder builder;
	private final HashMap<String, SpanDescriptor> styleMap;

	/**
	 * Stays null until setStyle finds a registered style; an unknown name leaves the previous
	 * style in place.
	 */
	private SpanDescriptor currentStyle = null;

	public CISpannableStringBuilder(Context context) {
		this.context = context;
		builder = new SpannableStringBuilder();
		styleMap = new HashMap<String, SpanDescriptor>();
	}

	public CISpannableStringBuilder putStyle(String style, String ciFontName, String ciDimensionName, String ciFontColorName) {
		styleMap.put(style, new SpanDescriptor(context, ciFontName, ciDimensionName, ciFontColorName));
		return this;
	}

	public CISpannableStringBuilder setStyle(String style) {
		SpanDescriptor descriptor = styleMap.get(style);
		if (descriptor != null) {
			this.currentStyle = descriptor;
		} else {
			ServiceLog.w("CISpannableStringBuilder", style+" not defined, putStyle forgotten?");
		}
		return this;
	}

	public CISpannableStringBuilder append(String text) {
		int start = builder.length();
		// The span range runs from the old end of the text over the appended text, e.g. existing
		// length 5 plus "abc" gives spans over 5 to 8.
		int end = SafeValue.ofString(text).length() + start;
		builder.append(text);

		if (currentStyle == null) {
			ServiceLog.w("CISpannableStringBuilder", "current style not defined, putStyle forgotten?");
		} else {
			for (UpdateAppearance span: currentStyle.createSpans()) {
				// Inclusive edges let these spans grow over text later inserted at either
				// boundary.
				builder.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		return this;
	}

	public CISpannableStringBuilder replace(String placeholder, String text, ClickableMarkupSpan.OnSpanClickListener listener) {
		if (currentStyle == null) {
			ServiceLog.w("CISpannableStringBuilder", "current style not defined, setStyle forgotten?");
		} else {
			String wholeString = builder.toString();
			// Only the first match is used, e.g. "Hi {n}" with "{n}" gives start 3 and end 6.
			int start = wholeString.indexOf(placeholder);
			if (0 <= start) {  // placeholder found.
				int end = start + placeholder.length();
				// Every span overlapping the placeholder is removed whole, so text beyond the
				// placeholder that shared such a span loses it too.
				Object[] spansToRemove = builder.getSpans(start, end, Object.class);
				if (!CollectionsUtils.isEmpty(spansToRemove)) {
					for (Object span: spansToRemove) {
						builder.removeSpan(span);
					}
				}

				builder.replace(start, end, text);
				for (UpdateAppearance span: currentStyle.createSpans()) {
					builder.setSpan(span, start, text.length()+start, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}

				if (listener != null) {
					// Exclusive edges keep the click area from spreading onto inserted neighbours;
					// the listener receives the placeholder, not the new text.
					builder.setSpan(new ClickableMarkupSpan(placeholder, listener), start, text.length()+start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return this;
	}

	public CISpannableStringBuilder replace(String placeholder, String text) {
		return replace(placeholder, text, null);
	}

	public Spannable build() {
		// The live builder is returned, so later calls on this object still change it.
		return builder;
	}

	/**
	 * Keeps only resource names; they are resolved into spans each time createSpans runs.
	 */
	static private final class SpanDescriptor {
		final String ciFontName;
		final String ciDimensionName;
		final String ciFontColorName;
		final Context context;

		SpanDescriptor(Context context, String ciFontName, String ciDimensionName, String ciFontColorName) {
			this.ciFontName = ciFontName;
			this.ciDimensionName = ciDimensionName;
			this.ciFontColorName = ciFontColorName;
			this.context = context;
		}

		/**
		 * Fresh span objects are needed per range, because setting one span instance again moves
		 * it rather than copying it.
		 */
		UpdateAppearance[] createSpans() {
			return new UpdateAppearance[] {
				CustomColorSet.cached(context).getForegroundColorSpan(ciFontColorName),
				CustomFontSet.cached(context).getTypefaceSpan(ciFontName),
				CustomDimensionSet.cached(context).getDimensionSpan(ciDimensionName, CustomDimensionSet.cached(context).optDimension("android_font_add"))
			};
		}
	}
}
