/*
 * Drives the air tickets flow screen by screen. Travel.next builds each newly started screen on
 * top of a shared stack, and Travel.back pops a finished screen and delivers its result to the one
 * below. Every next and back must therefore match, in order, the screens the app opens and closes.
 * The helpers fill the form that way. The tests then check the found routes, the order stored on
 * the backend and its payment page, and the message sent to the chat, as well as the empty results
 * for an unknown airport and a refused search.
 */
package com.privilix.privilix.travel

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.customView.calendarView.CalendarPickerView
import com.privilix.privilix.travel.Travel.back
import com.privilix.privilix.travel.Travel.next
import com.privilix.privilix.travel.Travel.row
import com.privilix.privilix.ui.activities.awad.AWADArriveToActivity
import com.privilix.privilix.ui.activities.awad.AWADCalendarActivity
import com.privilix.privilix.ui.activities.awad.AWADDepartFromActivity
import com.privilix.privilix.ui.activities.awad.AWADMainActivity
import com.privilix.privilix.ui.activities.awad.AWADPassengersActivity
import com.privilix.privilix.ui.activities.awad.AWADRoutesActivity
import com.privilix.privilix.ui.activities.awad.AWADSelectedRouteActivity
import com.privilix.privilix.ui.activities.hotels.RoomBookingActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** Air tickets from the chat's marketplace menu: airports, date and passengers, the routes, an order and its payment page, the route sent to the chat. */
@RunWith(RobolectricTestRunner::class)
class AirTicketsTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    /**
     * Set in open() before each test; every helper reads the form through it.
     */
    private lateinit var main: AWADMainActivity

    @Before
    fun open() {
        // The marketplace button is matched by the start of its label.
        Travel.openFromChat("Авиабилеты")
        main = next()
    }

    @After
    fun close() = Travel.close()

    /** Types a query into the search bar; picks the row of the airport code when one is given. */
    private fun searchAirport(screen: Activity, query: String, code: String?) {
        // Typing the query starts the screen's search; results come back asynchronously.
        screen.findViewById<EditText>(R.id.etSearch).setText(query)
        val list = screen.findViewById<RecyclerView>(R.id.rvDeparts)
        // With no code the search must find nothing, so it waits for the list to be hidden and
        // returns at once.
        if (code == null) return Backend.idleUntil { list.visibility == View.GONE }
        // Waits until one bound row shows the code, since rows appear only after the response.
        Backend.idleUntil { (0 until list.adapter!!.itemCount).any { row(list, it).findViewById<TextView>(R.id.tv_code).text == code } }
        (0 until list.adapter!!.itemCount).map { row(list, it) }.first { it.findViewById<TextView>(R.id.tv_code).text == code }.performClick()
    }

    /** Picks both airports and a departure day three days ahead, as the form's pickers hand them on. */
    private fun chooseRoute(fromCode: String, toCode: String) {
        // Picking the departure airport leads straight on to arrival and then to the calendar, so
        // three next() calls follow with no back() in between.
        main.findViewById<View>(R.id.llDepartFrom).performClick()
        val from = next<AWADDepartFromActivity>()
        searchAirport(from, fromCode, fromCode)
        val to = next<AWADArriveToActivity>()
        searchAirport(to, toCode, toCode)
        val calendar = next<AWADCalendarActivity>()
        // The day cell is found by a tag equal to this Date, so the time fields are zeroed to
        // midnight to make the tags equal.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 3); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val picker = calendar.findViewById<CalendarPickerView>(R.id.calendar)
        // Position 0 shows the current month and 1 the next. For example, from the 30th of a
        // month, three days ahead is the 2nd of the next month, so 1 is chosen.
        picker.scrollToPosition(if (day.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)) 0 else 1)
        // The cell is laid out only after the scroll takes effect.
        Backend.idleUntil { picker.findViewWithTag<View>(day.time) != null }
        picker.findViewWithTag<View>(day.time).performClick()
        calendar.findViewById<View>(R.id.tvDatesDone).performClick()
        // The calendar, arrival and departure screens have each finished; they are popped newest
        // first, so each hands its result to the one below, down to main.
        repeat(3) { back() }
    }

    /** Sets the passengers with the picker's plus buttons. */
    private fun choosePassengers(moreAdults: Int, infants: Int) {
        main.findViewById<View>(R.id.llPassengers).performClick()
        val passengers = next<AWADPassengersActivity>()
        // Adds to the picker's starting adult count; one press gives the two adults asserted on
        // the chat message later.
        repeat(moreAdults) { passengers.findViewById<View>(R.id.ivPlusAdult).performClick() }
        repeat(infants) { passengers.findViewById<View>(R.id.ivPlusInfant).performClick() }
        passengers.findViewById<View>(R.id.tvPassengerDone).performClick()
        // Done finishes the picker; back pops it and gives main the chosen counts.
        back()
    }

    @Test
    fun routeIsFoundOrderedAndSentBack() {
        // Fills both airports and the date before the assertions on the names main shows.
        chooseRoute("SVO", "LED")
        assertEquals("Шереметьево", main.findViewById<TextView>(R.id.tietDepartFrom).text.toString())
        assertEquals("Пулково", main.findViewById<TextView>(R.id.tietDepartTo).text.toString())
        choosePassengers(1, 0)
        // The search opens the routes screen taken by next below.
        main.findViewById<View>(R.id.tvSearchTicket).performClick()

        // SU 10 and SU 26 fly Sheremetyevo to Pulkovo; the second one's segment shows as the stand-in gives it.
        val routes = next<AWADRoutesActivity>()
        val tickets = routes.findViewById<RecyclerView>(R.id.rvTickets)
        // Exactly two routes are expected for this pair of airports.
        assertEquals(2, tickets.adapter!!.itemCount)
        // Row 1 is the second route, whose segment is checked below.
        row(tickets, 1).performClick()
        val route = next<AWADSelectedRouteActivity>()
        val segment = route.findViewById<View>(R.id.llRouteFrom)
        assertEquals("SU 26", segment.findViewById<TextView>(R.id.tv_route_name_from).text.toString())
        assertEquals("Airbus A321", segment.findViewById<TextView>(R.id.tv_plane_from).text.toString())
        assertEquals("1 ч 25 мин", segment.findViewById<TextView>(R.id.tv_route_time).text.toString())
        // The baggage count text includes its leading space and multiplier sign as shown.
        assertEquals(" x 1", segment.findViewById<TextView>(R.id.tv_baggage_count).text.toString())

        // The order's payment page opens; back from it returns to the route.
        route.findViewById<View>(R.id.tvCreateOrder).performClick()
        val payment = next<RoomBookingActivity>()
        // The newest stored order is taken as the one the tap just created.
        val order = Backend.admin("records/orders").getAsJsonArray("result").last().asJsonObject
        assertEquals("avia", order.get("kind").asString)
        // Compared as a double with a 0.01 tolerance.
        assertEquals(14400.0, order.get("amount").asDouble, 0.01)
        // The payment page must load exactly the order's payment_url.
        assertEquals(order.get("payment_url").asString, shadowOf(payment.findViewById<WebView>(R.id.wvDescription)).lastLoadedUrl)
        // onBackPressed finishes the payment screen; back then pops it onto the route.
        payment.onBackPressed()
        back()

        // "Send to the concierge" unwinds the screens, and the chat sends the route with the passengers.
        route.findViewById<View>(R.id.llSendTicket).performClick()
        // After sending, the route, routes and main screens have all finished; three back() calls
        // return to the chat.
        repeat(3) { back() }
        // sentToChat polls the backend until a chat message of this type exists.
        val sent = Travel.sentToChat("fly_tickets_v3")
        // Two adults: the starting one plus the single press in choosePassengers.
        assertEquals(2, sent.get("adults_count").asInt)
        val ticket = sent.getAsJsonArray("aviaTickets").single().asJsonObject
        assertEquals("SU 26", ticket.getAsJsonArray("forward")[0].asJsonObject.getAsJsonArray("route")[0].asJsonObject.get("flight_code").asString)
    }

    @Test
    fun unknownAirportAndRefusedSearchShowNothingFound() {
        main.findViewById<View>(R.id.llDepartFrom).performClick()
        val from = next<AWADDepartFromActivity>()
        // A null code makes searchAirport expect an empty result.
        searchAirport(from, "Атлантида", null)
        assertEquals("По запросу «Атлантида»\nничего не найдено", from.findViewById<TextView>(R.id.tvNoSearch).text.toString())
        // The departure screen is finished by hand and popped, leaving main on top.
        from.onBackPressed()
        back()

        // More infants than adults: the stand-in refuses the search, and the routes screen opens empty.
        chooseRoute("SVO", "LED")
        // Zero extra adults and two infants leave more infants than adults.
        choosePassengers(0, 2)
        main.findViewById<View>(R.id.tvSearchTicket).performClick()
        val routes = next<AWADRoutesActivity>()
        // Both the empty message and the change-request link must show.
        assertEquals(View.VISIBLE, routes.findViewById<View>(R.id.llNoSearch).visibility)
        assertEquals(View.VISIBLE, routes.findViewById<View>(R.id.tvChangeRequest).visibility)

        // Opened before the start's settings have stored a currency: the form shows the default one.
        AppStorage.saveAWADCurrency(main, null)
        // Built outside Travel.screens, so this controller has to be closed by hand below.
        val fresh = Robolectric.buildActivity(AWADMainActivity::class.java, main.intent).setup()
        assertEquals(main.getString(R.string.awad_default_currency), fresh.get().findViewById<TextView>(R.id.tietCurrency).text.toString())
        // Ends the extra form so it does not outlive the test.
        fresh.pause().stop().destroy()
    }
}
