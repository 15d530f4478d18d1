/*
 * Builds the hotel search result rows, one per HotelItemBooking, each showing the cheapest rate
 * with the currency and night count, a star figure, the hotel name, the guest count and the first
 * hotel image. The ViewHolder fills a row in setNews and sends taps, either on the row or through
 * ImagePagerAdapter's image callback, to OnHotelClickListener. setRubrics only swaps the data
 * reference, so the caller must ask for a redraw itself.
 */
package com.privilix.privilix.ui.adapters.hotels

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.privilix.privilix.R
import com.privilix.privilix.entities.hotel.HotelItemBooking
import com.privilix.privilix.entities.hotel.HotelItemRates
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.ui.adapters.ImagePagerAdapter
import com.privilix.privilix.utils.StringFormat

import java.util.Collections

class HotelListAdapter(
    var data: ArrayList<HotelItemBooking>?,
    private val guestCount: Int,
    private val onHotelClickListener: OnHotelClickListener?,
    private val daysCount: Int,
    private val currencySymbol: String
) : RecyclerView.Adapter<HotelListAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hotel, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.setNews(data!![position])
    }

    override fun getItemCount() = data?.size ?: 0

    fun setRubrics(data: ArrayList<HotelItemBooking>?) {
        this.data = data
    }

    inner class  ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ImagePagerAdapter.OnImageClickListener {
        private val tvRating: TextView = itemView.findViewById(R.id.tv_rating)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvGuestCount: TextView = itemView.findViewById(R.id.tv_guest_count)
        private val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        private val ivContent: ImageView = itemView.findViewById(R.id.iv_content)

        fun setNews(booking: HotelItemBooking) {
            // Clearing the image first stops a recycled row from showing the previous hotel's
            // picture while Glide loads, or when this hotel has no images.
            ivContent.setImageBitmap(null)
            val hotel = booking.hotel
            val rates = ArrayList<HotelItemRates>()

            if (booking.rates != null) {
                rates.addAll(booking.rates)
            }

            // The lowest rate is shown as the hotel's price
            val arrayPrices = ArrayList<Float>()
            for (rate in rates) {
                val price = rate.rate_price
                arrayPrices.add(StringFormat.getStringPrice( price ).toFloat())
            }
            // Collections.min throws NoSuchElementException on an empty list, so each booking
            // needs at least one rate, and prices are parsed with toFloat, which throws on text
            // that is not a number.
            val minPrice = Collections.min(arrayPrices)

            val nightStr = tvPrice.context.resources.getQuantityString(R.plurals.hotel_night_count, daysCount)
            // Example: a cheapest rate of 4999.6 with symbol ₽ and daysCount 3 gives "5000 ₽",
            // followed by " за 3 " and the plural form for 3 nights.
            val price = "${Math.round(minPrice)} $currencySymbol"
            val nights = " за $daysCount $nightStr"

            val formattedSpannable = SpannableStringBuilder(price + nights)
            // The price part, from 0 to price.length, is red at 18 dp, and the night part after it
            // is black at 14 dp, since the true flag gives sizes in dp.
            formattedSpannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(tvPrice.context, R.color.colorAccentRed)),
                0, price.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            formattedSpannable.setSpan(AbsoluteSizeSpan(18, true),
                0, price.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            formattedSpannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(tvPrice.context, R.color.colorAccentBlack)),
                price.length, formattedSpannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            formattedSpannable.setSpan(AbsoluteSizeSpan(14, true),
                price.length, formattedSpannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            tvPrice.text = formattedSpannable

            if (hotel != null) {
                val rating = hotel.star_rating.toInt()
                // Integer division by ten, so a star_rating of 45 shows as 4 and 50 as 5.
                val ratingStr = (rating / 10).toString()
                tvRating.text = ratingStr
                tvName.text = hotel.name
                tvGuestCount.text = " x $guestCount"

                val images = ArrayList<String>()
                if (hotel.images != null && hotel.images.size > 0) {
                    for (i in hotel.images) {
                        images.add(i.url)
                    }
                }

                // Only the first image URL is loaded into the row.
                if (images.isNotEmpty()) {
                    val glideOptions = Utils.getGlideOptionsRest(true, false)
                    Glide.with(ivContent.context).load(images[0]).apply(glideOptions).into(ivContent)
                }


                itemView.setOnClickListener {
                    onHotelClickListener!!.onHotelClick(booking)
                }
            }

        }

        /**
         * Image taps from ImagePagerAdapter reach the same listener as row taps, and are dropped
         * when no listener was given.
         */
        override fun onImageClick(booking: HotelItemBooking) {
            if (onHotelClickListener != null) {
                onHotelClickListener.onHotelClick(booking!!)
            }
        }
    }

    interface OnHotelClickListener {
        fun onHotelClick(booking: HotelItemBooking)
    }
}
