/*
 * Shows news in a ViewPager with one tab per rubric, plus a detail pane for a single article. When
 * the activity is created, it builds the pager, tabs and swipe-refresh, fills the tabs from
 * rubrics already stored in the database, and asks DataManager for fresh rubrics. DataManager
 * reports back through onDataManagerSuccess and onDataManagerError with a request code. The
 * success path chains getNews calls across the stored rubrics one at a time, using
 * loadingNewsRubricID as a cursor. The loading flag is set whenever a request is sent and cleared
 * in the callbacks. Taps in child list fragments arrive through onNewsOpen, which fills the detail
 * views and swaps llListNews for llNewsAbout; onBackListener swaps them back.
 */
package com.privilix.privilix.ui.fragments.news

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.CircularProgressBar
import com.privilix.privilix.customView.MediaImageView
import com.privilix.privilix.customView.appViews.ActionBarViews
import com.privilix.privilix.customView.appViews.CommonViews
import com.privilix.privilix.customView.swipeLayout.CustomSwipeRefreshLayout
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.news.NewsV2
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.StatisticsHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnActionListener
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.NewsPagerAdapter
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.DatabaseUtils
import com.privilix.privilix.utils.OwnUtils

/**
 * The ActionBar.OnSearchChange callbacks are implemented as empty bodies, so search input and the
 * left and right actions have no effect here.
 */
