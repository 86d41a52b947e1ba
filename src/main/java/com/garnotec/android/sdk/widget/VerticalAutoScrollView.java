/*
 * A ScrollView that moves its content down and up by itself while auto scroll is on and its first
 * child is taller than the view, and it does not intercept touches. A TimeAnimator calls whichever
 * listener is installed on each frame. The forward listener moves down until it reaches the end,
 * then after 500 ms installs the backward listener, which does the same upward. Each layout pass
 * checks these conditions again, and stopping cancels the animator, drops any pending swaps and
 * jumps back to the top.
 */
package com.garnotec.android.sdk.widget;

import android.animation.TimeAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;

public class VerticalAutoScrollView extends ScrollView {

    /**
     * Pixels moved on each animation frame; deltaTime is ignored, so the speed follows the frame
     * rate.
     */
    private static final int SCROLL_STEP = 2;

    private boolean autoScroll = false;
    private final Handler delayHandler = new Handler();
    private final TimeAnimator scrollAnimator = new TimeAnimator();
    private final TimeAnimator.TimeListener forwardListener = new TimeAnimator.TimeListener() {
        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
            if (canScrollVertically(SCROLL_STEP)) {
                scrollBy(0, SCROLL_STEP);
            } else {
                // At the bottom edge nothing scrolls; the swap to the backward listener runs 500
                // ms later, which gives a pause before the content reverses.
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
            if (canScrollVertically(-SCROLL_STEP)) {
                scrollBy(0, -SCROLL_STEP);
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

    public VerticalAutoScrollView(Context context) {
        super(context);
        init();
    }

    public VerticalAutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalAutoScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        scrollAnimator.setInterpolator(new LinearInterpolator());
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

    /**
     * Runs on every layout as well, so a child that grows taller than the view starts scrolling
     * from the forward direction, and one that shrinks stops it and resets the view to the top.
     */
    private void updateAutoScroll() {
        final View scrollingChild = getChildAt(0);
        if (autoScroll && scrollingChild != null && scrollingChild.getHeight() > getHeight()) {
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

    /**
     * Always returns false, so children keep getting touch gestures and the scroll view never
     * takes them over.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    private void cancelScroll() {
        scrollAnimator.cancel();
        // Passing null removes every pending callback and message on this handler, which includes
        // any queued direction swaps.
        delayHandler.removeCallbacksAndMessages(null);
        scrollTo(0, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animator and pending swaps once the view leaves the window.
        cancelScroll();
    }

}
