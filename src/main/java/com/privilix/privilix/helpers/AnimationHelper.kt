package com.privilix.privilix.helpers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation

/** Animations of the tab bar, the chat's attachment menu and its row of picked files. */
object AnimationHelper {

    private const val DURATION = 300L

    /** The view's height goes from [from] to [to] pixels (the main tab bar shown or hidden). */
    @JvmStatic
    fun getAnimatorSetForPager(view: View, from: Int, to: Int): AnimatorSet {
        val animatorSet = AnimatorSet()
        animatorSet.play(heightAnimator(view, from, to))
        animatorSet.duration = DURATION
        return animatorSet
    }

    /** Fades the row of picked files in, making it visible first. */
    @JvmStatic
    fun getAnimatorSetShowFiles(view: View): AnimatorSet {
        val animatorSet = AnimatorSet()
        animatorSet.play(ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f))
        animatorSet.duration = DURATION
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                view.visibility = View.VISIBLE
            }
        })
        return animatorSet
    }

    /** Fades the row of picked files out and then hides it. */
    @JvmStatic
    fun getAnimatorSetHideFiles(view: View): AnimatorSet {
        val animatorSet = AnimatorSet()
        animatorSet.play(ObjectAnimator.ofFloat(view, View.ALPHA, view.alpha, 0f))
        animatorSet.duration = DURATION
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.GONE
            }
        })
        return animatorSet
    }

    /** Grows the menu from its current height to its full height, then lets it wrap its content. */
    @JvmStatic
    fun getAnimatorSetShowMenuAnimation(view: View): AnimatorSet {
        val parentWidth = (view.parent as View?)?.width ?: 0
        view.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val animatorSet = AnimatorSet()
        animatorSet.play(heightAnimator(view, view.layoutParams.height.coerceAtLeast(0), view.measuredHeight))
        animatorSet.duration = DURATION
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                view.requestLayout()
            }
        })
        return animatorSet
    }

    /** Shrinks the menu to nothing, then hides it with its two rows and restores its height. */
    @JvmStatic
    fun getAnimatorSetHideMenuAnimationLegal(view: View, menu: View, menuPhoto: View): AnimatorSet {
        val animatorSet = getAnimatorSetHideWhenMessage(view)
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.GONE
                menu.visibility = View.GONE
                menuPhoto.visibility = View.GONE
                view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                view.requestLayout()
            }
        })
        return animatorSet
    }

    /** Shrinks the menu from its current height to nothing. */
    @JvmStatic
    fun getAnimatorSetHideWhenMessage(view: View): AnimatorSet {
        val animatorSet = AnimatorSet()
        animatorSet.play(heightAnimator(view, view.height, 0))
        animatorSet.duration = DURATION
        return animatorSet
    }

    /** Turns a view from [from] to [to] degrees around its point at [pivot] of its size, and keeps it there. */
    @JvmStatic
    fun getRotateAnimation(from: Float, to: Float, pivot: Float): Animation {
        val rotate = RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, pivot, Animation.RELATIVE_TO_SELF, pivot)
        rotate.duration = DURATION
        rotate.fillAfter = true
        return rotate
    }

    private fun heightAnimator(view: View, from: Int, to: Int): ValueAnimator {
        val animator = ValueAnimator.ofInt(from, to)
        animator.addUpdateListener {
            view.layoutParams.height = it.animatedValue as Int
            view.requestLayout()
        }
        return animator
    }
}
