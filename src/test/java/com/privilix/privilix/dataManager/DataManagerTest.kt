package com.privilix.privilix.dataManager

import com.privilix.privilix.api.Backend
import com.privilix.privilix.entities.Credentials
import com.privilix.privilix.entities.MarketplaceSettings
import com.privilix.privilix.entities.Sticker
import com.privilix.privilix.entities.awad.Airport
import com.privilix.privilix.entities.awad.AviaTicketNew
import com.privilix.privilix.entities.hotel.HotelItemBooking
import com.privilix.privilix.entities.hotel.HotelRegion
import com.privilix.privilix.entities.kassa.KassaCity
import com.privilix.privilix.entities.kassa.KassaEventSession
import com.privilix.privilix.entities.kassa.KassaEvents
import com.privilix.privilix.entities.kongress.KongressItem
import com.privilix.privilix.entities.legal.LegalDiscussion
import com.privilix.privilix.entities.request.Request
import com.privilix.privilix.entities.restaurants.Restaurant
import com.privilix.privilix.entities.restaurants.RestaurantCity
import com.privilix.privilix.entities.restaurants.RestaurantReservation
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.utils.DatabaseUtils
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.util.Date

/**
 * DataManager against the stand-in, one family of jobs a test: each request goes to the real
 * endpoint, and the result is checked where the screens read it (the Bundle key or Realm).
 */
