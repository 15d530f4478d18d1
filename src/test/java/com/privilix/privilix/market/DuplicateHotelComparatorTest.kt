/*
 * Checks that DuplicateHotelComparator returns 0 for two bookings whose hotel ids differ only in
 * letter case, or whose positions match, and that it puts two distinct hotels in the same order
 * whichever way round they are given.
 */
package com.privilix.privilix.market

import com.google.gson.Gson
import com.privilix.privilix.entities.hotel.HotelItemBooking
import com.privilix.privilix.ui.activities.hotels.DuplicateHotelComparator
import org.junit.Assert.assertEquals
import org.junit.Test

/** Hotels of a search compared for duplicates, as a sort or a sorted set does. */
class DuplicateHotelComparatorTest {

    /**
     * Only hotel_id and latitude vary and longitude stays 37.6, so two bookings with one latitude
     * share a position.
     */
    private fun booking(id: String, latitude: Double) =
        Gson().fromJson("""{"hotel":{"hotel_id":"$id","latitude":$latitude,"longitude":37.6}}""", HotelItemBooking::class.java)

    @Test
    fun duplicatesCompareEqualAndOtherHotelsInOneOrderBothWays() {
        assertEquals(0, DuplicateHotelComparator.compare(booking("H1", 55.70), booking("h1", 55.75)))
        assertEquals(0, DuplicateHotelComparator.compare(booking("h1", 55.70), booking("h2", 55.70)))
        val first = booking("h1", 55.70)
        val second = booking("h2", 55.75)
        assertEquals(listOf(first, second), listOf(second, first).sortedWith(DuplicateHotelComparator))
        assertEquals(listOf(first, second), listOf(first, second).sortedWith(DuplicateHotelComparator))
    }
}
