/*
 * Signs in a fresh MainActivity for each test, reaches a marketplace section through the chat tab,
 * then walks screen by screen with next, checking both the views and what the server recorded
 * through Backend.admin. The helpers find views by their shown text or by a date tag, then climb
 * to a clickable ancestor, so taps land where a finger would. Activities are closed after every
 * test. Records and chat messages are read with last or any, so rows that earlier runs left under
 * the same phone do not change the outcome.
 */
package com.privilix.privilix.market

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.ui.activities.MainActivity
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

/**
 * The marketplace (restaurants, hotels, kassa) from the chat's marketplace
 * buttons after the signed-in start, screen by screen as the user goes (Backend.follow opens the
 * screen the app started, Backend.back returns a finished one's result), against the stand-in; what
 * the screens hand back to the chat reaches the stand-in's chat.
 */
@RunWith(RobolectricTestRunner::class)
class MarketTest {

    companion object {
        /**
         * The account every test signs in with; reservations, orders and chat messages are
         * filtered by it.
         */
        private const val PHONE = "79005550014"
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    /**
     * Reassigned before every test, so no test sees another's main screen.
     */
    private lateinit var main: MainActivity

    @Before
    fun signedIn() {
        main = Backend.signedInMain(PHONE).get()
    }

    @After
    fun close() = Backend.closeActivities()

    /** The chat tab's marketplace button with this title, tapped; returns the screen it opens. */
    private fun <T : Activity> fromChat(button: String, type: Class<T>): T {
        // Tab 1 is the chat tab. FragmentPagerAdapter tags its pages "android:switcher:<pager
        // id>:<position>", so the wait ends only once the chat page's fragment has a view that the
        // marketplace button can be found in.
        main.findViewById<TabLayout>(R.id.tlPager).getTabAt(1)!!.select()
        val pager = main.findViewById<View>(R.id.vpPager)
        Backend.idleUntil { main.supportFragmentManager.findFragmentByTag("android:switcher:${pager.id}:1")?.view != null }
        main.findViewById<View>(R.id.svMarketplace).tap(button)
        return next(type)
    }

    private fun <T : Activity> next(type: Class<T>): T = Backend.follow(type).get()

    /** The chat messages of this kind that reached the stand-in. */
    private fun sentToChat(type: String) = Backend.admin("chat/messages?phone=$PHONE").getAsJsonArray("result")
        .map { it.asJsonObject }.filter { it.getAsJsonArray("parts")?.get(0)?.asJsonObject?.get("type")?.asString == type }

    /**
     * Depth-first search that returns the first shown TextView whose text equals the argument
     * exactly, or null if none does; hidden or non-matching views fall through to their children.
     */
    private fun View.withText(text: String): View? = if (this is TextView && this.text.toString() == text && isShown) this else
        (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    /** Taps what shows the text as a finger does: the nearest view that takes the click. */
    private fun View.tap(text: String) {
        // The text may arrive from a later load, so the search waits for it before tapping.
        Backend.idleUntil { withText(text) != null }
        var view = withText(text)!!
        // The matched TextView is often only a label inside a clickable row, so the loop climbs
        // parents until one has a click listener.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    private fun Activity.tap(text: String) = window.decorView.tap(text)

    private fun Activity.shows(id: Int) = findViewById<View>(id).isShown

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Every row the server holds for this kind, read through Backend.admin's "result" array.
     */
    private fun records(kind: String) = Backend.admin("records/$kind").getAsJsonArray("result").map { it.asJsonObject }

    private fun pickDay(calendar: RecyclerView, day: LocalDate) {
        // Calendar day views are matched by equals on their tag, so the Date must be local
        // midnight in the system zone.
        val date = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant())
        // The list has one item per month, counted from the current month: today in month 12 and a
        // day in month 1 of the next year give 1 * 12 + 1 - 12 = 1.
        calendar.scrollToPosition((day.year - LocalDate.now().year) * 12 + day.monthValue - LocalDate.now().monthValue)
        fun View.tagged(): View? = if (tag == date) this else
            (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).tagged() } }
        // Scrolling binds the month's day views only on a later layout pass, so the search waits
        // for the tagged view.
        Backend.idleUntil { calendar.tagged() != null }
        calendar.tagged()!!.performClick()
    }

