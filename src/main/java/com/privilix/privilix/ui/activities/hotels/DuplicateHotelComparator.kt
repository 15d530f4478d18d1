package com.privilix.privilix.ui.activities.hotels

import com.privilix.privilix.entities.hotel.HotelItemBooking

object DuplicateHotelComparator : Comparator<HotelItemBooking> {

    override fun compare(o1: HotelItemBooking, o2: HotelItemBooking): Int {
        // Zero marks a duplicate: the same hotel_id ignoring case, or identical latitude and
        // longitude. Other hotels are ordered by hotel_id, so swapping the two flips the sign.
        return if (o1.hotel.hotel_id.equals(
                o2.hotel.hotel_id,
                true
            ) || o1.hotel.latitude == o2.hotel.latitude && o1.hotel.longitude == o2.hotel.longitude
        ) {
            0
        } else {
            o1.hotel.hotel_id.compareTo(o2.hotel.hotel_id, true)
        }
    }
}
