/*
 * Holds one character of an animated text line and its current opacity, and fades it in or out on
 * request. The owning view calls startInsertAnimate when the character appears and
 * startDeleteAnimate when it goes. Each animation frame stores the new alpha and invalidates the
 * view, whose drawing pass then calls draw. A delete fade marks the character as deleting and,
 * when it ends, hands the character to the listener so the owner can drop it. destroy cancels
 * whichever animation is running.
 */
package com.privilix.privilix.customView.animatedTextview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class AnimatedChar {

    /**
     * Opacity used by draw, from 0 to 255; it starts at 0, so the character stays invisible until
     * an insert animation runs.
     */
    private int alpha;
    private CharSequence character;
    private AnimatorSet animatorSet;

    private static final int ANIMATED_INSERT_DURATION = 500;
    private static final int ANIMATED_REMOVE_DURATION = 500;
    private static final int ANIMATED_ALPHA_START = 0;
    private static final int ANIMATED_ALPHA_END = 255;
    /**
     * Set once a delete fade starts and never cleared; owners treat such entries as slots that are
     * about to disappear.
     */
    private boolean deleting;


    AnimatedChar(CharSequence character) {
        this.character = character;
    }

    public CharSequence getCharacter() {
        return character;
    }

    boolean isDeleting() {
        return deleting;
    }

    public void draw(Canvas canvas, float drawX, float drawY, Paint paint) {
        paint.setAlpha(alpha);
        // Draws only the first character of the sequence, with the given point as its baseline
        // position.
        canvas.drawText(character, 0, 1, drawX, drawY, paint);
    }

    void startInsertAnimate(View view) {
        ValueAnimator alphaAnim;
        alphaAnim = ValueAnimator.ofInt(ANIMATED_ALPHA_START, ANIMATED_ALPHA_END);
        alphaAnim.addUpdateListener(animation -> {
            alpha = (Integer) animation.getAnimatedValue();
            view.invalidate();
        });
        animatorSet = new AnimatorSet();
        animatorSet.setDuration(ANIMATED_INSERT_DURATION);
        animatorSet.setInterpolator(new FastOutSlowInInterpolator());
        animatorSet.play(alphaAnim);
        animatorSet.start();
    }


    void startDeleteAnimate(View view, AnimatedEditText.AnimatedListener listener) {
        ValueAnimator alphaAnim;
        alphaAnim = ValueAnimator.ofInt(ANIMATED_ALPHA_END, ANIMATED_ALPHA_START);
        alphaAnim.addUpdateListener(animation -> {
            alpha = (Integer) animation.getAnimatedValue();
            view.invalidate();
        });
        animatorSet = new AnimatorSet();
        animatorSet.setDuration(ANIMATED_REMOVE_DURATION);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.play(alphaAnim);
        // When the fade finishes, or is cancelled (which also ends it), the listener receives this
        // instance; both owning views pass a list removal here.
        animatorSet.addListener(
                new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (listener != null) {
                            listener.animationEnd(AnimatedChar.this);
                        }
                    }
                });
        animatorSet.start();
        // Set right after start, so isDeleting reports true while the fade is running.
        deleting = true;
    }


    /**
     * The field is nulled after cancelling, so a second call does nothing.
     */
    void destroy() {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
    }


    /**
     * Empty listener, so the delete animation only has to override onAnimationEnd.
     */
    private static class SimpleAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

}
