package com.privilix.privilix.interfaces

/** Opens a request in the concierge chat by its id. */
interface OnRequestOpenListener {
    fun onRequestOpen(requestID: Long)
}
