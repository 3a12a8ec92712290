/*
 * The listener tracks one gesture at a time in downX, downY, swiping and velocityTracker. onTouch
 * records the start on ACTION_DOWN, turns a mostly sideways move past the slop into a swipe that
 * drags and fades the view, and on ACTION_UP either slides the view out or snaps it back. The
 * slide-out ends in performDismiss, which shrinks the height, calls onDismiss and then puts the
 * view back as it was. The gesture state is cleared on every UP and CANCEL, while the animations
 * started there keep running on their own.
 */
package com.bi.view.swipedismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lets the user swipe a view sideways to dismiss it. The view slides out and fades, then its
 * height collapses to 0 and onDismiss is called; afterwards the view is restored, so a recycled
 * list row can be reused. The listener attaches itself to the view as its OnTouchListener.
 */
public abstract class SwipeDismissTouchListener implements View.OnTouchListener {
    /**
     * Both the view that is dragged and the one this listener registers on; onTouch uses this
     * field, not its v argument.
     */
    private final View view;
    /**
     * Handed back unchanged to onDismiss, so the subclass can tell which item was dismissed.
     */
    private final Object token;
    /**
     * Horizontal travel, in pixels, that must be exceeded before a move can start a swipe.
     */
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    /**
     * Raw screen coordinates, so the view's own translationX does not shift the reference point
     * while it is dragged.
     */
    private float downX, downY;
    /**
     * Set once a gesture is judged a sideways swipe; it stays set until reset at UP or CANCEL.
     */
    private boolean swiping;
    /**
     * Non-null only between a DOWN and the next UP or CANCEL; MOVE, UP and CANCEL events without a
     * DOWN before them are ignored.
     */
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, Object token) {
        this.view = view;
        this.token = token;
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        slop = vc.getScaledTouchSlop();
        // Sixteen times the platform minimum, so only a fast flick dismisses a view that was not
        // dragged past half its width.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // One duration serves the slide-out, the snap-back and the height collapse.
        animationTime = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Registering here means a caller only has to construct the listener.
        view.setOnTouchListener(this);
    }

    /**
     * Called when the height has shrunk to 1 pixel, before the view is restored.
     */
    public abstract void onDismiss(View view, Object token);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int width = view.getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // A fresh tracker for each gesture; reset recycles it.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                // A view that takes no clicks would not ask for the rest of the gesture itself.
                return !view.isClickable();

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null)
                    break;
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // For example, with a slop of 16, deltaX 30 and deltaY 14 start a swipe, but
                // deltaY 15 does not, since it is not below 30 / 2.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Keeps a scrolling parent such as a list from taking over the gesture once it
                    // is a swipe.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    // The view stops seeing the gesture, so it does not also take it as a click.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    // Fades linearly to 0 at half the width: with a width of 400, deltaX 100 gives
                    // 1 - 200/400 = 0.5, and any drag of 200 or more is clamped to 0.
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / width)));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null)
                    break;
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // 1000 makes the velocities pixels per second, the units of the fling limits.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = Math.abs(velocityTracker.getYVelocity());
                // Dismissed when dragged past half the width, or flung sideways in the direction
                // of the drag.
                boolean dismiss = false;
                boolean dismissRight = false;
                if (swiping && Math.abs(deltaX) > width / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (swiping && minFlingVelocity <= Math.abs(velocityX) && Math.abs(velocityX) <= maxFlingVelocity
                        && velocityY < Math.abs(velocityX) && (velocityX < 0) == (deltaX < 0)) {
                    dismiss = true;
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    // Slides a full width off the side it was dragged or flung toward.
                    view.animate().translationX(dismissRight ? width : -width).alpha(0)
                            .setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The animator of a view keeps its listener, so it is cleared
                                    // here; otherwise a later animate() on the same view would
                                    // call performDismiss again.
                                    view.animate().setListener(null);
                                    performDismiss();
                                }
                            });
                } else if (swiping) {
                    // A touch that never became a swipe is left alone; only a swiped view is
                    // animated back.
                    view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                // Runs whether or not the view is dismissed; the slide-out goes on independently.
                reset();
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null)
                    break;
                // A cancelled gesture always snaps back.
                view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                reset();
                break;
        }
        // Unconsumed events return false so the view's own touch handling still runs.
        return false;
    }

    /**
     * Expects a live tracker; every caller checks velocityTracker first.
     */
    private void reset() {
        velocityTracker.recycle();
        velocityTracker = null;
        downX = 0;
        downY = 0;
        swiping = false;
    }

    /**
     * Collapses the view's height to 0, calls onDismiss, then restores the view.
     */
    public void performDismiss() {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The measured pixel height the shrink starts from.
        final int originalHeight = view.getHeight();
        // The height the layout asked for (e.g. wrap_content) comes back afterwards.
        final int layoutHeight = lp.height;
        // Shrinks from the current height down to 1 pixel.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is put back only after onDismiss, so a reused row comes back opaque, in
                // place and at its own height.
                onDismiss(view, token);
                view.setAlpha(1f);
                view.setTranslationX(0);
                lp.height = layoutHeight;
                view.setLayoutParams(lp);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The same LayoutParams object is changed in place and set again each frame, which
                // asks for a new layout at the smaller height.
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });
        animator.start();
    }
}
