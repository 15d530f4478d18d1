/*
 * Drives the request features with fresh sign-ins: the tasks screen reached from the chat,
 * CommonRequestsActivity's rubric tabs and the home-screen widget, bound through AppWidgetManager
 * and filled by RequestListWidgetService's factory. Realm is emptied before each test, so rows
 * come only from what that test loads, and activities are closed afterwards. openChat is top-level
 * so that it can reach the chat fragment the way a tap on the tab does.
 */
package com.privilix.privilix.requests

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.privilix.privilix.R
import com.privilix.privilix.Tabs
import com.privilix.privilix.api.ApiClient
import com.privilix.privilix.api.Backend
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.ui.activities.CommonRequestsActivity
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.activities.RequestDocActivity
import com.privilix.privilix.ui.activities.SplashScreenActivity
import com.privilix.privilix.ui.fragments.chat.ChatMainFragment
import com.privilix.privilix.ui.fragments.chat.TasksFragment
import com.privilix.privilix.utils.DatabaseUtils
import com.privilix.privilix.ui.widgets.RequestListWidgetProvider
import com.privilix.privilix.ui.widgets.RequestListWidgetService
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** MainActivity's chat tab, as a tap on it shows it: the chat screen's view. */
fun openChat(main: MainActivity): View {
    main.findViewById<TabLayout>(R.id.tlPager).getTabAt(1)!!.select()
    // FragmentPagerAdapter tags pages "android:switcher:<pager id>:<position>"; position 1 is the
    // chat.
    val chatMain = main.supportFragmentManager.findFragmentByTag("android:switcher:" + main.findViewById<View>(R.id.vpPager).id + ":1") as ChatMainFragment
    // The chat fragment is added to ChatMainFragment's child manager later, so the code waits
    // until it has a view.
    Backend.idleUntil { chatMain.childFragmentManager.findFragmentByTag("chat_fragment")?.view != null }
    return chatMain.childFragmentManager.findFragmentByTag("chat_fragment")!!.requireView()
}

