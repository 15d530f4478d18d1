/*
 * On each touch, focuses the message field, hides the photo menu and, 500 ms later, runs
 * InitViewsScrollRunnable.
 */
package com.privilix.privilix.ui.activities.legal

import android.os.Handler
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatEditText

import com.privilix.privilix.R

class InitViewsTouchListener(val activity: LegalChatActivity): View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        activity.findViewById<AppCompatEditText>(R.id.etMessage)!!.requestFocus()
        activity.hidePhotoMenuWhenWriteMessage()

        Handler().postDelayed(InitViewsScrollRunnable(this), 500)
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }
}
