package com.privilix.privilix.interfaces

/** The chat page's view of the main screen: socket connection, action bar, typing and keyboard state. */
interface OnSocketConnectListener {
    fun onSocketConnect(isConnected: Boolean)
    fun onActionBarShow(isShow: Boolean)
    fun onActionBarTyping(isTyping: Boolean)
    fun onKeyboardShow(isShow: Boolean)
}
