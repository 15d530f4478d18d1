package com.privilix.privilix.utils

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView

/**
 * Opens a link on a tap only: a press held for a long-press leaves the link alone, so the text
 * view's long-click (copy, reply) can handle it.
 */
class LongLinkMovementMethod : LinkMovementMethod() {

    private var downTime = 0L

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            downTime = event.eventTime
        } else if (event.action == MotionEvent.ACTION_UP &&
                event.eventTime - downTime >= ViewConfiguration.getLongPressTimeout()) {
            return true
        }
        return super.onTouchEvent(widget, buffer, event)
    }

    companion object {
        private val instance = LongLinkMovementMethod()

        @JvmStatic
        fun getInstance(): LongLinkMovementMethod = instance
    }
}
