/*
 * Shows a list of restaurant service tags, each as a name with an icon. The adapter passes each
 * RestaurantTags item to its ViewHolder. The holder writes the name, then either loads the tag's
 * icon URL through Glide or, when that URL is null or empty, clears the view and picks a bundled
 * drawable by the tag's afishaID. A null list counts as empty.
 */
package com.privilix.privilix.ui.adapters.restaurants

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.privilix.privilix.R
import com.privilix.privilix.entities.restaurants.RestaurantTags
import com.privilix.privilix.helpers.Utils

class RestaurantsServicesListAdapter(private val restaurantTags: ArrayList<RestaurantTags>?) :
    RecyclerView.Adapter<RestaurantsServicesListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_restaurant_service, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The non-null assertion relies on getItemCount returning 0 for a null list, so
        // RecyclerView never asks to bind a position in that case.
        holder.setCompilations(restaurantTags!![position])
    }

    override fun getItemCount() = restaurantTags?.size ?: 0

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)

        /**
         * Runs on every bind, including for recycled holders, so both branches must fully replace
         * whatever an earlier item left in ivIcon.
         */
        fun setCompilations(restaurantTags: RestaurantTags) {
            tvName.text = restaurantTags.name
            if (!restaurantTags.icon.url.isNullOrEmpty()) {
                val options = Utils.getGlideOptionsCenterCrop(true, true)
                Glide.with(ivIcon.context)
                    .load(restaurantTags.icon.url)
                    .apply(options)
                    .into(ivIcon)
            } else {
                // Cancelling any pending Glide request stops a load started for an earlier item
                // from finishing later and overwriting the fallback icon. Nulling the drawable
                // means an afishaID with no match below leaves an empty icon rather than the
                // previous item's image.
                Glide.with(ivIcon.context).clear(ivIcon)
                ivIcon.setImageDrawable(null)
                setIvIcon(restaurantTags.afishaID)
            }
        }

        // Fallback icons keyed by the tag's Afisha id when no icon URL is provided
        private fun setIvIcon(afishaID: String) {
            // Several ids share one drawable, for example 12973 and 13006 both give the parking
            // sign; an id not listed takes no branch.
            when (afishaID) {
                "3134" -> ivIcon.setImageResource(R.drawable.restaurant_wifi)

                "12971" -> ivIcon.setImageResource(R.drawable.restaurant_group)
                "12972" -> ivIcon.setImageResource(R.drawable.restaurant_credit_card_lock)
                "3047" -> ivIcon.setImageResource(R.drawable.restaurant_delivery_truck)
                "13154" -> ivIcon.setImageResource(R.drawable.restaurant_percentage)
                "13000" -> ivIcon.setImageResource(R.drawable.restaurant_rocking_horse)
                "13536" -> ivIcon.setImageResource(R.drawable.restaurant_rocking_horse)
                "2999" -> ivIcon.setImageResource(R.drawable.restaurant_buffet)
                "12973" -> ivIcon.setImageResource(R.drawable.restaurant_parking_sign)
                "13006" -> ivIcon.setImageResource(R.drawable.restaurant_parking_sign)
                "11287" -> ivIcon.setImageResource(R.drawable.restaurant_salad)
                "12970" -> ivIcon.setImageResource(R.drawable.restaurant_salad)
                "13002" -> ivIcon.setImageResource(R.drawable.restaurant_sister_and_brother)
                "12410" -> ivIcon.setImageResource(R.drawable.restaurant_sister_and_brother)
                "13003" -> ivIcon.setImageResource(R.drawable.restaurant_sister_and_brother)
                "12188" -> ivIcon.setImageResource(R.drawable.restaurant_snacks_sign)
            }
        }
    }
}
