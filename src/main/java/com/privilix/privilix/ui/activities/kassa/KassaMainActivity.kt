/*
 * Runs an events screen that picks a city and a date period, loads compilations for them through
 * DataManager, and searches events and places, or cities, from one text field. DataManager answers
 * through onDataManagerSuccess with a request code, and several handlers there chain a follow-up
 * request: a city reply leads to an events load, and the code 143 reply leads to a places search.
 * The fields cityID, cityName, dateFrom, dateTo and timeName hold the current selection. Each
 * period setter, city click and returned child result rewrites them and then requests events
 * again. The set...Action helpers switch which panel is visible, and setBackAction reads those
 * visibilities to step back one level.
 */
package com.privilix.privilix.ui.activities.kassa

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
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
import com.privilix.privilix.customView.calendarView.CalendarPickerView
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.MarketplaceSettings
import com.privilix.privilix.entities.kassa.KassaCity
import com.privilix.privilix.entities.kassa.KassaCompilation
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnKassaTypesListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.kassa.KassaCitiesListAdapter
import com.privilix.privilix.ui.adapters.kassa.KassaCompilationsListAdapter
import com.privilix.privilix.ui.adapters.kassa.KassaSearchListAdapter
import io.realm.Realm
import java.util.Calendar
import java.util.Date

/**
 * Serves as its own DataManager listener and as the click listener for the three list adapters,
 * each of which receives this activity as its listener; the city, event, place and compilation
 * click callbacks below arrive through them.
 */
class KassaMainActivity : BaseActivity(), OnDataManagerListener, KassaCitiesListAdapter.KassaCityListener, OnKassaTypesListener {
    private var actionBar: ActionBar? = null
    /**
     * Created anew in each onResume and unregistered in onPause, so it is registered only while
     * the screen is in the foreground.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    private lateinit var citiesListAdapter: KassaCitiesListAdapter
    private lateinit var compilationsListAdapter: KassaCompilationsListAdapter
    private lateinit var dataManager: DataManager
    /**
     * True after the city watcher last fired and false after the event watcher did. The clear
     * button and the connectivity receiver read it to decide whether to repeat a city search or an
     * event search.
     */
    private var isCitySearching = false
    private lateinit var kassaSearchListAdapter: KassaSearchListAdapter
    /**
     * Holds the one watcher attached to the search field. Every swap removes the old watcher
     * before adding a new one, so a keystroke never triggers both the city search and the event
     * search.
     */
    private var textWatcher: TextWatcher? = null
    /**
     * Refilled from each code 154 reply and cleared at once when another city is chosen.
     */
    private val kassaCompilations = ArrayList<KassaCompilation>()
    /**
     * Kept as a string because the extras and KassaCity ids are strings. Every request converts it
     * with toInt(), so a non-numeric id throws NumberFormatException.
     */
    private var cityID: String = "216"
    /**
     * Empty until setAfishaFunctional sets today's window during initViews. Each period setter,
     * onActivityResult and setCustomTime overwrite dateFrom and dateTo together.
     */
    private var dateFrom: String = ""
    private var dateTo: String = ""
    /**
     * Text of the last event search. The code 143 handler reuses it for the places request, so
     * places are searched with the same text as events.
     */
    private var query: String = ""
    /**
     * Empty until the first code 137 reply, a city click or a returned child result fills it.
     */
    private var cityName: String = ""
    /**
     * Label of the current period. onActivityResult matches it against the five fixed labels set
     * by the period setters to tick a checkbox, and any other text counts as a custom date.
     */
    private var timeName: String = "Сегодня"
    /**
     * Makes the first code 137 reply choose the current city silently instead of filling the city
     * list; the handler then sets it to false.
     */
    private var firstLaunch = true
    /**
     * Collects one search round: the places reply refills it with the latest events, then
     * appends places to it before it is shown.
     */
    private val kassaSearch = ArrayList<Any>()
    /**
     * Holds the event results of a code 143 reply until the places reply (code 142) merges them
     * into kassaSearch.
     */
    private val kassaSearchEvents = ArrayList<Any>()
    /**
     * Last text typed in either search mode. The connectivity receiver repeats the search only
     * when it is longer than two characters.
     */
    private var search = ""

    /**
     * Content must be set before findViews and initViews, because both look views up by id. The
     * cities request goes out first, and with firstLaunch still true its reply chooses the current
     * city and requests its events.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_kassa_main)
        // Keeps the keyboard closed on entry, although the screen contains the search field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dataManager = DataManager(this, this)
        dataManager.getKassaCities("Москва")
        findViews()
        initViews()
    }

    override fun onResume() {
        super.onResume()
        registerConnectedReceiver()
    }

    /**
     * Unregisters the receiver created in onResume; the next onResume creates and registers a
     * fresh one.
     */
    override fun onPause() {
        super.onPause()
        broadcastReceiver?.apply {
            unregisterReceiver(broadcastReceiver)
        }
    }

