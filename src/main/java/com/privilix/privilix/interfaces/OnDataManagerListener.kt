package com.privilix.privilix.interfaces

import android.os.Bundle

/**
 * Results of DataManager requests, on the main thread: the request's code and a Bundle with its
 * data under the keys each request documents (null when there is none).
 */
interface OnDataManagerListener {
    fun onDataManagerSuccess(code: Int, bundle: Bundle?)
    fun onDataManagerError(code: Int, bundle: Bundle?)
}
