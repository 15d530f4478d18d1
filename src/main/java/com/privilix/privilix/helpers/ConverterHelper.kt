/*
 * Scales dp to pixels through TypedValue and pixels to dp by dividing by the display density,
 * rounding each result to the nearest integer; a null context uses the system resources.
 */
package com.privilix.privilix.helpers

import android.content.Context
import android.util.TypedValue

/** Converts between density-independent pixels and screen pixels. */
object ConverterHelper {

    @JvmStatic
    fun getPxFromDp(context: Context?, dp: Int): Int = getPxFromDp(context, dp.toFloat())

    @JvmStatic
    fun getPxFromDp(context: Context?, dp: Float): Int {
        val metrics = (context?.resources ?: android.content.res.Resources.getSystem()).displayMetrics
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics))
    }

    @JvmStatic
    fun getDpFromPx(context: Context?, px: Int): Int {
        val metrics = (context?.resources ?: android.content.res.Resources.getSystem()).displayMetrics
        // At density 2.0, 45 px is 22.5 dp, which Math.round makes 23.
        return Math.round(px / metrics.density)
    }
}