    @Test
    fun restaurantFoundByFilterAndBookedWithSmsCode() {
        val restaurants = fromChat("Рестораны", RestaurantsMainActivity::class.java)
        // Setting the text alone starts the search; nothing is tapped to submit it.
        restaurants.findViewById<TextView>(R.id.tietSearchRest).text = "Рест"
        restaurants.findViewById<View>(R.id.rvSearch).tap("Ресторан")
        val list = next(RestaurantsListActivity::class.java)
        // The count label is the first sign that the list has loaded, before any filter is
        // applied.
        Backend.idleUntil { list.text(R.id.tvRestaurantCount) == "Показать 3 ресторана" }
        list.findViewById<View>(R.id.ab_action_second).performClick()
        list.findViewById<View>(R.id.rvFilters).tap("Особенности")
        list.findViewById<View>(R.id.rvFilters).tap("Живая музыка")
        Backend.idleUntil { list.text(R.id.tvRestaurantCount) == "Показать 1 ресторан" }
        // The filter changes only the count label until the show button applies it to the list.
        list.findViewById<View>(R.id.flRestaurantShow).performClick()
        assertEquals(1, list.findViewById<RecyclerView>(R.id.rvRestaurants).adapter!!.itemCount)

        list.findViewById<View>(R.id.rvRestaurants).tap("Пушкин")
        val info = next(RestaurantsInfoActivity::class.java)
        Backend.idleUntil { info.text(R.id.tvName) == "Пушкин" }
        assertEquals("12:00 - 23:59", info.text(R.id.tvTime)) // today's hours, whatever the day
        info.findViewById<View>(R.id.tvLink).performClick()
        // generateSequence stops at the first null, so last() is the latest activity started, here
        // the link's browser intent.
        assertEquals("https://restaurant.example/pushkin", generateSequence { shadowOf(info).nextStartedActivity }.last().dataString)
        info.findViewById<View>(R.id.tvBooking).performClick()
        val booking = next(RestaurantsBookingActivity::class.java)
        Backend.idleUntil { booking.findViewById<RecyclerView>(R.id.rvTimes).adapter!!.itemCount > 0 }
        booking.findViewById<View>(R.id.tietTime).performClick()
        // The time list fills when the slots arrive, so its first row can be clicked only after it
        // is bound.
        booking.findViewById<RecyclerView>(R.id.rvTimes).let { Backend.idleUntil { it.childCount > 0 }; it.getChildAt(0).performClick() }
        // Read back so the reservation's date can be checked to end with the same time.
        val time = booking.text(R.id.tietTime)
        booking.findViewById<TextView>(R.id.tietName).text = "Мария"
        booking.findViewById<TextView>(R.id.tietPhone).text = "+7 900 555-00-14"
        booking.findViewById<View>(R.id.tvContinue).performClick()
        Backend.idleUntil { booking.shows(R.id.llCode) }
        // Continuing creates the reservation on the server together with the code it sends by SMS.
        val reservation = records("reservations").last { it.get("phone").asString == PHONE }
        assertTrue(reservation.get("date").asString.endsWith(" $time"))

        // The code the stand-in sent by SMS: a wrong one is refused with the service's message.
        val code = reservation.get("code").asString
        // Chooses a code that surely differs from the real one: "11111" when the real one is
        // "00000", otherwise "00000". Typing is enough to have it checked.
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
        val restaurants = fromChat("Рестораны", RestaurantsMainActivity::class.java)
        restaurants.findViewById<TextView>(R.id.tietSearchRest).text = "Пушк"
        restaurants.findViewById<View>(R.id.rvSearch).tap("Пушкин")
        val info = next(RestaurantsInfoActivity::class.java)
        Backend.idleUntil { info.text(R.id.tvName) == "Пушкин" }
        info.findViewById<View>(R.id.tvBooking).performClick()
        val booking = next(RestaurantsBookingActivity::class.java)
        // Nine guests, more than the restaurant seats: no time is free (each count is asked in turn).
        repeat(7) {
            booking.findViewById<View>(R.id.ivPlusAdult).performClick()
            // Wall-clock waits of 300 ms let each count reach the server before the next tap.
            // Seven taps give nine guests, so the count starts at two.
            val answered = System.currentTimeMillis() + 300
            Backend.idleUntil { System.currentTimeMillis() > answered }
        }
        // With no free time the list is empty and tapping the time field shows tvError instead of
        // a picker.
        assertEquals(0, booking.findViewById<RecyclerView>(R.id.rvTimes).adapter!!.itemCount)
        booking.findViewById<View>(R.id.tietTime).performClick()
        assertTrue(booking.shows(R.id.tvError))
        // llSend hands the request to the concierge as a chat message rather than booking.
        booking.findViewById<View>(R.id.llSend).performClick()
        // Closes booking, info and the restaurants main screen, so each hands its result back
        // toward the chat.
        repeat(3) { Backend.back() }
        Backend.idleUntil { sentToChat("restaurants").isNotEmpty() }
        // The first part's content carries the restaurant and guest count that the booking screen
        // passed on.
        val sent = sentToChat("restaurants").last().getAsJsonArray("parts")[0].asJsonObject.getAsJsonObject("content")
        assertEquals("1", sent.get("restaurant_id").asString)
        assertEquals("Пушкин", sent.get("restaurant_name").asString)
        assertEquals("9", sent.get("guest").asString)
    }

