/*
 * Runs a legal screen that switches between three views in one layout: a discussion list, a form
 * to start a discussion, and a tabbed pager with one template page per rubric. Each view switch
 * also reconfigures the action bar, and back navigation returns from the form or the templates to
 * the list before it leaves the screen. Requests go to DataManager, which reports back through
 * onDataManagerSuccess or onDataManagerError with a type code. Those handlers read rubrics and
 * discussions from Realm through DatabaseUtils to rebuild the pager, or let a live RealmResults
 * listener update the list. The shared flagLoading field blocks both refresh gestures and list
 * paging while a load is pending.
 */
package com.privilix.privilix.ui.activities.legal

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.appViews.CommonViews
import com.privilix.privilix.customView.swipeLayout.CustomSwipeRefreshLayout
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.MarketplaceSettings
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.entities.legal.LegalDiscussion
import com.privilix.privilix.entities.legal.LegalMessage
import com.privilix.privilix.entities.legal.LegalTemplate
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.StatisticsHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnLoadElements
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.NewsPagerAdapter
import com.privilix.privilix.ui.adapters.legal.DiscussionListAdapter
import com.privilix.privilix.ui.dialogs.SpinnerDialog
import com.privilix.privilix.ui.fragments.TemplateLegalFragment
import com.privilix.privilix.utils.DatabaseUtils

import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults

import java.util.ArrayList

/**
 * Acts as its own DataManager listener and as the discussion adapter's click callback, so every
 * request result and row tap is handled in this class.
 */
