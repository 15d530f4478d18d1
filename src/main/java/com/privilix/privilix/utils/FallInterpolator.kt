package com.privilix.privilix.utils

import android.animation.TimeInterpolator

/**
 * Rises from 0 to 1 until peak (a fraction of the run), then falls back to 0 by the end, so a value
 * animated with it swells and returns to rest once per cycle. FallInterpolator(0.8f) rises over
 * the first 80 % and falls over the last 20 %.
 */
class FallInterpolator(private val peak: Float) : TimeInterpolator {

    override fun getInterpolation(input: Float): Float {
        return if (input <= peak) input / peak else (1f - input) / (1f - peak)
    }
}
