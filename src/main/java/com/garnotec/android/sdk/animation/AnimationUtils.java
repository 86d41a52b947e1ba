/*
 * Static helpers that fade, resize and pulse views. Fades and growLeft drive the view's own
 * ViewPropertyAnimator, while height changes and shrinkRight use a ValueAnimator that writes each
 * animated int into layout params or the left edge. Each animation sends both cancel and end into
 * one finish runnable, which applies the final state and then calls the caller's optional
 * callback, so a cancelled animation still leaves the view at its target. Pulse draws a snapshot
 * of the view into an overlay image added to the activity's decor view, then scales and fades that
 * overlay and removes it.
 */
package com.garnotec.android.sdk.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.garnotec.android.sdk.log.ServiceLog;

@SuppressWarnings("unused")
public final class AnimationUtils {
    private AnimationUtils() {
    }

    /**
     * Fades the view from fully transparent up to the given alpha over duration ms. When the view
     * is already VISIBLE at exactly that alpha, nothing runs, and finishRunnable is not called
     * either. Otherwise alpha is reset to 0 first, so a half-faded view starts over: a visible
     * view at 0.5 asked for 1.0 jumps to 0 and then fades to 1.
     */
    public static void blendIn(final View view, float alpha, long duration, final Runnable finishRunnable) {
        // Shared by cancel and end. The listener is cleared because the view keeps one
        // ViewPropertyAnimator, and a later animate() call on it would otherwise still invoke this
        // finish.
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                view.animate().setListener(null);

                if(finishRunnable != null) {
                    finishRunnable.run();
                }
            }
        };

        if(view.getVisibility() != View.VISIBLE || view.getAlpha() != alpha) {
            // Alpha is set to 0 before the view is made visible, so it does not show for a frame
            // at its old alpha.
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
            view.animate().setDuration(duration).alpha(alpha).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    finish.run();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finish.run();
                }
            }).start();
        }
    }

    /**
     * 200 ms default duration.
     */
    public static void blendIn(View view, float alpha, Runnable finishRunnable) {
        blendIn(view, alpha, 200, finishRunnable);
    }

    public static void blendIn(View view, float alpha) {
        blendIn(view, alpha, null);
    }

    /**
     * Fades to full opacity with no callback.
     */
    public static void blendIn(View view) {
        blendIn(view, 1.f);
    }

    /**
     * Fades to alpha 0 unconditionally, then applies the requested visibility, such as INVISIBLE
     * or GONE. Forcing VISIBLE first lets a hidden view play the fade. Alpha stays at 0
     * afterwards, and blendIn then sees a differing alpha and fades the view in again.
     */
    public static void blendOut(final View view, final int visibility, long duration, final Runnable finishRunnable) {
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                // The visibility is applied only after the fade, so the view does not vanish
                // before it has faded.
                view.setVisibility(visibility);
                view.animate().setListener(null);
                if(finishRunnable != null) {
                    finishRunnable.run();
                }
            }
        };

        view.setVisibility(View.VISIBLE);
        view.animate().setDuration(duration).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                finish.run();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finish.run();
            }
        }).start();
    }

    public static void blendOut(View view, int visibility, Runnable finishRunnable) {
        blendOut(view, visibility, 200, finishRunnable);
    }

    public static void blendOut(View view, int visibility) {
        blendOut(view, visibility, null);
    }

    /**
     * INVISIBLE keeps the view's space in the layout.
     */
    public static void blendOut(View view) {
        blendOut(view, View.INVISIBLE);
    }

    /**
     * Animates the layout height in pixels from 'from' to 'to' with ValueAnimator's default
     * duration, writing each value into LayoutParams and requesting a layout. Finish writes 'to'
     * again, so a cancelled animation still lands on the exact target. A view without LayoutParams
     * is not resized.
     */
    private static void animateHeight(final View view, final int from, final int to, final Runnable finishRunnable) {
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if(lp != null) {
                    lp.height = to;
                    view.requestLayout();
                }

                if(finishRunnable != null) {
                    finishRunnable.run();
                }
            }
        };

        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                finish.run();
            }

            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                finish.run();
            }
        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if(lp != null) {
                    // The cast holds because the animator was built with ofInt.
                    lp.height = (Integer) valueAnimator.getAnimatedValue();
                    view.requestLayout();
                }
            }
        });
        anim.start();
    }

    /**
     * Starts from the current laid-out height, which getHeight() reports as 0 before the first
     * layout, so the view then grows from zero.
     */
    public static void growVertical(View view, int to, Runnable finishRunnable) {
        animateHeight(view, view.getHeight(), to, finishRunnable);
    }

    public static void growVertical(View view, int to) {
        growVertical(view, to, null);
    }

    /**
     * Same path as growVertical: any target height works, smaller or larger.
     */
    public static void shrinkVertical(View view, int to, Runnable finishRunnable) {
        animateHeight(view, view.getHeight(), to, finishRunnable);
    }

    public static void shrinkVertical(View view, int to) {
        shrinkVertical(view, to, null);
    }

    /**
     * Runs a 200 ms view-property animation that changes no view property, then sets toWidth in
     * one step through setLayoutParams when it ends or is cancelled.
     */
    public static void growLeft(final View view, final int toWidth, final Runnable finishRunnable) {
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                // Clears the shared animator's listener so that later animate() calls do not rerun
                // this finish.
                view.animate().setListener(null);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if(lp != null) {
                    lp.width = toWidth;
                    view.setLayoutParams(lp);
                    view.requestLayout();
                }
                if(finishRunnable != null) {
                    finishRunnable.run();
                }
            }
        };
        view.animate().setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                finish.run();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finish.run();
            }
        }).start();
    }

    public static void growLeft(View view, int toWidth) {
        growLeft(view, toWidth, null);
    }

    /**
     * Animates from the current width to toWidth by moving the left edge while the right edge
     * stays put, so the view shrinks toward its right side. For example, with left 0, right 300
     * and toWidth 100, left moves from 0 to 200. setLeft changes only the current frame, so finish
     * writes toWidth into LayoutParams so that later layouts keep it.
     */
    public static void shrinkRight(final View view, final int toWidth, final Runnable finishRunnable) {
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if(lp != null) {
                    lp.width = toWidth;
                    view.setLayoutParams(lp);
                    view.requestLayout();
                }

                if(finishRunnable != null) {
                    finishRunnable.run();
                }
            }
        };

        ValueAnimator anim = ValueAnimator.ofInt(view.getWidth(), toWidth);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                finish.run();
            }

            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                finish.run();
            }
        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // New left edge = right edge minus the current animated width.
                view.setLeft(view.getRight() - (Integer) valueAnimator.getAnimatedValue());
            }
        });
        anim.start();
    }

    public static void shrinkRight(View view, int toWidth) {
        shrinkRight(view, toWidth, null);
    }

    /**
     * Draws a copy of the view that grows to 1.2x and fades out over duration ms, above the real
     * view. If setup throws UnsupportedOperationException synchronously, it is logged here, and
     * neither the animation nor finishRunnable runs.
     */
    public static void pulse(View view, long duration, Runnable finishRunnable) {
        PulseView pv;
        try {
            pv = new PulseView(view, finishRunnable);
            pv.pulse(1.2f, duration);
        } catch (UnsupportedOperationException e) {
            ServiceLog.e("animation", e);
        }
    }

    public static void pulse(View view, long duration) {
        pulse(view, duration, null);
    }

    /**
     * 300 ms default duration.
     */
    public static void pulse(View view) {
        pulse(view, 300, null);
    }

    /**
     * Overlay image view holding a bitmap snapshot of the source view. It adds itself to the
     * activity's decor view at the source's screen position and removes itself when the pulse
     * finishes.
     */
    private static final class PulseView extends AppCompatImageView {
        /**
         * Snapshot pixels, recycled once this view leaves the window.
         */
        Bitmap sourceCopy;
        /**
         * Decor view this overlay was added to; it stays null until postInit has run, and finish
         * then skips the removal.
         */
        ViewGroup container;
        final Runnable finishRunnable;

        /**
         * If the source has no size yet, setup waits for the next global layout. The listener
         * removes itself on its first call, so it fires once, and it gives up silently if the size
         * is still zero.
         */
        PulseView(final View sourceView, Runnable finishRunnable) throws UnsupportedOperationException {
            super(sourceView.getContext());
            this.finishRunnable = finishRunnable;
            if(sourceView.getWidth() <= 0 || sourceView.getHeight() <= 0) {
                sourceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        sourceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if(sourceView.getWidth() <= 0 || sourceView.getHeight() <= 0) {
                            return;
                        }
                        postInit(sourceView);
                    }
                });
            } else {
                postInit(sourceView);
            }
        }

        /**
         * Checks the activity context first, then sizes the overlay and snapshots the source
         * before attaching it, so the image is ready when the overlay is first drawn.
         */
        void postInit(View sourceView) {
            if(!(sourceView.getContext() instanceof AppCompatActivity)) {
                throw new UnsupportedOperationException("Context of pulse view must be an activity");
            }
            setWillNotDraw(false);
            setLayoutParams(new ViewGroup.LayoutParams(sourceView.getWidth(), sourceView.getHeight()));

            // ARGB_8888 keeps the source's transparent pixels.
            sourceCopy = Bitmap.createBitmap(sourceView.getWidth(), sourceView.getHeight(), Bitmap.Config.ARGB_8888);
            sourceView.draw(new Canvas(sourceCopy));

            setImageDrawable(new BitmapDrawable(getContext().getResources(), sourceCopy));
            AppCompatActivity activity = (AppCompatActivity) sourceView.getContext();
            if(!(activity.getWindow().getDecorView() instanceof ViewGroup)) {
                throw new UnsupportedOperationException("Root container must an ViewGroup");
            }
            // The decor view is the window's root, so the overlay draws above all content views.
            container = (ViewGroup) activity.getWindow().getDecorView();
            container.addView(this);
            int[] pos = new int[2];
            // Screen coordinates of the source become the overlay's X/Y translation inside the
            // decor view.
            sourceView.getLocationOnScreen(pos);
            setX(pos[0]);
            setY(pos[1]);
        }

        /**
         * Scales both axes to targetScale and fades alpha to 0. Removing the overlay on end or
         * cancel detaches it, which also recycles the snapshot.
         */
        void pulse(float targetScale, long duration) {
            animate().scaleX(targetScale).scaleY(targetScale).alpha(0).setListener(new AnimatorListenerAdapter() {
                final void finish() {
                    if (container != null) {
                        container.removeView(PulseView.this);
                    }

                    if(finishRunnable != null) {
                        finishRunnable.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    finish();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finish();
                }
            }).setDuration(duration).start();
        }

        /**
         * Frees the snapshot's pixel memory once the overlay is removed; the null check covers an
         * overlay whose postInit never ran.
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (sourceCopy != null && !sourceCopy.isRecycled()) {
                sourceCopy.recycle();
            }
        }
    }
}
