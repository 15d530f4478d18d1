/*
 * Shows a row of selectable time strings, with at most one highlighted. The adapter keeps the
 * chosen index in positionClicked, where -1 means none. A tap in a ViewHolder stores its position,
 * reports the string to the optional OnRestaurantTimeListener and rebinds the whole list, so the
 * old and new highlights are both redrawn. setRubrics swaps in a new list and clearPositionClicked
 * drops the choice; both reset the index to -1.
 */
package com.privilix.privilix.ui.adapters.restaurants

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R

class RestaurantsTimeListAdapter(
    private var restaurantTags: ArrayList<String>?,
    internal val onRestaurantTimeListener: OnRestaurantTimeListener?
) : RecyclerView.Adapter<RestaurantsTimeListAdapter.ViewHolder>() {

    /**
     * Index into restaurantTags of the highlighted item, or -1. It is reset whenever the list is
     * replaced, so it never points into a list it was not chosen from.
     */
    internal var positionClicked = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_restaurant_time, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.setCompilations(restaurantTags!![position], position)
    }

    override fun getItemCount() = restaurantTags?.size ?: 0

    fun clearPositionClicked() {
        this.positionClicked = -1
        notifyDataSetChanged()
    }

    fun setRubrics(restaurantTags: ArrayList<String>?) {
        this.restaurantTags = restaurantTags
        this.positionClicked = -1
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val flTime: FrameLayout = itemView.findViewById(R.id.fl_time)

        /**
         * For example, with positionClicked 2, the item at position 2 gets white text on the
         * active background, and every other item gets black text on the balloon background.
         */
        fun setCompilations(s: String?, position: Int) {
            tvName.text = s
            if (positionClicked != -1 && positionClicked == position) {
                tvName.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentWhite))
                flTime.setBackgroundResource(R.drawable.hotels_button_black_active)
            } else {
                tvName.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentBlack))
                flTime.setBackgroundResource(R.drawable.balloon_bg_rest_time_item)
            }

            // The listener keeps the position passed at this bind. notifyDataSetChanged rebinds
            // every visible row, so after a tap each row's colours and listener are set again.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    positionClicked = position
                    onRestaurantTimeListener?.onTimeClick(s!!)
                    notifyDataSetChanged()
                }
            })
        }
    }

    interface OnRestaurantTimeListener {
        fun onTimeClick(time: String)
    }
}
