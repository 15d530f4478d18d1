package com.privilix.privilix.helpers

import android.content.Context

/** Tells whether the device has a usable network; the check itself is Utils.isNetworkAvailable. */
object NetworkHelper {

    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean = context != null && Utils.isNetworkAvailable(context)
}
