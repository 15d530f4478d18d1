/*
 * When the animation it listens to ends, fades the ivHint image in the parent's chat to full
 * transparency over 300 ms.
 */
package com.privilix.privilix.ui.activities.legal

import android.animation.Animator
import android.view.View
import android.widget.ImageView

import com.privilix.privilix.R
import com.privilix.privilix.customView.pageIndicator.AnimatorListener

internal class SendMessageAnimatorListener(val parent: SendMessageClickListener): AnimatorListener() {
        override fun onAnimationEnd(animation: Animator) {
            parent.chat.findViewById<ImageView>(R.id.ivHint)!!
                .animate()
                .alpha(0F)
                .setDuration(300)
                .setListener(object : AnimatorListener() {
                    // After the fade, the hint is set to GONE so it takes no layout space.
                    override fun onAnimationEnd(animation: Animator) {
                        parent.chat.findViewById<ImageView>(R.id.ivHint)!!.visibility = View.GONE
                    }
                })
        }
    }
