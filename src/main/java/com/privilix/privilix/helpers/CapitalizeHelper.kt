package com.privilix.privilix.helpers

/** Text case helper for names and search variants. */
object CapitalizeHelper {

    /** The text with its first letter in upper case and the rest unchanged: "спа центр" -> "Спа центр". */
    @JvmStatic
    fun capitalize(text: String?): String {
        if (text.isNullOrEmpty()) return text ?: ""
        return text.substring(0, 1).uppercase() + text.substring(1)
    }
}