    @Test
    fun hotelSearchedSortedByPriceAndPaid() {
        // Waits until AppStorage holds a hotel currency before the hotels section is opened.
        Backend.idleUntil { AppStorage.getHotelCurrency(main) != null }
        val hotels = fromChat("Отели", HotelsMainActivity::class.java)
        hotels.findViewById<View>(R.id.tietFrom).performClick()
        val from = next(HotelsDepartFromActivity::class.java)
        // A place the service doesn't know is answered with nothing found.
        from.findViewById<TextView>(R.id.etSearch).text = "Казань"
        Backend.idleUntil { from.shows(R.id.llNoSearch) }
        assertEquals("По запросу «Казань»\nничего не найдено", from.text(R.id.tvNoSearch))
        from.findViewById<TextView>(R.id.etSearch).text = "Моск"
        // Choosing the region opens the calendar straight away.
        from.findViewById<View>(R.id.rvRegions).tap("Москва")
        val dates = next(HotelsCalendarActivity::class.java)
        // Check-in ten days ahead and check-out two days later; the chat request at the end must
        // carry this check-in.
        val checkin = LocalDate.now().plusDays(10)
        pickDay(dates.findViewById(R.id.calendar), checkin)
        pickDay(dates.findViewById(R.id.calendar), checkin.plusDays(2))
        dates.findViewById<View>(R.id.tvDatesDone).performClick()
        // Closes the calendar and the region screen, returning their results to the hotels main
        // screen.
        repeat(2) { Backend.back() }
        hotels.findViewById<View>(R.id.tietGuests).performClick()
        val guests = next(HotelsGuestActivity::class.java)
        // One tap from the starting count gives the two adults that the chat request carries at
        // the end.
        guests.findViewById<View>(R.id.ivPlusAdult).performClick()
        guests.findViewById<View>(R.id.tvGuestDone).performClick()
        Backend.back()

        hotels.findViewById<View>(R.id.tvSearchHotels).performClick()
        val list = next(HotelsForCityActivity::class.java)
        val found = list.findViewById<RecyclerView>(R.id.rvHotels)
        // Six hotels are found for the region before any filter is applied.
        Backend.idleUntil { found.adapter!!.itemCount == 6 }
        // A filter no hotel matches shows none.
        list.findViewById<View>(R.id.ab_action_second).performClick()
        list.findViewById<View>(R.id.checkBoxParking).performClick()
        list.findViewById<View>(R.id.flSetFilter).performClick()
        Backend.idleUntil { list.shows(R.id.flNoSearch) }
        assertEquals(0, found.adapter!!.itemCount)
        list.findViewById<View>(R.id.ab_action_second).performClick()
        // A second click clears parking, so only the price sort remains in effect.
        list.findViewById<View>(R.id.checkBoxParking).performClick()
        list.findViewById<View>(R.id.radioButtonPriceLow).performClick()
        list.findViewById<View>(R.id.flSetFilter).performClick()
        val sorted = (found.adapter as HotelListAdapter).data!!
        // Each hotel's lowest rate; sorted by price, the list must ascend by it.
        val prices = sorted.map { hotel -> hotel.rates.minOf { it.rate_price.toDouble() } }
        assertEquals(prices.sorted(), prices)
        val cheapest = sorted[0].hotel.name
        // Tapping the cheapest hotel's name opens its booking screen.
        found.tap(cheapest)

        val hotel = next(HotelsBookingActivity::class.java)
        assertEquals(cheapest, hotel.text(R.id.tvName))
        hotel.findViewById<View>(R.id.flRooms).performClick()
        val rooms = next(HotelRoomsActivity::class.java).findViewById<RecyclerView>(R.id.rvRooms)
        Backend.idleUntil { rooms.childCount > 0 }
        // Clicking the first room shows its actions, among them online payment and asking the
        // concierge.
        rooms.getChildAt(0).performClick()
        rooms.tap("Оплатить онлайн")
        val payment = next(RoomBookingActivity::class.java)
        // Choosing online payment creates an unpaid order on the server for the cheapest rate,
        // within 0.01, whose payment_url the page loads.
        val order = records("orders").last { it.get("phone").asString == PHONE }
        assertEquals("unpaid", order.get("status").asString)
        assertEquals(prices[0], order.get("amount").asDouble, 0.01)
        assertEquals(order.get("payment_url").asString, shadowOf(payment.findViewById<WebView>(R.id.wvDescription)).lastLoadedUrl)

        // Back from the payment page, the same room is asked about in the chat instead.
        payment.onBackPressed()
        // Backend.back returns the payment screen's result to the rooms screen, which stays open
        // for the next tap.
        Backend.back()
        rooms.tap("Спросить консьержа")
        // Closes rooms, hotel, list and the hotels main screen in turn, so the concierge request
        // reaches the chat.
        repeat(4) { Backend.back() }
        Backend.idleUntil { sentToChat("hotels").isNotEmpty() }
        val asked = sentToChat("hotels").last().getAsJsonArray("parts")[0].asJsonObject.getAsJsonObject("content")
        assertEquals(cheapest, asked.get("hotel_name").asString)
        // LocalDate.toString gives ISO yyyy-MM-dd, the form the message is expected to carry.
        assertEquals(checkin.toString(), asked.get("checkin").asString)
        assertEquals(2, asked.get("adults").asInt)
    }

