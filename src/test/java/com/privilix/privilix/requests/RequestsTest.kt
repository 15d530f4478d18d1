package com.privilix.privilix.requests

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.ui.activities.CommonRequestsActivity
import com.privilix.privilix.ui.widgets.RequestListWidgetProvider
import com.privilix.privilix.ui.widgets.RequestListWidgetService
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Common requests (J8) and the home-screen request widget (J9) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RequestsTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun emptyDatabase() = Realm.getDefaultInstance().run { beginTransaction(); deleteAll(); commitTransaction() }

    @Test
    fun commonRequestsAreLoadedIntoATabPerRubric() {
        AppStorage(app).saveCredentials(Backend.signIn(app, "79001234567"))
        val activity = Robolectric.buildActivity(CommonRequestsActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.stl_pager)
        Backend.idleUntil { tabs.tabCount == 3 }
        assertEquals(listOf("Путешествия", "Рестораны", "Автомобиль"), (0 until 3).map { tabs.getTabAt(it)!!.text.toString() })
        val page = activity.findViewById<ViewPager>(R.id.vp_pager).getChildAt(0) as RecyclerView
        page.measure(1000, 2000); page.layout(0, 0, 1000, 2000)
        assertEquals(listOf("Подобрать отель на выходные", "Купить билеты на самолёт"),
            (0 until page.childCount).map { page.getChildAt(it).findViewById<TextView>(R.id.tv_common_requests).text.toString() })
    }

    @Test
    fun widgetShowsTheOpenRequestsNewestFirst() {
        AppStorage(app).saveCredentials(Backend.signIn(app, "79001234567"))
        val answers = Backend.Answers()
        DataManager(app, answers).getRequests(1, ArrayList())
        answers.await(156)

        // A launcher binds a widget of the app's provider, and the system asks the provider to update it.
        val manager = AppWidgetManager.getInstance(app)
        val id = AppWidgetHost(app, 1).allocateAppWidgetId()
        val provider = ComponentName(app, RequestListWidgetProvider::class.java)
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        manager.bindAppWidgetIdIfAllowed(id, provider)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        Backend.idleUntil { shadowOf(manager).getViewFor(id) is ListView }

        val rows = Robolectric.setupService(RequestListWidgetService::class.java)
            .onGetViewFactory(Intent(app, RequestListWidgetService::class.java)).apply { onCreate() }
        val shown = (0 until rows.count).map { rows.getViewAt(it)!!.apply(app, FrameLayout(app)) }
        assertEquals(listOf(" #104", " #102"), shown.map { it.findViewById<TextView>(R.id.tv_request_id).text.toString() })
        assertEquals("Отель в Сочи на 3 ночи с видом на море", shown[1].findViewById<TextView>(R.id.tv_text).text.toString())
        assertEquals("в работе", shown[1].findViewById<TextView>(R.id.tv_request_status).text.toString())
    }
}
