package com.privilix.privilix.ui.activities.chatMultiselect

import android.content.Context
import android.content.pm.PackageManager
import android.util.TypedValue

import androidx.core.content.ContextCompat

/**
 * Helpers of the album picker: dp to pixels, and whether any of the given permissions is still
 * missing.
 */
object Function {

    @JvmStatic
    fun convertDpToPixel(dp: Float, context: Context): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }

    @JvmStatic
    fun hasNotPermissions(context: Context, vararg permissions: String): Boolean {
        return permissions.any { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    }
}