    /**
     * Creates a receiver for connectivity-change broadcasts. On a broadcast carrying a
     * "networkInfo" extra while the network is available, it resends the last request. Example:
     * with "jazz" typed in event mode it calls getKassaSearchEvents with the current city, query
     * and window. With only "ja" typed, it reloads the full city list instead.
     */
    private fun registerConnectedReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val extras = intent.extras
                if (extras != null) {
                    // Only the presence of this extra is checked; availability itself comes from
                    // Utils.isNetworkAvailable.
                    val networkInfo = extras.get("networkInfo")
                    if (networkInfo != null) {
                        if (Utils.isNetworkAvailable(this@KassaMainActivity)) {
                            // Repeat the last search once the connection is back
                            if (search.isNotEmpty() && search.length > 2) {
                                if (isCitySearching) {
                                    dataManager.getKassaCities(search)
                                } else {
                                    // Sends query rather than search; in event mode both hold the
                                    // same text, because the event watcher copies query into
                                    // search.
                                    dataManager.getKassaSearchEvents(cityID.toInt(), query, 5, dateFrom, dateTo)
                                }
                            } else {
                                // An empty city request also reaches the code 137 handler, which
                                // refreshes the action labels and requests events again.
                                dataManager.getKassaCities("")
                            }
                        }
                    }
                }
            }
        }
        // Registered under the plain action string; onPause undoes it.
        registerReceiver(broadcastReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    private fun findViews() {
        setupActionBar()
    }

    /**
     * Puts the search icon into the second action slot. Its click enters search mode: it hides the
     * action bar, whitens the background, shows the search row, and hides the action row and
     * compilations. It does nothing while actionBar is still null, so initActionBar has to store
     * the bar first.
     */
    private fun setupActionBar() {
        if (actionBar != null) {
            actionBar?.setActionSecondListener(R.drawable.search, object : View.OnClickListener {
                override fun onClick(v: View) {
                    showActionBar(false)
                    findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(ContextCompat.getColor(this@KassaMainActivity, R.color.color_white_ffffff))
                    findViewById<LinearLayout>(R.id.llSearchAfisha).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llActions).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.rvCompilations).visibility = View.GONE
                }
            })
        }
    }

    /**
     * Clears the second action slot, with icon 0 and no listener, so the search icon is gone while
     * the period list is shown; setCompilationsAction puts it back.
     */
    private fun setupActionBarDate() {
        if (actionBar != null) {
            actionBar?.setActionSecondListener(0, null)
        }
    }

    /**
     * Rebuilds the action row from the city and period labels and shows it. removeAllViews runs
     * first, so repeated calls replace the row instead of stacking copies. The first click opens
     * the city list; the second opens the period list.
     */
    private fun setupAction(City: String, Date: String) {
        findViewById<LinearLayout>(R.id.llActions).removeAllViews()
        findViewById<LinearLayout>(R.id.llActions).visibility = View.VISIBLE
        val actionsKassa = ActionBarViews.getLLActionsKassa(findViewById<LinearLayout>(R.id.llActions).context, City, Date, object : View.OnClickListener {
            override fun onClick(v: View) {
                setCitiesAction()
                showActionBar(false)
                findViewById<LinearLayout>(R.id.llSearchAfisha).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llActions).visibility = View.GONE
                // With firstLaunch already false, the reply fills the city list instead of
                // changing the current city.
                dataManager.getKassaCities("")
            }
        }, object : View.OnClickListener {
            override fun onClick(v: View) {
                setupActionBarDate()
                setTimeAction()
            }
        })
        findViewById<LinearLayout>(R.id.llActions).addView(actionsKassa)
    }

    /**
     * Builds the same row as setupAction but leaves the row's visibility as it is. This lets the
     * code 137 reply refresh the labels without revealing the row while the city list is open.
     */
    private fun setupActionAfterSearch(City: String, Date: String) {
        findViewById<LinearLayout>(R.id.llActions).removeAllViews()
        val actionsKassa = ActionBarViews.getLLActionsKassa(findViewById<LinearLayout>(R.id.llActions).context, City, Date, object : View.OnClickListener {
            override fun onClick(v: View) {
                setCitiesAction()
                showActionBar(false)
                findViewById<LinearLayout>(R.id.llSearchAfisha).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llActions).visibility = View.GONE
                dataManager.getKassaCities("")
            }
        }, object : View.OnClickListener {
            override fun onClick(v: View) {
                setupActionBarDate()
                setTimeAction()
            }
        })
        findViewById<LinearLayout>(R.id.llActions).addView(actionsKassa)
    }


    /**
     * Clears the field, sets today's window and all listeners, limits the calendar range, and
     * wires the cancel button that leaves search mode.
     */
    private fun initViews() {
        findViewById<AppCompatEditText>(R.id.tietSearchAfisha).setText("")
        setAfishaFunctional()
        setCurrentYear(findViewById(R.id.calendarPickerView))
        // Cancel restores the action row, the search icon and the action bar, then returns to
        // compilations and hides the search row.
        findViewById<TextView>(R.id.tvCancelSearchAfisha).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setupAction(cityName, timeName)
                setupActionBar()
                showActionBar(true)
                setCompilationsAction(false, true)
                findViewById<LinearLayout>(R.id.llSearchAfisha).visibility = View.GONE
            }
        })
    }

    /**
     * Starts with today's window: 00:00:00 to 23:59:59 of the current day, matching the default
     * label in timeName, and it marks the first checkbox to match. It then wires the clear button,
     * the period rows and the calendar, and finally builds the three lists.
     */
    private fun setAfishaFunctional() {
        val afishaCalendar = Calendar.getInstance()
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 0)
        afishaCalendar.set(Calendar.MINUTE, 0)
        afishaCalendar.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 23)
        afishaCalendar.set(Calendar.MINUTE, 59)
        afishaCalendar.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        setCheckedTime(true, false, false, false, false, false)
        // Emptying the field fires the attached watcher with empty text, which sends no request
        // because the text is under three characters. In city mode the full city list is then
        // reloaded; otherwise the view goes back to compilations, keeping the action-bar search
        // icon as it is.
        findViewById<ImageView>(R.id.ivSearchClearAfisha).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(ContextCompat.getColor(this@KassaMainActivity, R.color.color_white_ffffff))
                findViewById<AppCompatEditText>(R.id.tietSearchAfisha).setText("")
                if (isCitySearching) {
                    dataManager.getKassaCities("")
                    setCitiesAction()
                } else {
                    setCompilationsAction(true, false)
                }
            }
        })
        findViewById<LinearLayout>(R.id.llToday).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setTodayTime()
            }
        })
        findViewById<LinearLayout>(R.id.llTomorrow).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setTomorrowTime()
            }
        })
        findViewById<LinearLayout>(R.id.llWeekend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setWeekendTime()
            }
        })
        findViewById<LinearLayout>(R.id.llWeek).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setWeekTime()
            }
        })
        findViewById<LinearLayout>(R.id.llMonth).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setMonthTime()
            }
        })
        // Swaps the period list for the calendar; setBackAction reverses this while the calendar
        // is visible.
        findViewById<LinearLayout>(R.id.llDate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<View>(R.id.calendarPickerView).setVisibility(View.VISIBLE)
                findViewById<LinearLayout>(R.id.scrollView).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.llSelectDates).setVisibility(View.GONE)
            }
        })
        // A picked date becomes a one-day window through setCustomTime, and the calendar closes.
        // Unselecting is ignored because the picker runs in single-selection mode.
        findViewById<CalendarPickerView>(R.id.calendarPickerView)
                .setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
                    override fun onDateSelected(date: Date) {
                        setCustomTime(date)
                        findViewById<CalendarPickerView>(R.id.calendarPickerView).visibility = View.GONE
                    }

                    override fun onDateUnselected(date: Date) {}
                })
        // setCompilationsList also attaches the first event-search watcher through
        // setCompilationsAction.
        setCompilationsList()
        setSearchList()
        setCitiesList()
    }

    /**
     * Builds a one-day window for the picked date: 00:00:00 to 23:59:59 of that day. The label is
     * the formatted date, so onActivityResult later falls into its else branch and ticks the date
     * checkbox. Like each period setter, it then rebuilds the action row, returns to compilations
     * and requests events.
     */
    private fun setCustomTime(date: Date) {
        val afishaCalendar = Calendar.getInstance()
        afishaCalendar.time = date
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 0)
        afishaCalendar.set(Calendar.MINUTE, 0)
        afishaCalendar.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 23)
        afishaCalendar.set(Calendar.MINUTE, 59)
        afishaCalendar.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        timeName = DateHelper.getDateInNormalFormat(afishaCalendar.time)
        setupAction(cityName, timeName)
        setCheckedTime(false, false, false, false, false, true)
        setCompilationsAction(false, true)
        dataManager.getKassaEvents(cityID.toInt(), dateFrom, dateTo)
    }

    /**
     * The window runs from today 00:00:00 to the same day next month at 23:59:59. Calendar.add
     * clamps the day to the end of a shorter month, so a start on 31 January ends on the last day
     * of February.
     */
    private fun setMonthTime() {
        var afishaCalendar = Calendar.getInstance()
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 0)
        afishaCalendar.set(Calendar.MINUTE, 0)
        afishaCalendar.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        afishaCalendar.add(Calendar.MONTH, 1)
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 23)
        afishaCalendar.set(Calendar.MINUTE, 59)
        afishaCalendar.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        timeName = "Месяц"
        setupAction(cityName, timeName)
        setCheckedTime(false, false, false, false, true, false)
        setCompilationsAction(false, true)
        dataManager.getKassaEvents(cityID.toInt(), dateFrom, dateTo)
    }

    /**
     * Seven days are added to today, so the window covers eight calendar days. Example: Monday
     * 00:00:00 to the following Monday 23:59:59.
     */
    private fun setWeekTime() {
        var afishaCalendar = Calendar.getInstance()
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 0)
        afishaCalendar.set(Calendar.MINUTE, 0)
        afishaCalendar.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        afishaCalendar.add(Calendar.DAY_OF_YEAR, 7)
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 23)
        afishaCalendar.set(Calendar.MINUTE, 59)
        afishaCalendar.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        timeName = "Неделя"
        setupAction(cityName, timeName)
        setCheckedTime(false, false, false, true, false, false)
        setCompilationsAction(false, true)
        dataManager.getKassaEvents(cityID.toInt(), dateFrom, dateTo)
    }

    /**
     * The window is Saturday 00:00:00 to Sunday 23:59:59 of the Monday-based week containing
     * today. Example: on a Wednesday it covers the coming Saturday and Sunday; on a Sunday it
     * covers yesterday and today.
     */
    private fun setWeekendTime() {
        var afishaCalendar = Calendar.getInstance()
        // Setting Monday as the first day before moving DAY_OF_WEEK places Sunday at the end of
        // the week, after Saturday, rather than at its start.
        afishaCalendar.firstDayOfWeek = Calendar.MONDAY
        afishaCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 0)
        afishaCalendar.set(Calendar.MINUTE, 0)

        afishaCalendar.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        afishaCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 23)
        afishaCalendar.set(Calendar.MINUTE, 59)
        afishaCalendar.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        timeName = "Выходные"
        setupAction(cityName, timeName)
        setCheckedTime(false, false, true, false, false, false)
        setCompilationsAction(false, true)
        dataManager.getKassaEvents(cityID.toInt(), dateFrom, dateTo)
    }

    /**
     * The day is advanced before the fields are set, so both bounds fall on tomorrow.
     */
    private fun setTomorrowTime() {
        var afishaCalendar = Calendar.getInstance()
        afishaCalendar.add(Calendar.DAY_OF_YEAR, 1)
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 0)
        afishaCalendar.set(Calendar.MINUTE, 0)
        afishaCalendar.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 23)
        afishaCalendar.set(Calendar.MINUTE, 59)
        afishaCalendar.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        timeName = "Завтра"
        setupAction(cityName, timeName)
        setCheckedTime(false, true, false, false, false, false)
        setCompilationsAction(false, true)
        dataManager.getKassaEvents(cityID.toInt(), dateFrom, dateTo)
    }

    /**
     * Reapplies the same window that setAfishaFunctional sets at start, then refreshes the label,
     * checkbox, view and events like the other period setters.
     */
    private fun setTodayTime() {
        var afishaCalendar = Calendar.getInstance()
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 0)
        afishaCalendar.set(Calendar.MINUTE, 0)
        afishaCalendar.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        afishaCalendar.set(Calendar.HOUR_OF_DAY, 23)
        afishaCalendar.set(Calendar.MINUTE, 59)
        afishaCalendar.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(afishaCalendar.time)
        timeName = "Сегодня"
        setupAction(cityName, timeName)
        setCheckedTime(true, false, false, false, false, false)
        setCompilationsAction(false, true)
        dataManager.getKassaEvents(cityID.toInt(), dateFrom, dateTo)
    }

    /**
     * Each caller passes exactly one true flag. The chosen row gets the dark text colour and a
     * ticked checkbox; every other row gets the grey colour and is unticked.
     */
    private fun setCheckedTime(Today: Boolean, Tomorrow: Boolean, Weekend: Boolean, Week: Boolean, Month: Boolean, Date: Boolean) {
        findViewById<TextView>(R.id.tvToday).setTextColor(if (Today) ContextCompat.getColor(findViewById<TextView>(R.id.tvWeek).context, R.color.colorAccentBlack)
        else ContextCompat.getColor(findViewById<TextView>(R.id.tvWeek).context, R.color.colorAccentGreyText))
        findViewById<CheckBox>(R.id.cbToday).isChecked = Today
        findViewById<TextView>(R.id.tvTomorrow).setTextColor(if (Tomorrow) ContextCompat.getColor(findViewById<TextView>(R.id.tvWeek).context, R.color.colorAccentBlack)
        else ContextCompat.getColor(findViewById<TextView>(R.id.tvWeek).context, R.color.colorAccentGreyText))
        findViewById<CheckBox>(R.id.cbTomorrow).isChecked = Tomorrow
        findViewById<TextView>(R.id.tvWeekend).setTextColor(if (Weekend) ContextCompat.getColor(findViewById<TextView>(R.id.tvWeek).context, R.color.colorAccentBlack)
        else ContextCompat.getColor(findViewById<TextView>(R.id.tvWeek).context, R.color.colorAccentGreyText))
        findViewById<CheckBox>(R.id.cbWeekend).isChecked = Weekend
        findViewById<TextView>(R.id.tvWeek).setTextColor(if (Week) ContextCompat.getColor(findViewById<TextView>(R.id.tvWeek).context, R.color.colorAccentBlack)
        else ContextCompat.getColor(findViewById<TextView>(R.id.tvWeek).context, R.color.colorAccentGreyText))
        findViewById<CheckBox>(R.id.cbWeek).isChecked = Week
        findViewById<TextView>(R.id.tvMonth).setTextColor(if (Month) ContextCompat.getColor(findViewById<TextView>(R.id.tvWeek).context, R.color.colorAccentBlack)
        else ContextCompat.getColor(findViewById<TextView>(R.id.tvWeek).context, R.color.colorAccentGreyText))
        findViewById<CheckBox>(R.id.cbMonth).isChecked = Month
        findViewById<TextView>(R.id.tvDate).setTextColor(if (Date) ContextCompat.getColor(findViewById<TextView>(R.id.tvWeek).context, R.color.colorAccentBlack)
        else ContextCompat.getColor(findViewById<TextView>(R.id.tvWeek).context, R.color.colorAccentGreyText))
        findViewById<CheckBox>(R.id.cbDate).isChecked = Date
    }

    /**
     * Starts with an empty adapter; the code 142 reply fills it with the merged event and place
     * results.
     */
    private fun setSearchList() {
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        linearLayoutManager.isSmoothScrollbarEnabled = true
        kassaSearchListAdapter = KassaSearchListAdapter(ArrayList(), this)
        findViewById<RecyclerView>(R.id.rvSearch).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rvSearch).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvSearch).adapter = kassaSearchListAdapter
    }

    /**
     * Starts empty; code 154 replies fill it through kassaCompilations.
     */
    private fun setCompilationsList() {
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        linearLayoutManager.isSmoothScrollbarEnabled = true
        compilationsListAdapter = KassaCompilationsListAdapter(ArrayList(), this)
        findViewById<RecyclerView>(R.id.rvCompilations).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rvCompilations).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvCompilations).adapter = compilationsListAdapter
        // Gives the initial view state and attaches the event-search watcher.
        setCompilationsAction(false, true)
    }

    /**
     * Starts empty; code 137 replies fill it once firstLaunch is false.
     */
    private fun setCitiesList() {
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        linearLayoutManager.isSmoothScrollbarEnabled = true
        citiesListAdapter = KassaCitiesListAdapter(ArrayList(), this)
        findViewById<RecyclerView>(R.id.rvCities).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rvCities).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvCities).adapter = citiesListAdapter
    }

    /**
     * Limits selection to the range from today to the same day two months ahead, in single-date
     * mode, with a custom short weekday array whose first entry is empty.
     */
    private fun setCurrentYear(calendar: CalendarPickerView) {
        val WEEKDAYS = arrayOf("", "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")
        val nextYearCal = Calendar.getInstance()
        nextYearCal.add(Calendar.MONTH, 2)
        val firstYearCal = Calendar.getInstance()
        firstYearCal.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR))
        calendar.init(firstYearCal.time, nextYearCal.time)
                .setShortWeekdays(WEEKDAYS)
                .inMode(CalendarPickerView.SelectionMode.SINGLE)
    }

    /**
     * Returns to the main panel. Cancel set to true skips restoring the search icon, and
     * CompilationsVisible chooses both the background colour and whether compilations show. The
     * field is cleared before the watcher swap, so the old watcher sees empty text, sets search to
     * empty and sends nothing. The new watcher then handles event search.
     */
    private fun setCompilationsAction(Cancel: Boolean, CompilationsVisible: Boolean) {
        if (!Cancel) {
            setupActionBar()
        }
        if (CompilationsVisible) {
            findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(ContextCompat.getColor(this, R.color.primary_bg_color))
        } else {
            findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccentWhite))
        }
        findViewById<AppCompatEditText>(R.id.tietSearchAfisha).setText("")
        findViewById<RecyclerView>(R.id.rvCompilations).visibility = if (CompilationsVisible) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.scrollView).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvCities).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llSelectDates).visibility = View.GONE

        findViewById<AppCompatEditText>(R.id.tietSearchAfisha).hint = getString(R.string.afisha_search_name)
        findViewById<AppCompatEditText>(R.id.tietSearchAfisha).clearFocus()
        KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietSearchAfisha), findViewById<AppCompatEditText>(R.id.tietSearchAfisha).context)
        // Removing the previous watcher first keeps a single watcher on the field; otherwise city
        // and event searches would both fire.
        if (textWatcher != null) {
            findViewById<AppCompatEditText>(R.id.tietSearchAfisha).removeTextChangedListener(textWatcher!!)
        }
        textWatcher = object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
                // Marks event mode for the clear button and the connectivity receiver.
                isCitySearching = false
                if (findViewById<AppCompatEditText>(R.id.tietSearchAfisha) != null && findViewById<AppCompatEditText>(R.id.tietSearchAfisha).text != null) {
                    query = findViewById<AppCompatEditText>(R.id.tietSearchAfisha).text.toString()
                }
                findViewById<ImageView>(R.id.ivSearchClearAfisha).visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
                search = query
                // Requests start at three characters: "ab" sends nothing, and "abc" sends an event
                // search. Its code 143 reply then chains a places search with the same text.
                if (query.length > 2) {
                    dataManager.getKassaSearchEvents(cityID.toInt(), query, 5, dateFrom, dateTo)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        }
        findViewById<AppCompatEditText>(R.id.tietSearchAfisha).addTextChangedListener(textWatcher)
    }

    /**
     * Called only from the code 142 handler, so the result list appears only after both the event
     * and place replies have arrived.
     */
    private fun setSearchAction() {
        findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccentWhite))
        findViewById<RecyclerView>(R.id.rvCompilations).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvCities).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvSearch).visibility = View.VISIBLE
    }

    /**
     * Switches the field to city search. The field is cleared and the city list emptied before the
     * watcher swap, so stale cities are not shown while the new reply is pending. The calendar and
     * period list are hidden, and the hint changes to the city prompt.
     */
    private fun setCitiesAction() {
        findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccentWhite))
        findViewById<AppCompatEditText>(R.id.tietSearchAfisha).setText("")
        citiesListAdapter.setRubrics(ArrayList(), false)
        findViewById<RecyclerView>(R.id.rvCompilations).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvCities).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llSelectDates).visibility = View.GONE
        findViewById<CalendarPickerView>(R.id.calendarPickerView).visibility = View.GONE
        findViewById<AppCompatEditText>(R.id.tietSearchAfisha).hint = getString(R.string.restaurants_search_city)
        if (textWatcher != null) {
            findViewById<AppCompatEditText>(R.id.tietSearchAfisha).removeTextChangedListener(textWatcher!!)
        }
        textWatcher = object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
                // Marks city mode for the clear button and the connectivity receiver.
                isCitySearching = true
                val text = if (findViewById<AppCompatEditText>(R.id.tietSearchAfisha).text != null) findViewById<AppCompatEditText>(R.id.tietSearchAfisha).text.toString() else ""
                findViewById<ImageView>(R.id.ivSearchClearAfisha).visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
                search = text
                // Same three-character threshold as event search. A reply comes back as code 137
                // and, with firstLaunch false, fills the list.
                if (text.length > 2) {
                    dataManager.getKassaCities(text)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        }

        findViewById<AppCompatEditText>(R.id.tietSearchAfisha).addTextChangedListener(textWatcher)
    }

    /**
     * Shows only the period list. It hides the search row and the action row, which setBackAction
     * restores, and closes the keyboard.
     */
    private fun setTimeAction() {
        findViewById<LinearLayout>(R.id.llMain).setBackgroundColor(ContextCompat.getColor(this, R.color.primary_bg_color))
        findViewById<RecyclerView>(R.id.rvCompilations).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvCities).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llSelectDates).visibility = View.VISIBLE
        findViewById<CalendarPickerView>(R.id.calendarPickerView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llSearchAfisha).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llActions).visibility = View.GONE
        KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietSearchAfisha), findViewById<AppCompatEditText>(R.id.tietSearchAfisha).context)
    }

    private fun setBackAction() {
        // Back steps out one level at a time. It goes from the calendar to the period list, then
        // from the period list, city list or event search to compilations. Only from the main view does it close
        // the screen.
        if (findViewById<View>(R.id.calendarPickerView).visibility == View.VISIBLE) {
            findViewById<View>(R.id.calendarPickerView).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.scrollView).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.llSelectDates).setVisibility(View.VISIBLE)
        } else if (findViewById<LinearLayout>(R.id.llSelectDates).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.llActions).visibility = View.VISIBLE
            setCompilationsAction(false, true)
        } else if (findViewById<RecyclerView>(R.id.rvCities).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.llActions).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llSearchAfisha).visibility = View.GONE
            setCompilationsAction(false, true)
        } else if (findViewById<LinearLayout>(R.id.llSearchAfisha).visibility == View.VISIBLE) {
            setupAction(cityName, timeName)
            showActionBar(true)
            findViewById<LinearLayout>(R.id.llSearchAfisha).visibility = View.GONE
            setCompilationsAction(false, true)
        } else {
            finishActivityWithAnimation()
        }
    }

    /**
     * The fade transition is applied right after finish so the closing uses fades instead of the
     * default animation.
     */
    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Each of the three child request codes reads the same five extras. Each extra must be
     * present, because !! throws on a missing one. The labels, checkbox and events are then
     * rebuilt from the returned selection. A cancelled result from any child closes this screen as
     * well.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && resultCode == Activity.RESULT_OK) {
            if (requestCode == OPEN_NEXT_ACTIVITY) {
                cityID = data.getStringExtra("city_id")!!
                cityName = data.getStringExtra("city_name")!!
                timeName = data.getStringExtra("period")!!
                dateFrom = data.getStringExtra("date_from")!!
                dateTo = data.getStringExtra("date_to")!!
            }
            if (requestCode == OPEN_EVENT_INFO) {
                cityID = data.getStringExtra("city_id")!!
                cityName = data.getStringExtra("city_name")!!
                timeName = data.getStringExtra("period")!!
                dateFrom = data.getStringExtra("date_from")!!
                dateTo = data.getStringExtra("date_to")!!
            }
            if (requestCode == OPEN_PLACE_INFO) {
                cityID = data.getStringExtra("city_id")!!
                cityName = data.getStringExtra("city_name")!!
                timeName = data.getStringExtra("period")!!
                dateFrom = data.getStringExtra("date_from")!!
                dateTo = data.getStringExtra("date_to")!!
            }
            setupAction(cityName, timeName)
            // Example: a returned label equal to the week label ticks the week row. A date label
            // produced by setCustomTime matches none of the five and ticks the date row.
            when (timeName) {
                "Сегодня" -> {
                    setCheckedTime(true, false, false, false, false, false)
                }
                "Завтра" -> {
                    setCheckedTime(false, true, false, false, false, false)
                }
                "Месяц" -> {
                    setCheckedTime(false, false, false, false, true, false)
                }
                "Неделя" -> {
                    setCheckedTime(false, false, false, true, false, false)
                }
                "Выходные" -> {
                    setCheckedTime(false, false, true, false, false, false)
                }
                else -> {
                    setCheckedTime(false, false, false, false, false, true)
                }
            }
            dataManager.getKassaEvents(cityID.toInt(), dateFrom, dateTo)

        }
        // Checked even when data is null, so a cancelled child always closes this screen too.
        if (resultCode == Activity.RESULT_CANCELED) {
            finishActivityWithAnimation()
        }
    }

    /**
     * Stores the bar so setupActionBar can use it, and takes the title from the stored
     * MarketplaceSettings record with the kassa key, falling back to a string resource. The name
     * is read before realm.close(), since objects from a closed Realm instance cannot be read.
     */
    override fun initActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar
        val realm = Realm.getDefaultInstance()
        val connectionLink = realm.where(MarketplaceSettings::class.java).equalTo("key", getString(R.string.marketplace_kassa)).findFirst()
        var actionTitle = connectionLink?.name
        realm.close()
        if (actionTitle == null) {
            actionTitle = getString(R.string.kassa_title)
        }
        actionBar.setTitle(actionTitle)
        actionBar.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
            override fun onClick(v: View) {
                setBackAction()
            }
        })
        // All three action slots are cleared here; the search icon is added later, each time
        // setupActionBar runs.
        actionBar.setActionFirstListener(0, null)
        actionBar.setActionSecondListener(0, null)
        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    /**
     * Routes the system back key through the same one-level-at-a-time logic as the home arrow.
     */
    override fun onBackPressed() {
        setBackAction()
    }

    /**
     * Replies are ignored once the activity is finishing. Codes 137, 143, 142 and 154 read the
     * bundle and are skipped when it is null. Codes 139 and 138 only trigger follow-up loads, for
     * places and compilations, and run even without a bundle.
     */
    override fun onDataManagerSuccess(requestCode: Int, data: Bundle?) {
        if (!isFinishing) {
            if (data != null) {
                if (requestCode == 137) {
                    // On first launch the first city returned becomes current without showing the
                    // list. Later replies fill the city list. Either way the action labels are
                    // refreshed and events are requested for the current city and window.
                    val cachedCities = data.getSerializable("kassa_cities") as ArrayList<KassaCity>?
                    if (cachedCities != null && !cachedCities.isEmpty()) {
                        if (firstLaunch) {
                            cityID = cachedCities[0].id
                            cityName = cachedCities[0].name
                        } else {
                            citiesListAdapter.setRubrics(cachedCities, true)
                        }
                    } else {
                        // An empty first reply falls back to the same ID that cityID starts with,
                        // paired with its city name.
                        if (firstLaunch) {
                            cityID = "216"
                            cityName = "Москва"
                        } else {
                            citiesListAdapter.setRubrics(ArrayList(), true)
                        }
                    }
                    // Uses the variant that keeps the action row hidden while the city list is
                    // open.
                    setupActionAfterSearch(cityName, timeName)
                    dataManager.getKassaEvents(cityID.toInt(), dateFrom, dateTo)
                    firstLaunch = false
                }
                // Stores the event results, then asks for places with the same city and query. The
                // code 142 reply shows both together.
                if (requestCode == 143) {
                    kassaSearchEvents.clear()
                    val cachedSearchEvents = data.getSerializable("kassa_search_events") as ArrayList<Any>?
                    if (cachedSearchEvents != null) {
                        kassaSearchEvents.addAll(cachedSearchEvents)
                    }
                    dataManager.getKassaSearchPlaces(cityID.toInt(), query, 5)
                }
                // Events go first and places after them. For example, 3 events and 2 places give 5
                // rows with the events on top. kassaSearchEvents is not cleared here, so a later
                // code 142 reply without a new code 143 reply reuses the same events.
                if (requestCode == 142) {
                    setSearchAction()
                    kassaSearch.clear()
                    kassaSearch.addAll(kassaSearchEvents)
                    val cachedSearchEvents = data.getSerializable("kassa_search_places") as ArrayList<Any>?
                    if (cachedSearchEvents != null) {
                        kassaSearch.addAll(cachedSearchEvents)
                    }
                    kassaSearchListAdapter.setRubrics(kassaSearch)
                }
                // The list is replaced, not appended, on each reply; a missing list leaves it
                // empty.
                if (requestCode == 154) {
                    kassaCompilations.clear()
                    val cachedCompilations = data.getSerializable("kassa_compilations") as ArrayList<KassaCompilation>?
                    if (cachedCompilations != null) {
                        kassaCompilations.addAll(cachedCompilations)
                    }
                    compilationsListAdapter.setRubrics(kassaCompilations)
                }
            }
            // Neither branch reads the bundle; each only chains the next request with the current
            // city, and the code 138 branch also passes the current window.
            if (requestCode == 139) {
                dataManager.getKassaPlaces(cityID.toInt())
            }
            if (requestCode == 138) {
                dataManager.getKassaCompilations(dateFrom, dateTo, cityID.toInt())
            }
        }
    }

    override fun onDataManagerError(requestCode: Int, data: Bundle?) {

    }

    /**
     * The tapped city becomes current, and the event query and old compilations are dropped. The
     * view returns to compilations with the new labels, and events are requested for the new city
     * in the current window.
     */
    override fun onCityClick(cityID: String, cityName: String) {
        this.cityID = cityID
        this.cityName = cityName
        kassaCompilations.clear()
        query = ""
        KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietSearchAfisha), this)
        setCompilationsAction(false, true)
        setupAction(cityName, timeName)
        findViewById<LinearLayout>(R.id.llSearchAfisha).visibility = View.GONE
        dataManager.getKassaEvents(cityID.toInt(), dateFrom, dateTo)
    }

    /**
     * Clears the search state and opens event details, passing the current selection. The child
     * sends the selection back under the same keys, which onActivityResult reads. The id must be
     * numeric because it is sent as an Int. The view behind is reset to compilations.
     */
    override fun onEventClick(id: String, name: String) {
        query = ""
        kassaSearch.clear()
        findViewById<LinearLayout>(R.id.llSearchAfisha).visibility = View.GONE
        val intent = Intent(this, KassaEventInfoActivity::class.java)
        intent.putExtra("event_name", name)
        intent.putExtra("event_id", id.toInt())
        intent.putExtra("city_id", cityID)
        intent.putExtra("date_from", dateFrom)
        intent.putExtra("date_to", dateTo)
        intent.putExtra("period", timeName)
        intent.putExtra("city_name", cityName)
        startActivityForResult(intent, OPEN_EVENT_INFO)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        setCompilationsAction(false, true)
    }

    /**
     * Opens the list screen for a tag with from_places set to false. Unlike onEventClick, it
     * leaves the current panel as it is.
     */
    override fun onEventCompilationClick(name: String) {
        query = ""
        kassaSearch.clear()
        findViewById<LinearLayout>(R.id.llSearchAfisha).visibility = View.GONE
        val intent = Intent(this, KassaListActivity::class.java)
        intent.putExtra("tag_name", name)
        intent.putExtra("city_id", cityID)
        intent.putExtra("date_from", dateFrom)
        intent.putExtra("date_to", dateTo)
        intent.putExtra("from_places", false)
        intent.putExtra("city_name", cityName)
        intent.putExtra("period", timeName)
        startActivityForResult(intent, OPEN_NEXT_ACTIVITY)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Same flow as onEventClick but opens place details, under its own request code.
     */
    override fun onPlaceClick(id: String, name: String) {
        query = ""
        kassaSearch.clear()
        findViewById<LinearLayout>(R.id.llSearchAfisha).visibility = View.GONE
        val intent = Intent(this, KassaPlaceInfoActivity::class.java)
        intent.putExtra("event_name", name)
        intent.putExtra("event_id", id.toInt())
        intent.putExtra("city_id", cityID)
        intent.putExtra("date_from", dateFrom)
        intent.putExtra("date_to", dateTo)
        intent.putExtra("period", timeName)
        intent.putExtra("city_name", cityName)
        startActivityForResult(intent, OPEN_PLACE_INFO)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        setCompilationsAction(false, true)
    }

    /**
     * Same as onEventCompilationClick except that from_places is true.
     */
    override fun onPlaceCompilationClick(name: String) {
        query = ""
        kassaSearch.clear()
        findViewById<LinearLayout>(R.id.llSearchAfisha).visibility = View.GONE
        val intent = Intent(this, KassaListActivity::class.java)
        intent.putExtra("tag_name", name)
        intent.putExtra("city_id", cityID)
        intent.putExtra("date_from", dateFrom)
        intent.putExtra("date_to", dateTo)
        intent.putExtra("from_places", true)
        intent.putExtra("city_name", cityName)
        intent.putExtra("period", timeName)
        startActivityForResult(intent, OPEN_NEXT_ACTIVITY)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Request codes that tell the three child screens apart in onActivityResult; each of them is
     * handled by reading the same five extras.
     */
    companion object {
        private const val OPEN_NEXT_ACTIVITY = 262
        private const val OPEN_EVENT_INFO = 263
        private const val OPEN_PLACE_INFO = 264
    }
}
