package com.garnotec.android.sdk.text;

import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableMarkupSpan extends ClickableSpan {
	final String name;
	final OnSpanClickListener clickListener;

	public ClickableMarkupSpan(String name, OnSpanClickListener clickListener) {
		this.name = name;
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(View widget) {
		// With a null listener the span is clickable but does nothing.
		if (this.clickListener != null) {
			clickListener.onClick(name);
		}
	}

	static public interface OnSpanClickListener {
		/***
		 * Called when the span is clicked.
		 * @param name the name the span was created with.
		 */
		public void onClick(String name);
	}
}
