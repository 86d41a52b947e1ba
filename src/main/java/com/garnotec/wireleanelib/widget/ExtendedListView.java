/*
 * ListView that reports every intercepted touch event to an optional listener and can keep touches
 * from reaching its rows. It also maps an adapter position to the row view currently on screen.
 */
package com.garnotec.wireleanelib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class ExtendedListView extends ListView {
	public interface UserTouchListener {
		public void onUserTouchEvent(MotionEvent event);
	}

	protected boolean				isUserTouchEnabled	= true;

	protected UserTouchListener		userTouchListener;

	public ExtendedListView(Context context) {
		super(context);
	}

	public ExtendedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ExtendedListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public ExtendedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isUserTouchEnabled() {
		return isUserTouchEnabled;
	}

	public void setUserTouchListener(UserTouchListener listener) {
		this.userTouchListener = listener;
	}

	public void setUserTouchEnabled(boolean enable) {
		this.isUserTouchEnabled = enable;
	}


	public View getListItemViewAtPosition(int position) {
		// Children exist only for visible rows, so the position is shifted by the first visible
		// one: with first visible 5, position 7 gives child 2.
		int wantedChild = position - this.getFirstVisiblePosition();

		// Positions that are off screen return null.
		if (wantedChild < 0 || wantedChild >= this.getChildCount())
			return null;

		return this.getChildAt(wantedChild);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The listener sees each event before the intercept decision, whether or not touch is
		// enabled.
		if (userTouchListener != null) userTouchListener.onUserTouchEvent(ev);
		// When touch is disabled, returning true takes the gesture away from the row views; when
		// enabled, ListView's normal intercept logic decides.
		return !isUserTouchEnabled || super.onInterceptTouchEvent(ev);
	}

}