/** Requests and billings, common requests and the home-screen request widget against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RequestsTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun emptyDatabase() = Realm.getDefaultInstance().run { beginTransaction(); deleteAll(); commitTransaction() }

    @After
    fun close() = Backend.closeActivities()

    /**
     * Only the rows currently attached to the RecyclerView, not every item of its adapter.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
    /** Request 103's row (the third: after the two open requests), scrolled to as the user does. */
    private fun RecyclerView.row103(): View {
        var row: View? = null
        Backend.idleUntil {
            // Scrolled again on every poll, because rebinding after a load or a click can move or
            // replace the row.
            scrollToPosition(2)
            // The id label is formatted with a leading space, so " #103" is matched exactly.
            row = rows(this).firstOrNull { it.findViewById<TextView>(R.id.tv_request_id).text.toString() == " #103" }
            row != null
        }
        return row!!
    }

    @Test
    fun tasksFromTheChatListRequestsAndBillingsRateAndOpenADocument() {
        val main = Backend.signedInMain().get()
        // ab_action_third opens the tasks fragment inside ChatMainFragment.
        openChat(main).findViewById<View>(R.id.ab_action_third).performClick()
        val chatMain = main.supportFragmentManager.fragments.filterIsInstance<ChatMainFragment>().single()
        Backend.idleUntil { chatMain.childFragmentManager.findFragmentByTag(TasksFragment.TAG)?.view != null }
        val tasks = chatMain.childFragmentManager.findFragmentByTag(TasksFragment.TAG)!!.requireView()
        val requests = tasks.findViewById<RecyclerView>(R.id.rvRequests)
        // Open requests first, then completed ones, each newest first.
        Backend.idleUntil { requests.adapter!!.itemCount == 5 && requests.childCount >= 3 }
        // 104 and 102 are open, 103 is the newest completed one.
        assertEquals(listOf(" #104", " #102", " #103"), rows(requests).take(3).map { it.findViewById<TextView>(R.id.tv_request_id).text.toString() })
        tasks.findViewById<View>(R.id.rb_second).performClick()
        val billings = tasks.findViewById<RecyclerView>(R.id.rvBillings)
        Backend.idleUntil { billings.childCount == 2 }
        assertEquals(listOf("Авиабилеты", "Предоплата за отель"), rows(billings).map { it.findViewById<TextView>(R.id.tv_description).text.toString() })
        assertEquals(listOf("Оплачено", "Не оплачено"), rows(billings).map { it.findViewById<TextView>(R.id.tv_status).text.toString() })
        // Switches back to requests so that row 103 can be opened.
        tasks.findViewById<View>(R.id.rb_first).performClick()

        // A completed request opened, liked, then disliked: the stand-in and Realm keep each mark.
        requests.row103().performClick()
        Backend.idleUntil { requests.row103().findViewById<View>(R.id.ibtn_like) != null }
        // Like gives mark 1, then unlike gives mark 2; each is read from the server's API and from
        // Realm.
        for ((button, mark) in listOf(R.id.ibtn_like to 1, R.id.ibtn_unlike to 2)) {
            val view = requests.row103().findViewById<View>(button)
            view.performClick()
            // The button stops being clickable once the mark has been answered, which is when both
            // stores are checked.
            Backend.idleUntil { !view.isClickable }
            assertEquals(mark, ApiClient().getPrivilixApiService(app).getRequestById(103).execute().body()!!.get("mark").asInt)
            assertEquals(mark, DatabaseUtils.getRequestByID(103)!!.mark)
        }

        // Its document: offline, the no-connection dialog; online, downloaded and opened in RequestDocActivity.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Saved so that the network can be restored after the offline attempt.
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // The first child of ll_request_url is the document's link.
        requests.row103().findViewById<ViewGroup>(R.id.ll_request_url).getChildAt(0).performClick()
        assertEquals(app.getString(R.string.dialog_no_connection), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title).text.toString())
        shadowOf(connectivity).setActiveNetworkInfo(online)
        requests.row103().findViewById<ViewGroup>(R.id.ll_request_url).getChildAt(0).performClick()
        var opened: Intent? = null
        // The download runs first, so the started activity is polled for.
        Backend.idleUntil { opened = shadowOf(app).nextStartedActivity; opened != null }
        assertEquals(RequestDocActivity::class.java.name, opened!!.component!!.className)
        // The extra holds the path of the downloaded file, which must not be empty.
        assertTrue(File(opened!!.getStringExtra(RequestDocActivity.EXTRA_REQUEST_URI)!!).length() > 0)
        // The captured intent is started by hand, since Robolectric only records it.
        val doc = Robolectric.buildActivity(RequestDocActivity::class.java, opened).setup().get()
        assertEquals(View.VISIBLE, doc.findViewById<View>(R.id.v_pdf).visibility)
    }

    @Test
    fun commonRequestsAreLoadedIntoATabPerRubric() {
        AppStorage(app).saveCredentials(Backend.signIn(app, "79001234567"))
        val activity = Robolectric.buildActivity(CommonRequestsActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.stl_pager)
        // The tabs appear once the rubrics arrive: three rubrics, three tabs.
        Backend.idleUntil { tabs.tabCount == 3 }
        assertEquals(listOf("Путешествия", "Рестораны", "Автомобиль"), (0 until 3).map { tabs.getTabAt(it)!!.text.toString() })
        Tabs.assertSelectedLabelReadable(tabs)
        // The ViewPager's first child is taken to be the first rubric's list.
        val page = activity.findViewById<ViewPager>(R.id.vp_pager).getChildAt(0) as RecyclerView
        // A RecyclerView creates its rows only during layout, so the page is measured and laid out
        // by hand.
        page.measure(1000, 2000); page.layout(0, 0, 1000, 2000)
        assertEquals(listOf("Подобрать отель на выходные", "Купить билеты на самолёт"),
            (0 until page.childCount).map { page.getChildAt(it).findViewById<TextView>(R.id.tv_common_requests).text.toString() })
    }

    @Test
    fun widgetShowsTheOpenRequestsNewestFirst() {
        AppStorage(app).saveCredentials(Backend.signIn(app, "79001234567"))
        val answers = Backend.Answers()
        // Loads the requests before any widget exists; Answers collects the callbacks.
        DataManager(app, answers).getRequests(1, ArrayList())
        answers.await(156)

        // A launcher binds a widget of the app's provider, and the system asks the provider to update it.
        val manager = AppWidgetManager.getInstance(app)
        // Allocating an id through AppWidgetHost is what a launcher does before binding.
        val id = AppWidgetHost(app, 1).allocateAppWidgetId()
        val provider = ComponentName(app, RequestListWidgetProvider::class.java)
        // Without this permission, bindAppWidgetIdIfAllowed refuses to bind.
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        manager.bindAppWidgetIdIfAllowed(id, provider)
        // An explicit update broadcast for the bound id makes the provider build and post the
        // widget's views.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // The provider's layout shows a ListView once it has been applied.
        Backend.idleUntil { shadowOf(manager).getViewFor(id) is ListView }

        val rows = Robolectric.setupService(RequestListWidgetService::class.java)
            .onGetViewFactory(Intent(app, RequestListWidgetService::class.java)).apply { onCreate() }
        // Each row's RemoteViews is inflated into a throwaway FrameLayout to read its text.
        val shown = (0 until rows.count).map { rows.getViewAt(it)!!.apply(app, FrameLayout(app)) }
        // Only the two open requests are shown, newest first; completed 103 is left out.
        assertEquals(listOf(" #104", " #102"), shown.map { it.findViewById<TextView>(R.id.tv_request_id).text.toString() })
        assertEquals("Отель в Сочи на 3 ночи с видом на море", shown[1].findViewById<TextView>(R.id.tv_text).text.toString())
        assertEquals("в работе", shown[1].findViewById<TextView>(R.id.tv_request_status).text.toString())

        // A row tapped in the widget's list (which a launcher's adapter fills with the factory's rows, as
        // collection items) opens the app from its start, the row's request id going along.
        val list = shadowOf(manager).getViewFor(id) as ListView
        // Reflection reads the RemoteViews flag that marks a collection child; without it, the
        // row's fill-in click intent would not merge with the list's template.
        val child = RemoteViews::class.java.getField("FLAG_WIDGET_IS_COLLECTION_CHILD").getInt(null)
        val row = rows.getViewAt(0)!!.also { RemoteViews::class.java.getMethod("addFlags", Int::class.java).invoke(it, child) }.apply(app, list)
        // A one-row adapter stands where the launcher's adapter would, holding the flagged row.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = 1
            override fun getItem(position: Int) = row
            override fun getItemId(position: Int) = 0L
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = row
        }
        // performItemClick needs the row laid out as a child of the list.
        list.measure(1000, 1000); list.layout(0, 0, 1000, 1000)
        list.performItemClick(row, 0, 0)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(SplashScreenActivity::class.java.name, opened.component!!.className)
        // The tapped row's request id rides along in the extra, so the app can open request 104.
        assertEquals("104", opened.getStringExtra("com.privilix.privilix.ui.widgets.EXTRA_STRING"))
    }
}
