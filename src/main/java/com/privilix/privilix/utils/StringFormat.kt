/*
 * Formats money values and currency names for display. It reads the chosen hotel and AWAD currency
 * codes from AppStorage and checks them against Realm, maps a currency code to its symbol using
 * the device's locales, removes underlines from links in a TextView, and builds plural count
 * labels. Each Realm lookup opens and closes its own instance.
 */
package com.privilix.privilix.utils

import android.content.Context
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.URLSpan
import android.widget.TextView

import com.privilix.privilix.entities.CurrencyAWAD
import com.privilix.privilix.entities.CurrencyHotel
import com.privilix.privilix.helpers.AppStorage

import io.realm.Realm

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Currency
import java.util.Locale
import java.util.SortedMap
import java.util.TreeMap

object StringFormat {

    @JvmStatic
    fun getCost(cost: Double): String{
        val symbols =  DecimalFormatSymbols(Locale.getDefault())
        symbols.decimalSeparator = '.'
        symbols.groupingSeparator = ' '
        // The last group in the pattern sets the grouping size to 3 and forces two decimals, so
        // 1234567.5 becomes "1 234 567.50" and 0 becomes "0.00".
        return DecimalFormat("#,###,###,##0.00", symbols).format(cost)
    }

    /**
     * Cuts at the first "." and then at the first ",", keeping only the leading part: "1500.00"
     * becomes "1500", and "99,90" becomes "99".
     */
    fun getStringPrice(stringPrice: String): String{
    var preparationStringPrice = stringPrice
        if(stringPrice.contains(".")){
            val index = stringPrice.indexOf(".")
            preparationStringPrice = preparationStringPrice.substring(0, index)
        }
        if(preparationStringPrice.contains(",")){
            val index = preparationStringPrice.indexOf(",")
            preparationStringPrice = preparationStringPrice.substring(0, index)
        }
        return preparationStringPrice
    }

    @JvmStatic
    fun getCurrencySymbol(currencyCode: String?): String {
        try {
            val locales: Array<Locale> = Locale.getAvailableLocales()
            val localeMap: SortedMap<Currency, Locale> =
                TreeMap(Comparator<Currency> { c1, c2 ->
                    c1.currencyCode.compareTo(c2.currencyCode)
                })
            for (loc in locales) {
                try {
                    // Locales without a country have no currency and throw; they are skipped. When
                    // several locales share a currency, the last one seen is the one kept.
                    localeMap[Currency.getInstance(loc)] = loc
                } catch (exc: Exception) {
                    exc.printStackTrace()
                }
            }
            // A null or unknown code throws here, and the outer catch returns "₽".
            val currency = Currency.getInstance(currencyCode)
            val locale = localeMap[currency]
            val stringTemp = currencyCode + ":-" + currency.getSymbol(locale)
            println(stringTemp)
            // The USD symbol may carry a country prefix such as "US$"; keep only the sign
            val currencySymbol: String = if(currency.currencyCode == "USD"){
                val string = currency.getSymbol(locale)
                // Example: "US$" loses its letters and becomes "$".
                string.replace("[a-zA-Z0-9]".toRegex(), "")
            } else {
                currency.getSymbol(locale)
            }
            return currencySymbol
        } catch (e: Exception) {
            return "₽"
        }
    }

    fun getStringHotelCurrency(context: Context?): String?{

        val hotelCurrencyKey = AppStorage.getHotelCurrency(context)

        // The currency's code is read into result before realm.close(), because Realm objects
        // cannot be read once their instance is closed. The query is narrowed in place by equalTo,
        // and "RUB" is used when no stored currency matches.
        val realm = Realm.getDefaultInstance()
        val realmResults = realm.where(CurrencyHotel::class.java)
        realmResults.equalTo("code", hotelCurrencyKey)
        val hotelCurrency = realmResults.findFirst()

        val result = if(hotelCurrency != null) {
                hotelCurrency.code
            } else "RUB"
        realm.close()
        return result
    }

    @JvmStatic
    fun getStringAWADCurrency(context: Context?): String?{

        val awadCurrencyKey = AppStorage.getAWADCurrency(context)

        val realm = Realm.getDefaultInstance()
        val realmResults = realm.where(CurrencyAWAD::class.java)
        realmResults.equalTo("code", awadCurrencyKey)
        val hotelCurrency = realmResults.findFirst()

        val result = if(hotelCurrency != null) {
            hotelCurrency.code
        } else "RUB"
        realm.close()
        return result
    }

    fun stripUnderlines(textView: TextView) {
        val s = SpannableString(textView.text)
        val spans = s.getSpans(0, s.length, URLSpan::class.java)
        for (span in spans) {
            val start = s.getSpanStart(span)
            val end = s.getSpanEnd(span)
            s.removeSpan(span)
            // Each link keeps its URL and text range, but the replacement span turns off
            // underlining when it is drawn.
            val newSpan = URLSpanNoUnderline(span.url)
            s.setSpan(newSpan, start, end, 0)
        }
        // The text is assigned back, because the spans were changed on a copy of the text.
        textView.text = s
    }

    private class URLSpanNoUnderline(url: String?) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

    fun getCountString(context: Context, count: Int, id: Int): String {
        // The resource picks the plural form that fits count in the current locale. It is then put
        // after a fixed Russian prefix and the number.
        val subString = context.resources.getQuantityString(id, count)
        return "Показать $count $subString"
    }
}
