/*
 * Draws ten horizontal dashed lines whose dashes keep moving. On attach, a LaneAnimator builds one
 * LaneDescriptor per line. Each descriptor is a ValueAnimator that sweeps its line's dash phase
 * and invalidates the view, and draw reads each line's current Paint. While no animator exists,
 * draw paints nothing beyond the base view.
 */
package com.garnotec.wireleanelib.view;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.security.SecureRandom;
import java.util.Random;

public class LaneView extends View {

    private static final int LANE_COUNT = 10;
    private LaneAnimator animator = null;

    public LaneView(Context context) {
        super(context);
    }

    public LaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LaneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new animator with fresh random dash patterns is created on every attach.
        animator = new LaneAnimator(this, LANE_COUNT);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animator.cancel();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (animator != null) {
            for (int i = 0; i < LANE_COUNT; ++i) {
                // Lines sit 10 px apart starting at 3, giving y = 3, 13, ..., 93, so the view
                // needs about 95 px of height to show all of them.
                float y = 10 * i + 3;
                canvas.drawLine(0.0f, y, getWidth(), y, animator.getLanePaint(i));
            }
        }
    }
    /**
     * Groups the per-line animators in one AnimatorSet so that they start, pause and cancel
     * together.
     */
    private static final class LaneAnimator {
        private final View view;
        private final LaneDescriptor[] lanes;
        final AnimatorSet animatorSet;

        LaneAnimator(View view, int laneCount) {
            this.view = view;
            this.lanes = new LaneDescriptor[laneCount];
            for (int i = 0; i < laneCount; ++i) {
                lanes[i] = new LaneDescriptor(this.view);
            }
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(lanes);
            // The set's 500 ms duration applies to every lane. Because each lane sweeps a
            // different distance in that time, the lanes move at different speeds.
            animatorSet.setDuration(500);
            animatorSet.setInterpolator(new LinearInterpolator());
        }

        boolean isPaused() {
            return animatorSet.isPaused();
        }

        boolean isRunning() {
            return animatorSet.isRunning();
        }
        void start() {
            animatorSet.start();
        }

        void cancel() {
            animatorSet.cancel();
        }

        void pause() {
            animatorSet.pause();
        }

        void resume() {
            animatorSet.resume();
        }

        Paint getLanePaint(int i) {
            return lanes[i].lanePaint;
        }
    }

    private static final class LaneDescriptor extends ValueAnimator {
        final View view;
        final Random random;
        final Paint lanePaint;
        final float[] dash;

        LaneDescriptor(View view) {
            this.view = view;
            this.random = new SecureRandom();
            this.lanePaint = new Paint();
            this.lanePaint.setAntiAlias(true);
            this.lanePaint.setStrokeCap(Paint.Cap.ROUND);
            this.lanePaint.setColor(Color.BLACK);
            this.lanePaint.setStrokeWidth(3.0f);
            this.lanePaint.setStyle(Paint.Style.STROKE);

            // Three dash/gap pairs with random lengths, for example 100, 20, 80, 30, 50, 10.
            this.dash = new float[] {randomLane(), randomGap(), randomLane(), randomGap(), randomLane(), randomGap()};
            lanePaint.setPathEffect(new DashPathEffect(dash, 0.0f));

            // The phase runs from 0 to the full pattern length (290 in that example). The last
            // frame then matches the first, so RESTART loops without a visible jump.
            setFloatValues(0.0f, dashSum());
            setRepeatMode(ValueAnimator.RESTART);
            setRepeatCount(ValueAnimator.INFINITE);
            addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setDashPhase((Float)animation.getAnimatedValue());
                    LaneDescriptor.this.view.invalidate();
                }
            });
        }

        private int randomLane() {
            // nextInt(150) gives 0..149, and the floor of 5 keeps dashes 5..149 px long. Gaps come
            // out as 5..49 px the same way.
            return  Math.max(random.nextInt(150), 5);
        }

        private int randomGap() {
            return  Math.max(random.nextInt(50), 5);
        }

        float dashSum() {
            float sum = 0.0f;
            for (float d : dash) {
                sum += d;
            }
            return sum;
        }

        void setDashPhase(float phase) {
            // A new DashPathEffect is built for every frame, since the phase can only be given
            // when the effect is constructed.
            lanePaint.setPathEffect(new DashPathEffect(dash, phase));
        }
    }
}
