/*
 * Horizontal scroller that pans its content back and forth without user input when auto scroll is
 * on and its child is wider than itself. A TimeAnimator calls the forward or backward listener on
 * each frame, and when the scroll reaches an end, that listener posts a switch to the other
 * direction 500 ms later through delayHandler. setAutoScroll and every layout pass check the
 * widths again, and cancelScroll stops everything and returns to the start.
 */
package com.garnotec.android.sdk.widget;

import android.animation.TimeAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;

public class HorizontalAutoScrollView extends HorizontalScrollView {
	/**
	 * Pixels moved per frame; deltaTime is not used, so the speed follows the frame rate.
	 */
	private static final int SCROLL_STEP = 2;
	private boolean autoScroll = false;
	private final Handler delayHandler = new Handler();
	private final TimeAnimator scrollAnimator = new TimeAnimator();
	private final TimeAnimator.TimeListener forwardListener = new TimeAnimator.TimeListener() {
		@Override
		public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
			if (canScrollHorizontally(SCROLL_STEP)) {
				scrollBy(SCROLL_STEP, 0);
			} else {
				// Wait a moment before going back / starting over
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollAnimator.setTimeListener(backwardListener);
					}
				}, 500);
			}
		}
	};
	private final TimeAnimator.TimeListener backwardListener = new TimeAnimator.TimeListener() {
		@Override
		public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
			if (canScrollHorizontally(-SCROLL_STEP)) {
				scrollBy(-SCROLL_STEP, 0);
			} else {
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollAnimator.setTimeListener(forwardListener);
					}
				}, 500);
			}
		}
	};

	public HorizontalAutoScrollView(Context context) {
		super(context);
		init();
	}

	public HorizontalAutoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HorizontalAutoScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Prepare the TimeAnimator
		scrollAnimator.setInterpolator(new LinearInterpolator());
		// Disable default scrollbars
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
	}

	public boolean isAutoScroll() {
		return autoScroll;
	}

	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
		updateAutoScroll();
	}

	private void updateAutoScroll() {
		View child = getChildAt(0);
		// A 900 px child in a 360 px view scrolls, while a 300 px child stops the scroll and
		// resets it to 0; each check starts again in the forward direction.
		if (autoScroll && child != null && child.getWidth() > getWidth()) {
			scrollAnimator.setTimeListener(forwardListener);
			scrollAnimator.start();
		} else {
			cancelScroll();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateAutoScroll();
	}

	private void cancelScroll() {
		scrollAnimator.cancel();
		// Drops pending direction switches so that a delayed switch cannot fire after the scroll
		// has stopped.
		delayHandler.removeCallbacksAndMessages(null);
		scrollTo(0, 0);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		cancelScroll();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepts, so touches reach the children first instead of starting a drag of this
		// view.
		return false;
	}
}
