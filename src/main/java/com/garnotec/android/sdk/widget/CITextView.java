/*
 * Text view whose font, text color, size, background tint and text come from ids resolved through
 * the SDK's cached font, color, dimension and localization lookups, set from XML attributes in
 * init or later through the setters. Unlike the switch and the plain view, each setter here
 * ignores a null or empty id and keeps the current value. The view can also shrink its text to fit
 * a width and draw a solid border along its bottom edge.
 */
package com.garnotec.android.sdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.graphics.CustomFontSet;

public class CITextView extends AppCompatTextView {
	/**
	 * Stored even when null or empty; only a non-empty id replaces the text.
	 */
	protected String localizationId = "";
	/**
	 * Border thickness in canvas pixels; a color of 0 turns the border off whatever the height is.
	 */
	float bottomBorderHeight = 0;
	int bottomBorderColor = 0;

	public CITextView(Context context) {
		super(context);
		init(context, null);
	}

	public CITextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);}

	public CITextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CITextView);
			try {
				setCiFont(a.getString(R.styleable.CITextView_ciFont));
				setCiTextColor(a.getString(R.styleable.CITextView_ciTextColor));
				setCiTextSize(a.getString(R.styleable.CITextView_ciTextSize));
				setCiBackgroundTint(a.getString(R.styleable.CITextView_ciBackgroundTint));
				this.setLocalizationId(a.getString(R.styleable.CITextView_ciLocalizationId));
			} finally {
				a.recycle();
			}
		}
	}

	public void setCiFont(String fontName) {
		if (!TextUtils.isEmpty(fontName)) {
			setTypeface(CustomFontSet.cached(getContext()).getTypeface(fontName));
		}
	}

	public void setCiTextColor(String colorId) {
		if (!TextUtils.isEmpty(colorId)) {
			setTextColor(CustomColorSet.cached(getContext()).getColor(colorId));
		}
	}

	public void setCiTextSize(String dimen) {
		if (!TextUtils.isEmpty(dimen)) {
			CIUtils.setCITextSize(this, dimen);
		}
	}

	public void setCiBackgroundTint(String colorId) {
		if (!TextUtils.isEmpty(colorId)) {
			CIUtils.setCIBackGroundTint(this, colorId);
		}
	}

	/**
	 * Shrinks by 2 sp per step until the measured text fits in width pixels, or until the next step
	 * would bring the size to zero or below. getTextSize is in
	 * pixels, so it is divided by scaledDensity first: 42 px at density 3 is 14 sp, next 12 sp.
	 */
	public void fitTextToWidth(int width) {
		while (getPaint().measureText(getText().toString()) > width) {
			float nextSize = getTextSize() / getResources().getDisplayMetrics().scaledDensity - 2;
			if (nextSize <= 0) {
				break;
			}
			// setTextSize(float) takes sp, matching the sp value computed above, so the next pass
			// of the loop measures the smaller size.
			setTextSize(nextSize);
		}
	}

	public void setBottomBorder(int color, float height) {
		this.bottomBorderColor = color;
		this.bottomBorderHeight = height;
		invalidate();
	}

	public void setLocalizationId(String localizationId) {
		this.localizationId = localizationId;
		if (!TextUtils.isEmpty(localizationId)) {
			setText(ResourceUtils.getLocalizedString(localizationId));}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Fills a strip of bottomBorderHeight pixels along the bottom of the clip bounds, from x 0
		// to their right edge: height 4 with a clip bottom of 120 fills y 116 to 120.
		if (bottomBorderColor != 0) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(bottomBorderColor);
			canvas.drawRect(0, canvas.getClipBounds().bottom - bottomBorderHeight, canvas.getClipBounds().right, canvas.getClipBounds().bottom, paint);
		}
	}
}
