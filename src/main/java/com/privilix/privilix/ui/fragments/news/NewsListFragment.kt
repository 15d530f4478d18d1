/*
 * Shows the stored news of one rubric as a scrolling list, fetches further pages when the user
 * scrolls to the bottom, and restores a saved scroll position per rubric. setupViews fills the
 * adapter from DatabaseUtils and attaches a scroll listener that calls DataManager.getNews. The
 * answer comes back through onDataManagerSuccess or onDataManagerError, which clear the loading
 * flag, reload the list and restore the position. The page and loading fields are shared by the
 * listener and those callbacks, so a new request is only sent once the previous one has answered.
 */
package com.privilix.privilix.ui.fragments.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.customView.UpdatedRecyclerView
import com.privilix.privilix.customView.WrapContentLinearLayoutManager
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.news.NewsV2
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.interfaces.OnArticleListener
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.adapters.ArticleNewsListAdapter
import com.privilix.privilix.utils.DatabaseUtils

import io.realm.Realm

class NewsListFragment : Fragment(), OnArticleListener, OnDataManagerListener {

    private var dataManager: DataManager? = null

    private var rubricId: String? = null
    private var objectId: String? = null
    private var storage: AppStorage? = null
    private var tariff: Tariff? = null
    private var articleListAdapter: ArticleNewsListAdapter? = null
    /**
     * Copy of the rubric's news taken from the database; it is replaced only when a success
     * arrives with request code 188.
     */
    private var articleRealmResults: ArrayList<NewsV2>? = null
    private var linearLayoutManager: LinearLayoutManager? = null

    /**
     * Assigned only in newInstance and never from the arguments, so an instance built any other
     * way has no listener and item clicks open nothing.
     */
    private var onNewsOpenListenerF: OnNewsOpenListener? = null

    /**
     * Page number of the last request: it starts at 1, is raised before each request and lowered
     * again when that request fails.
     */
    private var page = 1
    /**
     * True while a page request is in flight; it blocks further requests from the scroll listener.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The key must match the one written in newInstance.
            objectId = requireArguments().getString("objectId")
            rubricId = requireArguments().getString(RUBRIC_ID)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Every time the activity is created again, paging starts over from the first page.
        page = 1
        dataManager = DataManager(context, this)
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        scrollToSavedPosition()
    }

    override fun onPause() {
        super.onPause()
        // Cleared on pause, so the automatic open of this article in onDataManagerSuccess happens
        // only before the first pause.
        objectId = null
    }

    private fun setupViews() {
        context.let {
            storage = AppStorage(it)
            tariff = storage?.tariff

            // rubricId may be null here; the same query is repeated after each successful page
            // load.
            articleRealmResults = DatabaseUtils.getNewsV2ByRubricFromDB(rubricId)

            articleListAdapter = ArticleNewsListAdapter(articleRealmResults!!, this)
            linearLayoutManager = WrapContentLinearLayoutManager(it, LinearLayoutManager.VERTICAL, false)
            linearLayoutManager?.isSmoothScrollbarEnabled = true

            requireView().findViewById<UpdatedRecyclerView>(R.id.rvNews).translationY = 0f
            requireView().findViewById<UpdatedRecyclerView>(R.id.rvNews).itemAnimator = DefaultItemAnimator()
            requireView().findViewById<UpdatedRecyclerView>(R.id.rvNews).layoutManager = linearLayoutManager
            requireView().findViewById<UpdatedRecyclerView>(R.id.rvNews).adapter = articleListAdapter
            requireView().findViewById<UpdatedRecyclerView>(R.id.rvNews).isVerticalScrollBarEnabled = true

            requireView().findViewById<UpdatedRecyclerView>(R.id.rvNews).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Only downward scrolls (dy > 0) can trigger loading the next page.
                    if (dy > 0) {
                        val firstVisibleItem =
                            linearLayoutManager!!.findFirstVisibleItemPosition()
                        val visibleItemCount = linearLayoutManager!!.childCount
                        val totalItemCount = linearLayoutManager!!.itemCount

                        if (!loading) {
                            if (!rubricId.isNullOrEmpty()) {
                                // The last item has to be on screen: with the first visible item
                                // at 20, 5 children shown and 25 items in total, 20 + 5 == 25 and
                                // page 2 is requested. A list with no rubricId never loads more
                                // pages.
                                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                    // Stores -1 under an empty key before the next page is
                                    // fetched.
                                    AppStorage.saveNewsPosition(requireView().findViewById<UpdatedRecyclerView>(R.id.rvNews).context, "", -1)

                                    loading = true
                                    page++

                                    dataManager!!.getNews(tariff?.id, rubricId, true, page)
                                }
                            }
                        }
                    }
                }
            })

            // The position is restored once the layout manager and adapter exist, because
            // scrollToSavedPosition does nothing while either is null.
            scrollToSavedPosition()
        }
    }

    /**
     * The saved map is keyed by rubric id, and a value of -1 means do not scroll. For example,
     * {"r1": 7} with rubricId "r1" scrolls to item 7. When rubricId is null, the entry under
     * "news_rubric_all" is used instead.
     */
    private fun scrollToSavedPosition() {
        if (linearLayoutManager != null && articleListAdapter != null) {
            val savedPosition = AppStorage.getNewsPosition(context)
            if (savedPosition != null) {
                if (savedPosition.containsKey(rubricId) && savedPosition[rubricId] != null) {
                    if (savedPosition[rubricId] == null || savedPosition[rubricId] != -1) {
                        linearLayoutManager!!.scrollToPosition(savedPosition[rubricId]!!.toInt())
                    }

                } else if (rubricId == null && savedPosition.containsKey("news_rubric_all")) {
                    if (savedPosition["news_rubric_all"] == null || savedPosition["news_rubric_all"] != -1) {
                        linearLayoutManager!!.scrollToPosition(savedPosition["news_rubric_all"]!!.toInt())
                    }
                }

            }
        }
    }

