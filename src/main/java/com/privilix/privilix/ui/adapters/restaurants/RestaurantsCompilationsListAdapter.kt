/*
 * Shows restaurant compilations as cards with an image, a name and an icon, and reports a tapped
 * card's id and name to the optional listener. Icons come from a URL when given; otherwise a
 * drawable is drawn at random from imageList, removed from it so that later picks cannot reuse
 * that entry, and remembered by id in iconsById. The list passed in is changed in place by these
 * picks; setImageList replaces it but leaves cached picks in place.
 */
package com.privilix.privilix.ui.adapters.restaurants

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.entities.restaurants.RestaurantCompilation
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.Utils
import java.util.Random

class RestaurantsCompilationsListAdapter(private var restaurantCompilations: ArrayList<RestaurantCompilation>?, val onRestaurantCompilationListener: OnRestaurantCompilationListener?,
                                         private var imageList: MutableList<Int>) : RecyclerView.Adapter<RestaurantsCompilationsListAdapter.ViewHolder>() {

    /**
     * Lives as long as the adapter; setRubrics does not clear it, so a compilation keeps its icon
     * across list updates.
     */
    private val iconsById = HashMap<String, Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RestaurantsCompilationsListAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_restaurant_compilation, parent, false)
        return ViewHolder(v)
    }

    /**
     * Needs a non-null list; getItemCount returns 0 for null, so binding is only reached with
     * data.
     */
    override fun onBindViewHolder(holder: RestaurantsCompilationsListAdapter.ViewHolder, position: Int) = holder.setCompilations(restaurantCompilations!![position])

    override fun getItemCount(): Int {
        var restaurantsSize = 0
        if (restaurantCompilations != null)
            restaurantsSize = restaurantCompilations!!.size
        return restaurantsSize
    }

    /**
     * Each card gets 16 dp side and bottom margins and no top margin, so cards are spaced by the
     * bottom gap.
     */
    private fun setLayoutParams(view: View) {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        params.rightMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        params.bottomMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        params.topMargin = ConverterHelper.getPxFromDp(view.context, 0)

        view.layoutParams = params
    }

    fun setRubrics(restaurantCompilations: ArrayList<RestaurantCompilation>?) {
        this.restaurantCompilations = restaurantCompilations
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvName: TextView = itemView.findViewById(R.id.tv_compilations)
        private val ivContent: ImageView = itemView.findViewById(R.id.iv_content)
        private val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)

        fun setCompilations(restaurantCompilation: RestaurantCompilation) {
            setLayoutParams(itemView)
            tvName.text = restaurantCompilation.name
            val glideOptions = Utils.getGlideOptionsCenterCrop(true, false)
            // The listener argument is null, so load results are not observed here.
            Utils.loadImageWithListener(ivContent, restaurantCompilation.imageUrl, glideOptions, null)
            // Falls back to a local drawable when there is no icon URL. The pick is kept per
            // compilation id, so a rebound row keeps its icon and uses up no other entry.
            if (restaurantCompilation.iconUrl != null && restaurantCompilation.iconUrl.isNotEmpty()) {
                Utils.loadImageWithListener(ivIcon, restaurantCompilation.iconUrl, glideOptions, null)
            } else {
                ivIcon.setImageResource(iconsById.getOrPut(restaurantCompilation.id) { getUniqueIcon(imageList) })
            }

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (onRestaurantCompilationListener != null)
                        onRestaurantCompilationListener!!.onCompilationClick(restaurantCompilation.id, restaurantCompilation.name)
                }

            })
        }

        // Return unique resourceId in imageList
        private fun getUniqueIcon(list: MutableList<Int>): Int {
            // A fresh clock-seeded Random is made per call; uniqueness comes from removing the
            // picked entry, not from the randomness.
            return try {
                // generate random image index
                val random = Random(System.currentTimeMillis())
                // The bound is size, so any element can be picked. For example, size 5
                // gives index 0..4. Size 0 makes nextInt throw, which falls through to icon1.
                val uniqueId = random.nextInt(list.size)
                // get image value
                val imageResourceId = list[uniqueId]
                // remove used id from list
                list.removeAt(uniqueId)
                // With three icons left, a draw of index 1 returns list[1] and leaves two for
                // later compilations.
                imageResourceId
            } catch (e: Exception) {
                // Any failure, including an empty list, shows this default icon.
                R.drawable.icon1
            }
        }
    }

    interface OnRestaurantCompilationListener {
        fun onCompilationClick(id: String, name: String)
    }

    /**
     * Only later picks use the new list; icons already held in iconsById stay as they were.
     */
    fun setImageList(imageList: MutableList<Int>) {
        this.imageList = imageList
    }
}
