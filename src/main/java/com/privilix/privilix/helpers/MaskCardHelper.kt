package com.privilix.privilix.helpers

/**
 * Hides bank card numbers behind the masks of R.array.card_mask and R.array.chat_card_mask. In a
 * mask a digit stands for that digit (the brand prefix, shown), '#' for any digit (shown), '*' for
 * any digit (shown as '*') and a space for a group break, which in the input may be nothing, a
 * space or a hyphen and in the output is a space. "4### **** **** ####" turns
 * "4111-1111-1111-1234" into "4111 **** **** 1234".
 */
object MaskCardHelper {

    /** The card number as the masks read it: its digits only ("4111 1111-1111 1234" -> "4111111111111234"). */
    @JvmStatic
    fun formatString(number: String?): String {
        return number?.filter { it.isDigit() } ?: ""
    }

    /**
     * Replaces every run of digits in the text that fits a whole mask by that mask's output; the
     * rest of the text stays as it is. The masks are tried in their order.
     */
    @JvmStatic
    fun transformByMasks(text: String?, masks: Array<out String>): String {
        var result = text ?: return ""
        for (mask in masks) {
            val regex = Regex("(?<!\\d)" + pattern(mask) + "(?!\\d)")
            result = regex.replace(result) { output(mask, it) }
        }
        return result
    }

    /** One card number: the output of the first mask it fits whole, or the number unchanged. */
    @JvmStatic
    fun transformByChatMasks(number: String, masks: Array<out String>): String {
        for (mask in masks) {
            val match = Regex(pattern(mask)).matchEntire(number)
            if (match != null) return output(mask, match)
        }
        return number
    }

    /** A mask as a regex with one group for each digit the mask does not fix. */
    private fun pattern(mask: String): String {
        val pattern = StringBuilder()
        for (c in mask) {
            when {
                c.isDigit() -> pattern.append(c)
                c == '#' || c == '*' -> pattern.append("(\\d)")
                c == ' ' -> pattern.append("[ -]?")
            }
        }
        return pattern.toString()
    }

    private fun output(mask: String, match: MatchResult): String {
        val output = StringBuilder()
        var group = 1
        for (c in mask) {
            when (c) {
                '#' -> output.append(match.groupValues[group++])
                '*' -> {
                    output.append('*')
                    group++
                }
                else -> output.append(c)
            }
        }
        return output.toString()
    }
}
