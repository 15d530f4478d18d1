package com.privilix.privilix.utils

import androidx.recyclerview.widget.DiffUtil
import com.privilix.privilix.entities.hotel.HotelItemBooking

/**
 * Tells DiffUtil how the hotels list changed: a row is the same hotel when the hotel_id matches,
 * and unchanged when what the row shows (name, stars, rate prices) is the same.
 */
class HotelDiffUtilCallback(
    private val oldList: List<HotelItemBooking>?,
    private val newList: List<HotelItemBooking>?
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList?.size ?: 0

    override fun getNewListSize() = newList?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList!![oldItemPosition].hotel?.hotel_id == newList!![newItemPosition].hotel?.hotel_id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList!![oldItemPosition]
        val newItem = newList!![newItemPosition]
        return oldItem.hotel?.name == newItem.hotel?.name &&
                oldItem.hotel?.star_rating == newItem.hotel?.star_rating &&
                oldItem.rates?.map { it.rate_price } == newItem.rates?.map { it.rate_price }
    }
}
