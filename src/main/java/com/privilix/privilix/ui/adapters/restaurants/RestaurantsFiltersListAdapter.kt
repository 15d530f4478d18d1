/*
 * Shows restaurant filters as an expandable list. Each parent item is cast to RestaurantListTags
 * and bound to a group row built by RestaurantViews. Each child is cast to RestaurantTag and bound
 * to a row built by CommonViews. The listener given to the constructor is passed to every child
 * holder on bind.
 */
package com.privilix.privilix.ui.adapters.restaurants

import android.view.ViewGroup
import com.privilix.privilix.customView.appViews.CommonViews
import com.privilix.privilix.customView.appViews.RestaurantViews
import com.privilix.privilix.entities.restaurants.RestaurantListTags
import com.privilix.privilix.entities.restaurants.RestaurantTag
import com.privilix.privilix.ui.adapters.hotelRooms.ExpandableRecyclerAdapter
import com.privilix.privilix.ui.adapters.hotelRooms.ParentListItem

class RestaurantsFiltersListAdapter(list: List<ParentListItem>, private val onFiltersListener: OnFiltersListener) : ExpandableRecyclerAdapter<FiltersViewHolder, FiltersItemsViewHolder>(list) {
    public interface OnFiltersListener{
        fun onFilterClick(item : RestaurantTag)
    }

    override fun onCreateParentViewHolder(parentViewGroup: ViewGroup): FiltersViewHolder?
            = FiltersViewHolder(RestaurantViews.getFilterGroupItem(parentViewGroup.context))

    override fun onCreateChildViewHolder(childViewGroup: ViewGroup): FiltersItemsViewHolder?
            = FiltersItemsViewHolder(CommonViews.getFilterGroupItem(childViewGroup.context))

    override fun onBindParentViewHolder(parentViewHolder: FiltersViewHolder?, parent: ParentListItem?) {
        // An item that is not a RestaurantListTags throws ClassCastException here, and a null
        // holder fails at the !! below.
        val tags = parent as RestaurantListTags
        parentViewHolder!!.fillContent(tags)
    }

    override fun onBindChildViewHolder(childViewHolder: FiltersItemsViewHolder?, child: Any?, parent: MutableList<out ParentListItem>?) {
        // Children must be RestaurantTag instances, or this cast throws.
        val tag = child as RestaurantTag
        childViewHolder!!.fillContent(tag, onFiltersListener)
    }
}
