/*
 * Shows a paged list of Kassa events or places for one city and period, with a filter panel, a
 * city search, a period picker and a calendar that share one screen and are switched by
 * setVisibleContent. Launch extras seed the city, tag, dates, period label, preset genre and the
 * events-or-places mode held in fromPlaces. Period picks, city picks, filter ticks, sort changes
 * and scrolling to the end each send a DataManager request, and onDataManagerSuccess routes each
 * reply by request code into the shared objects list, the filter adapters or the city adapter.
 * pageID, mayLoad and filtered together decide whether a reply replaces or extends the list and
 * which request family paging uses. Back navigation closes open panels first and only then returns
 * city, period and dates to the caller.
 */
package com.privilix.privilix.ui.activities.kassa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.appViews.ActionBarViews
import com.privilix.privilix.customView.appViews.FiltersViews
import com.privilix.privilix.customView.calendarView.CalendarPickerView
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.kassa.KassaCity
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.kassa.KassaCitiesListAdapter
import com.privilix.privilix.ui.adapters.kassa.KassaFilterAgeListAdapter
import com.privilix.privilix.ui.adapters.kassa.KassaFilterGenreListAdapter
import com.privilix.privilix.ui.adapters.kassa.KassaFilterPlaceListAdapter
import com.privilix.privilix.ui.adapters.kassa.KassaListAdapter
import com.privilix.privilix.ui.dialogs.SpinnerDialog
import com.privilix.privilix.utils.DatabaseUtils
import com.privilix.privilix.utils.StringFormat

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Implements the listener interfaces of its own list, filter and city adapters, so taps in those
 * adapters arrive at onItemEventClick, onItemPlaceClick, the three onFilter methods and
 * onCityClick further down.
 */
