/*
 * Header row of an expandable filter group: it shows the group name and a comma-separated summary
 * of the checked tags, and turns an arrow to show whether the group is open. It also acts as the
 * listener for its child tag rows, so each child tap saves the group through DatabaseUtils and
 * rebuilds the summary. fillContent must be called with a non-null group before any child tap,
 * since setTags asserts the stored group with !!.
 */
package com.privilix.privilix.ui.adapters.restaurants

import android.view.View
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.entities.restaurants.RestaurantListTags
import com.privilix.privilix.entities.restaurants.RestaurantTag
import com.privilix.privilix.ui.adapters.hotelRooms.ParentViewHolder
import com.privilix.privilix.utils.DatabaseUtils

class FiltersViewHolder(itemView: View) : ParentViewHolder(itemView), RestaurantsFiltersListAdapter.OnFiltersListener {

    private val tvName: TextView
    private val tvTags: TextView
    private val mArrowExpandImageView: ImageView

    /**
     * Group bound by fillContent; it stays null until then, or when bound to null, in which case
     * both texts stay blank.
     */
    private var restaurantListTags: RestaurantListTags? = null

    init {
        tvName = itemView.findViewById(R.id.tv_name)
        tvTags = itemView.findViewById(R.id.tv_tags)
        mArrowExpandImageView = itemView.findViewById(R.id.iv_arrow)
    }

    fun fillContent(restaurantListTags: RestaurantListTags?) {
        this.restaurantListTags = restaurantListTags
        tvTags.text = ""
        tvName.text = ""
        if (restaurantListTags != null) {
            tvName.text = restaurantListTags.name
            setTags()
        }
    }

    private fun setTags() {
        val stringBuilder = StringBuilder()

        for (tag in restaurantListTags!!.tags) {
            if (tag.isChecked) {
                stringBuilder.append(tag.name)
                stringBuilder.append(", ")
            }
        }

        if (stringBuilder.isNotEmpty()) {
            // Cuts the trailing separator: checked "A" and "B" build "A, B, " and the cut at the
            // last comma leaves "A, B".
            tvTags.text = stringBuilder.substring(0, stringBuilder.lastIndexOf(","))
        } else {
            tvTags.text = ""
        }
    }

    override fun setExpanded(expanded: Boolean) {
        super.setExpanded(expanded)
        if (expanded) {
            mArrowExpandImageView.setRotation(ROTATED_POSITION)
        } else {
            mArrowExpandImageView.setRotation(INITIAL_POSITION)
        }
    }

    override fun onExpansionToggled(expanded: Boolean) {
        super.onExpansionToggled(expanded)
        val rotateAnimation: RotateAnimation
        if (expanded) {
            // Both branches animate from a 90-degree turn (positive when expanded, negative
            // otherwise) back to 0 over 200 ms around the view centre, and fillAfter holds the
            // final frame.
            rotateAnimation = RotateAnimation(ROTATED_POSITION,
                    INITIAL_POSITION,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        } else {
            rotateAnimation = RotateAnimation(-1 * ROTATED_POSITION,
                    INITIAL_POSITION,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        }

        rotateAnimation.duration = 200;
        rotateAnimation.fillAfter = true;
        mArrowExpandImageView.startAnimation(rotateAnimation);
    }

    override fun onFilterClick(restaurantTags: RestaurantTag) {
        DatabaseUtils.saveRestaurantTagList(restaurantTags, restaurantListTags)
        setTags()
    }

    companion object {
        private const val INITIAL_POSITION = 0.0f
        private const val ROTATED_POSITION = 90.0f
    }
}
