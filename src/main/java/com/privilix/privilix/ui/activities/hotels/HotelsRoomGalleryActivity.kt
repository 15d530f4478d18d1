/*
 * Shows a full-screen, swipeable gallery of room images passed in by the caller, with a "current
 * of total" counter that follows the page. The image list arrives as a serializable extra under
 * GALLERY_ARRAY_LIST and goes to RoomGalleryAdapter for a ViewPager. Each page selection rewrites
 * the counter from the page position. The close icon finishes with RESULT_CANCELED and a fade;
 * system back finishes with the same fade without setting a result.
 */
package com.privilix.privilix.ui.activities.hotels

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.privilix.privilix.R
import com.privilix.privilix.ui.adapters.hotels.RoomGalleryAdapter

class HotelsRoomGalleryActivity : AppCompatActivity() {

    private var galleryArrayList: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotels_rooms_gallery)
        if (intent != null) {
            // The extra must be an ArrayList of strings; it is stored whole and later read by
            // initViews and the page listener.
            galleryArrayList = intent!!.getSerializableExtra(GALLERY_ARRAY_LIST) as ArrayList<String>
        }
        // Drawing the status bar background and setting its color need API 21, so older devices
        // keep the default bar.
        if (Build.VERSION.SDK_INT >= 21) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.BLACK
        }
        initViews()
    }

    private fun initViews() {
        // With an empty list, the counter, pager and page listener are never set up; only the
        // close icon is wired.
        if (galleryArrayList!!.size > 0) {
            val tv = findViewById<TextView>(R.id.tvCount)
            tv.text = getCountS(0, galleryArrayList!!)
            val vpGallery = findViewById<ViewPager>(R.id.vpGallery)
            // Setting the limit to the list size keeps every page alive, so pages are not
            // recreated while swiping.
            vpGallery.offscreenPageLimit = galleryArrayList!!.size
            val sliderAdapter = RoomGalleryAdapter(galleryArrayList!!)
            vpGallery.adapter = sliderAdapter
            vpGallery.currentItem = 0
            vpGallery.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // Position is 0-based, so with 5 images the third page shows "3 из 5".
                override fun onPageSelected(position: Int) {
                    val tv = findViewById<TextView>(R.id.tvCount)
                    tv.text = getCountS(position, galleryArrayList!!)
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })
        }
        val iv = findViewById<ImageView>(R.id.ivClose)
        iv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setResult(Activity.RESULT_CANCELED)
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }

        })
    }

    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onBackPressed() {
        finishActivityWithAnimation()
    }

    companion object {
        const val GALLERY_ARRAY_LIST = "gallery_array_list"
        /**
         * Adds 1 to turn the pager's 0-based position into the displayed number; for example,
         * position 0 of 4 images gives "1 из 4".
         */
        private fun getCountS(position: Int, arrayList: ArrayList<String>): String {
            return "" + (position + 1) + " из " + arrayList.size
        }
    }
}
