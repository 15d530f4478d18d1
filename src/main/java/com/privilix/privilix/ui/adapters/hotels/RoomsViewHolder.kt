/*
 * Binds one expandable room-group row in a hotel room list: name, floor area, offer count, lowest
 * price for the stay, a thumbnail, the expand arrow and the background. fillContent is the entry
 * point. It sets the margins, looks up the area in the booking's room groups by room_group_id,
 * fills the prices through setVariantsInfo and starts the image load. setExpanded sets the arrow
 * rotation and background at once, while onExpansionToggled only plays a 200 ms arrow rotation.
 * Both first pass the state to ParentViewHolder.
 */
package com.privilix.privilix.ui.adapters.hotels

import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.privilix.privilix.R
import com.privilix.privilix.entities.hotel.HotelItemBooking
import com.privilix.privilix.entities.hotel.HotelItemRates
import com.privilix.privilix.entities.hotel.HotelItemRoomGroup
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnImageClickListener
import com.privilix.privilix.ui.adapters.hotelRooms.ParentViewHolder

class RoomsViewHolder(itemView: View) : ParentViewHolder(itemView) {
    companion object {
        /**
         * Arrow angles in degrees: 0 when collapsed, 180 when expanded.
         */
        private const val INITIAL_POSITION = 0.0f
        private const val ROTATED_POSITION = 180f
    }

    private val ivContent: ImageView = itemView.findViewById(R.id.iv_content)
    private val ivContentError: ImageView = itemView.findViewById(R.id.iv_content_error)
    private val tvName: TextView = itemView.findViewById(R.id.tv_name)
    private val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
    private val tvCount: TextView = itemView.findViewById(R.id.tv_count)
    private val tvSize: TextView = itemView.findViewById(R.id.tv_size)
    private val mArrowExpandImageView: ImageView = itemView.findViewById(R.id.iv_arrow)

