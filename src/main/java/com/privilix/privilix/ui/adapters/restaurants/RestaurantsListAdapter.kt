/*
 * Binds Restaurant entries into item_restaurant cards and reports taps by restaurant id and name.
 * The list may be null, which counts as empty. Each bind sets every view both ways, visible or
 * gone, so reused cards keep nothing from an earlier restaurant.
 */
package com.privilix.privilix.ui.adapters.restaurants

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.privilix.privilix.R
import com.privilix.privilix.entities.restaurants.Restaurant
import com.privilix.privilix.helpers.Utils

/**
 * The restaurants found: photo, name, address and rating of each. The list is the caller's own,
 * so the caller notifies after changing it; setRubrics swaps it for another and redraws.
 */
class RestaurantsListAdapter(
    var data: ArrayList<Restaurant>?,
    private val onRestaurantListener: OnRestaurantListener?
) : RecyclerView.Adapter<RestaurantsListAdapter.ViewHolder>() {

    interface OnRestaurantListener {
        fun onRestaurantClick(restaurantID: String, restaurantName: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_restaurant, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // data is non-null here: getItemCount reports 0 for a null list, so RecyclerView asks for
        // no position.
        holder.setRestaurant(data!![position])
    }

    override fun getItemCount() = data?.size ?: 0

    fun setRubrics(data: ArrayList<Restaurant>?) {
        this.data = data
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivContent: ImageView = itemView.findViewById(R.id.iv_content)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvAddress: TextView = itemView.findViewById(R.id.tv_address)
        private val tvRating: TextView = itemView.findViewById(R.id.tv_rating)
        private val flRating: FrameLayout = itemView.findViewById(R.id.fl_rating)

        fun setRestaurant(restaurant: Restaurant) {
            tvName.text = restaurant.name
            tvAddress.text = restaurant.address
            // A null or empty address hides the line instead of leaving a blank row.
            tvAddress.visibility = if (restaurant.address.isNullOrEmpty()) View.GONE else View.VISIBLE
            // Utils.round keeps one decimal place, so the rating is shown with a single fractional
            // digit.
            tvRating.text = Utils.round(restaurant.rating.toFloat(), 1).toString()
            // The text is still set, but the rating frame is hidden for zero or negative ratings.
            flRating.visibility = if (restaurant.rating > 0) View.VISIBLE else View.GONE

            // The first photo is the card's picture; without photos a placeholder background shows.
            val photo = restaurant.photos?.firstOrNull()?.url
            if (photo.isNullOrEmpty()) {
                // Clearing Glide first cancels any load still pending for this reused view.
                // Without it, a finishing load could replace the placeholder with another
                // restaurant's photo.
                Glide.with(ivContent.context).clear(ivContent)
                ivContent.setImageResource(Utils.uniqueIcon)
            } else {
                Glide.with(ivContent.context).load(photo).apply(Utils.getGlideOptionsRest(false, false)).into(ivContent)
            }

            itemView.setOnClickListener {
                // The listener is optional; with null, a tap does nothing.
                onRestaurantListener?.onRestaurantClick(restaurant.id, restaurant.name)
            }
        }
    }
}