class KassaListActivity : BaseActivity(), OnDataManagerListener, KassaListAdapter.OnKassaItemListener,
    KassaFilterAgeListAdapter.OnKassaFilterListener, KassaFilterGenreListAdapter.OnKassaFilterListener,
    KassaFilterPlaceListAdapter.OnKassaFilterListener, KassaCitiesListAdapter.KassaCityListener {

    private var actionBar: ActionBar? = null

    /**
     * These three labels show the chosen age, genre and place tags as comma-joined text; the reset
     * action sets all three to empty.
     */
    private var tvFilterAgeTags: TextView? = null
    private var tvFilterGenreTags: TextView? = null
    private var tvFilterPlaceTags: TextView? = null

    /**
     * llFilterEvents and llFilterPlaces are the two filter blocks; the filter button shows one of
     * them according to fromPlaces.
     */
    private var llFilterEvents: LinearLayout? = null
    private var llFilterAge: LinearLayout? = null
    private var llFilterAgeList: LinearLayout? = null
    private var llFilterGenre: LinearLayout? = null
    private var llFilterGenreList: LinearLayout? = null
    private var llFilterPlaces: LinearLayout? = null

    private var rvFiltersEventsAge: RecyclerView? = null
    private var rvFiltersEventsGenre: RecyclerView? = null
    private var rvFiltersPlaces: RecyclerView? = null

    private var rbViewCount: RadioButton? = null
    private var rbDate: RadioButton? = null
    private var rbRating: RadioButton? = null
    private var radioGroup: RadioGroup? = null

    /**
     * tagName, cityID, dateFrom, dateTo, cityName and timeName come from the launch intent and are
     * changed later by period picks, city picks and info-screen results; they are sent with most
     * requests and returned to the caller on exit.
     */
    private var tagName: String? = null
    /**
     * cityID is passed through Integer.parseInt before each request, so it must hold a decimal
     * integer string; parseInt throws NumberFormatException on null or other text.
     */
    private var cityID: String? = null
    private var dateFrom: String? = null
    private var dateTo: String? = null
    private var cityName: String? = null
    private var timeName: String? = null
    /**
     * Picks the request family throughout: the places requests when true, the events requests when
     * false.
     */
    private var fromPlaces: Boolean = false
    /**
     * Holds at most one tag, because onFilterAgeClick replaces element 0 instead of appending;
     * requests send only that first element, or null when the list is empty.
     */
    private val listAgeTags = ArrayList<String>()
    private val listGenreTags = ArrayList<String>()
    private val listPlaceTags = ArrayList<String>()
    /**
     * Parallel to listPlaceTags but holding display names; onFilterPlaceClick adds and removes in
     * both lists together so the label text matches the chosen ids.
     */
    private val listPlaceTagsName = ArrayList<String>()
    /**
     * Preset genre from the launch intent; getKassaList forces it in as the only genre tag, and
     * setKassaGenreFiltersList marks it as selected.
     */
    private var genre: String? = ""
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Holds System.currentTimeMillis() from the moment showSpinner last opened the dialog.
     */
    var startLoading: Long = 0
    private var dataManager: DataManager? = null
    /**
     * 1-based page number; a reply that arrives while it is 1 replaces the list, a higher value
     * appends. setCheckedTime, the filter-Done handler, the info-screen result and onCityClick set
     * it back to 1, and the scroll listener raises it.
     */
    private var pageID = 1
    private var citiesListAdapter: KassaCitiesListAdapter? = null
    /**
     * Set by the city search watcher and cleared when a city is picked; the clear button uses it
     * to decide between reloading cities and going back to the list.
     */
    private var isCitySearching: Boolean = false
    private var textWatcher: TextWatcher? = null
    /**
     * Guards scroll paging: the scroll listener clears it when it asks for the next page, and it
     * is set again by a success reply (while the activity is not finishing) or by any error, so
     * only one page request is open at a time.
     */
    private var mayLoad = true
    /**
     * Shared by reference with KassaListAdapter, so reply handlers change this list and then call
     * notifyDataSetChanged through updateEventList.
     */
    private val objects = ArrayList<Any>()
    /**
     * Server sort key; setRadioGroup sets it to "rating", "view_count_daily" or "release_date",
     * and the reset action puts it back to "view_count_daily".
     */
    private var sortType = "view_count_daily"
    /**
     * Count of chosen filter tags across age, genre and place; setVisibleContent shows the Done
     * button in the filter panel only when it is above zero or a sort button is checked.
     */
    private var filterCount = 0
    /**
     * Last city query typed; the connectivity receiver reuses it to repeat the city request after
     * the network comes back.
     */
    private var search: String? = ""
    private var broadcastReceiver: BroadcastReceiver? = null
    private var kassaEventAgeFilter: KassaFilterAgeListAdapter? = null
    private var kassaEventGenreFilter: KassaFilterGenreListAdapter? = null
    private var kassaPlaceFilter: KassaFilterPlaceListAdapter? = null
    /**
     * When true, the next page-1 update that has items scrolls the list to the top and clears the
     * flag, so a new filter result starts at its first item.
     */
    private var fromInfo: Boolean = false
    /**
     * True once filtered results are shown: paging then uses the filtered requests, and filtered
     * replies replace the list directly instead of waiting for Done.
     */
    private var filtered: Boolean = false
    var spinnerDialog: SpinnerDialog? = null

    /**
     * Reads launch extras, creates the DataManager and builds the views; the first list request
     * comes later from the connectivity receiver registered in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_kassa_list)

        // The screen holds a search field, and this keeps the soft keyboard closed when the screen
        // opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        if (intent != null) {
            // Each extra is copied only when it differs from the empty string; an absent extra
            // reads as null, which also passes the check and leaves the field null.
            if ("" != intent.getStringExtra(TAG_NAME))
                tagName = intent.getStringExtra(TAG_NAME)

            if ("" != intent.getStringExtra(CITY_ID))
                cityID = intent.getStringExtra(CITY_ID)

            if ("" != intent.getStringExtra(DATE_FROM))
                dateFrom = intent.getStringExtra(DATE_FROM)

            if ("" != intent.getStringExtra(DATE_TO))
                dateTo = intent.getStringExtra(DATE_TO)

            if ("" != intent.getStringExtra(CITY_NAME))
                cityName = intent.getStringExtra(CITY_NAME)

            if ("" != intent.getStringExtra(PERIOD))
                timeName = intent.getStringExtra(PERIOD)

            fromPlaces = intent.getBooleanExtra(FROM_PLACES, false)

            if ("" != intent.getStringExtra(GENRE))
                genre = intent.getStringExtra(GENRE)
        }

        // The activity is passed both as context and as the listener that receives
        // onDataManagerSuccess and onDataManagerError.
        dataManager = DataManager(this, this)

        // findViews must run first because initViews attaches click listeners to the filter views
        // it finds.
        findViews()
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // A new receiver is created and registered on each resume, and onPause unregisters it, so
        // at most one is registered while the screen is in front.
        registerConnectedReceiver()
    }

    override fun onPause() {
        super.onPause()
        // Copied into a local so the null check smart-casts the mutable field.
        val broadcastReceiver = this.broadcastReceiver
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver)
        }
    }

    /**
     * Builds the filter panel from two inflated blocks, one for events and one for places, and
     * keeps references to their inner views.
     */
    private fun findViews() {
        // Clears the container first so repeated calls do not stack a second copy of both blocks.
        findViewById<RelativeLayout>(R.id.llFilters).removeAllViews()

        val flContainer = FiltersViews.getKassaEventFilterItem(findViewById<RelativeLayout>(R.id.llFilters).context)
        llFilterEvents = flContainer.findViewById(R.id.ll_filters_events)
        llFilterAge = flContainer.findViewById(R.id.ll_filters_age)
        llFilterAgeList = flContainer.findViewById(R.id.ll_filters_age_list)
        llFilterGenre = flContainer.findViewById(R.id.ll_filters_genre)
        llFilterGenreList = flContainer.findViewById(R.id.ll_filters_genre_list)

        tvFilterAgeTags = flContainer.findViewById(R.id.tv_filters_age_tags)
        tvFilterGenreTags = flContainer.findViewById(R.id.tv_filters_genre_tags)

        rvFiltersEventsAge = flContainer.findViewById(R.id.rv_filters_events_age)
        rvFiltersEventsGenre = flContainer.findViewById(R.id.rv_filters_events_genres)

        rbViewCount = flContainer.findViewById(R.id.rb_viewcount)
        rbDate = flContainer.findViewById(R.id.rb_date)
        rbRating = flContainer.findViewById(R.id.rb_rating)
        radioGroup = flContainer.findViewById(R.id.radioGroup)

        val placeFilterView = FiltersViews.getKassaPlaceFilterItem(findViewById<RelativeLayout>(R.id.llFilters).context)

        llFilterPlaces = placeFilterView.findViewById(R.id.ll_filters_place)

        tvFilterPlaceTags = placeFilterView.findViewById(R.id.tv_filters_places_tags)

        rvFiltersPlaces = placeFilterView.findViewById(R.id.rv_filters_place)

        // Both blocks stay in the container; the filter button later shows one and hides the
        // other.
        findViewById<RelativeLayout>(R.id.llFilters).addView(flContainer)
        findViewById<RelativeLayout>(R.id.llFilters).addView(placeFilterView)
    }

    /**
     * Sets the list title and attaches the filter button; setTitle calls this on each return to
     * the list, which brings the filter button back after filter mode removed it.
     */
    private fun setupActionBar(title: String) {
        if (actionBar != null) {
            actionBar!!.setTitle(title)
            actionBar!!.setExitListener("", null)
            // Opening the filters switches the bar to filter mode, shows only the filter panel,
            // collapses the age and genre lists and shows the events or the places block according
            // to fromPlaces.
            actionBar!!.setActionSecondListener(R.drawable.filter_icon, object : View.OnClickListener {
                override fun onClick(v: View) {
                    setupActionBarFilter()
                    setVisibleContent(false, true, false, false, false)
                    llFilterAgeList!!.visibility = View.GONE
                    llFilterGenreList!!.visibility = View.GONE

                    if (fromPlaces) {
                        llFilterPlaces!!.visibility = View.VISIBLE
                        llFilterEvents!!.visibility = View.GONE
                    } else {
                        llFilterPlaces!!.visibility = View.GONE
                        llFilterEvents!!.visibility = View.VISIBLE
                    }

                    KeyboardHelper.hideKeyboard(findViewById(R.id.tietSearch), findViewById<AppCompatEditText>(R.id.tietSearch).context)
                }
            })
        }
    }

    /**
     * Puts the action bar in filter mode: a filter title, no filter button and a reset action in
     * the exit slot.
     */
    private fun setupActionBarFilter() {
        if (actionBar != null) {
            actionBar!!.setTitle("Фильтры")
            actionBar!!.setActionSecondListener(0, null)

            // Reset clears every tag list, label and sort choice, zeroes filterCount and marks the
            // list as unfiltered before asking for a fresh page 1.
            actionBar!!.setExitListener("Сбросить", object : View.OnClickListener {
                override fun onClick(v: View) {
                    sortType = "view_count_daily"
                    listAgeTags.clear()
                    listGenreTags.clear()
                    listPlaceTags.clear()
                    listPlaceTagsName.clear()
                    tvFilterAgeTags!!.text = ""
                    tvFilterGenreTags!!.text = ""
                    tvFilterPlaceTags!!.text = ""
                    radioGroup!!.clearCheck()
                    filterCount = 0
                    filtered = false
                    // Set so that the next page-1 update scrolls to the top.
                    fromInfo = true
                    if (kassaEventAgeFilter != null) {
                        kassaEventAgeFilter!!.setKassaSelected(ArrayList())
                    }
                    if (kassaEventGenreFilter != null) {
                        kassaEventGenreFilter!!.setKassaSelected(ArrayList())
                    }
                    if (kassaPlaceFilter != null) {
                        kassaPlaceFilter!!.setKassaSelected(ArrayList())
                    }
                    setupAction(cityName, timeName)
                    setVisibleContent(false, true, false, false, false)
                    // The reset request sends null age and genre; because filtered is now false,
                    // its reply updates the count and the Done handler but leaves the shown list
                    // until Done is tapped.
                    if (!fromPlaces) {
                        dataManager!!.getKassaFilteredEvents(
                            Integer.parseInt(cityID),
                            tagName, sortType,
                            null,
                            null,
                            dateFrom, dateTo, 1
                        )
                    } else {
                        dataManager!!.getKassaFilteredPlaces(
                            Integer.parseInt(cityID),
                            tagName,
                            null,
                            1
                        )
                    }
                }
            })
        }
    }

    /**
     * Rebuilds the row that shows the current city and period; the first listener opens city
     * search, the second opens the period picker.
     */
    private fun setupAction(cityName: String?, timeName: String?) {
        findViewById<LinearLayout>(R.id.llAction).removeAllViews()
        findViewById<LinearLayout>(R.id.llAction).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llAction).addView(
            ActionBarViews.getLLActionsKassa(
                findViewById<LinearLayout>(R.id.llAction).context, cityName,
                timeName,
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // setCitiesList creates a fresh city adapter and starts loading the full
                        // city list before the search panel is shown.
                        setCitiesList()
                        setCitiesAction()
                        // The action bar is hidden while city search is open; the cancel button
                        // and the back path show it again.
                        showActionBar(false)
                        findViewById<LinearLayout>(R.id.llSearchCity).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llAction).visibility = View.GONE
                    }
                },
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The period picker uses a bar with the title only, so no filter or reset
                        // action is reachable from it.
                        setTitleDate()
                        setTimeAction()
                    }
                }
            )
        )
    }

    /**
     * Title-only action bar for the period picker: exit and filter actions are removed.
     */
    private fun setupActionBarDate(title: String) {
        if (actionBar != null) {
            actionBar!!.setTitle(title)

            actionBar!!.setExitListener("", null)
            actionBar!!.setActionSecondListener(0, null)
        }
    }

    /**
     * Creates the spinner, wires the list screen, limits the calendar and makes the city-search
     * cancel button return to the list.
     */
    private fun initViews() {
        // Created before setRestaurantsFunctionallity, because that method opens the spinner at
        // once and showSpinner does nothing while spinnerDialog is null.
        spinnerDialog = SpinnerDialog(this)

        setRestaurantsFunctionallity()

        // Limits the calendar range before any date listener is attached.
        setCurrentYear(findViewById(R.id.calendarPickerView))

        // Cancel closes city search: restores the city and period row, the action bar, the title
        // and the list view.
        findViewById<TextView>(R.id.tvCancelSearch).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setupAction(cityName, timeName)
                showActionBar(true)
                setTitle()
                setCompilationsAction()
                findViewById<LinearLayout>(R.id.llSearchCity).visibility = View.GONE
            }
        })
    }

    /**
     * Asks for page 1 of the default events or places list, first forcing the preset genre in as
     * the only genre tag.
     */
    private fun getKassaList() {
        if (genre != null && genre!!.isNotEmpty()) {
            // filterCount is raised only when the genre list was empty, so calling this again does
            // not count the preset genre twice: the first call goes from 0 to 1 with [genre], a
            // later call finds the list non-empty and leaves it at 1.
            if (listGenreTags.isEmpty()) {
                ++filterCount
            }
            listGenreTags.clear()
            listGenreTags.add(genre!!)
        }

        if (!fromPlaces) {
            // Age is sent as the first tag only, or null when none is chosen.
            dataManager!!.getKassaFilteredDefaultEvents(
                Integer.parseInt(cityID),
                tagName, sortType,
                if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
                listGenreTags, dateFrom, dateTo, 1
            )
        } else {
            dataManager!!.getKassaFilteredDefaultPlaces(
                Integer.parseInt(cityID),
                tagName, listPlaceTags, 1
            )
        }
    }

    /**
     * Reloads whatever is on screen when a connectivity broadcast reports an available network.
     */
    private fun registerConnectedReceiver() {

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts without extras or without a "networkInfo" entry are ignored, as are
                // those that arrive while Utils reports no network.
                if (intent.extras == null) return
                if (intent.extras!!["networkInfo"] == null) return
                if (!Utils.isNetworkAvailable(this@KassaListActivity)) return

                // With city search open the city list is repeated; otherwise the list view is
                // reset to its progress state and page 1 is asked for again.
                if (findViewById<LinearLayout>(R.id.llSearchCity).visibility == View.VISIBLE) {
                    // Queries of two characters or fewer ask for the full city list with an empty
                    // string; longer ones send the text, so "ab" asks for all cities and "abc"
                    // sends "abc".
                    if (search == null || search!!.isEmpty() || search!!.length <= 2) {
                        dataManager!!.getKassaCities("")
                    } else if (search!!.length > 2) {
                        dataManager!!.getKassaCities(search)
                    }
                } else {
                    showSpinner()

                    findViewById<FrameLayout>(R.id.flProgress).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llContent).visibility = View.GONE

                    // getKassaList is called only from here, so the first list load of the screen
                    // waits for a connectivity broadcast after registration.
                    getKassaList()
                }
            }
        }

        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current
        // connectivity state to onReceive right away.
        registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Sets up the list screen: progress state, title, period checkbox, scroll paging, filter
     * toggles, search clearing, period rows, calendar, list adapter and sort buttons.
     */
    private fun setRestaurantsFunctionallity() {
        showSpinner()

        findViewById<FrameLayout>(R.id.flProgress).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llContent).visibility = View.GONE

        setupAction(cityName, timeName)
        setTitle()

        // The labels compared here are the same strings the set*Time methods store in timeName;
        // any other value, such as a date label from setCustomTime, or null checks the Date row.
        if (timeName != null) {
            when (timeName) {
                "Сегодня" -> setCheckedTime(true, false, false, false, false, false)
                "Завтра" -> setCheckedTime(false, true, false, false, false, false)
                "Месяц" -> setCheckedTime(false, false, false, false, true, false)
                "Неделя" -> setCheckedTime(false, false, false, true, false, false)
                "Выходные" -> setCheckedTime(false, false, true, false, false, false)

                else -> setCheckedTime(false, false, false, false, false, true)
            }
        } else setCheckedTime(false, false, false, false, false, true)

        // Loads the next page when the user scrolls down to the end of the list.
        findViewById<RecyclerView>(R.id.rvEvents).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls count, so scrolling back up never asks for a page.
                if (dy > 0) {
                    val visibleItemCount = linearLayoutManager!!.childCount
                    val totalItemCount = linearLayoutManager!!.itemCount
                    val pastVisibleItems = linearLayoutManager!!.findFirstVisibleItemPosition()

                    if (mayLoad) {
                        // Fires when the last item is on screen: with 5 visible items and the
                        // first visible at index 15, 5 + 15 >= 20 triggers for a list of 20 items.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            // Cleared before the request so further scroll events do not ask for
                            // the same page again before the reply arrives.
                            mayLoad = false
                            ++pageID

                            // filtered picks the filtered request family, otherwise the default
                            // one; fromPlaces then picks events or places, with the raised pageID
                            // in both cases.
                            if (filtered) {
                                if (!fromPlaces) {
                                    dataManager!!.getKassaFilteredEvents(
                                        Integer.parseInt(cityID), tagName,
                                        sortType,
                                        if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
                                        listGenreTags, dateFrom, dateTo, pageID
                                    )
                                } else {
                                    dataManager!!.getKassaFilteredPlaces(
                                        Integer.parseInt(cityID), tagName, listPlaceTags, pageID
                                    )
                                }
                            } else {
                                if (!fromPlaces) {
                                    dataManager!!.getKassaFilteredDefaultEvents(
                                        Integer.parseInt(cityID), tagName,
                                        sortType,
                                        if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
                                        listGenreTags, dateFrom, dateTo, pageID
                                    )
                                } else {
                                    dataManager!!.getKassaFilteredDefaultPlaces(
                                        Integer.parseInt(cityID), tagName,
                                        listPlaceTags, pageID
                                    )
                                }

                            }
                        }
                    }
                }
            }
        })

        // Tapping the age header opens or closes its tag list, then passes a synthetic ACTION_MOVE
        // at (0, 0) to the filter panel.
        llFilterAge!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                llFilterAgeList!!.visibility = if (llFilterAgeList!!.visibility == View.VISIBLE)
                    View.GONE
                else
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.rlFilters).dispatchTouchEvent(
                    MotionEvent.obtain(
                        0,
                        0,
                        MotionEvent.ACTION_MOVE, 0f, 0f, 0
                    )
                )
            }
        })

        // Same toggle as the age header, for the genre tag list.
        llFilterGenre!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (llFilterGenreList!!.visibility == View.VISIBLE) {
                    llFilterGenreList!!.visibility = View.GONE
                } else {
                    llFilterGenreList!!.visibility = View.VISIBLE
                }
                findViewById<LinearLayout>(R.id.rlFilters).dispatchTouchEvent(
                    MotionEvent.obtain(
                        0,
                        0,
                        MotionEvent.ACTION_MOVE, 0f, 0f, 0
                    )
                )
            }
        })

        // Clearing the text during city search reloads the full city list and keeps the search
        // panel; otherwise it returns to the list view.
        findViewById<ImageView>(R.id.ivSearchClear).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<AppCompatEditText>(R.id.tietSearch).setText("")

                if (isCitySearching) {
                    dataManager!!.getKassaCities("")
                    setCitiesAction()
                } else
                    setCompilationsAction()
            }
        })

        // Each period row sets dateFrom and dateTo for its span and reloads page 1 through its
        // set*Time method.
        findViewById<LinearLayout>(R.id.llToday).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setTodayTime()
            }
        })

        findViewById<LinearLayout>(R.id.llTomorrow).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setTomorrowTime()
            }
        })

        findViewById<LinearLayout>(R.id.llWeekend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setWeekendTime()
            }
        })

        findViewById<LinearLayout>(R.id.llWeek).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setWeekTime()
            }
        })

        findViewById<LinearLayout>(R.id.llMonth).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setMonthTime()
            }
        })

        // The Date row only opens the calendar; the request follows once a day is picked.
        findViewById<LinearLayout>(R.id.llDate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setVisibleContent(false, false, false, false, true)
            }
        })

        findViewById<CalendarPickerView>(R.id.calendarPickerView).setOnDateSelectedListener(object :
            CalendarPickerView.OnDateSelectedListener {
            // A picked day becomes a one-day span through setCustomTime; unselecting a day does
            // nothing.
            override fun onDateSelected(date: Date) {
                setCustomTime(date)
            }

            override fun onDateUnselected(date: Date) {

            }
        })

        // The list adapter is attached here, after the scroll listener that reads
        // linearLayoutManager; that listener runs only on scroll, by which time the manager
        // exists.
        setKassaList()
        setRadioGroup()
    }

    /**
     * Maps tagName to the Russian list title; a null or unknown tag gives an empty title.
     */
    private fun setTitle() {
        var title = ""
        if (tagName != null) {
            title = when (tagName) {
                "Concert" -> "Концерты"
                "Place" -> "Места"
                "Event" -> "События"
                "Movie" -> "Фильмы"
                "Performance" -> "Представления"

                else -> ""
            }
        }
        // Going through setupActionBar also reattaches the filter button.
        setupActionBar(title)
    }

    /**
     * Same tag-to-title mapping as setTitle, but for the title-only bar of the period picker.
     */
    private fun setTitleDate() {
        var title = ""
        if (tagName != null) {
            title = when (tagName) {
                "Concert" -> "Концерты"
                "Place" -> "Места"
                "Event" -> "События"
                "Movie" -> "Фильмы"
                "Performance" -> "Представления"

                else -> ""
            }
        }
        setupActionBarDate(title)
    }

    /**
     * Limits the calendar to single-day selection with Russian weekday labels.
     */
    private fun setCurrentYear(datePickerView: CalendarPickerView) {
        // The leading empty entry puts the seven labels at positions 1 through 7.
        val shortWeekdays = arrayOf("", "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")
        val nextYear = Calendar.getInstance()
        // Upper bound: two months from now.
        nextYear.add(Calendar.MONTH, 2)

        val lastYear = Calendar.getInstance()
        // Setting YEAR to the value it already holds leaves lastYear at the current moment, so the
        // range runs from now to two months ahead.
        lastYear[Calendar.YEAR] = Calendar.getInstance().get(Calendar.YEAR)

        datePickerView.init(lastYear.time, nextYear.time)
            .setShortWeekdays(shortWeekdays)
            .inMode(CalendarPickerView.SelectionMode.SINGLE)
    }

    /**
     * Turns the picked date into a one-day span and reloads page 1 for it.
     */
    private fun setCustomTime(date: Date) {
        val cal = Calendar.getInstance()
        cal.time = date

        // Start of the span is the picked day at 00:00:00; the end reuses the same Calendar at
        // 23:59:59, so both bounds fall on the same date.
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0

        dateFrom = DateHelper.convertDateToKassaServerFormat(cal.time)

        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59
        dateTo = DateHelper.convertDateToKassaServerFormat(cal.time)
        // The label is a formatted date rather than one of the fixed period strings, so later
        // label checks select the Date row.
        timeName = DateHelper.getDateInNormalFormat(cal.time)

        setupAction(cityName, timeName)
        setTitle()
        // setCheckedTime also sets pageID to 1, so the page-1 reply replaces the list instead of
        // appending to it.
        setCheckedTime(false, false, false, false, false, true)
        setCompilationsAction()
        if (!fromPlaces) {
            dataManager!!.getKassaFilteredDefaultEvents(
                Integer.parseInt(cityID),
                tagName, sortType,
                if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
                listGenreTags, dateFrom, dateTo, 1
            )
        } else {
            dataManager!!.getKassaFilteredDefaultPlaces(
                Integer.parseInt(cityID), tagName, listPlaceTags, 1
            )
        }
    }

    /**
     * The span runs from today at 00:00:00 to the same day next month at 23:59:59; from March 10
     * it ends April 10 at 23:59:59, and Calendar.add clamps January 31 to the last day of
     * February.
     */
    private fun setMonthTime() {
        val cal = Calendar.getInstance()
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0

        dateFrom = DateHelper.convertDateToKassaServerFormat(cal.time)

        cal.add(Calendar.MONTH, 1)
        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59
        dateTo = DateHelper.convertDateToKassaServerFormat(cal.time)

        timeName = "Месяц"
        setupAction(cityName, "Месяц")
        setTitle()
        setCheckedTime(false, false, false, false, true, false)
        setCompilationsAction()
        if (!fromPlaces) {
            dataManager!!.getKassaFilteredDefaultEvents(
                Integer.parseInt(cityID),
                tagName, sortType,
                if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
                listGenreTags, dateFrom, dateTo, 1
            )
        } else {
            dataManager!!.getKassaFilteredDefaultPlaces(
                Integer.parseInt(cityID), tagName, listPlaceTags, 1
            )
        }
    }

    /**
     * The span runs from today at 00:00:00 to the date seven days on at 23:59:59; from Monday the
     * 3rd it ends Monday the 10th, eight calendar days in all.
     */
    private fun setWeekTime() {
        val cal = Calendar.getInstance()
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        dateFrom = DateHelper.convertDateToKassaServerFormat(cal.time)

        cal.add(Calendar.DAY_OF_YEAR, 7)
        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59
        dateTo = DateHelper.convertDateToKassaServerFormat(cal.time)

        timeName = "Неделя"
        setupAction(cityName, "Неделя")
        setTitle()
        setCheckedTime(false, false, false, true, false, false)
        setCompilationsAction()
        if (!fromPlaces) {
            dataManager!!.getKassaFilteredDefaultEvents(
                Integer.parseInt(cityID), tagName, sortType,
                if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
                listGenreTags, dateFrom, dateTo, 1
            )
        } else {
            dataManager!!.getKassaFilteredDefaultPlaces(
                Integer.parseInt(cityID), tagName, listPlaceTags, 1
            )
        }
    }

    private fun setWeekendTime() {
        val cal = Calendar.getInstance()
        // Setting `DAY_OF_WEEK` resolves within the calendar's current week, whose first day comes
        // from the default locale. Saturday is placed relative to that week, and Sunday is the
        // day after it.
        cal[Calendar.DAY_OF_WEEK] = Calendar.SATURDAY
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        // Start is Saturday at 00:00:00 and end is the next day, Sunday, at 23:59:59.
        dateFrom = DateHelper.convertDateToKassaServerFormat(cal.time)

        cal.add(Calendar.DAY_OF_YEAR, 1)
        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59
        dateTo = DateHelper.convertDateToKassaServerFormat(cal.time)

        timeName = "Выходные"
        setupAction(cityName, "Выходные")
        setTitle()
        setCheckedTime(false, false, true, false, false, false)
        setCompilationsAction()
        if (!fromPlaces) {
            dataManager!!.getKassaFilteredDefaultEvents(
                Integer.parseInt(cityID), tagName, sortType,
                if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
                listGenreTags, dateFrom, dateTo, 1
            )
        } else {
            dataManager!!.getKassaFilteredDefaultPlaces(
                Integer.parseInt(cityID), tagName, listPlaceTags, 1
            )
        }
    }

    /**
     * One-day span for tomorrow.
     */
    private fun setTomorrowTime() {
        val cal = Calendar.getInstance()
        // The day is shifted before the time is set, so both bounds fall on tomorrow.
        cal.add(Calendar.DAY_OF_YEAR, 1)
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        dateFrom = DateHelper.convertDateToKassaServerFormat(cal.time)

        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59

        dateTo = DateHelper.convertDateToKassaServerFormat(cal.time)

        timeName = "Завтра"
        setupAction(cityName, "Завтра")
        setTitle()
        setCheckedTime(false, true, false, false, false, false)
        setCompilationsAction()
        if (!fromPlaces) {
            dataManager!!.getKassaFilteredDefaultEvents(
                Integer.parseInt(cityID), tagName, sortType,
                if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
                listGenreTags, dateFrom, dateTo, 1
            )
        } else {
            this.dataManager!!.getKassaFilteredDefaultPlaces(
                Integer.parseInt(cityID), tagName, listPlaceTags, 1
            )
        }
    }

    /**
     * One-day span for today, from 00:00:00 to 23:59:59.
     */
    private fun setTodayTime() {
        val cal = Calendar.getInstance()
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0

        dateFrom = DateHelper.convertDateToKassaServerFormat(cal.time)

        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59

        dateTo = DateHelper.convertDateToKassaServerFormat(cal.time)

        timeName = "Сегодня"

        setupAction(cityName, "Сегодня")
        setTitle()
        setCheckedTime(true, false, false, false, false, false)
        setCompilationsAction()
        if (!fromPlaces) {
            dataManager!!.getKassaFilteredDefaultEvents(
                Integer.parseInt(cityID), tagName, sortType,
                if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
                listGenreTags, dateFrom, dateTo, 1
            )
        } else {
            dataManager!!.getKassaFilteredDefaultPlaces(
                Integer.parseInt(cityID), tagName, listPlaceTags, 1
            )
        }
    }

    /**
     * Highlights one period row and ticks its checkbox; callers pass exactly one true flag.
     */
    private fun setCheckedTime(today: Boolean, tomorrow: Boolean, weekend: Boolean, week: Boolean, month: Boolean, date: Boolean) {
        // Side effect: resets paging, so every period change, the info-screen result and the
        // screen start ask for page 1 next.
        pageID = 1
        findViewById<TextView>(R.id.tvToday).setTextColor(
            if ((today)) ContextCompat.getColor(
                findViewById<TextView>(R.id.tvWeek).context,
                R.color.colorAccentBlack
            ) else ContextCompat.getColor(
                findViewById<TextView>(R.id.tvWeek).context,
                R.color.colorAccentGreyText
            )
        )
        findViewById<CheckBox>(R.id.cbToday).isChecked = today

        findViewById<TextView>(R.id.tvTomorrow).setTextColor(
            if (tomorrow) ContextCompat.getColor(
                findViewById<TextView>(R.id.tvWeek).context,
                R.color.colorAccentBlack
            ) else ContextCompat.getColor(
                findViewById<TextView>(R.id.tvWeek).context,
                R.color.colorAccentGreyText
            )
        )
        findViewById<CheckBox>(R.id.cbTomorrow).isChecked = tomorrow

        findViewById<TextView>(R.id.tvWeekend).setTextColor(
            if (weekend) ContextCompat.getColor(
                findViewById<TextView>(R.id.tvWeek).context,
                R.color.colorAccentBlack
            ) else ContextCompat.getColor(
                findViewById<TextView>(R.id.tvWeek).context,
                R.color.colorAccentGreyText
            )
        )
        findViewById<CheckBox>(R.id.cbWeekend).isChecked = weekend

        findViewById<TextView>(R.id.tvWeek).setTextColor(
            if ((week)) ContextCompat.getColor(
                findViewById<TextView>(R.id.tvWeek).context,
                R.color.colorAccentBlack
            ) else ContextCompat.getColor(
                findViewById<TextView>(R.id.tvWeek).context,
                R.color.colorAccentGreyText
            )
        )
        findViewById<CheckBox>(R.id.cbWeek).isChecked = week

        findViewById<TextView>(R.id.tvMonth).setTextColor(
            if ((month)) ContextCompat.getColor(
                findViewById<TextView>(R.id.tvWeek).context,
                R.color.colorAccentBlack
            ) else ContextCompat.getColor(
                findViewById<TextView>(R.id.tvWeek).context,
                R.color.colorAccentGreyText
            )
        )
        findViewById<CheckBox>(R.id.cbMonth).isChecked = month

        findViewById<TextView>(R.id.tvDate).setTextColor(
            if ((date)) ContextCompat.getColor(
                findViewById<TextView>(R.id.tvWeek).context,
                R.color.colorAccentBlack
            ) else ContextCompat.getColor(
                findViewById<TextView>(R.id.tvWeek).context,
                R.color.colorAccentGreyText
            )
        )
        findViewById<CheckBox>(R.id.cbDate).isChecked = date
    }

    /**
     * Opens city search: clears the field and the city list and attaches one fresh watcher on the
     * search field.
     */
    private fun setCitiesAction() {
        findViewById<AppCompatEditText>(R.id.tietSearch).setText("")
        citiesListAdapter!!.setRubrics(ArrayList(), false)
        setVisibleContent(false, false, true, false, false)
        findViewById<AppCompatEditText>(R.id.tietSearch).hint = getString(R.string.restaurants_search_city)
        // The old watcher is removed first; otherwise each opening would add another watcher and
        // each keystroke would send the same query several times.
        if (textWatcher != null)
            findViewById<AppCompatEditText>(R.id.tietSearch).removeTextChangedListener(textWatcher)

        textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                isCitySearching = true

                // Reads the field itself instead of s; a null Editable is treated as an empty
                // query.
                val search: String = if (findViewById<AppCompatEditText>(R.id.tietSearch).text != null) {
                    findViewById<AppCompatEditText>(R.id.tietSearch).text!!.toString()
                } else {
                    ""
                }

                // The clear icon shows only while there is text.
                findViewById<ImageView>(R.id.ivSearchClear).visibility = if (search.isNotEmpty())
                    View.VISIBLE
                else
                    View.GONE

                this@KassaListActivity.search = search

                // Only queries longer than two characters are sent; shorter text keeps the
                // previous results on screen.
                if (search.length > 2) {
                    dataManager!!.getKassaCities(search)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }

        findViewById<AppCompatEditText>(R.id.tietSearch).addTextChangedListener(textWatcher)
    }

    /**
     * Returns to the list view: restores the list background, empties the search field, shows only
     * the list and hides the keyboard.
     */
    private fun setCompilationsAction() {
        findViewById<LinearLayout>(R.id.llContent).setBackgroundResource(R.drawable.balloon_bg_news)
        // setText fires any watcher still attached to the field, which sets isCitySearching to
        // true and search to empty.
        findViewById<AppCompatEditText>(R.id.tietSearch).setText("")
        setVisibleContent(true, false, false, false, false)

        KeyboardHelper.hideKeyboard(
            findViewById(R.id.tietSearch),
            findViewById<AppCompatEditText>(R.id.tietSearch).context
        )
    }

    /**
     * Shows the period picker with all six rows and hides the keyboard.
     */
    private fun setTimeAction() {
        setVisibleContent(false, false, false, true, false)
        findViewById<TextView>(R.id.tvToday).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvTomorrow).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvWeekend).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvWeek).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvMonth).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvDate).visibility = View.VISIBLE

        KeyboardHelper.hideKeyboard(
            findViewById(R.id.tietSearch),
            findViewById<AppCompatEditText>(R.id.tietSearch).context
        )
    }

    /**
     * The adapter gets the shared objects list, so reply handlers only change objects and notify.
     */
    private fun setKassaList() {
        linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        linearLayoutManager!!.isSmoothScrollbarEnabled = true


        val adapter = KassaListAdapter(
            objects,
            this
        )

        findViewById<RecyclerView>(R.id.rvEvents).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rvEvents).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvEvents).isVerticalScrollBarEnabled = true
        findViewById<RecyclerView>(R.id.rvEvents).adapter = adapter
    }

    /**
     * Each call makes a new age adapter with nothing selected; onDataManagerSuccess checks this
     * field against null to decide whether filter lists still need fetching.
     */
    private fun setKassaAgeFiltersList(filterList: ArrayList<String>) {
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        linearLayoutManager.isSmoothScrollbarEnabled = true

        kassaEventAgeFilter = KassaFilterAgeListAdapter(
            filterList,
            ArrayList(),
            this
        )

        rvFiltersEventsAge!!.layoutManager = linearLayoutManager
        rvFiltersEventsAge!!.itemAnimator = DefaultItemAnimator()
        rvFiltersEventsAge!!.isVerticalScrollBarEnabled = true
        rvFiltersEventsAge!!.adapter = kassaEventAgeFilter
    }

    /**
     * Builds the genre tag list with nothing selected, then marks the preset genre if there is
     * one.
     */
    private fun setKassaGenreFiltersList(filterList: ArrayList<String>) {
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        linearLayoutManager.isSmoothScrollbarEnabled = true

        kassaEventGenreFilter = KassaFilterGenreListAdapter(
            filterList,
            ArrayList(),
            this
        )

        rvFiltersEventsGenre!!.layoutManager = linearLayoutManager
        rvFiltersEventsGenre!!.itemAnimator = DefaultItemAnimator()
        rvFiltersEventsGenre!!.isVerticalScrollBarEnabled = true
        rvFiltersEventsGenre!!.adapter = kassaEventGenreFilter
        // With a preset genre, setGenresTags pushes listGenreTags into the new adapter and label,
        // and the city and period row is rebuilt.
        if (genre != null && genre!!.isNotEmpty()) {
            setGenresTags()
            setupAction(cityName, timeName)
        }
    }

    /**
     * Builds the place tag list with nothing selected; its non-null value stops later place
     * replies from fetching place filters again.
     */
    private fun setKassaPlaceFiltersList(filterList: ArrayList<String>) {
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        linearLayoutManager.isSmoothScrollbarEnabled = true

        kassaPlaceFilter = KassaFilterPlaceListAdapter(
            filterList,
            ArrayList(),
            this
        )

        rvFiltersPlaces!!.layoutManager = linearLayoutManager
        rvFiltersPlaces!!.itemAnimator = DefaultItemAnimator()
        rvFiltersPlaces!!.isVerticalScrollBarEnabled = true
        rvFiltersPlaces!!.adapter = kassaPlaceFilter
    }

    /**
     * Creates a new city adapter each time city search opens and asks for the full list with an
     * empty query.
     */
    private fun setCitiesList() {
        val layoutManager = LinearLayoutManager(this@KassaListActivity, LinearLayoutManager.VERTICAL, false)
        layoutManager.isSmoothScrollbarEnabled = true

        citiesListAdapter = KassaCitiesListAdapter(ArrayList(), this)

        findViewById<RecyclerView>(R.id.rvCities).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rvCities).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvCities).adapter = citiesListAdapter
        setCitiesAction()
        dataManager!!.getKassaCities("")
    }

    /**
     * A sort change sets sortType, marks the chosen button red and the others black, and asks for
     * page 1 of the filtered events.
     */
    private fun setRadioGroup() {
        radioGroup!!.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // checkedRadioButtonId is -1 when the group was cleared, as the reset action does
                // with clearCheck, so clearing sends no request.
                if (group.checkedRadioButtonId != -1) {
                    if (rbRating!!.isChecked) {
                        rbRating!!.setTextColor(ContextCompat.getColor(rbRating!!.context, R.color.colorAccentRed))
                        rbViewCount!!.setTextColor(ContextCompat.getColor(rbRating!!.context, R.color.colorAccentBlack))
                        rbDate!!.setTextColor(ContextCompat.getColor(rbRating!!.context, R.color.colorAccentBlack))

                        sortType = "rating"
                    } else if (rbViewCount!!.isChecked) {
                        rbViewCount!!.setTextColor(ContextCompat.getColor(rbRating!!.context, R.color.colorAccentRed))
                        rbRating!!.setTextColor(ContextCompat.getColor(rbRating!!.context, R.color.colorAccentBlack))
                        rbDate!!.setTextColor(ContextCompat.getColor(rbRating!!.context, R.color.colorAccentBlack))

                        sortType = "view_count_daily"
                    } else if (rbDate!!.isChecked) {
                        sortType = "release_date"
                        rbDate!!.setTextColor(ContextCompat.getColor(rbRating!!.context, R.color.colorAccentRed))
                        rbRating!!.setTextColor(ContextCompat.getColor(rbRating!!.context, R.color.colorAccentBlack))
                        rbViewCount!!.setTextColor(ContextCompat.getColor(rbRating!!.context, R.color.colorAccentBlack))
                    } else {
                        sortType = "view_count_daily"
                        rbDate!!.setTextColor(ContextCompat.getColor(rbRating!!.context, R.color.colorAccentBlack))
                        rbRating!!.setTextColor(ContextCompat.getColor(rbRating!!.context, R.color.colorAccentBlack))
                        rbViewCount!!.setTextColor(ContextCompat.getColor(rbRating!!.context, R.color.colorAccentBlack))
                    }

                    dataManager!!.getKassaFilteredEvents(
                        Integer.parseInt(cityID), tagName,
                        sortType,
                        if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
                        listGenreTags, dateFrom, dateTo, 1
                    )
                }
            }
        })
    }

    /**
     * Posted to the UI thread because it is called from replies and broadcasts; it will not show a
     * second time or show while finishing.
     */
    private fun showSpinner() {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (spinnerDialog != null && !spinnerDialog!!.isShowing && !isFinishing) {
                    startLoading = System.currentTimeMillis()
                    spinnerDialog!!.show()
                    spinnerDialog!!.startAnimation()
                }
            }
        })
    }

    /**
     * Dismisses the spinner on the UI thread, only if it is showing.
     */
    private fun hideSpinner() {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (spinnerDialog != null && spinnerDialog!!.isShowing) {
                    spinnerDialog!!.dismiss()
                }
            }
        })
    }

    /**
     * Finishes, then replaces the close animation with a fade.
     */
    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Joins genre tags with ", " and cuts at the last comma: ["A", "B"] builds "A, B, " and shows
     * "A, B"; an empty list shows "".
     */
    private fun setGenresTags() {
        val stringBuilder = StringBuilder()
        listGenreTags.forEach {
            stringBuilder.append(it)
            stringBuilder.append(", ")
        }
        // Requires the genre adapter to exist; the adapter's selection is set to listGenreTags.
        kassaEventGenreFilter!!.setKassaSelected(listGenreTags)
        tvFilterGenreTags!!.text = if (stringBuilder.toString().contains(",")) {
            stringBuilder.substring(0, stringBuilder.lastIndexOf(","))
        } else {
            stringBuilder.toString()
        }
    }

    /**
     * Back closes the top panel first: calendar to period picker, period picker, city search or
     * filters to the list, and from the list finishes with the current state.
     */
    private fun setBackAction() {
        setTitle()
        setupAction(cityName, timeName)
        findViewById<LinearLayout>(R.id.llAction).visibility = View.VISIBLE

        // The calendar is checked first because it sits on top of the period picker; going back
        // from it reopens the picker with its title-only bar.
        if (findViewById<CalendarPickerView>(R.id.calendarPickerView).visibility == View.VISIBLE) {
            setTitleDate()
            setVisibleContent(false, false, false, true, false)
        } else {
            if (findViewById<LinearLayout>(R.id.llSelectDates).visibility == View.VISIBLE)
                setVisibleContent(true, false, false, false, false)
            else {
                if (findViewById<LinearLayout>(R.id.llSearchCity).visibility == View.VISIBLE) {
                    setVisibleContent(true, false, false, false, false)
                } else {
                    if (findViewById<LinearLayout>(R.id.rlFilters).visibility == View.VISIBLE) {
                        setVisibleContent(true, false, false, false, false)
                    } else {
                        // The caller gets back the city, period label and date span chosen here.
                        val intent = Intent()
                        intent.putExtra(CITY_ID, cityID)
                        intent.putExtra(CITY_NAME, cityName)
                        intent.putExtra(PERIOD, timeName)
                        intent.putExtra(DATE_FROM, dateFrom)
                        intent.putExtra(DATE_TO, dateTo)
                        setResult(RESULT_OK, intent)
                        finishActivityWithAnimation()
                    }
                }
            }
        }

        KeyboardHelper.hideKeyboard(
            findViewById(R.id.tietSearch),
            findViewById<AppCompatEditText>(R.id.tietSearch).context
        )
    }

    /**
     * Shows exactly the panels whose flags are true and hides the rest; callers pass one true flag
     * at most.
     */
    private fun setVisibleContent(content: Boolean, filters: Boolean, search: Boolean, selectDates: Boolean, dates: Boolean) {
        findViewById<CalendarPickerView>(R.id.calendarPickerView).visibility = if (dates) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.llSelectDates).visibility = if (selectDates) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.llSearchCity).visibility = if (search) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.rvEvents).visibility = if (content) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.rlFilters).visibility = if (filters) View.VISIBLE else View.GONE
        // Done appears only inside the filter panel and only when a tag is counted or a sort
        // button is checked.
        findViewById<FrameLayout>(R.id.llDone).visibility = if (filters)
            if (filterCount > 0 || radioGroup!!.checkedRadioButtonId != -1)
                View.VISIBLE
            else
                View.GONE
        else
            View.GONE

        // The city and period row is shown only for the list or when no panel is shown.
        findViewById<LinearLayout>(R.id.llAction).visibility =
            if (filters || selectDates || dates || search) View.GONE else View.VISIBLE
        // Any open panel other than city search gets the primary background; city search alone
        // gets white.
        if (content || filters || selectDates || dates) {
            findViewById<LinearLayout>(R.id.llContent)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.primary_bg_color))
        } else {
            findViewById<LinearLayout>(R.id.llContent)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccentWhite))
        }
    }

    /**
     * The system back key takes the same panel-aware path as the action-bar arrow.
     */
    override fun onBackPressed() {
        setBackAction()
    }

    /**
     * Both info screens send back city, period and dates; an event screen may also send a genre
     * that becomes the only genre filter, after which the list is reloaded with the filtered
     * requests.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared first and set again only when a genre arrives, so only a genre result scrolls
        // the new list to the top.
        fromInfo = false
        if (resultCode == RESULT_OK) {
            if (requestCode == OPEN_EVENT_INFO) {
                timeName = data!!.getStringExtra(PERIOD)

                dateFrom = data.getStringExtra(DATE_FROM)
                dateTo = data.getStringExtra(DATE_TO)
                cityName = data.getStringExtra(CITY_NAME)
                cityID = data.getStringExtra(CITY_ID)
                val genre: String? = data.getStringExtra(GENRE)
                // A returned genre replaces any chosen genres and marks the list filtered, so the
                // page-1 reply replaces the shown list directly.
                if (genre != null && genre.isNotEmpty()) {
                    fromInfo = true
                    filtered = true
                    pageID = 1
                    // Counted only when no genre was chosen before; with two genres chosen the
                    // count stays as it was although only one remains.
                    if (listGenreTags.isEmpty()) {
                        ++filterCount
                    }

                    listGenreTags.clear()
                    listGenreTags.add(genre)
                    setGenresTags()
                }
            }
            if (requestCode == OPEN_PLACE_INFO) {
                timeName = data!!.getStringExtra(PERIOD)
                dateFrom = data.getStringExtra(DATE_FROM)
                dateTo = data.getStringExtra(DATE_TO)
                cityName = data.getStringExtra(CITY_NAME)
                cityID = data.getStringExtra(CITY_ID)
            }

            setupAction(cityName, timeName)

            if (timeName != null) {
                when (timeName) {
                    "Сегодня" -> setCheckedTime(true, false, false, false, false, false)
                    "Завтра" -> setCheckedTime(false, true, false, false, false, false)
                    "Месяц" -> setCheckedTime(false, false, false, false, true, false)
                    "Неделя" -> setCheckedTime(false, false, false, true, false, false)
                    "Выходные" -> setCheckedTime(false, false, true, false, false, false)

                    else -> setCheckedTime(false, false, false, false, false, true)
                }
            } else setCheckedTime(false, false, false, false, false, true)
            // Reload uses the filtered requests on page 1, since setCheckedTime above has reset
            // pageID.
            if (fromPlaces) {
                dataManager!!.getKassaFilteredPlaces(
                    Integer.parseInt(cityID),
                    tagName, listPlaceTags, 1
                )
            } else
                dataManager!!.getKassaFilteredEvents(
                    Integer.parseInt(cityID), tagName,
                    sortType,
                    if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
                    listGenreTags, dateFrom, dateTo, 1
                )
        }

        // A cancelled info screen also cancels this screen and returns to its caller.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED, Intent())
            finishActivityWithAnimation()
        }
    }

    /**
     * Keeps the bar and clears its title and actions; the arrow goes through setBackAction, and
     * the filter button is added by setupActionBar.
     */
    override fun initActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar

        this.actionBar!!.setTitle("")

        this.actionBar!!.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
            override fun onClick(v: View) {
                setBackAction()
            }
        })

        this.actionBar!!.setActionFirstListener(0, null)
        this.actionBar!!.setActionSecondListener(0, null)
        this.actionBar!!.setActionThirdListener(0, null)

        showActionBar(true)
    }

    /**
     * Routes each reply by request code; the list and count replies also fetch filter lists once,
     * and progress and the spinner are cleared at the end in all cases.
     */
    override fun onDataManagerSuccess(requestCode: Int, resultData: Bundle?) {
        if (!isFinishing) {
            if (resultData != null) {
                //event list
                if (requestCode == 155) {
                    // Default events reply: page 1 replaces the list, later pages append; an empty
                    // reply clears the list on page 1 and leaves it on later pages.
                    val newList = resultData.getSerializable("kassa_filtered_default_events") as ArrayList<Any>?
                    if (newList != null && newList.isNotEmpty()) {
                        if (pageID == 1) {
                            objects.clear()
                        }

                        objects.addAll(newList)
                        updateEventList()
                    } else {
                        if (pageID == 1) {
                            objects.clear()
                        }
                        updateEventList()
                    }

                    // total_count reads as 0 when the bundle lacks it, and the count label then
                    // uses the 0 plural form.
                    val count = resultData.getInt("total_count")

                    findViewById<TextView>(R.id.tvRestaurantCount).text = StringFormat.getCountString(
                        findViewById<TextView>(R.id.tvRestaurantCount).context,
                        count,
                        R.plurals.kassa_count
                    )
                    //get filter lists
                    if (kassaEventAgeFilter == null) {
                        dataManager!!.getKassaFiltersForEvent(
                            Integer.parseInt(cityID), tagName, dateFrom, dateTo
                        )
                    }
                }

                //place list
                if (requestCode == 154) {
                    val newList = resultData.getSerializable("kassa_filtered_default_places") as ArrayList<Any>?
                    if (newList != null && newList.isNotEmpty()) {
                        if (pageID == 1) {
                            objects.clear()
                        }
                        objects.addAll(newList)
                        updateEventList()
                    } else {
                        if (pageID == 1) {
                            objects.clear()
                        }
                        updateEventList()
                    }
                    val count = resultData.getInt("total_count")

                    findViewById<TextView>(R.id.tvRestaurantCount).text = StringFormat.getCountString(
                        findViewById<TextView>(R.id.tvRestaurantCount).context,
                        count,
                        R.plurals.kassa_place_count
                    )
                    //get filter lists
                    if (kassaPlaceFilter == null) {
                        dataManager!!.getKassaFiltersForPlace(Integer.parseInt(cityID), tagName)
                    }
                }

                //event filters
                if (requestCode == 141) {
                    // The first list fills the age filter and the second the genre filter; an
                    // absent or empty list leaves its adapter as it was.
                    val filterList1 = resultData.getSerializable("kassa_filters_for_event") as ArrayList<String>?
                    val filterList2 = resultData.getSerializable("kassa_filters_for_event2") as ArrayList<String>?
                    if (filterList1 != null && filterList1.isNotEmpty()) {
                        setKassaAgeFiltersList(filterList1)
                    }
                    if (filterList2 != null && filterList2.isNotEmpty()) {
                        setKassaGenreFiltersList(filterList2)
                    }
                }

                //setup place filter lists
                if (requestCode == 140) {
                    // Place filter tags; an empty reply leaves kassaPlaceFilter null, so place
                    // filters are fetched again after the next place list reply.
                    val filterList = resultData.getSerializable("kassa_filters_for_place") as ArrayList<String>?
                    if (filterList != null && filterList.isNotEmpty()) {
                        setKassaPlaceFiltersList(filterList)
                    }
                }

                //filtered list
                if (requestCode == 145) {
                    // Filtered events reply: the count updates at once, but the list changes only
                    // when filtered is already true.
                    val eventList = resultData.getSerializable("kassa_filtered_events") as ArrayList<Any>?
                    val count = resultData.getInt("total_count")

                    findViewById<TextView>(R.id.tvRestaurantCount).text = StringFormat.getCountString(
                        findViewById<TextView>(R.id.tvRestaurantCount).context,
                        count,
                        R.plurals.kassa_count
                    )

                    if (filtered) {
                        if (pageID == 1) {
                            objects.clear()
                        }
                        if (eventList != null)
                            objects.addAll(eventList)
                        updateEventList()
                    }
                    findViewById<FrameLayout>(R.id.llDone).visibility = View.VISIBLE
                    // A new listener is set on each reply, so Done always shows the latest
                    // filtered result from page 1 and then closes the panel through setBackAction.
                    findViewById<FrameLayout>(R.id.llDone)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                filtered = true
                                pageID = 1
                                objects.clear()
                                if (eventList != null)
                                    objects.addAll(eventList)
                                updateEventList()
                                setBackAction()
                            }
                        })
                }

                //filtered place list
                if (requestCode == 144) {
                    // Same flow as the filtered events reply, for places and with the place plural
                    // form.
                    val eventList = resultData.getSerializable("kassa_filtered_places") as ArrayList<Any>?
                    val count = resultData.getInt("total_count")

                    findViewById<TextView>(R.id.tvRestaurantCount).text = StringFormat.getCountString(
                        findViewById<TextView>(R.id.tvRestaurantCount).context,
                        count,
                        R.plurals.kassa_place_count
                    )

                    if (filtered) {
                        if (pageID == 1) {
                            objects.clear()
                        }
                        if (eventList != null)
                            objects.addAll(eventList)
                        updateEventList()
                    }

                    findViewById<FrameLayout>(R.id.llDone).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.llDone)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                filtered = true
                                pageID = 1
                                objects.clear()
                                if (eventList != null)
                                    objects.addAll(eventList)
                                updateEventList()
                                setBackAction()
                            }
                        })
                }

                //city list
                if (requestCode == 137) {
                    // Non-empty city lists are stored in the database before they are shown; an
                    // empty or absent list shows no cities.
                    val newList = resultData.getSerializable("kassa_cities") as ArrayList<KassaCity>?

                    if (newList != null && newList.isNotEmpty()) {
                        //add to database
                        DatabaseUtils.saveAfishaCitiesInDB(newList)
                        citiesListAdapter!!.setRubrics(newList, true)
                    } else {
                        citiesListAdapter!!.setRubrics(ArrayList(), true)
                    }
                }
            }

            // Reached only while the activity is not finishing, which reopens scroll paging after
            // a reply.
            mayLoad = true
        }

        findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.flProgress).visibility = View.GONE

        hideSpinner()
    }

    /**
     * Redraws the whole list; after a filter change, the first non-empty page-1 update scrolls to
     * the top and clears fromInfo.
     */
    private fun updateEventList() {
        if (findViewById<RecyclerView>(R.id.rvEvents).adapter != null) {
            findViewById<RecyclerView>(R.id.rvEvents).adapter!!.notifyDataSetChanged()
            if (fromInfo) {
                if (pageID == 1) {
                    // The flag is kept when the list is empty, so a later non-empty page-1 result
                    // still scrolls to the top.
                    if (findViewById<RecyclerView>(R.id.rvEvents).adapter!!.itemCount > 0) {
                        findViewById<RecyclerView>(R.id.rvEvents).scrollToPosition(0)
                        fromInfo = false
                    }
                }
            }
        }
    }

    /**
     * Any failed request reopens paging and leaves the progress state, so scrolling can try the
     * page again.
     */
    override fun onDataManagerError(requestCode: Int, resultData: Bundle?) {
        mayLoad = true

        if (findViewById<LinearLayout>(R.id.llContent) != null)
            findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE

        if (findViewById<FrameLayout>(R.id.flProgress) != null)
            findViewById<FrameLayout>(R.id.flProgress).visibility = View.GONE

        hideSpinner()
    }

    /**
     * Opens the event info screen with the current city, dates and period; its result comes back
     * under OPEN_EVENT_INFO.
     */
    override fun onItemEventClick(id: String, name: String) {
        val intent = Intent(this, KassaEventInfoActivity::class.java)
        intent.putExtra("event_name", name)
        // The id string must parse as an integer, or parseInt throws.
        intent.putExtra("event_id", Integer.parseInt(id))
        intent.putExtra(CITY_ID, cityID)
        intent.putExtra(DATE_FROM, dateFrom)
        intent.putExtra(DATE_TO, dateTo)
        intent.putExtra(PERIOD, timeName)
        intent.putExtra(CITY_NAME, cityName)
        startActivityForResult(intent, OPEN_EVENT_INFO)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Same as onItemEventClick, for a place screen whose result comes back under OPEN_PLACE_INFO.
     */
    override fun onItemPlaceClick(id: String, name: String) {
        val intent = Intent(this, KassaPlaceInfoActivity::class.java)
        intent.putExtra("event_name", name)
        intent.putExtra("event_id", Integer.parseInt(id))
        intent.putExtra(CITY_ID, cityID)
        intent.putExtra(DATE_FROM, dateFrom)
        intent.putExtra(DATE_TO, dateTo)
        intent.putExtra(PERIOD, timeName)
        intent.putExtra(CITY_NAME, cityName)
        startActivityForResult(intent, OPEN_PLACE_INFO)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Single choice: ticking a tag when none is chosen adds it and counts it, ticking another
     * replaces element 0 and keeps the count at 1, unticking the chosen tag removes it and lowers
     * the count.
     */
    override fun onFilterAgeClick(tag: String, state: Boolean) {
        fromInfo = true
        if (state) {
            if (listAgeTags.isEmpty()) {
                listAgeTags.add(tag)
                ++filterCount
            } else {
                listAgeTags[0] = tag
            }
        } else {
            if (listAgeTags.isNotEmpty() && listAgeTags.contains(tag)) {
                listAgeTags.remove(tag)
                --filterCount
            }
        }
        kassaEventAgeFilter!!.setKassaSelected(listAgeTags)
        tvFilterAgeTags!!.text = if (listAgeTags.isNotEmpty()) listAgeTags[0] else ""

        dataManager!!.getKassaFilteredEvents(
            Integer.parseInt(cityID), tagName,
            sortType,
            if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
            listGenreTags, dateFrom, dateTo, 1
        )
    }

    /**
     * Several genres may be chosen; each tick adds and counts the tag, and an untick removes and
     * uncounts it only if it is present.
     */
    override fun onFilterGenreClick(tag: String, state: Boolean) {
        fromInfo = true
        if (state) {
            listGenreTags.add(tag)
            ++filterCount
        } else {

            if (listGenreTags.contains(tag)) {
                listGenreTags.remove(tag)
                --filterCount
            }
        }

        setGenresTags()

        dataManager!!.getKassaFilteredEvents(
            Integer.parseInt(cityID), tagName,
            sortType,
            if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
            listGenreTags, dateFrom, dateTo, 1
        )
    }

    /**
     * Keeps tag ids and names in step, updates the label from the names, pushes the ids into the
     * adapter and asks for page 1 of filtered places.
     */
    override fun onFilterPlaceClick(tag: String, name: String, state: Boolean) {
        fromInfo = true
        if (state) {
            listPlaceTags.add(tag)
            ++filterCount
        } else {
            if (listPlaceTags.contains(tag)) {
                listPlaceTags.remove(tag)
                --filterCount
            }
        }
        if (state) {
            listPlaceTagsName.add(name)
        } else {
            listPlaceTagsName.remove(name)
        }

        val stringBuilder = StringBuilder()
        listPlaceTagsName.forEach {
            stringBuilder.append(it)
            stringBuilder.append(", ")
        }
        kassaPlaceFilter!!.setKassaSelected(listPlaceTags)
        // Same join as setGenresTags: ["X", "Y"] shows "X, Y".
        tvFilterPlaceTags!!.text = if (stringBuilder.toString().contains(",")) {
            stringBuilder.substring(0, stringBuilder.lastIndexOf(","))
        } else {
            stringBuilder.toString()
        }

        dataManager!!.getKassaFilteredPlaces(Integer.parseInt(cityID), tagName, listPlaceTags, 1)
    }

    /**
     * The parameters shadow the fields of the same names; the fields are set first so later setup
     * and requests use the new city.
     */
    override fun onCityClick(cityID: String, cityName: String) {
        this.cityID = cityID
        this.cityName = cityName

        setupAction(cityName, timeName)
        setCompilationsAction()
        setTitle()

        // Cleared after setCompilationsAction, whose setText("") fires the still-attached watcher
        // and would otherwise leave this flag true.
        isCitySearching = false
        pageID = 1

        if (!fromPlaces) {
            dataManager!!.getKassaFilteredDefaultEvents(
                Integer.parseInt(cityID),
                tagName, sortType,
                if (listAgeTags.isNotEmpty()) listAgeTags[0] else null,
                listGenreTags, dateFrom, dateTo, pageID
            )
        } else {
            dataManager!!.getKassaFilteredDefaultPlaces(
                Integer.parseInt(cityID),
                tagName, listPlaceTags, pageID
            )
        }
    }

    /**
     * Request codes identify which info screen a result comes from; the string keys name the
     * extras exchanged with the caller and the info screens.
     */
    companion object {
        private const val OPEN_EVENT_INFO = 262
        private const val OPEN_PLACE_INFO = 263
        const val TAG_NAME = "tag_name"
        const val CITY_ID = "city_id"
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        const val PERIOD = "period"
        const val CITY_NAME = "city_name"
        const val GENRE = "genre"
        const val FROM_PLACES = "from_places"
    }
}
