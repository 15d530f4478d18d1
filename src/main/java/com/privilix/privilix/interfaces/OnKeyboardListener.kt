package com.privilix.privilix.interfaces

/** Told by utils.KeyboardWatcher when the soft keyboard opens or closes. */
interface OnKeyboardListener {
    fun onKeyboardShow()
    fun onKeyboardHide()
}
