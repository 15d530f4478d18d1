/*
 * Feeds a ViewPager with one page per image URL. Each page is a view with an image and a progress
 * bar, loaded through the Utils Glide helpers with a fallback drawable. instantiateItem adds that
 * view to the container and returns it as the page key; isViewFromObject matches the key by
 * identity and destroyItem removes it. A tap on any page reports the single hotel item given to
 * the constructor, not the page position.
 */
package com.privilix.privilix.ui.adapters

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.viewpager.widget.PagerAdapter

import com.privilix.privilix.R
import com.privilix.privilix.customView.appViews.CommonViews
import com.privilix.privilix.entities.hotel.HotelItemBooking
import com.privilix.privilix.helpers.Utils

class ImagePagerAdapter(private val arrayList: ArrayList<String>?, private val onImageClickListener: OnImageClickListener?, private val hotelItem: HotelItemBooking) : PagerAdapter() {

    override fun getCount(): Int {
        return arrayList?.size ?: 0
    }

    @SuppressLint("CheckResult")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = CommonViews.getHotelImageAndProgressItem(container.context)
        val ivContent = itemView.findViewById<ImageView>(R.id.iv_content)
        val progressBar = itemView.findViewById<ProgressBar>(R.id.pb_download)
        val simpleTarget = Utils.getGlideOptions(true, true)

        // The force unwrap cannot fail for a null list, since getCount is then 0 and no page is
        // instantiated.
        Utils.loadImageWithGlide(ivContent, arrayList!![position], progressBar, simpleTarget, R.drawable.bg_no_photo_hotel)

        itemView.setOnClickListener {
            if (onImageClickListener != null) {
                onImageClickListener.onImageClick(hotelItem)
            }
        }

        container.addView(itemView)

        return itemView

    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The page root is expected to be a FrameLayout; a root of another type would throw
        // ClassCastException here.
        container.removeView(obj as FrameLayout)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    interface OnImageClickListener {
        fun onImageClick(hotelItem: HotelItemBooking)
    }
}
