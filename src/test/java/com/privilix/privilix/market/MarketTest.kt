package com.privilix.privilix.market

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.privilix.privilix.R
import com.privilix.privilix.api.ApiClient
import com.privilix.privilix.api.Backend
import com.privilix.privilix.entities.Credentials
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.ui.activities.hotels.HotelRoomsActivity
import com.privilix.privilix.ui.activities.hotels.HotelsBookingActivity
import com.privilix.privilix.ui.activities.hotels.HotelsCalendarActivity
import com.privilix.privilix.ui.activities.hotels.HotelsDepartFromActivity
import com.privilix.privilix.ui.activities.hotels.HotelsForCityActivity
import com.privilix.privilix.ui.activities.hotels.HotelsGuestActivity
import com.privilix.privilix.ui.activities.hotels.HotelsMainActivity
import com.privilix.privilix.ui.activities.hotels.RoomBookingActivity
import com.privilix.privilix.ui.activities.kassa.KassaEventInfoActivity
import com.privilix.privilix.ui.activities.kassa.KassaEventScheduleListActivity
import com.privilix.privilix.ui.activities.kassa.KassaListActivity
import com.privilix.privilix.ui.activities.kassa.KassaMainActivity
import com.privilix.privilix.ui.activities.restaurants.RestaurantsBookingActivity
import com.privilix.privilix.ui.activities.restaurants.RestaurantsInfoActivity
import com.privilix.privilix.ui.activities.restaurants.RestaurantsListActivity
import com.privilix.privilix.ui.activities.restaurants.RestaurantsMainActivity
import com.privilix.privilix.ui.adapters.hotels.HotelListAdapter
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

/**
 * The marketplace jobs (J14 restaurants, J15 hotels, J16 kassa), screen by screen as the user
 * goes: each next screen is started from the intent the app fired, and a finished screen's result
 * is handed to the one that started it, as the system does.
 */
@RunWith(RobolectricTestRunner::class)
class MarketTest {

