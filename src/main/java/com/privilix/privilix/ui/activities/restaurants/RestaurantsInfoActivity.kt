/*
 * Shows one restaurant's details and hands off to a booking screen, relaying the booking's result
 * to whoever opened it. onCreate reads the ID and optional name from the intent and builds the
 * views with a spinner showing, but loading starts only from the connectivity receiver registered
 * in onResume. That receiver calls DataManager, whose success callback passes the first returned
 * restaurant to setInfo. setInfo fills every section and hides the spinner, which stays up for at
 * least 1500 ms. Results from the booking screen are mapped onto this activity's own result before
 * it finishes.
 */
package com.privilix.privilix.ui.activities.restaurants

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.privilix.privilix.R
import com.privilix.privilix.customView.ExpandableTextView
import com.privilix.privilix.customView.MediaImageView
import com.privilix.privilix.customView.appViews.ActionBarViews
import com.privilix.privilix.customView.pageIndicator.DotPagerIndicatorView
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.restaurants.Restaurant
import com.privilix.privilix.entities.restaurants.RestaurantTags
import com.privilix.privilix.entities.restaurants.RestaurantTagsGroup
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnImageClickListener
import com.privilix.privilix.ui.activities.hotels.HotelsRoomGalleryActivity
import com.privilix.privilix.ui.adapters.hotels.ImagePagerAdapter
import com.privilix.privilix.ui.adapters.restaurants.RestaurantsServicesListAdapter
import com.privilix.privilix.ui.dialogs.SpinnerDialog
import com.privilix.privilix.utils.StringFormat

import io.realm.RealmList

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.Locale

class RestaurantsInfoActivity : AppCompatActivity(), OnDataManagerListener, OnImageClickListener {

    /**
     * Time in milliseconds when the spinner was last shown; hideSpinner uses it to keep the
     * spinner up for a minimum time.
     */
    internal var startLoading: Long = 0
    private var dataManager: DataManager? = null
    internal var spinnerDialog: SpinnerDialog? = null

    private var restaurantName: String? = null
    private var restaurantAddress: String? = null
    /**
     * Set from the intent extra, and -1 when that extra is absent; it is sent as a string to the
     * loader and as an int to the booking screen.
     */
    private var restaurantID: Int = 0