class LegalMainActivity : BaseActivity(), OnDataManagerListener, OnLoadElements,
    DiscussionListAdapter.OnDetectClickItemDiscussion {

    /**
     * Created in onCreate with this activity as both context and listener; the safe calls on it do
     * nothing while it is still null.
     */
    private var dataManager: DataManager? = null

    /**
     * Starts empty in initViews; fillTemplates clears it and refills it with one
     * TemplateLegalFragment per rubric.
     */
    private lateinit var legalAdapter: NewsPagerAdapter

    /**
     * Built over a live RealmResults in fillDiscussion; the non-null assertions in the result
     * handlers depend on initViews having run fillDiscussion first.
     */
    private var discussionListAdapter: DiscussionListAdapter? = null

    /**
     * Set by every loader and cleared only in the type 166 branch and in onDataManagerError. While
     * it is set, both swipe refreshes stop their indicator without loading, and scrolling does not
     * request more pages.
     */
    private var flagLoading: Boolean = false

    /**
     * Page number sent with each discussion request: it starts at 1, the scroll listener
     * increments it, and it is reset to 1 before every reload from the top.
     */
    private var pageID = 1

    private var actionBar: ActionBar? = null

    lateinit var spinnerDialog: SpinnerDialog

    /**
     * Time in milliseconds when the spinner was last opened; hideSpinner measures the minimum
     * display time from it.
     */
    var startLoading: Long = 0

    /**
     * An index into the rubric list from DatabaseUtils, not a rubric id; it advances one step for
     * each templates response.
     */
    private var loadingRubricID: Int = 0

    /**
     * Read once in initViews; whether its token is present decides if requests carry the user's
     * token and name or empty strings.
     */
    private var profile: Profile? = null

    /**
     * A new receiver is created on each onResume and unregistered in onPause, so one is registered
     * only while the screen is resumed.
     */
    private var broadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initViews, because initViews looks up every view by id.
        setContent(R.layout.activity_main_legal)

        // Created before initViews so the callbacks wired there have a manager to call once they
        // fire.
        dataManager = DataManager(this, this)
        initViews()
    }

    /**
     * Keeps the action bar so the setupActionBar methods can reconfigure it later. It starts in
     * the discussion-list configuration: home closes the screen, the second action opens
     * templates, and the first and third slots are cleared.
     */
    override fun initActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar
        this.actionBar!!.setTitle(R.string.title_discussions)
        this.actionBar!!.setHomeListener(R.drawable.arrow_back, View.OnClickListener
        {
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        })
        this.actionBar!!.setActionFirstListener(0, null)
        this.actionBar!!.setActionSecondListener(R.drawable.legal_info, View.OnClickListener
        {
            openTabTemplate()
        })
        this.actionBar!!.setActionThirdListener(0, null)
        this.showActionBar(true)

    }

    /**
     * Templates configuration. The title comes from the MarketplaceSettings row whose key equals
     * the legal marketplace string, or a fixed fallback when there is no row or no name. Home
     * returns to the list, and the second action closes the screen.
     */
    private fun setupActionBarAll() {

        if (actionBar != null) {
            val settingsRealm = Realm.getDefaultInstance()
            val results =
                settingsRealm.where(MarketplaceSettings::class.java)
                    .equalTo("key", getString(R.string.marketplace_legal))
                    .findFirst()

            actionBar?.setTitle(results?.name ?: getString(R.string.title_legal_full))
            // The name is read before the Realm is closed, because a managed Realm object can't be
            // read after its instance closes.
            settingsRealm.close()

            actionBar?.setHomeListener(R.drawable.arrow_back, View.OnClickListener
            {
                openTabDiscussion()
            })

            actionBar?.setActionSecondListener(R.drawable.activity_close_icon, View.OnClickListener
            {
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            })

        }
    }

    /**
     * List configuration, matching initActionBar but leaving the first and third slots as they
     * are.
     */
    private fun setupActionBarDiscussions() {

        if (actionBar != null) {
            actionBar?.setTitle(R.string.title_discussions)


            actionBar?.setHomeListener(R.drawable.arrow_back, View.OnClickListener
            {
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            })

            actionBar?.setActionSecondListener(R.drawable.legal_info, View.OnClickListener
            {
                openTabTemplate()
            })

        }
    }

    /**
     * Create-form configuration. Home goes back to the list by setting visibilities itself rather
     * than calling openTabDiscussion, so tlLegal visibility stays as it was.
     */
    private fun setupActionBarNewDiscussions() {

        if (actionBar != null) {
            actionBar?.setTitle(R.string.title_new_discussions)


            actionBar?.setHomeListener(R.drawable.arrow_back, View.OnClickListener
            {
                setupActionBarDiscussions()
                val llCreateDiscussions = findViewById<LinearLayout>(R.id.llCreateDiscussions)
                llCreateDiscussions.visibility = View.GONE
                val llDiscussions = findViewById<LinearLayout>(R.id.llDiscussions)
                llDiscussions.visibility = View.VISIBLE
                val llTemplates = findViewById<LinearLayout>(R.id.llTemplates)
                llTemplates.visibility = View.GONE
            })

            actionBar?.setActionSecondListener(R.drawable.activity_close_icon, View.OnClickListener
            {
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            })

        }
    }

    /**
     * Unregisters the receiver from onResume, so connectivity broadcasts are ignored while paused.
     */
    override fun onPause() {
        super.onPause()
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver)
        }
    }

    override fun onResume() {
        super.onResume()

        registerConnectedReceiver()
    }

    /**
     * On a connectivity broadcast that carries network info, and only when Utils reports the
     * network usable, this shows the spinner and reloads rubrics. The type 163 response then
     * starts loading templates.
     */
    private fun registerConnectedReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                if (intent.extras != null) {
                    val networkInfo =
                        intent.extras!!.get(ConnectivityManager.EXTRA_NETWORK_INFO)
                    if (networkInfo != null) {
                        if (Utils.isNetworkAvailable(this@LegalMainActivity)) {
                            showSpinner()
                            loadLegalRubrics()
                        }
                    }
                }
            }
        }
        registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Wires every view once. fillTemplates and fillDiscussion run here from what Realm already
     * holds, so cached rubrics and discussions show before any request returns.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {

        profile = AppStorage(this).profile
        spinnerDialog = SpinnerDialog(this)

        val srlRefresh: CustomSwipeRefreshLayout = findViewById(R.id.srlRefresh)

        // Refreshes templates by reloading rubrics. When a load is pending or the network is down,
        // the indicator is switched off at once so it does not keep spinning.
        srlRefresh.setOnRefreshListener(object : CustomSwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {

                if (!flagLoading && NetworkHelper.isNetworkAvailable(this@LegalMainActivity)) {
                    loadLegalRubrics()
                } else {
                    val srlRefresh = findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)
                    srlRefresh.isRefreshing = false
                }
            }
        })

        val srlRefreshDiscussion: CustomSwipeRefreshLayout =
            findViewById(R.id.srlRefreshDiscussion)
        srlRefreshDiscussion.setOnRefreshListener(object :
            CustomSwipeRefreshLayout.OnRefreshListener {
            // Reloads discussions from page 1 under the same guard as the template refresh.
            override fun onRefresh() {
                if (!flagLoading && NetworkHelper.isNetworkAvailable(this@LegalMainActivity)) {
                    val srlRefreshDiscussion = findViewById<CustomSwipeRefreshLayout>(
                        R.id.srlRefreshDiscussion
                    )
                    srlRefreshDiscussion.isRefreshing = true
                    pageID = 1
                    loadDiscussions()
                } else {
                    val srlRefresh = findViewById<CustomSwipeRefreshLayout>(
                        R.id.srlRefreshDiscussion
                    )
                    srlRefresh.isRefreshing = false
                }
            }
        })


        legalAdapter = NewsPagerAdapter(supportFragmentManager, true)
        val vpLegal = findViewById<ViewPager>(R.id.vpLegal)
        vpLegal.adapter = legalAdapter

        // Two page listeners: one logs the selected rubric, and one keeps page swipes from
        // starting a refresh.
        vpLegal.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // Falls back to an empty category when the tab layout, pager or tab is missing.
                var strCategory = ""
                val tlLegal = findViewById<TabLayout>(R.id.tlLegal)
                val vpLegal = findViewById<ViewPager>(R.id.vpLegal)
                if (tlLegal != null && vpLegal != null) {
                    val tabAt = tlLegal.getTabAt(vpLegal.currentItem)
                    strCategory = if (tabAt != null) tabAt.text.toString() else ""
                }

                StatisticsHelper.logEventOpenFirebase(
                    strCategory,
                    findViewById<View>(R.id.tvCreateDiscussions).context,
                    "legal_rubric_open"
                )
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                val srlRefresh = findViewById<View>(R.id.srlRefresh)
                // State 1 is ViewPager's dragging state, so the template pull-to-refresh is
                // disabled while a page is dragged sideways.
                srlRefresh.isEnabled = state != 1
            }
        })



        val tlLegal = findViewById<TabLayout>(R.id.tlLegal)
        // setupWithViewPager takes tab titles from the adapter; setupTabs then replaces each tab
        // with a custom label view.
        tlLegal.setupWithViewPager(vpLegal)

        setupTabs(tlLegal)

        fillTemplates()
        fillDiscussion()


        val tvNewDiscussions = findViewById<View>(R.id.tvNewDiscussions)
        // Switches from the list to the create form.
        tvNewDiscussions.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setupActionBarNewDiscussions()
                val llTemplates = findViewById<LinearLayout>(R.id.llTemplates)
                llTemplates.visibility = View.GONE
                val llDiscussions = findViewById<LinearLayout>(R.id.llDiscussions)
                llDiscussions.visibility = View.GONE
                val llCreateDiscussions = findViewById<LinearLayout>(R.id.llCreateDiscussions)
                llCreateDiscussions.visibility = View.VISIBLE
            }
        })
        val tvCreateDiscussions = findViewById<View>(R.id.tvCreateDiscussions)
        tvCreateDiscussions.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Sends the field text as a new discussion. Without a token, the token and user
                // name go as empty strings. With a token, the name is the first and last names
                // joined by a space, with a missing part becoming empty, so a profile with only a
                // first name sends that name followed by a space. Both branches clear the field
                // right after the request call.
                showSpinner()

                val discussion: String =
                    if (findViewById<AppCompatEditText>(R.id.etDiscussion).text != null)
                        findViewById<AppCompatEditText>(R.id.etDiscussion).text.toString()
                    else ""

                if (profile == null || profile!!.token == null) {
                    dataManager?.createLegalDiscussion(
                        "concierge_client",
                        "",
                        "",
                        getString(R.string.app_name),
                        discussion,
                        ArrayList()
                    )

                    findViewById<AppCompatEditText>(R.id.etDiscussion).setText("")
                } else {
                    val userName = (profile!!.firstName ?: "") + " " + (profile!!.lastName ?: "")

                    dataManager?.createLegalDiscussion(
                        "concierge_client",
                        profile!!.token!!,
                        userName,
                        getString(R.string.app_name),
                        discussion,
                        ArrayList()
                    )
                    findViewById<AppCompatEditText>(R.id.etDiscussion).setText("")

                }
            }
        })

        findViewById<AppCompatEditText>(R.id.etDiscussion).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // The create button is enabled only while the field has text; empty text disables it
            // and swaps in the inactive background.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                val fEditText = s.toString()
                if (fEditText.isEmpty()) {
                    findViewById<View>(R.id.tvCreateDiscussions).isEnabled = false
                    findViewById<View>(R.id.tvCreateDiscussions)
                        .setBackgroundResource(R.drawable.ballon_bg_button_filled_inactive)
                } else {
                    findViewById<View>(R.id.tvCreateDiscussions).isEnabled = true
                    findViewById<View>(R.id.tvCreateDiscussions)
                        .setBackgroundResource(R.drawable.ballon_bg_button_filled)
                }
            }
        })


    }

    /**
     * Shows the templates view with its tabs and hides the other two; setupActionBarAll points
     * home back to the list.
     */
    private fun openTabTemplate() {
        setupActionBarAll()
        val llTemplates = findViewById<LinearLayout>(R.id.llTemplates)
        llTemplates.visibility = View.VISIBLE
        val tlLegal = findViewById<TabLayout>(R.id.tlLegal)
        tlLegal.visibility = View.VISIBLE
        val llDiscussions = findViewById<LinearLayout>(R.id.llDiscussions)
        llDiscussions.visibility = View.GONE
        val llCreateDiscussions = findViewById<LinearLayout>(R.id.llCreateDiscussions)
        llCreateDiscussions.visibility = View.GONE
    }

    /**
     * Shows the list and hides the templates, tabs and form; this is where every back path lands.
     */
    private fun openTabDiscussion() {
        setupActionBarDiscussions()
        val llTemplates = findViewById<LinearLayout>(R.id.llTemplates)
        llTemplates.visibility = View.GONE
        val tlLegal = findViewById<TabLayout>(R.id.tlLegal)
        tlLegal.visibility = View.GONE
        val llDiscussions = findViewById<LinearLayout>(R.id.llDiscussions)
        llDiscussions.visibility = View.VISIBLE
        val llCreateDiscussions = findViewById<LinearLayout>(R.id.llCreateDiscussions)
        llCreateDiscussions.visibility = View.GONE
    }

    /**
     * Binds the list to the discussions stored in Realm. The same live RealmResults feeds both the
     * adapter and the listener from setupDiscussions, so later writes to Realm update the list
     * without calling this again.
     */
    private fun fillDiscussion() {

        val results = DatabaseUtils.getLegalDiscussionFromDB()

        discussionListAdapter = DiscussionListAdapter(this, results)
        val mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mLayoutManager.isSmoothScrollbarEnabled = true


        val rvDiscussions = findViewById<RecyclerView>(R.id.rvDiscussions)
        rvDiscussions.layoutManager = mLayoutManager
        rvDiscussions.itemAnimator = DefaultItemAnimator()
        rvDiscussions.adapter = discussionListAdapter
        rvDiscussions.isVerticalScrollBarEnabled = true
        rvDiscussions.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Only downward scrolls can request another page.
                if (dy > 0) {

                    val pos = mLayoutManager.findFirstVisibleItemPosition()

                    val visibleItemCount = mLayoutManager.childCount
                    val totalItemCount = mLayoutManager.itemCount

                    // Load the next page once the last item becomes visible
                    if (!flagLoading && visibleItemCount + pos == totalItemCount) {
                        // For example, with first visible position 15, 5 visible rows and 20 in
                        // total, 15 + 5 equals 20, so the next page is requested. The flag is set
                        // first so later scroll events don't request the same page again.
                        flagLoading = true

                        pageID++

                        loadDiscussions()

                    }
                }
            }
        })
        setupDiscussions(results)
    }

    /**
     * Returns without a listener when there are no results. Removing existing listeners first
     * keeps repeated calls from stacking listeners that would each notify the adapter.
     */
    private fun setupDiscussions(results: RealmResults<LegalDiscussion>?) {
        if (results == null) {
            return
        }


        try {

            results.removeAllChangeListeners()

            results.addChangeListener(object :
                OrderedRealmCollectionChangeListener<RealmResults<LegalDiscussion>> {
                override fun onChange(
                    results: RealmResults<LegalDiscussion>,
                    changeSet: OrderedCollectionChangeSet?
                ) {

                    // Without a change set the changed rows are unknown, so the whole list is
                    // redrawn.
                    if (changeSet == null) {
                        discussionListAdapter?.notifyDataSetChanged()
                        return
                    }


                    // The adapter's placeholder row stands for no discussions, so a change from
                    // or to none redraws the whole list.
                    val before = results.size + changeSet!!.deletionRanges.sumOf { it.length } - changeSet.insertionRanges.sumOf { it.length }
                    // For example, 3 rows after 2 insertions and no deletions gives before = 1, so
                    // the ranges are applied; 2 rows after 2 insertions gives before = 0, which
                    // forces a full redraw.
                    if (discussionListAdapter != null && (before == 0 || results.isEmpty())) {
                        discussionListAdapter!!.notifyDataSetChanged()
                    } else if (discussionListAdapter != null) {
                        discussionListAdapter!!.notifyItemRangeRemoved(changeSet.deletionRanges)

                        val rangeInsert = changeSet.insertionRanges
                        discussionListAdapter!!.notifyItemRangeInserted(rangeInsert)

                        val rangeChange = changeSet.changeRanges
                        discussionListAdapter!!.notifyItemRangeChanged(rangeChange)
                    }

                }
            })
        } catch (ex: Exception) {
            // If attaching the listener fails, the exception is only printed and the list gets no
            // live updates.
            ex.printStackTrace()
        }

    }

    /**
     * Posts to the UI thread so off-thread callers can use it. startLoading is reset only when the
     * dialog actually opens, so a second call while it shows keeps the original start time.
     */
    private fun showSpinner() {
        this.runOnUiThread(object : Runnable {
            override fun run() {
                spinnerDialog.let {
                    if (!it.isShowing && !this@LegalMainActivity.isFinishing) {
                        startLoading = System.currentTimeMillis()
                        spinnerDialog.show()
                        spinnerDialog.startAnimation()
                    }
                }
            }
        })
    }

    /**
     * Runs on the UI thread, so the Handler below is bound to the main looper.
     */
    private fun hideSpinner() {
        this.runOnUiThread(object : Runnable {
            override fun run() {
                spinnerDialog.let {
                    if (it.isShowing && !this@LegalMainActivity.isFinishing) {
                        // Keep the spinner visible for at least 1.5 seconds
                        if (System.currentTimeMillis() - startLoading < 1500) {
                            // For example, a hide 400 ms after the spinner opened posts the
                            // dismiss 1100 ms later. The delayed task checks again that the
                            // activity is alive and the dialog is up, because either can change in
                            // between.
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    if (!isDestroyed && spinnerDialog.isShowing) spinnerDialog.dismiss()
                                }
                            }, 1500 - (System.currentTimeMillis() - startLoading))
                        } else {
                            spinnerDialog.dismiss()
                        }
                    }
                }
            }
        })

    }


    /**
     * flagLast is true only for the last rubric in the list, as chosen in onDataManagerSuccess.
     */
    private fun loadTemplates(rubricID: Int, flagLast: Boolean) {

        flagLoading = true
        dataManager?.getLegalTemplates(rubricID, flagLast)
    }

    /**
     * Sends the current pageID, which the caller sets first: 1 for a reload, or the next page when
     * paging.
     */
    private fun loadDiscussions() {

        flagLoading = true

        if (profile == null || profile!!.token == null) {
            dataManager?.getLegalDiscussions("concierge_client", "", ArrayList(), pageID)
        } else {
            dataManager?.getLegalDiscussions(
                "concierge_client",
                profile!!.token!!,
                ArrayList(),
                pageID
            )
        }
    }

    /**
     * Routes the system back key through the same view logic as the action bar instead of always
     * finishing.
     */
    override fun onBackPressed() {
        finishActivityWithAnimation()
    }

    /**
     * From the create form or the templates view, back returns to the list; only from the list
     * does it close the screen.
     */
    private fun finishActivityWithAnimation() {
        if (findViewById<LinearLayout>(R.id.llCreateDiscussions).visibility == View.VISIBLE) {
            openTabDiscussion()
        } else if (findViewById<LinearLayout>(R.id.llTemplates).visibility == View.VISIBLE) {
            openTabDiscussion()
        } else {
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    /**
     * Gives each tab a CommonViews label whose text is the title with only its first letter upper
     * case; for example, "LEGAL FORMS" becomes "Legal forms". A tab without text reuses the
     * previous tab's title, and a first such tab gets an empty one.
     */
    @SuppressLint("DefaultLocale")
    private fun setupTabs(tabLayout: TabLayout) {
        var title = ""

        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)
            if (tab != null && tab.text != null) {
                val str = tab.text.toString().lowercase()
                title = String.format("%s%s", str.substring(0, 1).uppercase(), str.substring(1))
            }

            val tabView = CommonViews.getTabName(
                tabLayout.context
            )
            tabView.setTextColor(
                CommonViews.getColorStateList(
                    tabLayout.context
                )
            )
            tabView.text = title

            tab?.customView = tabView
        }

        // Treats the tab layout's first child as the strip that holds the tab views. Outer edges
        // get 6 dp and inner edges 2 dp, so three tabs get left/right margins of 6/2, 2/2 and 2/6.
        // A single tab matches the first branch and gets 6/2.
        for (i in 0 until tabLayout.tabCount) {
            val vgTab = (tabLayout.getChildAt(
                0
            ) as ViewGroup).getChildAt(i)
            val layoutParams = vgTab.layoutParams as ViewGroup.MarginLayoutParams
            when (i) {
                0 -> {
                    layoutParams.setMargins(
                        ConverterHelper.getPxFromDp(
                            tabLayout.context,
                            6
                        ), 0, ConverterHelper.getPxFromDp(
                            tabLayout.context,
                            2
                        ), 0
                    )
                }
                tabLayout.tabCount - 1 -> {
                    layoutParams.setMargins(
                        ConverterHelper.getPxFromDp(
                            tabLayout.context,
                            2
                        ), 0, ConverterHelper.getPxFromDp(
                            tabLayout.context,
                            6
                        ), 0
                    )
                }
                else -> {
                    layoutParams.setMargins(
                        ConverterHelper.getPxFromDp(
                            tabLayout.context,
                            2
                        ), 0, ConverterHelper.getPxFromDp(
                            tabLayout.context,
                            2
                        ), 0
                    )
                }
            }
            // Requests a new layout so the changed margins take effect.
            vgTab.requestLayout()
        }
    }

    override fun onDataManagerSuccess(type: Int, bundle: Bundle?) {

        // Rubrics loaded: start loading templates of the first rubric
        if (type == 163 &&
            DatabaseUtils.getLegalRubricFromDB().isNotEmpty()
        ) {
            loadingRubricID = 0
            val rubric = DatabaseUtils.getLegalRubricFromDB()[loadingRubricID]
            if (rubric != null) {
                // flagLast is true here only when exactly one rubric exists.
                loadTemplates(rubric.id, DatabaseUtils.getLegalRubricFromDB().size == 1)
            }

        }

        // Templates of a rubric loaded: continue with the next rubric
        if (type == 162) {
            // With three rubrics, the next responses load rubric 1, then rubric 2 with flagLast
            // true. The fourth moves the index to 3, where the loop does not run, which ends the
            // chain.
            loadingRubricID++
            var i = loadingRubricID
            while (i < DatabaseUtils.getLegalRubricFromDB().size) {
                val rubric = DatabaseUtils.getLegalRubricFromDB()[i]
                // Null entries are skipped, so the next non-null rubric is loaded; only the last
                // index gets flagLast true.
                if (rubric != null) {
                    if (i == DatabaseUtils.getLegalRubricFromDB().size - 1) {
                        loadTemplates(rubric.id, true)
                    } else {
                        loadTemplates(rubric.id, false)

                    }
                    break
                }
                i++
            }
        }

        // Ends a discussion load: clears flagLoading, stops the list's refresh indicator, redraws
        // the list and hides the spinner.
        if (type == 166) {
            flagLoading = false
            val srlRefreshDiscussion = findViewById<CustomSwipeRefreshLayout>(
                R.id.srlRefreshDiscussion
            )
            srlRefreshDiscussion.isRefreshing = false
            this.discussionListAdapter!!.notifyDataSetChanged()
            hideSpinner()
        }

        // Deletes every stored discussion, stops the template refresh indicator, rebuilds the
        // pages and reloads discussions from page 1.
        if (type == 170) {
            val realm = Realm.getDefaultInstance()
            // A transaction is begun only if none is open, so the commit below always has one to
            // close.
            if (!realm.isInTransaction)
                realm.beginTransaction()
            val results = realm.where(LegalDiscussion::class.java).findAll()
            if (results != null && results.size > 0) {
                results.deleteAllFromRealm()
            }
            realm.commitTransaction()
            realm.close()

            this.findViewById<CustomSwipeRefreshLayout>(
                R.id.srlRefresh
            ).isRefreshing = false

            fillTemplates()

            pageID = 1
            loadDiscussions()
        }

        // Hides the keyboard, returns from the create form to the list, and reloads the list from
        // page 1.
        if (type == 168) {
            KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.etDiscussion), this)

            val llCreateDiscussions = findViewById<LinearLayout>(R.id.llCreateDiscussions)
            llCreateDiscussions.visibility = View.GONE
            val llDiscussions = findViewById<LinearLayout>(R.id.llDiscussions)
            llDiscussions.visibility = View.VISIBLE
            val llTemplates = findViewById<LinearLayout>(R.id.llTemplates)
            llTemplates.visibility = View.GONE

            setupActionBarDiscussions()
            pageID = 1
            loadDiscussions()
        }
    }

    override fun onLoadElements() {
    }

    /**
     * Handles a failed request of any type the same way: stored discussions are deleted, loading
     * state and both refresh indicators are reset, the list is redrawn and the template pages are
     * rebuilt from Realm.
     */
    override fun onDataManagerError(type: Int, bundle: Bundle?) {

        val realm = Realm.getDefaultInstance()
        if (!realm.isInTransaction)
            realm.beginTransaction()
        val results = realm.where(LegalDiscussion::class.java).findAll()
        if (results != null && results.size > 0) {
            results.deleteAllFromRealm()
        }
        realm.commitTransaction()
        realm.close()


        // Clearing the flag re-enables refresh and paging after a failed load.
        flagLoading = false
        this.findViewById<CustomSwipeRefreshLayout>(
            R.id.srlRefreshDiscussion
        ).isRefreshing = false

        this.findViewById<CustomSwipeRefreshLayout>(
            R.id.srlRefresh
        ).isRefreshing = false

        this.discussionListAdapter!!.notifyDataSetChanged()

        fillTemplates()

        hideSpinner()
    }

    /**
     * Rebuilds the pager from the stored rubrics. With none, it shows a single page for rubric id
     * 0 with an empty title and hides the tabs if the templates view is showing. Otherwise it
     * shows the tabs and builds one titled page per rubric.
     */
    private fun fillTemplates() {
        val results =
            DatabaseUtils.getLegalRubricFromDB()

        if (results == null || results.size <= 0) {

            if (findViewById<LinearLayout>(R.id.llTemplates).visibility == View.VISIBLE) {
                findViewById<TabLayout>(R.id.tlLegal).visibility = View.GONE
            }

            legalAdapter.clear()
            legalAdapter.addFragment(
                TemplateLegalFragment.newInstance(0),
                ""
            )

            legalAdapter.notifyDataSetChanged()

        } else {
            if (findViewById<LinearLayout>(R.id.llTemplates).visibility == View.VISIBLE) {
                findViewById<TabLayout>(R.id.tlLegal).visibility = View.VISIBLE
            }

            legalAdapter.clear()

            for (rubric in results) {

                legalAdapter.addFragment(
                    TemplateLegalFragment.newInstance(rubric.id),
                    rubric.name
                )
            }
            legalAdapter.notifyDataSetChanged()

            // Setting the limit to the page count keeps every rubric's fragment alive instead of
            // recreating it on swipe.
            findViewById<ViewPager>(R.id.vpLegal).offscreenPageLimit = legalAdapter.count
            // The tab layout rebuilds its tabs from the adapter after a data change, so setupTabs
            // runs again to restore the custom labels and margins.
            setupTabs(findViewById(R.id.tlLegal))
        }
    }

    /**
     * Requests rubrics, then deletes every stored LegalTemplate in its own transaction; templates
     * are fetched again per rubric through the chain in onDataManagerSuccess.
     */
    private fun loadLegalRubrics() {

        flagLoading = true

        dataManager?.getLegalRubrics()

        val realm = Realm.getDefaultInstance()
        if (!realm.isInTransaction)
            realm.beginTransaction()
        val results = realm.where(LegalTemplate::class.java).findAll()
        if (results != null && results.size > 0) {
            results.deleteAllFromRealm()
        }
        realm.commitTransaction()
        realm.close()
    }

    /**
     * Deletes all stored LegalMessage rows before opening the chat, so it does not start with
     * messages left from another discussion. The discussion id and the reply flag go as extras,
     * and the result returns under CHOOSE_CHAT.
     */
    override fun onClickDiscussion(id: String, adapterPosition: Int, canReply: Boolean) {

        val realm = Realm.getDefaultInstance()
        if (!realm.isInTransaction)
            realm.beginTransaction()
        realm.delete(LegalMessage::class.java)
        realm.commitTransaction()
        realm.close()

        val intent = Intent(this, LegalChatActivity::class.java)
        intent.putExtra("discussion_id", id)
        intent.putExtra("discussion_enabled", canReply)

        startActivityForResult(intent, CHOOSE_CHAT)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // RESULT_CANCELED means the child was cancelled. Leaving a chat that way closes this
        // screen too, and other request codes step back one level.
        if (resultCode == RESULT_CANCELED) {
            when (requestCode) {
                CHOOSE_CHAT -> {
                    finish()
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
                else -> {
                    // This goes through finishActivityWithAnimation, so it may only switch back to
                    // the list rather than finish.
                    onBackPressed()
                }
            }
        }
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {
    }

    companion object {
        /**
         * Request code for the chat screen, matched in onActivityResult.
         */
        private const val CHOOSE_CHAT = 600
    }

}