@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class DataManagerTest {

    companion object {
        private const val PHONE = "79007654321"
        private var credentials: Credentials? = null

        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val answers = Backend.Answers()
    private lateinit var dm: DataManager
    private val realm get() = Realm.getDefaultInstance()

    @Before
    fun signedIn() {
        credentials = credentials ?: Backend.signIn(app, PHONE)
        AppStorage(app).saveCredentials(credentials)
        realm.apply { beginTransaction(); deleteAll(); commitTransaction() }
        dm = DataManager(app, answers)
    }

    @Test
    fun newsRubricsAndPagesAreStored() {
        dm.getNewsRubric("1")
        answers.await(186)
        val rubrics = DatabaseUtils.getNewsV2RubricFromDB()
        assertEquals(listOf("Главное", "Путешествия"), rubrics.map { it.name })
        dm.getNews("1", rubrics[0].id, true, 1)
        answers.await(188)
        val news = DatabaseUtils.getNewsV2ByRubricFromDB(rubrics[0].id)
        assertTrue(news.isNotEmpty())
        assertTrue(news.all { it.releasedAt != null && it.actionType != null })
        assertEquals(news.map { it.releasedAt }.sortedDescending(), news.map { it.releasedAt })
    }

    @Test
    fun clubBenefitsEventsAndCongressesAreStored() {
        dm.getBenefitsRubric("1")
        answers.await(180)
        val rubric = DatabaseUtils.getBenefitsV2RubricFromDB()[0].id
        dm.getBenefits("1", rubric, false, 1)
        answers.await(181)
        val benefits = DatabaseUtils.getBenefitsV2ByRubricFromDB(rubric)
        assertTrue(benefits.isNotEmpty() && benefits.all { it.actionType != null })

        dm.getEventsRubric("1")
        answers.await(182)
        val eventsRubric = DatabaseUtils.getEventsV2RubricFromDB()[0].id
        dm.getEvents("1", eventsRubric, false, 1)
        answers.await(183)
        assertTrue(DatabaseUtils.getEventsV2ByRubricFromDB(eventsRubric).isNotEmpty())

        dm.getCongress(25, 0)
        answers.await(185)
        val congresses = realm.where(KongressItem::class.java).findAll()
        assertEquals(3, congresses.size)
        assertTrue(congresses.all { it.dateFrom != null })
        // Program ids are joined with the congress id: program 1 of congress 1 is 11.
        assertEquals(listOf(11, 21), congresses.first { it.id == 1 }.programs!!.map { it.id })
    }

    @Test
    fun requestsSettingsStickersAndServerTime() {
        dm.getRequests(1, emptyList())
        answers.await(156)
        val request = realm.where(Request::class.java).equalTo("request_id", 201L).findFirst()
        assertEquals("Запись к терапевту", request!!.text)
        assertNotNull(request.createdAt)

        dm.getNewMarketplaceSettings()
        val settings = answers.await(116).getSerializable("marketplace_settings") as ArrayList<MarketplaceSettings>
        assertTrue(settings.any { it.name == "Рестораны" && it.type == "mp_service" })

        dm.getStickers()
        answers.await(171)
        val sticker = realm.where(Sticker::class.java).equalTo("key", "hello").findFirst()
        assertTrue(sticker!!.url.url.startsWith("https://files.service.example/"))

        dm.getServerTime()
        val time = answers.await(117).getSerializable("server_time") as Date
        assertTrue(Math.abs(time.time - System.currentTimeMillis()) < 60_000)
    }

    @Test
    fun restaurantIsBookedAndAWrongCodeIsRefused() {
        dm.getRestaurantsCities("Моск")
        val city = (answers.await(129).getSerializable("restaurants_cities") as ArrayList<RestaurantCity>).single()
        dm.getAllRestaurants(null, city.id, 1)
        val list = answers.await(131)
        val restaurants = list.getSerializable("restaurants") as ArrayList<Restaurant>
        assertEquals(list.getInt("total_count"), restaurants.size)
        val pushkin = restaurants.first { it.id == "1" }
        assertEquals("12:00", pushkin.workingHours[0].opens)

        val day = LocalDate.now().plusDays(1).toString()
        dm.getRestaurantTime(pushkin.id, 2, day, "cl-2b8c40")
        val time = (answers.await(134).getSerializable("restaurant_time") as ArrayList<String>).first()
        dm.createRestaurantReservation("cl-2b8c40", "+79007654321", "Анна", 2, "$day $time", 1, "")
        val reservation = (answers.await(135).getSerializable("restaurant_create_reservation") as ArrayList<RestaurantReservation>).single()
        assertEquals("afisha", reservation.reservationType)

        // A wrong SMS code comes back as the service's message, which the booking screen shows.
        val code = Backend.admin("restaurant_code?reservation_id=${reservation.reservationID}").getAsJsonObject("result").get("code").asString
        dm.confirmRestaurantReservation("cl-2b8c40", if (code == "00000") "11111" else "00000", reservation.reservationID)
        val refused = answers.await(136)
        assertTrue(refused.getString("restaurant_confirm_reservation_error")!!.contains("код"))
        assertEquals(null, refused.getSerializable("restaurant_confirm_reservation"))
        dm.confirmRestaurantReservation("cl-2b8c40", code, reservation.reservationID)
        assertEquals(1, (answers.await(136).getSerializable("restaurant_confirm_reservation") as ArrayList<*>).size)
    }

    @Test
    fun kassaEventSessionsAndReservation() {
        dm.getKassaCities("Моск")
        val city = (answers.await(137).getSerializable("kassa_cities") as ArrayList<KassaCity>).single()
        val from = LocalDate.now().toString()
        val to = LocalDate.now().plusDays(6).toString()
        // The age filter goes back as the label the filters offered ("12+").
        dm.getKassaFilteredDefaultEvents(city.id.toInt(), "cinema", "rating", "12+", null, from, to, 1)
        val page = answers.await(155)
        val events = page.getSerializable("kassa_filtered_default_events") as ArrayList<KassaEvents>
        assertEquals(page.getInt("total_count"), events.size)
        assertEquals(events.map { it.rating.toDouble() }.sortedDescending(), events.map { it.rating.toDouble() })
        assertTrue(events.size > 1 && events.all { it.ageRestriction <= 12 && it.minPrice > 0 && it.places.isNotEmpty() })

        val event = events.first().id.toInt()
        dm.getKassaEventSessions(event, null, from, to, city.id.toInt(), 1)
        val sessions = answers.await(153).getSerializable("kassa_event_sessions") as ArrayList<KassaEventSession>
        assertNotNull(sessions.first().event.name)
        assertTrue(sessions.first().shows.first().widget.startsWith("https://kassa.service.example/widget/"))

        dm.createEventReservation(event, "cl-2b8c40", city.id.toInt())
        answers.await(149)
        val recorded = Backend.admin("records/kassa_reservations").getAsJsonArray("result")
        assertTrue(recorded.any { it.asJsonObject.get("event_id").asInt == event })
    }

    @Test
    fun hotelSearchIsPagedAndBooked() {
        dm.getHotels("Моск", "ru")
        val region = (answers.await(118).getSerializable("hotels") as ArrayList<*>).filterIsInstance<HotelRegion>().single()
        val checkin = LocalDate.now().plusDays(10)
        dm.getHotelsSessionId(region.id.toInt(), "cl-2b8c40", checkin.toString(), checkin.plusDays(2).toString(), 2, "", "RUB")
        val session = answers.await(119).getString("hotels_session_id")
        // The first status poll finds the search running; DataManager asks again until pages are ready.
        dm.getHotelsPagesStatus(session, 0, 0)
        val status = answers.await(120).getSerializable("hotels_pages_status") as ArrayList<Int?>
        assertEquals(listOf(1, -1, 2), status)
        dm.getHotelsPage(session, 2)
        val hotels = answers.await(121).getSerializable("hotels_page") as ArrayList<HotelItemBooking>
        assertEquals(1, hotels.size)
        val hotel = hotels.single()
        assertTrue(hotel.hotel.star_rating % 10 == 0 && hotel.hotel.rating.total > 0)
        dm.getHotelsPagesStatus(session, -1, 2)
        assertEquals(listOf(2, 1, 2), answers.await(120).getSerializable("hotels_pages_status"))

        dm.createHotelOrder(region.id.toString(), hotel.rates[0].book_hash, "cl-2b8c40", checkin.toString(),
                checkin.plusDays(2).toString(), 2, "", "RUB")
        assertTrue(answers.await(123).getString("hotel_create_order")!!.startsWith("https://pay.service.example/orders/"))
    }

    @Test
    fun airTicketsAreFoundAndOrdered() {
        dm.getAirports("Шереметьево")
        assertEquals("SVO", (answers.await(113).getSerializable("awad_airports") as ArrayList<Airport>).single().code)
        val day = LocalDate.now().plusDays(5)
        val d = day.dayOfMonth.toString()
        val m = day.monthValue.toString()
        dm.getTickets("cl-2b8c40", d, m, "SVO", "LED", 1, null, null, null, null, 1, 1, 0, 0, "E", "RUB")
        val ticket = (answers.await(114).getSerializable("awad_tickets") as ArrayList<AviaTicketNew>).single()
        assertTrue(ticket.backward.isEmpty() && ticket.forward.size >= 2)
        val variant = ticket.forward[0].variant_id
        dm.createAWADOrder("cl-2b8c40", ticket.request_id, ticket.f_id, variant, d, m, "SVO", "LED", 1, null, null, null, null,
                1, 1, 0, 0, "E", null, "RUB")
        assertTrue(answers.await(124).getString("awad_create_order")!!.startsWith("https://pay.service.example/orders/"))
    }

    @Test
    fun legalDiscussionsAndUnreadCount() {
        dm.getLegalRubrics()
        answers.await(163)
        assertEquals(3, DatabaseUtils.getLegalRubricFromDB().size)
        dm.getLegalDiscussions("concierge_client", "cl-7f3a91", ArrayList(), 1)
        answers.await(166)
        val discussions = realm.where(LegalDiscussion::class.java).findAll()
        assertTrue(discussions.size >= 2 && discussions.all { it.lastMessage != null })
        val open = discussions.first { it.id == 1 }
        assertEquals(1, open.unreadMessagesCount.byOperator)
        assertFalse(open.status.behavior == "close")
        assertEquals("close", discussions.first { it.id == 2 }.status.behavior)

        dm.getUnreadMessageCount("cl-7f3a91")
        assertTrue(answers.await(174).getSerializable("legal_unread_messages_count") as Int >= 1)
        dm.readLegalMessage("concierge_client", "cl-7f3a91", 1)
        answers.await(169)
        dm.getUnreadMessageCount("cl-7f3a91")
        assertEquals(0, answers.await(174).getSerializable("legal_unread_messages_count"))
    }
}