    @Test
    fun kassaEventSessionOpensItsReservationPage() {
        val kassa = fromChat("Афиша", KassaMainActivity::class.java)
        // "Сегодня" opens the period choice, and llWeek widens it to the week so the searched
        // event is included.
        kassa.tap("Сегодня")
        kassa.findViewById<View>(R.id.llWeek).performClick()
        // The search finds an event of the week by the start of its name, and it opens.
        kassa.findViewById<View>(R.id.ab_action_second).performClick()
        kassa.findViewById<TextView>(R.id.tietSearchAfisha).text = "Щелк"
        kassa.findViewById<View>(R.id.rvSearch).tap("Щелкунчик")
        val found = next(KassaEventInfoActivity::class.java)
        // The search result opens the event with id 3, unlike the session booked below, which
        // belongs to event 1.
        assertEquals(3, found.intent.getIntExtra("event_id", 0))
        // The info screen finishes itself, and Backend.back then delivers its result to the kassa
        // main screen.
        found.onBackPressed()
        Backend.back()
        kassa.tap("Кино недели")
        val list = next(KassaListActivity::class.java)
        list.tap("Звёздный путь")
        val info = next(KassaEventInfoActivity::class.java)
        // The event details load behind flProgress, and booking is tapped only after it hides.
        Backend.idleUntil { !info.shows(R.id.flProgress) }
        info.findViewById<View>(R.id.tvBooking).performClick()
        val sessions = next(KassaEventScheduleListActivity::class.java).findViewById<RecyclerView>(R.id.rvScheduleList)
        // The event's sessions, under the cinema that shows them: the one with the next show
        // comes first, so which one it is depends on the time of day.
        Backend.idleUntil { sessions.withText("Октябрь") != null || sessions.withText("Пионер") != null }
        // The first enabled, clickable tv_name view is a session that can be booked, whichever
        // cinema lists it first.
        fun View.sessionButton(): View? = if (id == R.id.tv_name && isEnabled && hasOnClickListeners()) this else
            (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).sessionButton() } }
        sessions.sessionButton()!!.performClick()
        val page = next(RoomBookingActivity::class.java)
        val url = shadowOf(page.findViewById<WebView>(R.id.wvDescription)).lastLoadedUrl
        // The booking page is a web widget; its URL prefix is fixed while the path varies by
        // session.
        assertTrue(url.startsWith("https://kassa.service.example/widget/"))
        // Opening a session records a reservation on the server for event 1 under the expected
        // user id.
        assertTrue(records("kassa_reservations").any { it.get("event_id").asInt == 1 && it.get("user_id").asString == "cl-5e0d14" })
    }
}