class NewsRsvpFragment : BaseFragment(), ActionBar.OnSearchChange, OnDataManagerListener,
        NewsListFragment.OnNewsOpenListener {

    /**
     * Index into the rubric list from the database for the news request in progress. It is reset
     * to 0 when request code 186 succeeds and advanced by one on each 187 success.
     */
    private var loadingNewsRubricID: Int = 0
    /**
     * URL of the image currently shown in the detail pane. Reopening an article with the same URL
     * skips the Glide load and only adjusts the progress bar.
     */
    private var openPicture: String? = null

    /**
     * Read from the arguments in onCreate and passed to every NewsListFragment built in fillNews.
     * It is cleared in onPause, so lists rebuilt after a pause receive null.
     */
    private var objectId: String? = null
    private var dataManager: DataManager? = null
    /**
     * True while a rubric or news request is outstanding; the refresh listener refuses to send a
     * new request while it is set.
     */
    private var loading: Boolean = false
    /**
     * Read once from AppStorage in fillViews; its id, which may be null, goes with every rubric
     * and news request.
     */
    private var tariff: Tariff? = null
    private var storage: AppStorage? = null
    private var newsAdapter: NewsPagerAdapter? = null
    /**
     * Assigned in onResume by casting the activity to MainActivity, so the host must be a
     * MainActivity or the cast throws.
     */
    private var onActionListener: OnActionListener? = null
    private var actionBar: ActionBar? = null

    private var llTabbar: LinearLayout? = null
    private var frameLayout: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A fragment created without arguments keeps objectId null.
        if (arguments != null) {
            objectId = arguments!!.getString("objectId")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated into a new LinearLayout with attachToRoot set to true, so the
        // wrapper itself is the root view returned.
        val layout = LinearLayout(activity)
        inflater.inflate(R.layout.fragment_news_rsvp, layout, true)
        findViews(layout)

        return layout
    }

    private fun findViews(layout: LinearLayout) {
        llTabbar = layout.findViewById(R.id.ll_tabbar)
        // The view found here becomes the container for the ActionBar built in onResume.
        frameLayout = layout.findViewById(R.id.ll_action_bar)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // fillViews must run first, because it creates the dataManager that loadNewsRubrics
        // dereferences with !!.
        fillViews()
        loadNewsRubrics()
    }

    private fun fillViews() {
        // The DataManager is given this fragment as its listener, so every response is routed to
        // onDataManagerSuccess or onDataManagerError.
        dataManager = DataManager(context, this)
        storage = AppStorage(context)
        tariff = storage?.tariff
        newsAdapter = NewsPagerAdapter(childFragmentManager, true)

        requireView().findViewById<ViewPager>(R.id.vpNews)!!.let {
            it.adapter = newsAdapter
            it.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                // Pull-to-refresh is disabled while a page is being dragged sideways and
                // re-enabled for any other scroll state.
                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)

                    requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlNews)!!.let {
                        it.setEnabled(state != ViewPager.SCROLL_STATE_DRAGGING)
                    }
                }

                override fun onPageSelected(position: Int) {
                    // Resets the stored news position to an empty key and -1 on every page change,
                    // before logging the selected tab's title as a news_rubric_open event.
                    AppStorage.saveNewsPosition(requireView().findViewById<TabLayout>(R.id.tlNews)!!.context, "", -1)

                    val tab = requireView().findViewById<TabLayout>(R.id.tlNews)!!.getTabAt(position)
                    if (requireView().findViewById<TabLayout>(R.id.tlNews) != null && requireView().findViewById<ViewPager>(R.id.vpNews) != null && tab != null) {
                        StatisticsHelper.logEventOpenFirebase(tab.text.toString(), requireView().findViewById<TabLayout>(R.id.tlNews)!!.context, "news_rubric_open")
                    }
                }
            })
        }

        requireView().findViewById<TabLayout>(R.id.tlNews)!!.let {
            // setupWithViewPager rebuilds the tabs from the adapter titles, which is why setupTabs
            // runs afterwards to put custom views on the fresh tabs.
            it.setupWithViewPager(requireView().findViewById<ViewPager>(R.id.vpNews))
        }

        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlNews)!!.let {
            it.setOnRefreshListener(updateNews)
        }
        setupTabs(requireView().findViewById<TabLayout>(R.id.tlNews))


        // Shows the rubrics already cached in the database at once, before any network response
        // arrives.
        fillNews()
    }

    private fun setupActionBarNewsInfo() {
        // Replaces the tab bar contents with a transparent bar whose home button calls
        // onBackListener.
        llTabbar!!.let {
            it.removeAllViews()

            it.addView(ActionBarViews.getLLActionBarTransparent(it.context, R.id.iv_home,
                    -1, -1, null, -1, -1,
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            onBackListener()
                        }
                    }, null, false))
        }
    }

    override fun onResume() {
        super.onResume()

        // A new ActionBar is wrapped around frameLayout on every resume, and its title and
        // listeners are set again.
        actionBar = ActionBar(frameLayout)
        onActionListener = activity as MainActivity
        initActionBarNews()
    }

    override fun onPause() {
        super.onPause()

        objectId = null
    }

    private fun initActionBarNews() {
        actionBar?.let {
            it.setTitle("Новости")
            it.setSearchActionBarOff()
            it.hideBottomView()
            // Passing 0 and null clears the home and action listeners left by earlier screens.
            it.setHomeListener(0, null)
            it.setActionFirstListener(0, null)
            it.setActionSecondListener(0, null)
            it.hideStatus()
            it.hideBottomView()
        }
    }

    private val updateNews = object : CustomSwipeRefreshLayout.OnRefreshListener { //слушатель обновления списка
        override fun onRefresh() {
            // Each refresh resets the stored news position. Without a network the spinner stops at
            // once. If a request is already loading, nothing is sent and the spinner keeps running
            // until that request's callback stops it.
            AppStorage.saveNewsPosition(requireView().findViewById<ViewPager>(R.id.vpNews)!!.context, "", -1)

            if (NetworkHelper.isNetworkAvailable(requireView().findViewById<ViewPager>(R.id.vpNews)!!.context)) { // если есть инет обновить данные
                if (dataManager != null && !loading) { //проверять чтобы новый запрос не посылался тогда когда данные грузяться
                    loadNewsRubrics()
                    loading = true
                }
            } else {
                requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlNews)!!.let {
                    it.setRefreshing(false)
                }

            }
        }
    }

    /**
     * Sets loading before sending the request, so the refresh listener will not send a duplicate
     * request while this one is outstanding.
     */
    private fun loadNewsRubrics() {
        loading = true
        dataManager!!.getNewsRubric(tariff?.id)
    }

    //засетить таб лейаут
    private fun setupTabs(tabLayout: TabLayout) {

        // The first pass gives each tab a custom text view carrying its title, or an empty title
        // when the tab or its text is null.
        for (counter in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(counter)
            val title = if (tab != null && tab.text != null) tab.text.toString() else ""

            val tabView = CommonViews.getTabName(tabLayout.context)
            tabView.setTextColor(CommonViews.getColorStateList(tabLayout.context))
            tabView.text = title

            if (tab != null) {
                tab.customView = tabView
            }
        }

        // The second pass sets tab margins on the TabLayout's first child, which holds the tab
        // views: 16dp on the outer edge of the first and last tabs and 4dp everywhere else. With
        // three tabs, the left and right margins are 16/4, 4/4 and 4/16; a single tab takes the
        // first-tab branch and gets 16/4.
        for (i in 0 until tabLayout.tabCount) {
            val childAt = tabLayout.getChildAt(0) as ViewGroup
            val tabAt = childAt.getChildAt(i)

            val marginLayoutParams = tabAt.layoutParams as ViewGroup.MarginLayoutParams
            if (i == 0)
                marginLayoutParams.setMargins(ConverterHelper.getPxFromDp(tabLayout.context, 16), 0, ConverterHelper.getPxFromDp(tabLayout.context, 4), 0)
            else if (i == tabLayout.tabCount - 1)
                marginLayoutParams.setMargins(ConverterHelper.getPxFromDp(tabLayout.context, 4), 0, ConverterHelper.getPxFromDp(tabLayout.context, 16), 0)
            else
                marginLayoutParams.setMargins(ConverterHelper.getPxFromDp(tabLayout.context, 4), 0, ConverterHelper.getPxFromDp(tabLayout.context, 4), 0)
            tabAt.requestLayout()
        }
    }

    /**
     * Always requests page 1 and forwards isLastRubric unchanged to DataManager.
     */
    private fun loadNews(rubricID: String, isLastRubric: Boolean) {
        loading = true
        dataManager!!.getNews(tariff?.id, rubricID, isLastRubric, 1)
    }

    /**
     * With stored rubrics, this hides the empty view, clears the adapter, removes NewsListFragment
     * instances, and adds one list per rubric in database order. With a null or empty list, it
     * shows the empty view and hides the tabs instead.
     */
    private fun fillNews() {
        val rubrics = DatabaseUtils.getNewsV2RubricFromDB()

        if (rubrics != null && rubrics.size > 0) {
            requireView().findViewById<LinearLayout>(R.id.llEmptyListNews)?.let {
                it.visibility = View.GONE
            }
            requireView().findViewById<TabLayout>(R.id.tlNews)?.let {
                it.visibility = View.VISIBLE
            }

            //clear adapter
            if (newsAdapter != null) {
                newsAdapter?.clear()
            }

            //remove old fragment
            if (fragmentManager != null) {
                // Each matching fragment is removed in its own committed transaction.
                for (fragment in fragmentManager?.fragments!!) {
                    if (fragment is NewsListFragment) {
                        fragmentManager?.beginTransaction()?.remove(fragment)
                                ?.commit()
                    }
                }
            }

            for (rubric in rubrics) {
                val title = rubric.name
                newsAdapter?.addFragment(NewsListFragment.newInstance(rubric.id, objectId, this), title)
            }

            newsAdapter?.notifyDataSetChanged()

            requireView().findViewById<ViewPager>(R.id.vpNews)?.let {
                // The offscreen limit equals the page count, so with 5 rubrics all 5 list pages
                // stay alive while swiping.
                it.offscreenPageLimit = newsAdapter!!.count
            }

            setupTabs(requireView().findViewById<TabLayout>(R.id.tlNews))
        } else {

            requireView().findViewById<LinearLayout>(R.id.llEmptyListNews)?.let {
                it.visibility = View.VISIBLE
            }

            requireView().findViewById<TabLayout>(R.id.tlNews)?.let {
                it.visibility = View.GONE
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun fillNewsInfo(article: NewsV2?) {

        // A null article leaves every view unchanged.
        article?.let { it ->
            setupActionBarNewsInfo()

            requireView().findViewById<CircularProgressBar>(R.id.pbNews)!!.let {
                it.startAnimation()
            }

            val img = it.img
            // An image is used only when it is valid and its URL is non-null and non-empty;
            // otherwise the image and progress views are both hidden.
            if (img != null && img.isValid() && img.url != null && "" != img.url) {
                if (this.openPicture != null && this.openPicture == img.url) {
                    // the same picture is already open: show progress only while it is still loading
                    val ivNews = requireView().findViewById<MediaImageView>(R.id.ivNews)!!
                    requireView().findViewById<CircularProgressBar>(R.id.pbNews)!!.let {
                        // Progress stays visible only while the visible image view has neither a
                        // drawable nor a background, meaning the earlier load has not finished
                        // yet.
                        it.visibility = if (ivNews.drawable == null && ivNews.visibility == View.VISIBLE && ivNews.background == null) View.VISIBLE else View.GONE
                    }
                } else {
                    // The URL is remembered before loading. Progress is shown only if the image
                    // view is currently visible, and Glide receives the progress bar and a
                    // placeholder drawable.
                    this.openPicture = img.url

                    if (requireView().findViewById<MediaImageView>(R.id.ivNews)!!.visibility == View.VISIBLE) {
                        requireView().findViewById<CircularProgressBar>(R.id.pbNews)!!.let {
                            it.visibility = View.VISIBLE
                        }
                    } else {
                        requireView().findViewById<CircularProgressBar>(R.id.pbNews)!!.let {
                            it.visibility = View.GONE
                        }
                    }

                    val options = Utils.getGlideOptionsFitCenter(true, true)
                    Utils.loadImageWithGlide(requireView().findViewById<MediaImageView>(R.id.ivNews), img.url,
                            requireView().findViewById<CircularProgressBar>(R.id.pbNews), options, R.drawable.balloon_bg_placeholder)
                }
            } else {
                requireView().findViewById<MediaImageView>(R.id.ivNews)!!.let {
                    it.visibility = View.GONE
                }

                requireView().findViewById<CircularProgressBar>(R.id.pbNews)!!.let {
                    it.visibility = View.GONE
                }
            }

            requireView().findViewById<TextView>(R.id.tvNameNews)!!.let {
                it.text = article.title ?: ""
            }

            requireView().findViewById<TextView>(R.id.tvDateNews)!!.let {
                // A missing release date shows as an empty string; otherwise DateHelper formats
                // it.
                it.text = if (article.releasedAt != null) DateHelper.convertDiscussionDate(article.releasedAt) else ""
            }

            requireView().findViewById<TextView>(R.id.tvDescriptionNews)!!.let {
                // The article text is treated as HTML and rendered as styled text.
                it.text = Html.fromHtml(article.text)
            }

            requireView().findViewById<TextView>(R.id.btnWant)!!.let {
                // The button is hidden when the article has no action, but its label, colour and
                // click handler are still set below.
                it.visibility = if (article.action == null) View.GONE else View.VISIBLE
            }


            requireView().findViewById<TextView>(R.id.btnWant)!!.let {
                // Without an actionButton, the label falls back to a fixed default.
                it.text = if (article.actionButton != null) article.actionButton.text else "Это интересно"
            }


            requireView().findViewById<TextView>(R.id.btnWant)!!.let {
                // Color.parseColor throws IllegalArgumentException for any string it cannot parse,
                // so actionButton.color must be a valid colour string such as #RRGGBB.
                it.setTextColor(if (article.actionButton != null) Color.parseColor(article.actionButton.color) else ContextCompat.getColor(it.context, R.color.colorAccentRed))
            }

            requireView().findViewById<TextView>(R.id.btnWant)!!.let {
                val colorText = if (article.actionButton != null) article.actionButton.color else null
                // The background is tinted with the same colour string, falling back to the
                // colorAccentRed resource when no actionButton exists.
                OwnUtils.setBgColor(colorText, it.background, it.context, R.color.colorAccentRed)
            }


            requireView().findViewById<TextView>(R.id.btnWant).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Dispatches on actionType. direct_to_mp routes by action.key to the hotel,
                    // restaurant or afisha handler, and an unknown key does nothing.
                    // direct_to_link opens action.link, while send_to_chat and send_to_ai call
                    // into MainActivity. Any other type is ignored.
                    if (article.actionType != null) {
                        when (article.actionType) {
                            "direct_to_mp" -> {
                                when (article.action.key) {
                                    "hotels" -> {
                                        onActionListener?.onMPHotel(
                                                article.action.resID,
                                                article.action.meta.name,
                                                article.action.meta.city,
                                                article.action.meta.country)
                                    }
                                    "restaurants" -> {
                                        onActionListener?.onMPRestaurant(
                                                article.action.resID,
                                                article.action.meta.name)
                                    }
                                    "afisha" -> {
                                        onActionListener?.onMPAfisha(
                                                article.action.resID,
                                                article.action.meta.name,
                                                article.action.meta.cityId,
                                                article.action.meta.dateTo,
                                                article.action.meta.dateFrom)
                                    }
                                }
                            }
                            "direct_to_link" -> {
                                openUrl(article.action.link)
                            }

                            "send_to_chat" -> (requireView().findViewById<TextView>(R.id.btnWant).context as MainActivity).want("Это интересно: " + article.title)
                            "send_to_ai" -> (requireView().findViewById<TextView>(R.id.btnWant).context as MainActivity).wantBenefit(article.action.message, article.action.intent)
                        }
                    }
                }
            })
        }
    }

    /**
     * True while the article detail pane is showing rather than the list.
     */
    fun isNewsInfoVisible(): Boolean {
        return requireView().findViewById<FrameLayout>(R.id.llNewsAbout)!!.visibility == View.VISIBLE
    }

    /**
     * Only swaps visibility between the two panes; the tab bar contents set by
     * setupActionBarNewsInfo stay as they are.
     */
    fun onBackListener() {

        requireView().findViewById<LinearLayout>(R.id.llListNews)!!.let {
            it.visibility = View.VISIBLE
        }

        requireView().findViewById<FrameLayout>(R.id.llNewsAbout)!!.let {
            it.visibility = View.GONE
        }
    }

    override fun onChange(string: String) {

    }

    override fun onLeft() {

    }

    override fun onRight() {

    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        // An ACTION_VIEW intent with no app able to handle it makes startActivity throw
        // ActivityNotFoundException.
        requireView().findViewById<TextView>(R.id.tvDateNews).context.startActivity(intent)
    }

    /**
     * Chains requests across the stored rubrics. Example with rubrics A, B, C: code 186 sets the
     * cursor to 0 and loads A. Each 187 then advances the cursor, loading B, then C with
     * isLastRubric true because 2 equals size minus 1. A fourth 187 finds no rubric left. With
     * only one rubric, the first 187 finds the loop empty and calls fillNews.
     */
    override fun onDataManagerSuccess(requestCode: Int, bundle: Bundle?) {
        try {
            // Results arriving after the fragment is detached are ignored.
            if (!isAdded) return

            requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlNews)?.let {
                it.setRefreshing(false)
            }

            // When code 186 succeeds but the database holds no rubrics, this falls through and
            // just clears loading.
            if (requestCode == 186 && !DatabaseUtils.getNewsV2RubricFromDB().isEmpty()) { //был сделан запрос за рубриками и они записались в базу
                loadingNewsRubricID = 0
                val rubric = DatabaseUtils.getNewsV2RubricFromDB().get(loadingNewsRubricID)

                if (rubric != null) {
                    loadNews(rubric.id, false)
                    // Returning here leaves loading true, because the news request just sent is
                    // still outstanding.
                    return
                }
            }


            if (requestCode == 187) { //запрашиваем новости для каждой рубрики
                loadingNewsRubricID += 1
                var i = loadingNewsRubricID

                val size = DatabaseUtils.getNewsV2RubricFromDB().size
                while (i < size) {
                    val rubric = DatabaseUtils.getNewsV2RubricFromDB().get(i)

                    // Null entries are skipped, and the first non-null rubric after the cursor is
                    // requested.
                    if (rubric != null) {
                        if (i == DatabaseUtils.getNewsV2RubricFromDB().size - 1) {
                            loadNews(rubric.id, true)
                        } else {
                            loadNews(rubric.id, false)
                        }

                        return
                    }
                    i++
                }

                if (DatabaseUtils.getNewsV2RubricFromDB().size == 1) {
                    fillNews()
                }
            }

            // A 188 success rebuilds the tabs and lists from the database.
            if (requestCode == 188) {
                fillNews()
            }

            loading = false
        } catch (e: Exception) {
            e.printStackTrace()
            loading = false
        }
    }

    override fun onDataManagerError(requestCode: Int, bundle: Bundle?) {
        if (!isAdded || view == null) {
            loading = false
            return
        }

        // When code 186 fails, the rubrics already cached in the database are shown.
        if (requestCode == 186) {
            fillNews()
        }

        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlNews)?.let {
            it.setRefreshing(false)
        }

        loading = false
    }

    /**
     * The detail views are filled before the panes are swapped, so the detail pane appears already
     * populated.
     */
    override fun onNewsOpen(article: NewsV2?) {
        fillNewsInfo(article)

        requireView().findViewById<LinearLayout>(R.id.llListNews)!!.let {
            it.visibility = View.GONE
        }
        requireView().findViewById<FrameLayout>(R.id.llNewsAbout)!!.let {
            it.visibility = View.VISIBLE
        }
    }

    companion object {

        const val TAG = "news_fragment"

        /**
         * Stores objectId, which onCreate reads back, and the listener as a Serializable, so any
         * listener passed here must be serializable for the arguments bundle to be saved.
         */
        fun newInstance(listener: OnFragmentChangeListener?, objectId: String?): NewsRsvpFragment {
            val newsFragment = NewsRsvpFragment()

            val args = Bundle()
            args.putString("objectId", objectId)
            args.putSerializable("listener", listener)
            newsFragment.setArguments(args)

            return newsFragment
        }
    }

}
