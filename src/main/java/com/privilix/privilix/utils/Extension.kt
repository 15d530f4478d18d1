/*
 * Returns a context whose configuration uses the given language and also makes it the process-wide
 * default locale; only resources read through the returned context show the new language.
 */
package com.privilix.privilix.utils

import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi

import java.util.Locale

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
fun Context.changeLocale(language: String): Context {
    val locale = Locale(language)
    Locale.setDefault(locale)
    val resources = resources
    val configuration = resources.configuration
    configuration.setLocale(locale)
    return createConfigurationContext(configuration)
}
