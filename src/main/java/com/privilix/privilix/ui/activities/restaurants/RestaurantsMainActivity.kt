/*
 * Runs the restaurant picker screen, which swaps one layout between three lists: compilations for
 * a city, a city chooser and search results. Each mode installs its own TextWatcher on the search
 * field, and the watcher sends a DataManager request once the text is three characters or longer.
 * Results come back through onDataManagerSuccess, keyed by request code, and go to the matching
 * adapter. The shared fields cityID, cityName, search and isCitySearching link the watchers, the
 * connectivity receiver and the click callbacks. Item clicks start the list or info screen for a
 * result, and a booking result is passed back to this screen's caller.
 */
package com.privilix.privilix.ui.activities.restaurants

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.appViews.ActionBarViews
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.MarketplaceSettings
import com.privilix.privilix.entities.restaurants.RestaurantCity
import com.privilix.privilix.entities.restaurants.RestaurantCompilation
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.restaurants.RestaurantsCitiesListAdapter
import com.privilix.privilix.ui.adapters.restaurants.RestaurantsCompilationsListAdapter
import com.privilix.privilix.ui.adapters.restaurants.RestaurantsKitchensListAdapter
import com.privilix.privilix.utils.DatabaseUtils
import io.realm.Realm

/**
 * Acts as the DataManager listener and as the click listener for all three adapters, so every data
 * result and list tap lands in this class.
 */
