package com.privilix.privilix.interfaces

/**
 * The requests screen as its list sees it: open a request or a billing, and show or hide the
 * loading state while a file downloads.
 */
interface OnRequestCallback {
    fun openRequest(position: Int)
    fun openBillingId(id: Long)
    fun onLoadStart()
    fun onLoadStop()
}
