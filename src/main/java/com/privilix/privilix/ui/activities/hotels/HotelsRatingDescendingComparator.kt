/*
 * Sorts hotel bookings by rating total in descending order, comparing the second booking's total
 * with the first's.
 */
package com.privilix.privilix.ui.activities.hotels

import com.privilix.privilix.entities.hotel.HotelItemBooking

object HotelsRatingDescendingComparator : Comparator<HotelItemBooking> {

    override fun compare(o1: HotelItemBooking, o2: HotelItemBooking) =
        o2.hotel.rating.total.compareTo(o1.hotel.rating.total)
}
