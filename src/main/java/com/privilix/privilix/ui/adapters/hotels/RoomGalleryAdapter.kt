/*
 * Pages through room photos by URL in a ViewPager, building one zoomable image view per page and
 * loading it with Glide. A null list becomes an empty one, which gives zero pages.
 */
package com.privilix.privilix.ui.adapters.hotels

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.privilix.privilix.R
import com.privilix.privilix.customView.TouchImageView
import com.privilix.privilix.customView.appViews.CommonViews
import com.privilix.privilix.helpers.Utils

class RoomGalleryAdapter(galleryArrayList: ArrayList<String>?) : PagerAdapter() {
    private var galleryArrayList: ArrayList<String> = galleryArrayList ?: ArrayList()

    override fun getCount(): Int {
        return galleryArrayList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page view itself, so the key and the view match by identity.
        return view == `object`
    }

    @SuppressLint("CheckResult")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView: View = CommonViews.getTouchImageAndProgressItem(container.context)
        val ivImage: TouchImageView = itemView.findViewById(R.id.iv_image)
        val options = Utils.getGlideOptionsFitCenter(false, false)
        options.dontAnimate()
        // Glide shows the placeholder while loading; a photo already in memory is set at once.
        options.placeholder(R.drawable.ballon_bg_gallery)
        Utils.loadImageWithGlide(ivImage, galleryArrayList[position], options)
        // The page is added to the container and returned as its own key. destroyItem later
        // removes this same view.
        container.addView(itemView, 0)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, objectV: Any) {
        container.removeView(objectV as View)
    }
}