    /**
     * Kept so onPause can unregister the same receiver instance that onResume registered.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Kept so a later setRestaurantImages call can remove the previous listener before adding a
     * new one.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restaurants_info)

        if (intent != null) {
            restaurantID = intent.getIntExtra(RESTAURANT_ID, -1)
            // A blank name is skipped, so restaurantName stays null and the booking click falls
            // back to the loaded restaurant's name.
            if ("" != intent.getStringExtra(RESTAURANT_NAME)) {
                restaurantName = intent.getStringExtra(RESTAURANT_NAME)
            }
        }

        // The activity is both context and listener, so results come back through
        // onDataManagerSuccess and onDataManagerError.
        dataManager = DataManager(this, this)

        initViews()
    }

    override fun onResume() {
        super.onResume()
        // A new receiver is built on every resume, and onPause must unregister it to keep
        // registrations paired.
        registerConnectedReceiver()
    }

    override fun onPause() {
        super.onPause()
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver)
    }

    private fun registerConnectedReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                // Only broadcasts whose extras carry a networkInfo entry start a load, and only
                // when Utils reports the network is available.
                if (intent.extras != null) {
                    val extras = intent.extras
                    if (extras!!.get("networkInfo") != null) {

                        if (Utils.isNetworkAvailable(this@RestaurantsInfoActivity)) {

                            showSpinner()
                            val flProgress = findViewById<FrameLayout>(R.id.flProgress)
                            flProgress.visibility = View.VISIBLE

                            // This is the only place a load starts, so the data is requested each
                            // time a matching connectivity broadcast arrives while the activity is
                            // resumed, and setInfo may run more than once.
                            dataManager!!.getAllRestaurantByID(restaurantID.toString())
                        }
                    }
                }
            }
        }
        // Since CONNECTIVITY_ACTION is a sticky broadcast, registering usually delivers the
        // current state right away, and that delivery starts the first load.
        registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun setupActionBar() {
        val llActionBar = findViewById<LinearLayout>(R.id.ll_tabbar)
        llActionBar.removeAllViews()
        // The first click listener ends with RESULT_OK and the second with RESULT_CANCELED; both
        // go through the fade-out finish.
        llActionBar.addView(ActionBarViews.getLLActionBarTransparent(llActionBar.context, R.id.iv_home, R.id.tv_title, R.string.restaurant_booking_title, null, R.id.iv_clear_from, R.drawable.activity_close_icon_white, View.OnClickListener {
            val intentResult = Intent()
            setResult(Activity.RESULT_OK, intentResult)
            finishActivityWithAnimation()
        }, View.OnClickListener {
            val intentResult = Intent()
            setResult(Activity.RESULT_CANCELED, intentResult)
            finishActivityWithAnimation()
        }, true))
    }

    private fun initViews() {

        // The dialog must exist before showSpinner, which does nothing while spinnerDialog is
        // null.
        spinnerDialog = SpinnerDialog(this)
        showSpinner()

        setupActionBar()

        val flProgress = findViewById<FrameLayout>(R.id.flProgress)
        flProgress.visibility = View.VISIBLE

        val ivOpen = findViewById<TextView>(R.id.ivOpen)
        // Toggles the expandable description and swaps the arrow drawable on the toggle text to
        // match the new state.
        ivOpen.setOnClickListener {
            val tvDescription = findViewById<ExpandableTextView>(R.id.tvDescription)
            if (tvDescription.isExpanded) {
                findViewById<ExpandableTextView>(R.id.tvDescription).collapse()
                findViewById<TextView>(R.id.ivOpen).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rest_arrow_up, 0)
            } else {
                findViewById<ExpandableTextView>(R.id.tvDescription).expand()
                findViewById<TextView>(R.id.ivOpen).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rest_arrow_down, 0)
            }

        }

    }

    /**
     * Builds a four-column grid of extra service tags. Only groups whose type equals the literal
     * string are read. A tag with an icon URL is always kept, and a tag without one is kept only
     * if its afishaID is in the fixed list.
     */
    private fun setRestaurantsServicesList(items: RealmList<RestaurantTagsGroup>) {

        val mLayoutManager = GridLayoutManager(this, 4)
        mLayoutManager.isSmoothScrollbarEnabled = true

        val services = ArrayList<RestaurantTags>()

        for (item in items) {
            if (item.type == "Дополнительные") {
                for (service in item.tags) {
                    if (service.icon.url != null) {
                        services.add(service)
                    } else {
                        if (service.afishaID == "3134" || service.afishaID == "3047" || service.afishaID == "2999" || service.afishaID == "12973" || service.afishaID == "13006" || service.afishaID == "12971" || service.afishaID == "12972" || service.afishaID == "13154" || service.afishaID == "12188" || service.afishaID == "11287" || service.afishaID == "12970" || service.afishaID == "12410" || service.afishaID == "13000" || service.afishaID == "13002" || service.afishaID == "13003" || service.afishaID == "13536") {
                            services.add(service)
                        }
                    }
                }
            }
        }

        val serviceListAdapter = RestaurantsServicesListAdapter(services)
        findViewById<RecyclerView>(R.id.rvServices).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.rvServices).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvServices).adapter = serviceListAdapter
        // With no matching tags, the grid is hidden rather than shown empty.
        findViewById<RecyclerView>(R.id.rvServices).visibility = if (services.size > 0) View.VISIBLE else View.GONE
    }

    /**
     * Fills every detail section from one loaded restaurant. It clears the progress overlay first,
     * and each optional row is hidden when its value is missing or empty. Because it can run again
     * after a reload, helpers that register listeners replace them rather than adding more.
     */
    private fun setInfo(restaurant: Restaurant) {

        // Stored in a field so the booking click can send the address without holding onto the
        // restaurant.
        restaurantAddress = restaurant.address

        val flProgress = findViewById<FrameLayout>(R.id.flProgress)
        flProgress.visibility = View.GONE
        hideSpinner()

        findViewById<TextView>(R.id.tvAdmin).visibility = if (restaurant.isCreatedByAdmin) View.VISIBLE else View.GONE

        setRestaurantImages(restaurant)
        setRestaurantTags(restaurant)
        setRestaurantTime(restaurant)

        val items = restaurant.tagGroups
        setRestaurantsServicesList(items)

        findViewById<TextView>(R.id.tvName).text = restaurant.name
        findViewById<TextView>(R.id.tvTags).text = restaurant.verdict
        findViewById<TextView>(R.id.tvTags).visibility = if (restaurant.verdict.length > 0) View.VISIBLE else View.GONE

        val d = restaurant.rating
        // The decimal separator is forced to a dot, so a comma locale still shows a dot. With the
        // #.# pattern, 4.37 shows as 4.4 and 4.0 shows as 4.
        val otherSymbols = DecimalFormatSymbols(Locale.getDefault())
        otherSymbols.decimalSeparator = '.'
        val decimalFormat = DecimalFormat("#.#", otherSymbols)
        findViewById<TextView>(R.id.tvRating).text = decimalFormat.format(d)
        // A rating of zero or less hides the whole rating row, even though the text was already
        // set.
        findViewById<LinearLayout>(R.id.llRating).visibility = if (restaurant.rating > 0) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.tvAddress).text = restaurant.address
        findViewById<LinearLayout>(R.id.llAddress).visibility = if (restaurant.address != null && restaurant.address.isNotEmpty()) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.tvLink).text = restaurant.site
        StringFormat.stripUnderlines(findViewById<TextView>(R.id.tvLink))
        findViewById<LinearLayout>(R.id.llLink).visibility = if (restaurant.site != null && restaurant.site.isNotEmpty()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvLink).setOnClickListener {
            val site = restaurant.site
            val uri = Uri.parse(if (site.startsWith("http://") || site.startsWith("https://")) site else "http://$site")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tvPhone).text = restaurant.phone
        StringFormat.stripUnderlines(findViewById<TextView>(R.id.tvPhone))
        findViewById<LinearLayout>(R.id.llPhone).visibility = if (restaurant.phone != null && restaurant.phone.isNotEmpty()) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.llDescription).visibility = if (restaurant.description == null || restaurant.description.isEmpty()) View.GONE else View.VISIBLE

        findViewById<ExpandableTextView>(R.id.tvDescription).text = restaurant.description

        // The description expands and collapses over 750 ms, with decelerating motion both ways.
        findViewById<ExpandableTextView>(R.id.tvDescription).setAnimationDuration(750)
        findViewById<ExpandableTextView>(R.id.tvDescription).setInterpolator(DecelerateInterpolator())
        findViewById<ExpandableTextView>(R.id.tvDescription).setExpandInterpolator(DecelerateInterpolator())
        findViewById<ExpandableTextView>(R.id.tvDescription).setCollapseInterpolator(DecelerateInterpolator())


        findViewById<FrameLayout>(R.id.tvBooking).setOnClickListener {
            val intent = Intent(this@RestaurantsInfoActivity, RestaurantsBookingActivity::class.java)
            // The booking screen gets the name passed in at launch when there is one, otherwise
            // the loaded name. It is started for a result so onActivityResult can relay its
            // outcome.
            intent.putExtra("restaurant_name", if (restaurantName == null || restaurantName!!.isEmpty()) restaurant.name else restaurantName)
            intent.putExtra("restaurant_address", restaurantAddress)
            intent.putExtra("restaurant_id", restaurantID)
            startActivityForResult(intent, REQUEST_OPEN_RESTAURANT)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

    }

    /**
     * Picks today's entry from the working hours and shows it as one line, hiding the row when
     * nothing matches.
     */
    private fun setRestaurantTime(restaurant: Restaurant) {

        val calendar = Calendar.getInstance(Locale.UK)
        calendar.time = Date(System.currentTimeMillis())
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so today runs from Sunday as 0 to
        // Saturday as 6.
        val today = calendar.get(Calendar.DAY_OF_WEEK) - 1

        var text = ""
        if (restaurant.workingHours != null && restaurant.workingHours.size > 0) {
            for (i in 0 until restaurant.workingHours.size) {
                val workingHour = restaurant.workingHours[i]
                // working hours are listed Monday first, so Sunday is the last entry
                if (i == (today + 6) % 7 && workingHour != null) {
                    // Opening and closing both at midnight, in either time format, is shown as a
                    // fixed label instead of a range.
                    if (workingHour.opens == "00:00:00" && workingHour.closes == "00:00:00" || workingHour.opens == "00:00" && workingHour.closes == "00:00") {
                        text = "Круглосуточно"
                        break
                    } else if (workingHour.opens.isEmpty()) {
                        text = "Выходной"
                        break
                    } else if (workingHour.opens.isNotEmpty() && workingHour.closes == null) {
                        text = workingHour.opens
                        break
                    } else {
                        // Only one index can match, so this range is final even though the loop
                        // does not break here.
                        text = workingHour.opens + " - " + workingHour.closes
                    }
                }
            }
        }

        findViewById<TextView>(R.id.tvTime).text = text
        findViewById<LinearLayout>(R.id.llTime).visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Joins the tag names from groups whose type equals the literal string into one
     * comma-separated line.
     */
    private fun setRestaurantTags(restaurant: Restaurant) {

        val tags = StringBuilder()
        if (restaurant.tagGroups != null && restaurant.tagGroups.size > 0) {
            for (item in restaurant.tagGroups) {
                if (item.type == "Кухни") {
                    for (service in item.tags) {
                        tags.append(service.name)
                        tags.append(", ")
                    }
                }
            }
        }

        if (tags.isNotEmpty()) {
            // Cutting at the last comma drops the trailing separator, so "A, B, " becomes "A, B".
            findViewById<TextView>(R.id.tvKitchen).text = tags.substring(0, tags.lastIndexOf(","))
        }

        findViewById<LinearLayout>(R.id.llKitchen).visibility = if (tags.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * With photos, it fills the pager and sets the dot indicator to the page count. Without
     * photos, it hides both and shows a single fallback image from Utils.
     */
    private fun setRestaurantImages(restaurant: Restaurant) {

        val imagesArray = ArrayList<String>()

        if (restaurant.photos != null && restaurant.photos.size > 0) {

            for (photo in restaurant.photos) {
                imagesArray.add(photo.url)
            }

            findViewById<ViewPager>(R.id.viewPager).adapter = ImagePagerAdapter(imagesArray, this, R.drawable.balloon_bg_placeholder_restaurant)
            findViewById<DotPagerIndicatorView>(R.id.pageIndicator).setNoOfPages(imagesArray.size)
            findViewById<ViewPager>(R.id.viewPager).visibility = View.VISIBLE
            findViewById<DotPagerIndicatorView>(R.id.pageIndicator).visibility = View.VISIBLE
        } else {
            // An empty adapter replaces any earlier one, so a reload that returns no photos leaves
            // no stale pages.
            findViewById<ViewPager>(R.id.viewPager).adapter = ImagePagerAdapter(ArrayList(), null, R.drawable.balloon_bg_placeholder_restaurant)

            findViewById<ViewPager>(R.id.viewPager).visibility = View.GONE
            findViewById<DotPagerIndicatorView>(R.id.pageIndicator).visibility = View.GONE
            findViewById<MediaImageView>(R.id.ivContent).setImageResource(Utils.uniqueIcon)
            findViewById<MediaImageView>(R.id.ivContent).visibility = View.VISIBLE
        }

        // Removing the old listener first keeps page changes from reaching the indicator more than
        // once after repeated loads.
        pageChangeListener?.let { findViewById<ViewPager>(R.id.viewPager).removeOnPageChangeListener(it) }
        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                findViewById<DotPagerIndicatorView>(R.id.pageIndicator).onPageChange(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(pageChangeListener!!)
    }

    private fun showSpinner() {
        // Posting to the UI thread lets the receiver and data callbacks call this from any thread.
        // The isShowing check keeps a second call from resetting startLoading.
        runOnUiThread {
            if (spinnerDialog != null && !spinnerDialog!!.isShowing && !isFinishing) {
                startLoading = System.currentTimeMillis()
                spinnerDialog!!.show()
                spinnerDialog!!.startAnimation()
            }
        }
    }

    private fun hideSpinner() {
        runOnUiThread {
            if (spinnerDialog != null && spinnerDialog!!.isShowing && !isFinishing) {
                // The spinner stays up at least 1500 ms in total. If it was shown at 0 and data
                // arrives at 400 ms, dismissal is delayed 1100 ms; at 2000 ms the value is
                // negative and it closes at once.
                val shouldLoading = 1500 - (System.currentTimeMillis() - startLoading)
                if (shouldLoading > 0) {
                    // The delayed dismiss checks again, because the activity may be destroyed or
                    // the dialog already closed by then.
                    Handler().postDelayed({ if (!isDestroyed && spinnerDialog!!.isShowing) spinnerDialog!!.dismiss() }, shouldLoading)
                } else {
                    spinnerDialog!!.dismiss()
                }
            }
        }
    }

    private fun finishActivityWithAnimation() {
        finish()
        // Setting the fade transition right after finish replaces the default exit animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Going back reports RESULT_OK, the same as the first action bar listener.
     */
    override fun onBackPressed() {
        val resultIntent = Intent()
        setResult(Activity.RESULT_OK, resultIntent)
        finishActivityWithAnimation()
    }

    override fun onDataManagerSuccess(requestID: Int, bundle: Bundle?) {
        if (bundle != null) {
            // Only request ID 132 is handled. Other IDs, or a null bundle, leave the progress
            // overlay and spinner as they were.
            if (requestID == 132) {

                val allRestaurantsList = bundle.getSerializable("restaurant_by_id") as ArrayList<Restaurant>?

                if (allRestaurantsList != null) {
                    val restaurant = allRestaurantsList[0]
                    // Each successful load records the restaurant through AppStorage before the
                    // views are filled.
                    AppStorage.saveViewedRestaurant(this, restaurant)
                    setInfo(restaurant)
                } else {
                    // When no list came back, only the loading UI is cleared and the detail
                    // sections keep their earlier state.
                    val flProgress = findViewById<FrameLayout>(R.id.flProgress)
                    flProgress.visibility = View.GONE
                    hideSpinner()
                }

            }
        }
    }

    /**
     * Any load error closes the screen, still reporting RESULT_OK.
     */
    override fun onDataManagerError(requestID: Int, bundle: Bundle?) {
        val resultIntent = Intent()
        setResult(Activity.RESULT_OK, resultIntent)
        finishActivityWithAnimation()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // If the started screen is cancelled, this screen closes as cancelled too, for any request
        // code.
        if (resultCode == Activity.RESULT_CANCELED) {
            val resultIntent = Intent()
            setResult(Activity.RESULT_CANCELED, resultIntent)
            finishActivityWithAnimation()
        }

        // RESULT_FIRST_USER from the booking screen copies its six string extras into this
        // activity's result and finishes, so the caller receives the booking details directly.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            if (requestCode == REQUEST_OPEN_RESTAURANT && data != null) {
                val intentResult = Intent()
                intentResult.putExtra("restaurant_name", data.getStringExtra("restaurant_name"))
                intentResult.putExtra("restaurant_address", data.getStringExtra("restaurant_address"))
                intentResult.putExtra("restaurant_id", data.getStringExtra("restaurant_id"))
                intentResult.putExtra("restaurant_date", data.getStringExtra("restaurant_date"))
                intentResult.putExtra("restaurant_time", data.getStringExtra("restaurant_time"))
                intentResult.putExtra("restaurant_guest", data.getStringExtra("restaurant_guest"))
                setResult(Activity.RESULT_FIRST_USER, intentResult)
                finishActivityWithAnimation()
            }
        }
    }

    /**
     * The {size} placeholder in each URL is replaced with 1024x768 before the list goes to the
     * gallery screen. URLs without it are passed through unchanged.
     */
    override fun onImageClick(images: ArrayList<String>) {
        val hotelImages = ArrayList<String>()
        for (rbPhoto in images) {
            var url = rbPhoto
            if (url.contains("{size}")) {
                url = url.replace("{size}", "1024x768")
            }
            hotelImages.add(url)
        }

        val intent = Intent(this@RestaurantsInfoActivity, HotelsRoomGalleryActivity::class.java)
        intent.putExtra("gallery_array_list", hotelImages)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    companion object {

        /**
         * Intent extra keys a caller uses to pass the restaurant ID and name to this activity.
         */
        const val RESTAURANT_ID = "restaurant_id"
        const val RESTAURANT_NAME = "restaurant_name"
        /**
         * Request code for the booking screen, checked in onActivityResult before booking details
         * are relayed.
         */
        private const val REQUEST_OPEN_RESTAURANT = 106
    }

}
