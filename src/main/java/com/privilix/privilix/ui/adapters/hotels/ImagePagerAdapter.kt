/*
 * Feeds a ViewPager with one page per image URL from a nullable list. Each page is built from a
 * shared image-and-progress view, loaded through Glide and added to the container. That same view
 * is returned as the page key, which is why isViewFromObject compares by identity and destroyItem
 * removes it directly.
 */
package com.privilix.privilix.ui.adapters.hotels

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.privilix.privilix.R
import com.privilix.privilix.customView.appViews.CommonViews
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnImageClickListener

class ImagePagerAdapter(private val arrayList: ArrayList<String>?,
                        private val onImageClickListener: OnImageClickListener?,
                        private val drawable: Int) : PagerAdapter() {
    override fun getCount(): Int {
        return if (arrayList != null) arrayList.size else 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageBoxDetail = CommonViews.getImageAndProgressItem(container.context, drawable)
        val ivBoxDetail = imageBoxDetail.findViewById<ImageView>(R.id.iv_content)
        val glideOptions = Utils.getGlideOptions(true, true)
        // Only called for positions below getCount, so the list is non-null here.
        Utils.loadImageWithGlide(ivBoxDetail, arrayList!![position], glideOptions)
        imageBoxDetail.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // A tap on any page passes the full URL list, not just this page's image.
                if(onImageClickListener != null)
                onImageClickListener.onImageClick(arrayList)
            }

        })
        container.addView(imageBoxDetail)
        return imageBoxDetail
    }

    override fun destroyItem(container: ViewGroup, position: Int, objectV: Any) {
        // Expects the view built by CommonViews to be a FrameLayout; any other type makes this
        // cast throw.
        container.removeView(objectV as FrameLayout)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
