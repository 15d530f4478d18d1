/*
 * Orders hotel bookings by lowest rate price, ascending: every rate price is formatted and parsed
 * to a float, and the two bookings' minimums are compared.
 */
package com.privilix.privilix.ui.activities.hotels

import com.privilix.privilix.entities.hotel.HotelItemBooking
import com.privilix.privilix.utils.StringFormat

import java.util.ArrayList
import java.util.Collections

object HotelsMinPriceComparator : Comparator<HotelItemBooking> {

    override fun compare(o1: HotelItemBooking, o2: HotelItemBooking): Int {
        val prices1 = ArrayList<Float>()
        for (rates in o1.rates) {
            prices1.add(StringFormat.getStringPrice(rates.rate_price).toFloat())
        }
        // Collections.min throws NoSuchElementException when a booking has no rates.
        val minO1 = Collections.min(prices1)
        val prices2 = ArrayList<Float>()
        for (rates in o2.rates) {
            prices2.add(StringFormat.getStringPrice(rates.rate_price).toFloat())
        }
        val minO2 = Collections.min(prices2)
        // Minimums 95.5 and 60.0 give a positive result, placing the 60.0 booking earlier.
        return minO1.compareTo(minO2)
    }
}
