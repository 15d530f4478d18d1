/*
 * Adapts an expandable list whose parents are HotelItemRoomGroup rooms and whose children are
 * HotelItemRates offers, on top of ExpandableRecyclerAdapter. The adapter holds the booking, the
 * check-in and check-out values, the currency symbol and the guest count, and passes them with the
 * click listeners to RoomsViewHolder and RatesViewHolder on every bind.
 */
package com.privilix.privilix.ui.adapters.hotels

import android.view.LayoutInflater
import android.view.ViewGroup

import com.privilix.privilix.R
import com.privilix.privilix.entities.hotel.HotelItemBooking
import com.privilix.privilix.entities.hotel.HotelItemRates
import com.privilix.privilix.entities.hotel.HotelItemRoomGroup
import com.privilix.privilix.interfaces.OnImageClickListener
import com.privilix.privilix.interfaces.OnRateClickListener
import com.privilix.privilix.ui.adapters.hotelRooms.ExpandableRecyclerAdapter
import com.privilix.privilix.ui.adapters.hotelRooms.ParentListItem

class HotelRoomsListAdapter(
    list: List<ParentListItem>?,
    private val onImageClickListener: OnImageClickListener,
    private val onRateClickListener: OnRateClickListener,
    private val hotelItemBooking: HotelItemBooking,
    private val checkin: String?,
    private val checkout: String?,
    private val currencySymbol: String,
    private val guestCount: Int
) : ExpandableRecyclerAdapter<RoomsViewHolder, RatesViewHolder>(list){

    /**
     * Room and rate rows use separate layouts, item_hotel_room and item_hotel_room_info.
     */
    override fun onCreateParentViewHolder(parentViewGroup: ViewGroup) =
        RoomsViewHolder(
            LayoutInflater.from(parentViewGroup.context).inflate(R.layout.item_hotel_room,
                parentViewGroup, false)
        )

    override fun onCreateChildViewHolder(childViewGroup: ViewGroup) =
        RatesViewHolder(
            LayoutInflater.from(childViewGroup.context).inflate(R.layout.item_hotel_room_info,
                childViewGroup, false)
        )

    override fun onBindParentViewHolder(holder: RoomsViewHolder?, parentListItem: ParentListItem) {
        // The cast throws ClassCastException if the list holds any parent that is not a
        // HotelItemRoomGroup.
        holder!!.fillContent(parentListItem as HotelItemRoomGroup, onImageClickListener, hotelItemBooking, checkin, checkout, currencySymbol)
    }

    override fun onBindChildViewHolder(
        holder: RatesViewHolder?,
        childListItem: Any,
        parents: List<ParentListItem>
    ) {
        // Children must be HotelItemRates, and unlike parents they also receive guestCount and the
        // full parents list.
        holder!!.fillContent((childListItem as HotelItemRates), onRateClickListener, hotelItemBooking, checkin, checkout, currencySymbol, guestCount, parents)
    }
}
