/*
 * Shows a reservation button together with a status strip that expands to the parent's width to
 * show a reservation's state and collapses back to the button's width. updateReservationStatus is
 * the main entry: it clears any running countdown and any scheduled auto-collapse, redraws the
 * title and button, starts a one-second countdown for accepted reservations, then expands or
 * pulses the view and, when the next action is START, schedules a collapse after 5 s. collapse and
 * expand share pendingCollapseOperation as a token, so the end of a superseded shrink animation
 * cannot collapse a strip that has since been expanded again. The countdown is stopped on detach
 * and restarted on attach for the reservation it was timing.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garnotec.android.sdk.animation.AnimationUtils;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.util.Constructor;
import com.garnotec.android.sdk.util.ObjectConstructor;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.data.reservation.WirelanePOIReservation;

public final class ReservationStatusView extends RelativeLayout {

    public ReservationStatusView(Context context) {
        super(context);
        doInflate();
    }

    public ReservationStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInflate();
    }

    public ReservationStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doInflate();
    }

    private ViewGroup status_container;
    private CIImageView reserve_button;
    private CITextView reserve_text;
    private CountDownTimer reservationTimer;
    private WirelanePOIReservation timedReservation;
    /**
     * Token for the newest collapse still in progress; expand clears it, and collapse sets it to
     * the runnable that is allowed to finish.
     */
    private Runnable pendingCollapseOperation;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * view.
     */
    private final Handler collapseHandler = new Handler();
    /**
     * One shared instance, so removeCallbacks in updateReservationStatus can cancel a collapse
     * posted earlier.
     */
    private final Runnable delayedCollapse = new Runnable() {
        @Override
        public void run() {
            collapse(true);
        }
    };

    private void doInflate() {
        // The layout is inflated directly into this RelativeLayout, so the child lookups below
        // search this view.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_reservation_status, this);

        status_container = (ViewGroup) ViewGetter.get(this, R.id.layout_reservation_status_container);
        reserve_button = (CIImageView) ViewGetter.get(this, R.id.layout_reservation_status_reserve_button);
        reserve_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until callbacks are set; in the WAIT and BLOCK states the
                // button is disabled and gets no clicks.
                if (callbacks != null) {
                    callbacks.onReservationButtonClick();
                }
            }
        });
        reserve_text = (CITextView) ViewGetter.get(this, R.id.layout_reservation_status_text);

        // The view starts collapsed with the strip hidden, which also gives state its first value.
        collapse(false);

    }

    private ExpandState state;

    public static enum ExpandState {
        EXPANDED,
        COLLAPSED
    }


    /**
     * Puts the strip back to the tool button's width, the width it has while collapsed and the
     * width from which it grows.
     */
    private void resetStatus_container() {
        status_container.setLayoutParams(ObjectConstructor.construct(status_container.getLayoutParams(), new Constructor<ViewGroup.LayoutParams>() {
            @Override
            public ViewGroup.LayoutParams construct(ViewGroup.LayoutParams instance) {
                instance.width = (int) ResourceUtils.getDimension(R.dimen.dimen_tool_button_size);
                return instance;
            }
        }));
    }

    private Callbacks callbacks;

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void collapse(boolean animated) {

        // When animated, runs at the end of the shrink; otherwise it runs at once.
        final Runnable collapseOperation = new Runnable() {
            @Override
            public void run() {
                if (pendingCollapseOperation != this) {
                    // An expand took over during the shrink, whose end has just set the button
                    // width, so an expanded strip gets the parent's width back.
                    if (pendingCollapseOperation == null && state == ExpandState.EXPANDED) {
                        status_container.getLayoutParams().width = ((View) getParent()).getWidth();
                        status_container.requestLayout();
                    }
                    return;
                }
                // The token is cleared before any other work, so a later update sees no pending
                // collapse and takes the pulse path while the view stays collapsed.
                pendingCollapseOperation = null;
                resetStatus_container();
                state = ExpandState.COLLAPSED;
                status_container.setVisibility(View.GONE);
                // Collapsing stops the countdown and forgets the timed reservation, so
                // onAttachedToWindow will not restart it.
                if (reservationTimer != null) {
                    reservationTimer.cancel();
                    reservationTimer = null;
                }
                timedReservation = null;
                reserve_button.setCiGlyphTint("app_toolbar_button_dark");
            }
        };

        // Set before the animation starts, so an expand or another collapse that begins during the
        // shrink replaces this token and makes this runnable's end a no-op.
        pendingCollapseOperation = collapseOperation;

        if (animated) {
            AnimationUtils.shrinkRight(
                    status_container,
                    (int) ResourceUtils.getDimension(R.dimen.dimen_tool_button_size),
                    collapseOperation
            );
        } else {
            collapseOperation.run();
        }

    }

    public void expand(boolean animated) {

        final Runnable expandOperation = new Runnable() {
            @Override
            public void run() {
                state = ExpandState.EXPANDED;
                status_container.setLayoutParams(
                        ObjectConstructor.construct(status_container.getLayoutParams(), new Constructor<ViewGroup.LayoutParams>() {
                            @Override
                            public ViewGroup.LayoutParams construct(ViewGroup.LayoutParams instance) {
                                instance.width = ((View) getParent()).getWidth();
                                return instance;
                            }
                        })
                );
                AnimationUtils.pulse(ReservationStatusView.this, 500);
            }
        };

        // Cancels any shrink still in progress: when it ends, its runnable finds a different token
        // and does not hide the strip.
        pendingCollapseOperation = null;

        // The strip is made visible at button width so the grow animation starts from the
        // collapsed size.
        resetStatus_container();
        status_container.setVisibility(View.VISIBLE);

        if (animated) {
            // Grows to this view's current width; the end step then sets the strip's width to the
            // parent's width and pulses the view for 500 ms.
            AnimationUtils.growLeft(
                    status_container,
                    getWidth(),
                    expandOperation
            );
        } else {
            expandOperation.run();
        }

    }

    private void applyStatusDescriptor(final WirelanePOIReservation reservation) {

        final WirelanePOIReservation.StatusDescriptor statusDescriptor = reservation.getStatusDescriptor();

        reserve_text.setText(statusDescriptor.title);

        // WAIT and BLOCK disable the button, while START and CANCEL keep it usable with different
        // glyphs. An action not listed here leaves the button as it was.
        switch (reservation.nextAction()) {
            case START:
                reserve_button.setCiGlyph("reservation");
                reserve_button.setCiGlyphTint("app_toolbar_button");
                reserve_button.setEnabled(true);
                break;
            case CANCEL:
                reserve_button.setCiGlyph("cancel");
                reserve_button.setCiGlyphTint("app_red");
                reserve_button.setEnabled(true);
                break;
            case WAIT:
                reserve_button.setCiGlyph("reservation");
                reserve_button.setCiGlyphTint("app_orange");
                reserve_button.setEnabled(false);
                break;
            case BLOCK:
                reserve_button.setCiGlyph("reservation");
                reserve_button.setCiGlyphTint("app_grey");
                reserve_button.setEnabled(false);
                break;
        }

    }

    public void updateReservationStatus(final WirelanePOIReservation reservation) {

        // A new status replaces the old one completely: the previous countdown, the timed
        // reservation and any scheduled auto-collapse are all dropped before the new state is
        // drawn.
        if (reservationTimer != null) {
            reservationTimer.cancel();
            reservationTimer = null;
        }
        timedReservation = null;
        collapseHandler.removeCallbacks(delayedCollapse);

        applyStatusDescriptor(reservation);

        // Only ACCEPTED reservations are timed; other statuses are drawn once.
        if (reservationTimer == null && reservation.getStatus() == WirelanePOIReservation.Status.ACCEPTED) {
            startReservationTimer(reservation);
        }

        // Only the first update expands the strip; later ones just pulse. An update arriving
        // during an animated collapse expands the strip again and drops the pending collapse.
        if (state != ExpandState.EXPANDED || pendingCollapseOperation != null) {
            expand(true);
        } else {
            AnimationUtils.pulse(this, 500);
        }

        if (reservation.nextAction() == WirelanePOIReservation.Action.START) {
            // The posted collapse runs 5 s later unless a newer reservation is shown first.
            collapseHandler.postDelayed(delayedCollapse, 5000);
        }

    }

    private void startReservationTimer(final WirelanePOIReservation reservation) {
        timedReservation = reservation;
        // Ticks every 1000 ms for expiresIn() milliseconds and recomputes the status descriptor on
        // each tick; for example, 60000 ms gives about 60 redraws. Nothing is redrawn when the
        // countdown finishes.
        reservationTimer = new CountDownTimer(reservation.expiresIn(), 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                applyStatusDescriptor(reservation);
            }

            @Override
            public void onFinish() {

            }
        };
        reservationTimer.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // timedReservation is kept through a detach, so a countdown stopped by
        // onDetachedFromWindow is restarted here and the title and button are redrawn first.
        if (timedReservation != null && reservationTimer == null) {
            applyStatusDescriptor(timedReservation);
            startReservationTimer(timedReservation);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the timer is stopped, so the view does not tick while off screen; the reservation
        // stays stored for the next attach.
        if (reservationTimer != null) {
            reservationTimer.cancel();
            reservationTimer = null;
        }
        super.onDetachedFromWindow();
    }

    public interface Callbacks {
        void onReservationButtonClick();
    }

}
