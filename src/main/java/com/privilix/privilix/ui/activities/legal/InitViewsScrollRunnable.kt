/*
 * Posted by InitViewsTouchListener; once the activity's layout manager and chat adapter exist, it
 * hides the flScroll frame and scrolls the chat to its last item.
 */
package com.privilix.privilix.ui.activities.legal

import android.view.View
import android.widget.FrameLayout

import com.privilix.privilix.R

class InitViewsScrollRunnable(private val parent: InitViewsTouchListener): Runnable {

    override fun run() {
        if (parent.activity.mLinearLayoutManager != null && parent.activity.chatAdapter != null) {
            val layScroll = parent.activity.findViewById<FrameLayout>(R.id.flScroll)!!
            layScroll.visibility = View.GONE
            parent.activity.scrollToChatPosition(parent.activity.chatAdapter!!.itemCount - 1)
        }
    }
}