    companion object {
        private const val PHONE = "79005550014"
        private var credentials: Credentials? = null
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedInAndOnline() {
        val storage = AppStorage(app)
        credentials = credentials ?: Backend.signIn(app, PHONE)
        storage.saveCredentials(credentials)
        storage.saveProfile(Gson().fromJson(ApiClient().getPrivilixApiService(app).profile.execute().body(), Profile::class.java))
        AppStorage.saveHotelCurrency(app, "RUB")
        // The screens load on the system's sticky connectivity broadcast, sent when a network is up.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.activeNetworkInfo))
    }

    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    private fun <T : Activity> next(type: Class<T>): T {
        Backend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun Activity.backTo(parent: Activity) {
        assertTrue(isFinishing)
        shadowOf(parent).receiveResult(intent, shadowOf(this).resultCode, shadowOf(this).resultIntent)
    }

    private fun View.withText(text: String): View? = if (this is TextView && this.text.toString() == text && isShown) this else
        (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    /** Taps what shows the text as a finger does: the nearest view that takes the click. */
    private fun View.tap(text: String) {
        Backend.idleUntil { withText(text) != null }
        var view = withText(text)!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    private fun Activity.tap(text: String) = window.decorView.tap(text)

    private fun Activity.shows(id: Int) = findViewById<View>(id).isShown

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun records(kind: String) = Backend.admin("records/$kind").getAsJsonArray("result").map { it.asJsonObject }

    private fun pickDay(calendar: RecyclerView, day: LocalDate) {
        val date = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant())
        calendar.scrollToPosition((day.year - LocalDate.now().year) * 12 + day.monthValue - LocalDate.now().monthValue)
        fun View.tagged(): View? = if (tag == date) this else
            (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).tagged() } }
        Backend.idleUntil { calendar.tagged() != null }
        calendar.tagged()!!.performClick()
    }

    @Test
    fun restaurantFoundByFilterAndBookedWithSmsCode() {
        val main = open(RestaurantsMainActivity::class.java)
        main.findViewById<TextView>(R.id.tietSearchRest).text = "Рест"
        main.findViewById<View>(R.id.rvSearch).tap("Ресторан")
        val list = next(RestaurantsListActivity::class.java)
        Backend.idleUntil { list.text(R.id.tvRestaurantCount) == "Показать 3 ресторана" }
        list.findViewById<View>(R.id.ab_action_second).performClick()
        list.findViewById<View>(R.id.rvFilters).tap("Особенности")
        list.findViewById<View>(R.id.rvFilters).tap("Живая музыка")
        Backend.idleUntil { list.text(R.id.tvRestaurantCount) == "Показать 1 ресторан" }
        list.findViewById<View>(R.id.flRestaurantShow).performClick()
        assertEquals(1, list.findViewById<RecyclerView>(R.id.rvRestaurants).adapter!!.itemCount)

        list.findViewById<View>(R.id.rvRestaurants).tap("Пушкин")
        val info = next(RestaurantsInfoActivity::class.java)
        Backend.idleUntil { info.text(R.id.tvName) == "Пушкин" }
        info.findViewById<View>(R.id.tvBooking).performClick()
        val booking = next(RestaurantsBookingActivity::class.java)
        Backend.idleUntil { booking.findViewById<RecyclerView>(R.id.rvTimes).adapter!!.itemCount > 0 }
        booking.findViewById<View>(R.id.tietTime).performClick()
        booking.findViewById<RecyclerView>(R.id.rvTimes).let { Backend.idleUntil { it.childCount > 0 }; it.getChildAt(0).performClick() }
        val slot = booking.text(R.id.tietTime)
        booking.findViewById<TextView>(R.id.tietName).text = "Мария"
        booking.findViewById<TextView>(R.id.tietPhone).text = "+7 900 555-00-14"
        booking.findViewById<View>(R.id.tvContinue).performClick()
        Backend.idleUntil { booking.shows(R.id.llCode) }
        val reservation = records("reservations").last { it.get("phone").asString == PHONE }
        assertTrue(reservation.get("date").asString.endsWith(" $slot"))

        val code = reservation.get("code").asString
        booking.findViewById<TextView>(R.id.etCode).text = if (code == "00000") "11111" else "00000"
        Backend.idleUntil { booking.shows(R.id.llSend) }
        assertEquals("Неверный код подтверждения", booking.text(R.id.tvCode))
        assertTrue(booking.shows(R.id.llShowCode) && !booking.shows(R.id.tvThanks))
        booking.findViewById<TextView>(R.id.etCode).text = code
        Backend.idleUntil { booking.shows(R.id.tvThanks) }
        assertTrue(!booking.shows(R.id.llCode) && !booking.shows(R.id.llSend))
    }

    @Test
    fun restaurantWithoutFreeTableGoesToTheConcierge() {
        val main = open(RestaurantsMainActivity::class.java)
        main.findViewById<TextView>(R.id.tietSearchRest).text = "Пушк"
        main.findViewById<View>(R.id.rvSearch).tap("Пушкин")
        val info = next(RestaurantsInfoActivity::class.java)
        Backend.idleUntil { info.text(R.id.tvName) == "Пушкин" }
        info.findViewById<View>(R.id.tvBooking).performClick()
        val booking = next(RestaurantsBookingActivity::class.java)
        // Nine guests: more than the restaurant seats, so no time is free.
        repeat(7) {
            booking.findViewById<View>(R.id.ivPlusAdult).performClick()
            val answered = System.currentTimeMillis() + 300
            Backend.idleUntil { System.currentTimeMillis() > answered }
        }
        assertEquals(0, booking.findViewById<RecyclerView>(R.id.rvTimes).adapter!!.itemCount)
        booking.findViewById<View>(R.id.tietTime).performClick()
        assertTrue(booking.shows(R.id.tvError))
        booking.findViewById<View>(R.id.llSend).performClick()
        booking.backTo(info)
        info.backTo(main)
        val sent = shadowOf(main).resultIntent
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(main).resultCode)
        assertEquals("1", sent.getStringExtra("restaurant_id"))
        assertEquals("9", sent.getStringExtra("restaurant_guest"))
    }