    fun fillContent(hotelItemRoomGroup: HotelItemRoomGroup?,
                    onImageClickListener: OnImageClickListener?,
                    hotelBooking: HotelItemBooking?,
                    dataFrom: String?,
                    dataTo: String?,
                    currencySymbol: String) {
        // Margins are set before the null check, so a row with no room group still gets them.
        setLayoutParams(adapterPosition, itemView)
        if (hotelItemRoomGroup != null) {
            tvName.text = hotelItemRoomGroup.name
            if (hotelBooking != null && hotelBooking.hotel != null && hotelBooking.hotel.room_groups != null && hotelBooking.hotel.room_groups.size > 0) {
                // Each non-matching group hides the size. A matching group with a non-empty size
                // shows it and stops the loop. For example, with groups A (other id) then B
                // (matching, size "18"), A hides the size and B shows 18 м² and breaks. A matching
                // group with an empty size leaves it hidden, and the loop goes on.
                for (roomGroup in hotelBooking.hotel.room_groups) {
                    if (roomGroup.room_group_id == hotelItemRoomGroup.room_group_id) {
                        if (roomGroup.size != null && roomGroup.size.isNotEmpty()) {
                            tvSize.visibility = View.VISIBLE
                            // The area unit carries a small superscript 2 and is rendered as HTML.
                            // From API 24 (N) the overload with a flag is used, and the old one
                            // below that.
                            val fromHtml = roomGroup.size + "м<sup><small>2</small></sup>"
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                tvSize.text = Html.fromHtml(fromHtml, Html.FROM_HTML_MODE_COMPACT)
                            } else {
                                tvSize.text = Html.fromHtml(fromHtml)
                            }
                            break
                        } else {
                            tvSize.visibility = View.GONE
                        }
                    } else {
                        tvSize.visibility = View.GONE
                    }
                }
            } else {
                tvSize.visibility = View.GONE
            }

            setVariantsInfo(hotelItemRoomGroup.rates, dataFrom, dataTo, currencySymbol)
            if (hotelItemRoomGroup.image_list_tmpl != null && hotelItemRoomGroup.image_list_tmpl.size > 0) {
                ivContent.visibility = View.VISIBLE
                ivContentError.visibility = View.INVISIBLE
                // A click on the image hands over all the original src strings, not the resized
                // URL.
                val imageListOriginal = ArrayList<String>()
                for (roomGroupImages in hotelItemRoomGroup.image_list_tmpl) {
                    imageListOriginal.add(roomGroupImages.src)
                }
                // image URLs may carry a {size} template placeholder
                var imgUrl: String = hotelItemRoomGroup.image_list_tmpl[0].src
                // Only the first image is loaded as the thumbnail, with the size template filled
                // as 240x240.
                imgUrl = if (imgUrl.contains("{size}")) {
                    imgUrl.replace("{size}", "240x240")
                } else {
                    imgUrl
                }
                val options = Utils.getGlideOptionsCenterCropKassa(true, true)
                Utils.loadImageWithListener(ivContent, imgUrl, options, object : RequestListener<Drawable> {
                    // Returning false lets Glide still handle the target itself. These callbacks
                    // only swap between the image and the error view.
                    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable?>, isFirstResource: Boolean): Boolean {
                        ivContent.visibility = View.INVISIBLE
                        ivContentError.visibility = View.VISIBLE
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable?>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        ivContent.visibility = View.VISIBLE
                        ivContentError.visibility = View.INVISIBLE
                        return false
                    }
                })
                // The listener is set on each bind, and a null listener makes the click do
                // nothing.
                ivContent.setOnClickListener {
                    onImageClickListener?.onImageClick(imageListOriginal)
                }
            } else {
                // With no images, the error view takes the image's place, and INVISIBLE keeps its
                // layout space.
                ivContent.visibility = View.INVISIBLE
                ivContentError.visibility = View.VISIBLE
            }
        }
    }

    private fun setVariantsInfo(hotelItemRatesArrayList: ArrayList<HotelItemRates>,
                                dataFrom: String?,
                                dateTo: String?,
                                currencySymbol: String?) {
        val countOfVariants = hotelItemRatesArrayList.size
        val priceList = ArrayList<Float>()
        // rate_price is turned into a Float for sorting. The list must hold at least one rate,
        // because the lowest price is read at index 0.
        for (hotelItemRates in hotelItemRatesArrayList) {
            priceList.add(hotelItemRates.rate_price.toFloat())
        }
        priceList.sort()
        val countOfNights = DateHelper.getCountOfDays(dataFrom, dateTo)
        // The fractional part is dropped, so 3200.75 shows as 3200. With rates 5000, 3200.75 and
        // 4100, the row reads 3 offers and a price of 3200.
        val lowerPrice = priceList[0].toInt()
        // The plural form is picked by count, using the resources of the price view's context.
        val harQuan: String = tvPrice.context.resources.getQuantityString(R.plurals.hotel_variant_count, countOfVariants)
        tvCount.text = countOfVariants.toString() + " " + harQuan + " от"
        val nightsQuan: String = tvPrice.context.resources.getQuantityString(R.plurals.hotel_night_count, countOfNights)
        tvPrice.text = lowerPrice.toString() + " " + currencySymbol + " за " + countOfNights + " " + nightsQuan
    }

    private fun setLayoutParams(position: Int, itemView: View) {
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Every row gets 16dp side margins. Only the row at adapter position 0 also gets a 16dp
        // top margin, so the list starts with a gap.
        params.leftMargin = ConverterHelper.getPxFromDp(itemView.context, 16f)
        params.rightMargin = ConverterHelper.getPxFromDp(itemView.context, 16f)
        params.bottomMargin = ConverterHelper.getPxFromDp(itemView.context, 0)
        if (position == 0) {
            params.topMargin = ConverterHelper.getPxFromDp(itemView.context, 16f)
        } else {
            params.topMargin = ConverterHelper.getPxFromDp(itemView.context, 0)
        }
        // These LinearLayout params replace whatever params the row had.
        itemView.layoutParams = params
    }

    override fun setExpanded(expanded: Boolean) {
        // Sets the end state at once: the arrow turned 180 with the opened background when
        // expanded, or the arrow at 0 with the room background otherwise.
        super.setExpanded(expanded)
        if (expanded) {
            mArrowExpandImageView.rotation = ROTATED_POSITION
            itemView.setBackgroundResource(R.drawable.balloon_bg_hotel_item_opened)
        } else {
            mArrowExpandImageView.rotation = INITIAL_POSITION
            itemView.setBackgroundResource(R.drawable.balloon_bg_hotel_room)
        }
    }

    override fun onExpansionToggled(expanded: Boolean) {
        super.onExpansionToggled(expanded)
        // The animation runs from 180 or -180 degrees to 0, relative to the arrow's current
        // rotation, turning it about its centre (pivot 0.5, 0.5 of its own size). fillAfter keeps
        // the last frame once the 200 ms end.
        val rotateAnimation: RotateAnimation = if (expanded) {
            RotateAnimation(ROTATED_POSITION, INITIAL_POSITION,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        } else {
            RotateAnimation(-1 * ROTATED_POSITION, INITIAL_POSITION,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        }
        rotateAnimation.duration = 200
        rotateAnimation.fillAfter = true
        mArrowExpandImageView.startAnimation(rotateAnimation)
    }

}
