package com.privilix.privilix.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

import com.privilix.privilix.interfaces.OnKeyboardListener

/**
 * Tells the listener when the soft keyboard opens or closes in the activity's window: it is taken
 * as open while the visible part of the window is short of the window by more than a sixth. It
 * watches from its creation; unsubscribe stops it and subscribe starts it again.
 */
class KeyboardWatcher(activity: Activity?, private val listener: OnKeyboardListener) {

    private val rootView: View? = activity?.window?.decorView

    private var keyboardShown = false

    private var subscribed = false

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val root = rootView ?: return@OnGlobalLayoutListener
        val visible = Rect()
        root.getWindowVisibleDisplayFrame(visible)
        val shown = root.height - visible.height() > root.height / 6
        if (shown != keyboardShown) {
            keyboardShown = shown
            if (shown) listener.onKeyboardShow() else listener.onKeyboardHide()
        }
    }

    init {
        subscribe()
    }

    fun subscribe() {
        if (!subscribed && rootView != null) {
            rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            subscribed = true
        }
    }

    fun unsubscribe() {
        if (subscribed && rootView != null) {
            rootView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            subscribed = false
        }
    }
}