    /**
     * Looks the article up by id in the default Realm, then saves the clicked position under that
     * article's rubric id, or under an empty key when no article matches. Afterwards it hands the
     * article, possibly null, to the open listener.
     */
    override fun onItemClick(id: String, position: Int) {
        val realm = Realm.getDefaultInstance()
        val article: NewsV2? = realm.where(NewsV2::class.java)
            .equalTo("id", id)
            .findFirst()

        AppStorage.saveNewsPosition(
            requireView().findViewById<UpdatedRecyclerView>(R.id.rvNews).context,
            article?.rubricID ?: "", position
        )

        onNewsOpenListenerF?.onNewsOpen(article)
    }

    /**
     * Any reply ends the loading state. Only request code 188 reloads the list and pushes it to
     * the adapter, and after that the pending objectId and the saved position are applied to
     * whatever list is held.
     */
    override fun onDataManagerSuccess(requestCode: Int, data: Bundle?) {
        loading = false
        if (requestCode == 188) {
            articleRealmResults = DatabaseUtils.getNewsV2ByRubricFromDB(rubricId)
            articleListAdapter?.setArticle(articleRealmResults ?: ArrayList())
        }
        var i = 0
        if (objectId != null && "" != objectId) {
            // The loop does not stop at the first match, so every entry whose id equals objectId
            // is opened. Each match scrolls to its position, offset by the result of converting 2
            // with getDpFromPx.
            while (i < articleRealmResults!!.size) {
                if (articleRealmResults!![i].id == objectId) {
                    articleListAdapter?.openItem(i)
                    if (linearLayoutManager != null) {
                        linearLayoutManager?.scrollToPositionWithOffset(
                            i,
                            ConverterHelper.getDpFromPx(requireView().findViewById<UpdatedRecyclerView>(R.id.rvNews).context, 2)
                        )
                    }
                }
                i++
            }
        }

        scrollToSavedPosition()
    }

    /**
     * Undoes the page increment so the next scroll asks for the same page again. For example, a
     * failed page 3 returns page to 2, and the next scroll raises it back to 3. The page never
     * drops below 1.
     */
    override fun onDataManagerError(requestCode: Int, data: Bundle?) {
        loading = false
        if (page > 1) page--
    }

    /**
     * Implemented by whoever opens an article, and passed in through newInstance.
     */
    interface OnNewsOpenListener {
        fun onNewsOpen(news: NewsV2?)
    }

    companion object {
        private const val LIMIT = 25
        private const val RUBRIC_ID = "rubric_id"

        /**
         * Sets the listener and rubricId directly on the new instance, and also stores rubricId
         * and objectId in the arguments, which onCreate reads back.
         */
        fun newInstance(rubricID: String?, objectId: String?, onNewsOpenListener: OnNewsOpenListener?): NewsListFragment {
            val newsListFragment = NewsListFragment()
            val args = Bundle()
            args.putString(RUBRIC_ID, rubricID)
            args.putString("objectId", objectId)
            newsListFragment.onNewsOpenListenerF = onNewsOpenListener
            newsListFragment.rubricId = rubricID
            newsListFragment.arguments = args
            return newsListFragment
        }
    }
}