    @Test
    fun hotelSearchedSortedByPriceAndPaid() {
        val main = open(HotelsMainActivity::class.java)
        main.findViewById<View>(R.id.tietFrom).performClick()
        val from = next(HotelsDepartFromActivity::class.java)
        from.findViewById<TextView>(R.id.etSearch).text = "Моск"
        from.findViewById<View>(R.id.rvRegions).tap("Москва")
        val dates = next(HotelsCalendarActivity::class.java)
        val checkin = LocalDate.now().plusDays(10)
        pickDay(dates.findViewById(R.id.calendar), checkin)
        pickDay(dates.findViewById(R.id.calendar), checkin.plusDays(2))
        dates.findViewById<View>(R.id.tvDatesDone).performClick()
        dates.backTo(from)
        from.backTo(main)
        main.findViewById<View>(R.id.tietGuests).performClick()
        val guests = next(HotelsGuestActivity::class.java)
        guests.findViewById<View>(R.id.ivPlusAdult).performClick()
        guests.findViewById<View>(R.id.tvGuestDone).performClick()
        guests.backTo(main)

        main.findViewById<View>(R.id.tvSearchHotels).performClick()
        val list = next(HotelsForCityActivity::class.java)
        val hotels = list.findViewById<RecyclerView>(R.id.rvHotels)
        Backend.idleUntil { hotels.adapter!!.itemCount == 6 }
        list.findViewById<View>(R.id.ab_action_second).performClick()
        list.findViewById<View>(R.id.radioButtonPriceLow).performClick()
        list.findViewById<View>(R.id.flSetFilter).performClick()
        val prices = (hotels.adapter as HotelListAdapter).data!!.map { h -> h.rates.minOf { it.rate_price.toDouble() } }
        assertEquals(prices.sorted(), prices)
        val cheapest = (hotels.adapter as HotelListAdapter).data!![0].hotel.name
        hotels.tap(cheapest)

        val hotel = next(HotelsBookingActivity::class.java)
        assertEquals(cheapest, hotel.text(R.id.tvName))
        hotel.findViewById<View>(R.id.flRooms).performClick()
        val rooms = next(HotelRoomsActivity::class.java)
        val roomList = rooms.findViewById<RecyclerView>(R.id.rvRooms)
        Backend.idleUntil { roomList.childCount > 0 }
        roomList.getChildAt(0).performClick()
        roomList.tap("Оплатить онлайн")
        val payment = next(RoomBookingActivity::class.java)
        val order = records("orders").last { it.get("phone").asString == PHONE }
        assertEquals("unpaid", order.get("status").asString)
        assertEquals(prices[0], order.get("amount").asDouble, 0.01)
        assertEquals(order.get("payment_url").asString, shadowOf(payment.findViewById<WebView>(R.id.wvDescription)).lastLoadedUrl)

        // Back from the payment page, the same room is asked about in the chat instead.
        payment.onBackPressed()
        payment.backTo(rooms)
        roomList.tap("Спросить консьержа")
        rooms.backTo(hotel)
        hotel.backTo(list)
        list.backTo(main)
        val asked = shadowOf(main).resultIntent
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(main).resultCode)
        assertEquals(cheapest, asked.getStringExtra("hotel_name"))
        assertEquals(checkin.toString(), asked.getStringExtra("checkin"))
        assertEquals(2, asked.getIntExtra("adults_count", 0))
    }

    @Test
    fun kassaEventSessionOpensItsReservationPage() {
        val main = open(KassaMainActivity::class.java)
        main.tap("Сегодня")
        main.findViewById<View>(R.id.llWeek).performClick()
        main.tap("Кино недели")
        val list = next(KassaListActivity::class.java)
        Backend.idleUntil { list.window.decorView.withText("Звёздный путь") != null }
        list.tap("Звёздный путь")
        val info = next(KassaEventInfoActivity::class.java)
        Backend.idleUntil { !info.shows(R.id.flProgress) }
        info.findViewById<View>(R.id.tvBooking).performClick()
        val schedule = next(KassaEventScheduleListActivity::class.java)
        val sessions = schedule.findViewById<RecyclerView>(R.id.rvScheduleList)
        // The event's sessions, under the cinema that shows them.
        Backend.idleUntil { sessions.withText("Октябрь") != null }
        fun View.sessionButton(): View? = if (id == R.id.tv_name && isEnabled && hasOnClickListeners()) this else
            (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).sessionButton() } }
        sessions.sessionButton()!!.performClick()
        val page = next(RoomBookingActivity::class.java)
        val url = shadowOf(page.findViewById<WebView>(R.id.wvDescription)).lastLoadedUrl
        assertTrue(url.startsWith("https://kassa.service.example/widget/"))
        assertTrue(records("kassa_reservations").any { it.get("event_id").asInt == 1 && it.get("user_id").asString == "cl-5e0d14" })
    }
}
