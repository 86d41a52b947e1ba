package com.garnotec.wireleanelib.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.wireleanelib.R;

import java.util.LinkedList;

/**
 * Round indicator that draws a filled circle plus the one animation chosen by setAnimationType.
 * The view itself listens to all of its animators.
 */
public final class ChargingView extends View implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    private static final float PULSE_WIDTH = 30f;

    /**
     * Fired when each animation iteration is finished.
     */
    public interface OnAnimationCycleListener {
        /**
         * This function is fired when each step animation iteration is finished.
         */
        void onAnimationCycleFinished();

        /**
         * This function is fired on each update step of the pulse animation.
         *
         * @param progress The current normalized value of the pulse animation.
         */
        void onPulseUpdateValue(float progress);
    }

    public enum AnimationType {
        /**
         * No animation is shown.
         */
        NONE,
        /**
         * Pulsing circle animation. No steps are shown.
         */
        PULSE,
        /**
         * Step animation with four beans.
         */
        PROGRESS,
        /**
         * Slower step animation with four beans.
         */
        SLOW_PROGRESS,
        /**
         * A single bean rotating endlessly at constant speed.
         */
        ENDLESS_PROGRESS
    }

    /**
     * Nested class for holding the step animation beans.
     * Each of the bean correspondents to a step.
     */
    private final static class ProgressBeanList extends LinkedList<ValueAnimator> {

        /**
         * Each bean animates its start angle from 0 to 360 degrees. Bean i is delayed by i * 300
         * ms, so four beans start at 0, 300, 600 and 900 ms.
         */
        ProgressBeanList(long duration, int stepCount, Animator.AnimatorListener animatorListener, ValueAnimator.AnimatorUpdateListener animatorUpdateListener, Interpolator interpolator) {
            for (int i = 0; i < stepCount; i++) {
                ValueAnimator beanAnimator = ValueAnimator.ofFloat(0.f, 360.f);
                beanAnimator.setInterpolator(interpolator);
                beanAnimator.setDuration(duration);
                beanAnimator.addListener(animatorListener);
                beanAnimator.addUpdateListener(animatorUpdateListener);
                beanAnimator.setStartDelay(i * 300);
                add(beanAnimator);
            }
        }

        ProgressBeanList(long duration, int stepCount, Animator.AnimatorListener animatorListener, ValueAnimator.AnimatorUpdateListener animatorUpdateListener) {
            this(duration, stepCount, animatorListener, animatorUpdateListener, new FastOutSlowInInterpolator());
        }
    }

    /**
     * Paint instance for background circle.
     */
    Paint circlePaint;

    /**
     * Rect for base view dimension.
     */
    RectF drawDim;

    /**
     * This listener is notified on animation cycle finished state.
     */
    OnAnimationCycleListener cycleListener;

    /**
     * Contains the current pulse circle thickness.
     */
    float pulseValue;

    /**
     * Flag to identify cancel operations in the animation progress.
     */
    boolean canceled = false;

    /**
     * Set when a running animation was stopped by detaching, so it starts again on attach.
     */
    private boolean resumeOnAttach = false;

    /**
     * Paint instance for pulse animation.
     */
    Paint pulsePaint;

    /**
     * Animates the pulse circle to bolden up to the maximal line width.
     */
    ValueAnimator pulseInAnimator;

    /**
     * Animates the pulse circle to thin again, beginning from the maximal line width.
     */
    ValueAnimator pulseOutAnimator;

    /**
     * Animation bean paint instance.
     */
    Paint beanPaint;

    /**
     * Holds currently active animation type.
     */
    AnimationType currentAnimationType;

    /**
     * The radius of the drawn circle.
     */
    float radius;

    /**
     * Contains the base coordinate for center x position.
     */
    float centerX;

    /**
     * Contains the base coordinate for center y position.
     */
    float centerY;

    /**
     * Contains the animators for each step bean.
     */
    ProgressBeanList progressBeans;

    /**
     * Contains the animators for each slow step bean.
     */
    ProgressBeanList slowProgressBeans;

    /**
     * Contains the animators for each endless step bean.
     */
    ProgressBeanList endlessProgressBeans;

    /**
     * Initialises the paints and animators.
     *
     * @param attrs the decorating attributes from the XML layout.
     */
    private void doInit(AttributeSet attrs) {
        int circleColor = Color.BLACK;
        int animationColor = Color.BLACK;
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.ChargingView);
            try {
                String cc = typedArray.getString(R.styleable.ChargingView_ciCircleColor);
                // Colours are given by name and resolved through CustomColorSet; a missing or
                // empty attribute keeps black.
                if (!TextUtils.isEmpty(cc)) {
                    circleColor = CustomColorSet.cached(getContext()).getColor(cc);
                }

                String ac = typedArray.getString(R.styleable.ChargingView_ciAnimationColor);
                if (!TextUtils.isEmpty(ac)) {
                    animationColor = CustomColorSet.cached(getContext()).getColor(ac);
                }
            } finally {
                // Recycled in finally so the TypedArray is returned even if a colour lookup
                // throws.
                typedArray.recycle();
            }
        }

        setWillNotDraw(false);

        currentAnimationType = AnimationType.NONE;

        drawDim = new RectF();

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(circleColor);
        circlePaint.setStyle(Paint.Style.FILL);

        pulsePaint = new Paint();
        pulsePaint.setAntiAlias(true);
        pulsePaint.setColor(animationColor);
        pulsePaint.setStyle(Paint.Style.STROKE);

        beanPaint = new Paint();
        beanPaint.setAntiAlias(true);
        beanPaint.setColor(animationColor);
        // Bean thickness in pixels. The pulse stroke width is instead set per frame in onDraw.
        beanPaint.setStrokeWidth(33);
        beanPaint.setStyle(Paint.Style.STROKE);
        beanPaint.setStrokeCap(Paint.Cap.ROUND);

        pulseInAnimator = ValueAnimator.ofFloat(PULSE_WIDTH);
        pulseInAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        pulseInAnimator.addListener(this);
        pulseInAnimator.addUpdateListener(this);
        pulseInAnimator.setDuration(1200);

        pulseOutAnimator = ValueAnimator.ofFloat(PULSE_WIDTH, 0f);
        pulseOutAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        pulseOutAnimator.addListener(this);
        pulseOutAnimator.addUpdateListener(this);
        pulseOutAnimator.setDuration(1200);

        // Four beans with 1200 ms laps, four with 2000 ms laps, and one bean at constant speed for
        // the endless type.
        progressBeans = new ProgressBeanList(1200, 4, this, this);
        slowProgressBeans = new ProgressBeanList(2000, 4, this, this);
        endlessProgressBeans = new ProgressBeanList(2000, 1, this, this, new LinearInterpolator());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Unchanged bounds keep the cached circle geometry valid.
        if (!changed) {
            return;
        }

        int width = (right - left);
        int height = (bottom - top);
        int dim = Math.min(width, height);
        // Inset by half the pulse width so the widest pulse stroke, centred on the circle, stays
        // inside the view. A 200 x 300 view gives radius 85, centre (100, 150) and drawDim 15,65
        // to 185,235.
        this.radius = (dim * 0.5f) - PULSE_WIDTH / 2;
        this.centerX = width * 0.5f;
        this.centerY = height * 0.5f;
        this.drawDim.set(centerX - radius, centerY - radius,
                centerX + radius, centerY + radius);
    }

    /**
     * Provides the animation list of the currently selected animation.
     *
     * @return animation bean list according to the current animation type.
     */
    private ProgressBeanList getCurrentBeanList() {
        // Stays null for PULSE and NONE, which have no bean list, so every caller checks for null.
        ProgressBeanList list = null;
        switch (currentAnimationType) {
            case PROGRESS:
                list = progressBeans;
                break;
            case SLOW_PROGRESS:
                list = slowProgressBeans;
                break;
            case ENDLESS_PROGRESS:
                list = endlessProgressBeans;
                break;
        }

        return list;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw base bg circle
        canvas.drawArc(drawDim, 0, 360, false, circlePaint);

        ProgressBeanList beanList = getCurrentBeanList();

        switch (currentAnimationType) {
            case PROGRESS:
            case SLOW_PROGRESS: {
                if (beanList != null) {
                    int i = 0;
                    for (ValueAnimator bean : beanList) {
                        Float value = (Float) bean.getAnimatedValue();
                        // Each following bean is 3 degrees shorter, giving sweeps of 17, 14, 11
                        // and 8 degrees for four beans.
                        canvas.drawArc(drawDim, value, 17 - (i++) * 3, false, beanPaint);
                    }
                }
                break;
            }
            case ENDLESS_PROGRESS: {
                if (beanList != null) {
                    for (ValueAnimator bean : endlessProgressBeans) {
                        Float value = (Float) bean.getAnimatedValue();
                        canvas.drawArc(drawDim, value, 17, false, beanPaint);
                    }
                }
                break;
            }
            case PULSE: {
                pulsePaint.setStrokeWidth(pulseValue);
                canvas.drawArc(drawDim, 0, 360, false, pulsePaint);
                break;
            }

            case NONE:
                break;
        }
    }

    /**
     * Stops the current animation
     */
    public void stopAnimation() {
        resumeOnAttach = false;
        ProgressBeanList beanList = getCurrentBeanList();
        switch (currentAnimationType) {
            case PROGRESS:
            case SLOW_PROGRESS:
            case ENDLESS_PROGRESS: {
                if (beanList != null) {
                    for (ValueAnimator bean : beanList) {
                        bean.cancel();
                    }
                }
                break;
            }
            case PULSE: {
                pulseInAnimator.cancel();
                pulseOutAnimator.cancel();
                break;
            }
        }
    }

    /**
     * Starts the current animation.
     */
    public void startAnimation() {
        ProgressBeanList beanList = getCurrentBeanList();
        switch (currentAnimationType) {
            case PROGRESS:
            case SLOW_PROGRESS:
            case ENDLESS_PROGRESS: {
                if (beanList != null) {
                    for (ValueAnimator bean : beanList) {
                        bean.start();
                    }
                }
                break;
            }
            case PULSE: {
                // Only the growing half is started here; onAnimationEnd chains the shrinking half
                // and then back again.
                pulseInAnimator.start();
                break;
            }
            default:
                return;
        }
    }

    public ChargingView(Context context) {
        super(context);

        doInit(null);
    }

    public ChargingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        doInit(attrs);
    }

    public ChargingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        doInit(attrs);
    }

    public ChargingView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        doInit(attrs);
    }

    /**
     * Stops the current animation and sets the animation type for {@link #startAnimation()}.
     *
     * @param type the animation type of type {@link AnimationType}.
     */
    public void setAnimationType(AnimationType type) {
        // This must run before the type changes, because stopAnimation finds the running animators
        // through the current type. The new animation is not started here.
        stopAnimation();

        currentAnimationType = type;

        invalidate();
    }

    /**
     * Returns the current animation type, which could be {@link AnimationType#NONE}.
     *
     * @return the current animation type
     */
    public AnimationType getAnimationType() {
        return currentAnimationType;
    }

    /**
     * Sets the color of the pulse and bean animations.
     *
     * @param animationColor the new animation color (including alpha)
     */
    public void setAnimationColor(int animationColor) {
        beanPaint.setColor(animationColor);
        pulsePaint.setColor(animationColor);
        invalidate();
    }

    /**
     * Sets the cycle listener which fires on animation cycle end, e.g. pulse animation end and pulse animation start.
     *
     * @param cycleListener a {@link OnAnimationCycleListener} which is called on cycle end
     *                      of current animation, or null for disabling.
     */
    public void setCycleListener(OnAnimationCycleListener cycleListener) {
        this.cycleListener = cycleListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeOnAttach) {
            resumeOnAttach = false;
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        boolean running = isAnimationRunning();
        stopAnimation();
        resumeOnAttach = running;
        super.onDetachedFromWindow();
    }

    private boolean isAnimationRunning() {
        ProgressBeanList beanList = getCurrentBeanList();
        if (beanList != null) {
            for (ValueAnimator bean : beanList) {
                if (bean.isStarted()) {
                    return true;
                }
            }
            return false;
        }
        return pulseInAnimator.isStarted() || pulseOutAnimator.isStarted();
    }

    //
    // Value Animator Callbacks
    //


    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * Intermediate animation step callback. The view is invalidated on each step.
     *
     * @param animation the animator
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        switch (currentAnimationType) {
            case PULSE: {
                // Both pulse animators report here; the one reporting supplies the current stroke
                // width.
                if (animation.equals(pulseInAnimator)) {
                    pulseValue = (Float) pulseInAnimator.getAnimatedValue();
                }
                else {
                    pulseValue = (Float) pulseOutAnimator.getAnimatedValue();
                }

                // cycle listener event
                if (cycleListener != null) {
                    // Normalised to 0..1. A width of 30 gives 29 / 29 = 1 and 15.5 gives 0.5.
                    // Widths up to 1.2 give the floor 0.2 / 29, about 0.007, so the value never
                    // reaches zero.
                    cycleListener.onPulseUpdateValue(Math.max(pulseValue - 1, 0.2f) / (PULSE_WIDTH-1));
                }

                break;
            }

            default: // do nothing
                break;
        }

        // Redraws on every frame of every animator, not only the pulse.
        invalidate();
    }

    @Override
    public void onAnimationEnd(Animator animation) {

        // Animator.cancel() reports onAnimationCancel before onAnimationEnd. This flag keeps a
        // cancelled animator from being restarted below, and it is cleared again for the next end.
        if(canceled){
            canceled = false;
            return;
        }

        ProgressBeanList beanList = getCurrentBeanList();

        switch (currentAnimationType) {
            case ENDLESS_PROGRESS: {
                if (beanList != null) {
                    // The single endless bean is also the last one, so every lap fires the cycle
                    // listener.
                    if (animation.equals(beanList.getLast())) {
                        if (cycleListener != null) {
                            cycleListener.onAnimationCycleFinished();
                        }
                    }
                    // Restarts at once without delay; the loop continues until stopAnimation
                    // cancels it.
                    animation.setStartDelay(0);
                    animation.start();
                }
                break;
            }
            case PROGRESS:
            case SLOW_PROGRESS: {
                if (beanList != null) {
                    // Only the end of the last, most delayed bean restarts all beans together,
                    // which reapplies their staggered delays. Ends of earlier beans are ignored.
                    if (animation.equals(beanList.getLast())) {
                        if (cycleListener != null) {
                            cycleListener.onAnimationCycleFinished();
                        }
                        for (ValueAnimator bean : beanList) {
                            bean.start();
                        }
                    }
                }
                break;
            }

            case PULSE: {
                // When the growing half ends, the pulse shrinks again. When the shrinking half
                // ends, one 2400 ms pulse cycle is complete, so the listener is notified and the
                // pulse grows again.
                if (animation.equals(pulseInAnimator)) {
                    pulseOutAnimator.start();
                }
                else {
                    if (cycleListener != null) {
                        cycleListener.onAnimationCycleFinished();
                    }

                    pulseInAnimator.start();
                }
                break;
            }
            case NONE: // do nothing
                break;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        canceled = true;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // do nothing
    }
}