class RestaurantsMainActivity : BaseActivity(), OnDataManagerListener,
    RestaurantsCitiesListAdapter.RestaurantCityListener,
    RestaurantsKitchensListAdapter.RestaurantTypesListener,
    RestaurantsCompilationsListAdapter.OnRestaurantCompilationListener {

    /**
     * The single watcher attached to the search field. setCompilationsAction and setCitiesAction
     * remove it before attaching a new one, so only one mode's watcher is active and a keystroke
     * never triggers both a city request and a name request.
     */
    private var textWatcher: TextWatcher? = null
    /**
     * Set by whichever watcher ran last: true in city mode and false in name mode. The reconnect
     * receiver, the clear button and the handling of request 130 all read it.
     */
    private var isCitySearching = false

    private lateinit var dataManager: DataManager

    /**
     * The default city sent with the first compilations request and with every name search until
     * onCityClick replaces it.
     */
    private var cityID: String = "2"
    /**
     * The latest text seen by a watcher. The reconnect receiver reads it to repeat the last
     * search.
     */
    private var search: String = ""
    /**
     * Title for the llActions strip when a search is cancelled. It is replaced together with
     * cityID in onCityClick.
     */
    private var cityName: String = ""

    private var actionBar: ActionBar? = null

    private lateinit var citiesListAdapter: RestaurantsCitiesListAdapter
    private lateinit var kitchensListAdapter: RestaurantsKitchensListAdapter
    private lateinit var compilationsListAdapter: RestaurantsCompilationsListAdapter
    /**
     * A new receiver is created on each onResume and unregistered in onPause, so it is only
     * registered while the screen is in the foreground.
     */
    private var broadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_restaurants_main)

        // Keeps the soft keyboard closed when the screen opens, even though the layout contains
        // the search field.
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // This activity is passed as the listener, so results of every request below arrive in
        // onDataManagerSuccess. They are written into adapters that initViews creates.
        this.dataManager = DataManager(this, this)
        this.dataManager.getRestaurantsCompilations(cityID)
        this.findViews()
        this.initViews()
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause keeps each register matched by one
        // unregister across pause/resume cycles.
        registerConnectedReceiver()
    }

    override fun onPause() {
        super.onPause()
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver)
    }

    // Reloads the currently shown data once the network comes back
    private fun registerConnectedReceiver() {
        // Chooses what to reload from the current state. A query of three or more characters is
        // repeated in the current mode. Otherwise the city list is reloaded if rvCities is
        // visible, and the compilations for cityID are reloaded if it is not.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.extras != null) {
                    if (intent.extras!!.get(ConnectivityManager.EXTRA_NETWORK_INFO) != null) {
                        if (Utils.isNetworkAvailable(this@RestaurantsMainActivity)) {
                            // The first two checks are covered by the length check. For example,
                            // "pi" falls to the else branch, while "piz" repeats the search.
                            if (search != null && search.isNotEmpty() && search.length > 2) {
                                if (isCitySearching) {
                                    dataManager.getRestaurantsCities(search)
                                } else {
                                    dataManager.getRestaurantsOrTypeOrKitchen(cityID, search)
                                }
                            } else {
                                // The visibility of rvCities is the only signal used here to tell
                                // whether the user is in the city chooser.
                                val rv = findViewById<RecyclerView>(R.id.rvCities)
                                if (rv.visibility == View.VISIBLE) {
                                    dataManager.getAllRestaurantsCities()
                                } else {
                                    dataManager.getRestaurantsCompilations(cityID)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The receiver only acts on broadcasts whose extras include EXTRA_NETWORK_INFO, and only
        // when Utils reports the network as available.
        registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun findViews() {
        setupActionBar()
    }

    /**
     * Does nothing while actionBar is still null; initActionBar assigns it. The search icon opens
     * the search row with a white background and hides the title strip and the compilations. It
     * leaves the current watcher in place, so typing continues in whatever mode was last set.
     */
    private fun setupActionBar() {
        if (actionBar != null) {
            actionBar?.setActionSecondListener(R.drawable.search, object : View.OnClickListener {
                override fun onClick(v: View) {
                    showActionBar(false)

                    findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(
                        ContextCompat.getColor(
                            this@RestaurantsMainActivity, R.color.colorAccentWhite
                        )
                    )

                    findViewById<LinearLayout>(R.id.llSearchRest).visibility =
                        View.VISIBLE

                    findViewById<LinearLayout>(R.id.llActions).visibility =
                        View.GONE

                    findViewById<RecyclerView>(R.id.rvCompilations).visibility =
                        View.GONE
                }
            })
        }
    }

    /**
     * removeAllViews runs first so that repeated calls, one on each city change or cancel, replace
     * the strip instead of stacking strips. Tapping the strip opens the city chooser:
     * setCitiesAction installs the city watcher and shows rvCities, then the full city list is
     * requested.
     */
    private fun setupAction(title: String) {
        findViewById<LinearLayout>(R.id.llActions).removeAllViews()

        findViewById<LinearLayout>(R.id.llActions).visibility =
            View.VISIBLE

        val actionBarViews = ActionBarViews.getLLActionsRest(
            findViewById<LinearLayout>(R.id.llActions).context,
            title,
            "",
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    setCitiesAction()

                    showActionBar(false)
                    findViewById<LinearLayout>(R.id.llSearchRest).visibility =
                        View.VISIBLE

                    findViewById<LinearLayout>(R.id.llActions).visibility =
                        View.GONE

                    dataManager.getAllRestaurantsCities()
                }
            },
            null
        )

        findViewById<LinearLayout>(R.id.llActions).addView(actionBarViews)
    }

    /**
     * setFabFlightCLick clears the field before any watcher exists, so no watcher runs for that
     * clear.
     */
    private fun initViews() {

        this.setFabFlightCLick()

        this.setRestaurantsFunctional()

        // Cancel restores the compilations mode: the title strip with cityName, the search icon,
        // the visible action bar and the name watcher with rvCompilations shown. It then hides the
        // search row and the keyboard.
        findViewById<TextView>(R.id.tvCancelSearchRest).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                setupAction(cityName)
                setupActionBar()
                showActionBar(true)
                setCompilationsAction(true)
                findViewById<LinearLayout>(R.id.llSearchRest).visibility = View.GONE

                KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietSearchRest),
                    this@RestaurantsMainActivity
                )
            }
        })
    }

    private fun setRestaurantsFunctional() {
        // cityName starts with the same text given to setupAction, so cancelling a search before
        // any city is picked restores this title.
        cityName = "Москва"
        setupAction("Москва")
        // Hidden at start. Both watchers show it whenever the field is non-empty and hide it when
        // the field is empty.
        findViewById<ImageView>(R.id.ivSearchClearRest).visibility = View.GONE
        findViewById<ImageView>(R.id.ivSearchClearRest).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                  // Clearing the text fires the current watcher. That watcher resets search to ""
                  // and hides this icon, and it sends no request because the length is 0.
                  findViewById<AppCompatEditText>(R.id.tietSearchRest).setText("")

                  // In city mode the full city list is reloaded. In name mode the name watcher is
                  // reinstalled with isVisible false, so the search row stays open over an empty
                  // area instead of returning to the compilations.
                  if (isCitySearching) {
                      dataManager.getAllRestaurantsCities()
                      setCitiesAction()
                  } else {
                      setCompilationsAction(false)
                      findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(
                          ContextCompat.getColor(
                              findViewById<LinearLayout>(R.id.llMain).context, R.color.colorAccentWhite
                          )
                      )
                  }
                }
            })

        // setCompilationsList runs first, and it ends by installing the first watcher through
        // setCompilationsAction. The other two lists start empty and hidden.
        setCompilationsList()
        setSearchList()
        setCitiesList()
    }

    private fun setSearchList() {
        // The adapter starts empty and is filled only by results for request 130.
        val llm = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        llm.isSmoothScrollbarEnabled = true
        kitchensListAdapter = RestaurantsKitchensListAdapter(ArrayList(), this)
        val recyclerView = findViewById<RecyclerView>(R.id.rvSearch)
        recyclerView.layoutManager = llm
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = kitchensListAdapter
        // The listener returns false, so hiding the keyboard on touch does not consume the event
        // and scrolling and item clicks still work.
        recyclerView.setOnTouchListener { view, motionEvent ->
            KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietSearchRest),
                this@RestaurantsMainActivity
            )
            false
        }
    }

    private fun setCompilationsList() {
        val llm = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        llm.isSmoothScrollbarEnabled = true
        // Starts with an empty rubric list and an empty image list. onDataManagerSuccess fills
        // both together so they stay the same length.
        compilationsListAdapter =
            RestaurantsCompilationsListAdapter(ArrayList(), this, ArrayList())
        val recyclerView = findViewById<RecyclerView>(R.id.rvCompilations)
        recyclerView.layoutManager = llm
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = compilationsListAdapter
        recyclerView.setOnTouchListener { view, motionEvent ->
            KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietSearchRest),
                this@RestaurantsMainActivity
            )
            false
        }

        // Opens the screen in compilations mode with the list visible.
        setCompilationsAction(true)
    }

    private fun setCompilationsAction(isVisible: Boolean) {
        // The text is cleared before the watcher is swapped, so the previous watcher sees the
        // empty text: it hides the clear icon, resets search and sends nothing.
        findViewById<AppCompatEditText>(R.id.tietSearchRest).setText("")
        findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(
            ContextCompat.getColor(
                findViewById<LinearLayout>(R.id.llMain).context,
                R.color.primary_bg_color
            )
        )
        // isVisible false is used by the clear button to stay in name-search mode with no list
        // shown.
        findViewById<RecyclerView>(R.id.rvCompilations).visibility =
            if (isVisible) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.rvCities).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE

        findViewById<AppCompatEditText>(R.id.tietSearchRest)
            .hint = getString(R.string.restaurants_search_name)

        if (textWatcher != null) {
            findViewById<AppCompatEditText>(
                R.id.tietSearchRest
            ).removeTextChangedListener(textWatcher)
        }

        textWatcher = (object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Example: typing "sus" updates only the icon and search after "s" and "su", then
            // calls getRestaurantsOrTypeOrKitchen(cityID, "sus"). Each further character sends
            // another request.
            override fun afterTextChanged(s: Editable) {
                isCitySearching = false
                // The text is read from the field rather than from s; if the field's text is null,
                // an empty string is used.
                val text =
                    if (findViewById<AppCompatEditText>(R.id.tietSearchRest).text != null) findViewById<AppCompatEditText>(
                        R.id.tietSearchRest
                    )
                        .text.toString() else ""
                findViewById<ImageView>(R.id.ivSearchClearRest).visibility =
                    if (text.isNotEmpty()) View.VISIBLE else View.GONE
                search = text

                if (text.length > 2) {
                    dataManager.getRestaurantsOrTypeOrKitchen(cityID, text)
                }
            }
        })
        findViewById<AppCompatEditText>(
            R.id.tietSearchRest
        ).addTextChangedListener(textWatcher)
    }

    /**
     * Shows only rvSearch on a white background. It is called when results for request 130 arrive.
     */
    private fun setSearchAction() {
        findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(
            ContextCompat.getColor(
                findViewById<LinearLayout>(R.id.llMain).context,
                R.color.colorAccentWhite
            )
        )
        findViewById<RecyclerView>(R.id.rvCompilations).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvCities).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvSearch).visibility = View.VISIBLE
    }

    private fun setCitiesList() {
        val llm = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        llm.isSmoothScrollbarEnabled = true
        citiesListAdapter = RestaurantsCitiesListAdapter(ArrayList(), this)
        // Sets the initial empty list. Result handling later passes true as the second argument.
        citiesListAdapter.setRubrics(ArrayList(), false)
        val recyclerView = findViewById<RecyclerView>(R.id.rvCities)
        recyclerView.layoutManager = llm
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = citiesListAdapter
        recyclerView.setOnTouchListener { view, motionEvent ->
            KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietSearchRest),
                this@RestaurantsMainActivity
            )
            false
        }
    }

    /**
     * The city-mode counterpart of setCompilationsAction. The field is cleared before the watcher
     * swap, only rvCities is shown, and the new watcher marks isCitySearching true and requests
     * cities by name.
     */
    private fun setCitiesAction() {
        findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(
            ContextCompat.getColor(
                findViewById<LinearLayout>(R.id.llMain).context,
                R.color.colorAccentWhite
            )
        )
        findViewById<AppCompatEditText>(R.id.tietSearchRest).setText("")
        findViewById<RecyclerView>(R.id.rvCompilations).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvCities).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE

        findViewById<AppCompatEditText>(R.id.tietSearchRest)
            .hint = getString(R.string.restaurants_search_city)

        if (textWatcher != null) {
            findViewById<AppCompatEditText>(
                R.id.tietSearchRest
            ).removeTextChangedListener(textWatcher)
        }
        textWatcher = (object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                isCitySearching = true
                val text =
                    if (findViewById<AppCompatEditText>(R.id.tietSearchRest).text != null) findViewById<AppCompatEditText>(
                        R.id.tietSearchRest
                    )
                        .text.toString() else ""
                findViewById<ImageView>(R.id.ivSearchClearRest).visibility =
                    if (text.isNotEmpty()) View.VISIBLE else View.GONE
                search = text

                // Uses the same three-character threshold as the name watcher, so "Mo" sends
                // nothing and "Mos" queries cities.
                if (text.length > 2) {
                    dataManager.getRestaurantsCities(text)
                }
            }
        })
        findViewById<AppCompatEditText>(
            R.id.tietSearchRest
        ).addTextChangedListener(textWatcher)
    }

    /**
     * Only clears the search field. initViews calls it before any watcher is attached.
     */
    private fun setFabFlightCLick() {
        findViewById<AppCompatEditText>(R.id.tietSearchRest).setText("")
    }

    private fun finishActivityWithAnimation() {
        finish()
        // Called right after finish so the fade animation applies to this screen closing.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * requestCode is not checked, so any child that returns RESULT_CANCELED also closes this
     * screen. RESULT_FIRST_USER forwards the six booking extras unchanged to the caller and then
     * closes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_CANCELED) {
            finishActivityWithAnimation()
        }
        if (resultCode == RESULT_FIRST_USER) {
            val returnIntent = Intent()
            // Each extra is read as a string, so an extra of another type arrives as null in the
            // forwarded intent.
            returnIntent.putExtra("restaurant_name", data!!.getStringExtra("restaurant_name"))
            returnIntent.putExtra("restaurant_address", data.getStringExtra("restaurant_address"))
            returnIntent.putExtra("restaurant_id", data.getStringExtra("restaurant_id"))
            returnIntent.putExtra("restaurant_date", data.getStringExtra("restaurant_date"))
            returnIntent.putExtra("restaurant_time", data.getStringExtra("restaurant_time"))
            returnIntent.putExtra("restaurant_guest", data.getStringExtra("restaurant_guest"))
            setResult(RESULT_FIRST_USER, returnIntent)
            finishActivityWithAnimation()
        }

        // Runs for every result, including after finish has been called, so the field loses focus
        // and the keyboard is hidden either way.
        findViewById<AppCompatEditText>(R.id.tietSearchRest).clearFocus()
        KeyboardHelper.hideKeyboard(
            findViewById<AppCompatEditText>(R.id.tietSearchRest),
            this@RestaurantsMainActivity
        )
    }

    /**
     * The title comes from the first MarketplaceSettings row whose key equals the
     * marketplace_restaurants string. If no row is found or its name is null, restaurant_title is
     * used instead.
     */
    override fun initActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar

        val marketPlaceRealm: Realm = Realm.getDefaultInstance()
        val realmResults = marketPlaceRealm.where(MarketplaceSettings::class.java)
        realmResults.equalTo("key", getString(R.string.marketplace_restaurants))
        val rubric: MarketplaceSettings? = realmResults.findFirst()

        var title = rubric?.name
        if (title == null) {
            title = getString(R.string.restaurant_title)
        }
        // The name is read before close because a managed Realm object can no longer be read once
        // its Realm instance is closed.
        marketPlaceRealm.close()

        actionBar.setTitle(title!!)
        actionBar.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
            override fun onClick(view: View) {
                finishActivityWithAnimation()
            }
        })
        // Resets all three action slots. The search icon in the second slot comes from
        // setupActionBar, so it shows only when that runs after this reset.
        actionBar.setActionFirstListener(0, null)
        actionBar.setActionSecondListener(0, null)
        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    /**
     * Back always closes the screen with the fade, even while the search row or the city chooser
     * is open.
     */
    override fun onBackPressed() {
        this.finishActivityWithAnimation()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onDataManagerSuccess(requestCode: Int, bundle: Bundle?) {
        // Results that arrive while the activity is finishing are dropped, so the adapters are not
        // updated after finish.
        if (isFinishing) return

        if (bundle != null) {
            // Compilations are saved through DatabaseUtils before they are shown. An empty or
            // missing list clears both adapter lists.
            if (requestCode == 127) {
                val container = bundle.getSerializable("restaurants_compilations") as ArrayList<*>?
                if (container != null && container.isNotEmpty()) {

                    DatabaseUtils.saveRestaurantCompilations(container as ArrayList<RestaurantCompilation>)

                    // Three icons are added per compilation. For example, 2 compilations give six
                    // entries: icon1, icon2, icon3, icon1, icon2, icon3.
                    val imageList = ArrayList<Int>()
                    val size = container.size
                    for (i in 0 until size) {
                        imageList += R.drawable.icon1
                        imageList += R.drawable.icon2
                        imageList += R.drawable.icon3
                    }
                    compilationsListAdapter.setImageList(imageList)
                    compilationsListAdapter.setRubrics(container)
                } else {
                    compilationsListAdapter.setImageList(ArrayList())
                    compilationsListAdapter.setRubrics(ArrayList())
                }
            }
            if (requestCode == 129) {
                val container = bundle.getSerializable("restaurants_cities") as ArrayList<*>?
                if (container != null && container.isNotEmpty()) {

                    // Like compilations, cities are saved to the database before being shown. An
                    // empty result shows an empty city list.
                    DatabaseUtils.saveRestaurantCities(container as ArrayList<RestaurantCity>)

                    citiesListAdapter.setRubrics((container as ArrayList<RestaurantCity>), true)
                } else {
                    citiesListAdapter.setRubrics(ArrayList(), true)
                }
            }
            if (requestCode == 130) {
                // The view switches to the search list only while the current query has three or
                // more characters and the name watcher is active. A result that arrives in city
                // mode updates the adapter but leaves the visible list alone.
                if (search.length > 2 && !isCitySearching) {
                    setSearchAction()
                }
                val container = bundle.getSerializable("restaurants_by_type") as ArrayList<*>?
                if (container != null && container.isNotEmpty()) {
                    kitchensListAdapter.setRubrics((container as ArrayList<Any>))
                } else {
                    kitchensListAdapter.setRubrics(ArrayList())
                }
            }
        }
    }

    /**
     * Errors are ignored, so every list keeps whatever content it had before the failed request.
     */
    override fun onDataManagerError(requestCode: Int, bundle: Bundle?) {
    }

    /**
     * Stores the chosen city for later name searches and reconnect reloads. It rebuilds the title
     * strip, returns to compilations mode, closes the search row and requests that city's
     * compilations.
     */
    override fun onCityClick(id: String, title: String) {
        cityID = id
        cityName = title

        setupAction(title)

        KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietSearchRest), this)
        setCompilationsAction(true)
        setupActionBar()
        findViewById<LinearLayout>(R.id.llSearchRest).visibility = View.GONE
        dataManager.getRestaurantsCompilations(id)
    }

    /**
     * Opens the restaurant list for a search result, with from_compilation false and the current
     * cityID.
     */
    override fun onSearchClick(id: String, title: String) {
        val intent = Intent(this@RestaurantsMainActivity, RestaurantsListActivity::class.java)
        intent.putExtra("tag_name", title)
        intent.putExtra("tag_id", id)
        intent.putExtra("city_id", cityID)
        intent.putExtra("from_compilation", false)
        startActivityForResult(intent, REQUEST_BOOKING_RESTAURANT)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * id must be numeric text, because toInt throws on anything else. The info screen receives the
     * id as an Int.
     */
    override fun onRestaurantClick(id: String, title: String) {
        val intent = Intent(this@RestaurantsMainActivity, RestaurantsInfoActivity::class.java)
        intent.putExtra("restaurant_name", title)
        intent.putExtra("restaurant_id", id.toInt())
        startActivityForResult(intent, REQUEST_BOOKING_RESTAURANT)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Opens the restaurant list for a compilation, with from_compilation true and the current
     * cityID.
     */
    override fun onCompilationClick(id: String, title: String) {
        val intent = Intent(this@RestaurantsMainActivity, RestaurantsListActivity::class.java)
        intent.putExtra("compilation_id", id)
        intent.putExtra("tag_name", title)
        intent.putExtra("city_id", cityID)
        intent.putExtra("from_compilation", true)
        startActivityForResult(intent, REQUEST_BOOKING_RESTAURANT)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    companion object {
        /**
         * The same request code is used for all three launches; onActivityResult decides only by
         * resultCode.
         */
        private val REQUEST_BOOKING_RESTAURANT = 262
    }
}
