/*
 * Binds one tag row as a checkbox; a tap on the row flips the box, stores the new state and then
 * notifies the filters listener.
 */
package com.privilix.privilix.ui.adapters.restaurants

import android.view.View
import android.widget.CheckBox
import com.privilix.privilix.R
import com.privilix.privilix.entities.restaurants.RestaurantTag
import com.privilix.privilix.ui.adapters.hotelRooms.ChildViewHolder
import com.privilix.privilix.utils.DatabaseUtils

class FiltersItemsViewHolder(itemView: View) : ChildViewHolder(itemView) {

    private val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)

    fun fillContent(restaurantTags: RestaurantTag, onFiltersListener: RestaurantsFiltersListAdapter.OnFiltersListener) {
        checkBox.text = restaurantTags.name
        checkBox.isChecked = restaurantTags.isChecked
        // The box takes no taps itself, so every toggle goes through the row listener and its
        // database write.
        checkBox.isClickable = false
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                checkBox.toggle()
                DatabaseUtils.updateRestaurantTags(restaurantTags, checkBox.isChecked)
                onFiltersListener.onFilterClick(restaurantTags)
            }
        })
    }
}
