package com.privilix.privilix.customView.pageIndicator;

import android.animation.Animator;

/** An Animator.AnimatorListener that does nothing: subclasses override only the calls they need. */
public class AnimatorListener implements Animator.AnimatorListener {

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
