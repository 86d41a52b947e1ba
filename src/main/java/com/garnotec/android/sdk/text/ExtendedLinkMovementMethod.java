package com.garnotec.android.sdk.text;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garnotec.android.sdk.util.CollectionsUtils;

/**
 * When used to back a TextView, this LinkMovementMethod adds clickable span capability.
 */
public class ExtendedLinkMovementMethod extends LinkMovementMethod {
	static public interface SpannableClickListener {
		/***
		 * The processing for clicks is the same as for buttons and arbitrary widgets:
		 * when the touch is released, if the touch point is still within a TextView which
		 * holds a span, the span is considered to have been clicked.
		 * @param span
		 * @param onClickView the TextView containing the span.
		 * @return the result returned from the touch event.
		 */
		public boolean onClick(ClickableSpan span, View onClickView);
	}

	private SpannableClickListener clickListener;

	public ExtendedLinkMovementMethod setClickListener(SpannableClickListener listener) {
		this.clickListener = listener;
		return this;
	}

	private ClickableSpan getTouchSpan(TextView widget, Spannable buffer, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Turns view coordinates into layout coordinates by removing padding and adding scroll.
		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();

		x += widget.getScrollX();
		y += widget.getScrollY();

		Layout layout = widget.getLayout();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);

		// Where several clickable spans cover the offset, only the first is used.
		return CollectionsUtils.first(buffer.getSpans(off, off, ClickableSpan.class));
	}

	private ClickableSpan downSpan = null;
	private ClickableSpan dropDownSpan() {
		ClickableSpan ret = downSpan;
		downSpan = null;
		return ret;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		// Without a listener the default link handling applies.
		if (clickListener == null) {
			return super.onTouchEvent(widget, buffer, event);
		}
		
		int action = event.getAction();
		
		if (action == MotionEvent.ACTION_DOWN) {
			downSpan = getTouchSpan(widget, buffer, event);
			// Down is always consumed, even off a span, so the view keeps getting the rest of the
			// gesture.
			return true;
		}
		
		if (action == MotionEvent.ACTION_UP) {
			// A click needs down and up on the same span; the pending span is cleared either way.
			if ((downSpan != null) && downSpan.equals(getTouchSpan(widget, buffer, event))) {
				return clickListener.onClick(dropDownSpan(), widget);
			}
			
			dropDownSpan();
			return true;
		}
		
		if (action == MotionEvent.ACTION_MOVE) {
			// Moves are consumed only while a press started on a span.
			return (downSpan == null) ? false : true;
		}
		
		// Any other action, such as cancel, drops the pending span.
		dropDownSpan();
		return true;
	}
}
