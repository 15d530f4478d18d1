package com.privilix.privilix.dataManager

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.privilix.privilix.R
import com.privilix.privilix.api.ApiClient
import com.privilix.privilix.api.ApiFileClient
import com.privilix.privilix.api.ApiRingClient
import com.privilix.privilix.api.BenefitsClient
import com.privilix.privilix.api.CongressClient
import com.privilix.privilix.api.KassaClientV2
import com.privilix.privilix.api.KassaClientV3
import com.privilix.privilix.api.LegalClient
import com.privilix.privilix.api.NewsClient
import com.privilix.privilix.api.PrivilixApiService
import com.privilix.privilix.api.RestaurantsClient
import com.privilix.privilix.contracts.IContract.IAviaTicket
import com.privilix.privilix.entities.CurrencyAWAD
import com.privilix.privilix.entities.CurrencyHotel
import com.privilix.privilix.entities.MarketplaceSettings
import com.privilix.privilix.entities.awad.Airport
import com.privilix.privilix.entities.awad.AviaTicketNew
import com.privilix.privilix.entities.hotel.Hotel
import com.privilix.privilix.entities.hotel.HotelItemBooking
import com.privilix.privilix.entities.hotel.HotelRegion
import com.privilix.privilix.entities.kassa.*
import com.privilix.privilix.entities.restaurants.*
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.utils.DatabaseUtils
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date

/**
 * The screens' access to the backends. Each method sends one request and answers the listener on
 * the main thread with its result code: onDataManagerSuccess(code, bundle) with the data under the
 * documented Bundle keys (lists stored in Realm through DatabaseUtils are not in the bundle), or
 * onDataManagerError(code, null) when the request fails. Building a DataManager also sets the base
 * URLs and the language that the API clients read from settings.
 */
class DataManager(context: Context?, private val listener: OnDataManagerListener) {

    private val context: Context = context!!.applicationContext
    private val storage = AppStorage(this.context)
    private val gson = Gson()

    init {
        with(this.context) {
            RestaurantsClient.baseUrl = getString(R.string.restaurants_base_url)
            KassaClientV2.baseUrl = getString(R.string.kassa_base_url_v2)
            KassaClientV3.baseUrl = getString(R.string.kassa_base_url_v3)
            LegalClient.baseUrl = getString(R.string.legal_base_url)
            ApiRingClient.baseUrl = getString(R.string.ring_base_url)
            ApiFileClient.baseUrl = getString(R.string.file_base_url)
            val lang = AppStorage.getLanguage(this)
            RestaurantsClient.lang = lang
            KassaClientV2.lang = lang
            KassaClientV3.lang = lang
            LegalClient.lang = lang
            NewsClient.lang = lang
            BenefitsClient.lang = lang
            CongressClient.lang = lang
        }
    }

    private val api: PrivilixApiService get() = ApiClient().getPrivilixApiService(context)

    /** The Authorization value of the signed-in user, "" when signed out. */
    private val auth: String get() = storage.credentials?.accessToken?.let { "Bearer $it" } ?: ""

    /**
     * Sends the call; a 2xx reply goes through fill, which puts the data into the bundle. An
     * error reply goes to onError when given (a bundle from it makes the answer a success),
     * otherwise to onDataManagerError.
     */
    private fun <T> send(code: Int, call: Call<T>, onError: ((Response<T>) -> Bundle?)? = null, fill: (T?, Bundle) -> Unit) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val bundle: Bundle? = try {
                    if (response.isSuccessful) Bundle().also { fill(response.body(), it) } else onError?.invoke(response)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                if (bundle != null) listener.onDataManagerSuccess(code, bundle) else listener.onDataManagerError(code, null)
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                t.printStackTrace()
                listener.onDataManagerError(code, null)
            }
        })
    }

    private fun JsonObject?.result(): JsonElement? = this?.get("result")
    private fun JsonObject?.resultArray(): JsonArray = this.result()?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
    private fun JsonObject?.resultObject(): JsonObject = this.result()?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    private fun <E> JsonArray?.listOf(type: Class<E>): ArrayList<E> = this?.mapTo(ArrayList()) { gson.fromJson(it, type) } ?: ArrayList()
    private fun JsonArray?.strings(): ArrayList<String> = this?.mapTo(ArrayList()) { it.asString } ?: ArrayList()
    private fun JsonObject?.array(key: String): JsonArray? = this?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
    private fun JsonObject?.string(key: String): String? = this?.get(key)?.takeIf { it.isJsonPrimitive }?.asString
    private fun Bundle.putList(key: String, body: JsonObject?, type: Class<*>) {
        putSerializable(key, ArrayList<Any>(body.resultArray().listOf(type)))
        putInt("total_count", body?.get("total_count")?.asInt ?: 0)
    }

    // ------------------------------------------------------------------ news, events, benefits, congresses

    /** 186: the news rubrics of the tariff, stored in Realm. */
    fun getNewsRubric(tariffId: String?) =
        send(186, NewsClient.newsAuthService.getRubrics(auth, tariffId ?: "")) { body, _ ->
            DatabaseUtils.saveNewsV2RubricInDB(body.resultArray())
        }

    /** 187, or 188 for the last rubric: a page of a rubric's news, stored in Realm. */
    fun getNews(tariffId: String?, rubricId: String?, isLast: Boolean, page: Int) =
        send(if (isLast) 188 else 187, NewsClient.newsAuthService.getNews(auth, rubricId ?: "", tariffId ?: "", page)) { body, _ ->
            DatabaseUtils.saveNewsV2InDB(body.resultArray(), rubricId)
        }

    /** 182: the club events rubrics, stored in Realm. */
    fun getEventsRubric(tariffId: String?) =
        send(182, NewsClient.newsAuthService.getRsvpRubrics(auth, tariffId ?: "")) { body, _ ->
            DatabaseUtils.saveEventsV2RubricInDB(body.resultArray())
        }

    /** 183: a page of a rubric's club events, stored in Realm. */
    fun getEvents(tariffId: String?, rubricId: String?, isLast: Boolean, page: Int) =
        send(183, NewsClient.newsAuthService.getRsvp(auth, rubricId ?: "", tariffId ?: "", page)) { body, _ ->
            DatabaseUtils.saveEventsV2InDB(body.resultArray(), rubricId)
        }

    /** 180: the club benefits rubrics, stored in Realm. */
    fun getBenefitsRubric(tariffId: String?) =
        send(180, BenefitsClient.benefitsAuthService.getRubrics(auth, tariffId)) { body, _ ->
            DatabaseUtils.saveBenefitsV2RubricInDB(body.resultArray())
        }

    /** 181: a page of a rubric's benefits, stored in Realm. */
    fun getBenefits(tariffId: String?, rubricId: String?, isLast: Boolean, page: Int) =
        send(181, BenefitsClient.benefitsAuthService.getBenefits(auth, rubricId, tariffId, page)) { body, _ ->
            DatabaseUtils.saveBenefitsV2InDB(body.resultArray(), rubricId)
        }

    /** 185: a page of congresses, stored in Realm. */
    fun getCongress(limit: Int, page: Int) =
        send(185, CongressClient.congressAuthService.getCongresses(auth, limit, page)) { body, _ ->
            DatabaseUtils.saveCongressInDB(body.resultArray())
        }

    // ------------------------------------------------------------------ main API

    /** 156: a page of the user's requests with their events, stored in Realm. */
    fun getRequests(page: Int, types: List<String>) =
        send(156, api.getRequestsV4(page, types)) { body, _ ->
            DatabaseUtils.saveRequestInDB(body)
            DatabaseUtils.saveRequestEventsInDB(body)
        }

    /** 116: "marketplace_settings" → ArrayList<MarketplaceSettings>. */
    fun getNewMarketplaceSettings() =
        send(116, api.newMarketplaceSettings) { body, bundle ->
            bundle.putSerializable("marketplace_settings", body.resultArray().listOf(MarketplaceSettings::class.java))
        }

    /** 117: "server_time" → Date. */
    fun getServerTime() =
        send(117, api.serverTime) { body, bundle ->
            bundle.putSerializable("server_time", Date(body!!.get("timestamp").asLong))
        }

    /** 171: all stickers, stored in Realm. */
    fun getStickers() = send(171, api.stickers) { body, _ -> DatabaseUtils.saveStickersListInDB(body) }

    /** 172: one sticker, stored in Realm. */
    fun getStickersByID(id: String?) = send(172, api.getStickersById(id ?: "")) { body, _ -> DatabaseUtils.updateStickerByID(body) }

    // ------------------------------------------------------------------ hotels

    /** 118: "hotels" → regions (HotelRegion) and hotels (Hotel) matching the query. */
    fun getHotels(query: String?, lang: String?) =
        send(118, api.getHotels(query, lang)) { body, bundle ->
            val result = body.resultObject()
            val list = ArrayList<Any>(result.array("regions").listOf(HotelRegion::class.java))
            list.addAll(result.array("hotels").listOf(Hotel::class.java))
            bundle.putSerializable("hotels", list)
        }

    private fun hotelSearch(regionId: String?, token: String?, checkin: String?, checkout: String?, adults: Int,
                            children: String?, currency: String?): MutableMap<String, Any> {
        val body = HashMap<String, Any>()
        // A region id is a number; a hotel picked by name has a text id.
        if (regionId != null && regionId.all { it.isDigit() }) body["region_id"] = regionId else if (regionId != null) body["hotel_id"] = regionId
        token?.let { body["user_id"] = it }
        checkin?.let { body["checkin"] = it }
        checkout?.let { body["checkout"] = it }
        body["adults"] = adults
        body["children"] = children?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList<String>()
        currency?.let { body["currency"] = it }
        return body
    }

    /** 119: "hotels_session_id" → the id of a new search session. */
    fun getHotelsSessionId(regionId: Int, token: String?, checkin: String?, checkout: String?, adults: Int,
                           children: String?, currency: String?) =
        send(119, api.createHotelSearch(hotelSearch(regionId.toString(), token, checkin, checkout, adults, children, currency))) { body, bundle ->
            bundle.putSerializable("hotels_session_id", body.resultObject().string("session_id"))
        }

    /** 119 for one hotel picked by name: its text id searches that hotel alone (HotelsBookingActivity). */
    fun getHotelsSessionId(hotelId: String?, token: String?, checkin: String?, checkout: String?, adults: Int,
                           children: String?, currency: String?) =
        send(119, api.createHotelSearch(hotelSearch(hotelId, token, checkin, checkout, adults, children, currency))) { body, bundle ->
            bundle.putSerializable("hotels_session_id", body.resultObject().string("session_id"))
        }

    /**
     * 120: "hotels_pages_status" → [page to load, state, pages found] after `page` was loaded.
     * State -1 means more pages are to come, 0 that the page to load is the last one and 1 that
     * nothing is left to load. While the search runs and no new page is ready, the status is asked
     * again a second later.
     */
    fun getHotelsPagesStatus(sessionId: String?, status: Int, page: Int) {
        api.getHotelSearchStatus(sessionId ?: "").enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val result = response.body().resultObject()
                if (!response.isSuccessful || result.get("pages") == null) {
                    listener.onDataManagerError(120, null)
                    return
                }
                val pages = result.get("pages").asInt
                val running = result.get("status")?.asInt != 1
                if (running && pages <= page) {
                    Handler(Looper.getMainLooper()).postDelayed({ getHotelsPagesStatus(sessionId, status, page) }, 1000)
                    return
                }
                val state = if (page >= pages) 1 else if (page + 1 < pages || running) -1 else 0
                listener.onDataManagerSuccess(120, Bundle().apply {
                    putSerializable("hotels_pages_status", arrayListOf<Int?>(if (state == 1) page else page + 1, state, pages))
                })
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                t.printStackTrace()
                listener.onDataManagerError(120, null)
            }
        })
    }

    /** 121: "hotels_page" → ArrayList<HotelItemBooking> of one page of the search. */
    fun getHotelsPage(sessionId: String?, page: Int) =
        send(121, api.getHotelSearchPage(sessionId ?: "", page)) { body, bundle ->
            bundle.putSerializable("hotels_page", body.resultArray().listOf(HotelItemBooking::class.java))
        }

    /** 123: "hotel_create_order" → the payment page URL of the new order. */
    fun createHotelOrder(regionId: String?, bookHash: String?, token: String?, checkin: String?, checkout: String?,
                         adults: Int, children: String?, currency: String?) {
        val body = hotelSearch(regionId, token, checkin, checkout, adults, children, currency)
        bookHash?.let { body["book_hash"] = it }
        send(123, api.createHotelOrder(body)) { reply, bundle ->
            bundle.putSerializable("hotel_create_order", reply.resultObject().string("payment_url"))
        }
    }

    /** 126: "hotel_currencies" → ArrayList<CurrencyHotel>. */
    fun getHotelCurrency() =
        send(126, api.hotelCurrencies) { body, bundle ->
            bundle.putSerializable("hotel_currencies", body.resultArray().listOf(CurrencyHotel::class.java))
        }

    // ------------------------------------------------------------------ air tickets

    /** 125: "awad_currencies" → ArrayList<CurrencyAWAD>. */
    fun getAWADCurrency() =
        send(125, api.awadCurrencies) { body, bundle ->
            bundle.putSerializable("awad_currencies", body.resultArray().listOf(CurrencyAWAD::class.java))
        }

    /** 113: "awad_airports" → ArrayList<Airport> matching the query. */
    fun getAirports(query: String?) =
        send(113, api.getAirports(query)) { body, bundle ->
            bundle.putSerializable("awad_airports", body.resultArray().listOf(Airport::class.java))
        }

    private fun aviaSearch(token: String?, dayTo: String?, monthTo: String?, from: String?, to: String?, oneWay: Int,
                           rDayTo: String?, rMonthTo: String?, rFrom: String?, rTo: String?, direct: Int, ad: Int,
                           cn: Int, inf: Int, sc: String?, currency: String?): MutableMap<String, String> {
        val params = linkedMapOf(IAviaTicket.USERID to token, IAviaTicket.DAYTO to dayTo, IAviaTicket.MONTHTO to monthTo,
                IAviaTicket.FROM to from, IAviaTicket.TO to to, IAviaTicket.ONEWAY to oneWay.toString(),
                IAviaTicket.RDAYTO to rDayTo, IAviaTicket.RMONTHTO to rMonthTo, IAviaTicket.RFROM to rFrom,
                IAviaTicket.RTO to rTo, IAviaTicket.DIRECT to direct.toString(), IAviaTicket.AD to ad.toString(),
                IAviaTicket.CN to cn.toString(), IAviaTicket.IN to inf.toString(), IAviaTicket.SC to sc, "currency" to currency)
        val out = LinkedHashMap<String, String>()
        params.forEach { (k, v) -> if (!v.isNullOrEmpty()) out[k] = v }
        return out
    }

    /** 114: "awad_tickets" → ArrayList<AviaTicketNew> found for the route and dates. */
    fun getTickets(token: String?, dayTo: String?, monthTo: String?, from: String?, to: String?, oneWay: Int,
                   rDayTo: String?, rMonthTo: String?, rFrom: String?, rTo: String?, direct: Int, ad: Int, cn: Int,
                   inf: Int, sc: String?, currency: String?) =
        send(114, api.getTickets(aviaSearch(token, dayTo, monthTo, from, to, oneWay, rDayTo, rMonthTo, rFrom, rTo, direct, ad, cn, inf, sc, currency))) { body, bundle ->
            bundle.putSerializable("awad_tickets", body.resultArray().listOf(AviaTicketNew::class.java))
        }

    /** 124: "awad_create_order" → the payment page URL of the order for the chosen variants ("a,b"). */
    fun createAWADOrder(token: String?, requestId: String?, fId: String?, variantId: String?, dayTo: String?, monthTo: String?,
                        from: String?, to: String?, oneWay: Int, rDayTo: String?, rMonthTo: String?, rFrom: String?, rTo: String?,
                        direct: Int, ad: Int, cn: Int, inf: Int, sc: String?, price: String?, currency: String?) {
        val body = HashMap<String, Any>(aviaSearch(token, dayTo, monthTo, from, to, oneWay, rDayTo, rMonthTo, rFrom, rTo, direct, ad, cn, inf, sc, currency))
        requestId?.let { body["request_id"] = it }
        fId?.let { body["f_id"] = it }
        variantId?.let { body["variant_id"] = it }
        price?.let { body["price"] = it }
        send(124, api.createAWADOrder(body)) { reply, bundle ->
            bundle.putSerializable("awad_create_order", reply.resultObject().string("payment_url"))
        }
    }

    // ------------------------------------------------------------------ restaurants

    private val restaurants get() = RestaurantsClient.getRestaurantsAuthApiService()

    /** 127: "restaurants_compilations" → ArrayList<RestaurantCompilation> of the city. */
    fun getRestaurantsCompilations(cityId: String?) =
        send(127, restaurants.getRestaurantCompilations(auth, cityId)) { body, bundle ->
            bundle.putSerializable("restaurants_compilations", body.resultArray().listOf(RestaurantCompilation::class.java))
        }

    /** 128: "restaurants_compilations_by_id" → the compilation's restaurants. */
    fun getRestaurantsCompilationsByID(id: String?) =
        send(128, restaurants.getRestaurantCompilationsByID(auth, id ?: "")) { body, bundle ->
            bundle.putSerializable("restaurants_compilations_by_id", body.resultArray().listOf(Restaurant::class.java))
        }

    /** 129: "restaurants_cities" → ArrayList<RestaurantCity> of the tariff. */
    fun getAllRestaurantsCities() =
        send(129, restaurants.getAllRestaurantCities(auth, storage.tariff?.id)) { body, bundle ->
            bundle.putSerializable("restaurants_cities", body.resultArray().listOf(RestaurantCity::class.java))
        }

    /** 129: "restaurants_cities" → the tariff's cities matching the query. */
    fun getRestaurantsCities(query: String?) =
        send(129, restaurants.getRestaurantCities(auth, query, storage.tariff?.id)) { body, bundle ->
            bundle.putSerializable("restaurants_cities", body.resultArray().listOf(RestaurantCity::class.java))
        }

    /** 130: "restaurants_by_type" → restaurants, types and kitchens matching the query. */
    fun getRestaurantsOrTypeOrKitchen(cityId: String?, query: String?) =
        send(130, restaurants.getRestaurantsOrTypeOrKitchen(auth, query, cityId)) { body, bundle ->
            val result = body.resultObject()
            val list = ArrayList<Any>(result.array("restaurants").listOf(Restaurant::class.java))
            list.addAll(result.array("types").listOf(RestaurantTypes::class.java))
            list.addAll(result.array("kitchens").listOf(RestaurantKitchens::class.java))
            bundle.putSerializable("restaurants_by_type", list)
        }

    /** 131: "restaurants" → a page of the city's restaurants with all the tags, and "total_count". */
    fun getAllRestaurants(tagIds: String?, cityId: String?, page: Int) =
        send(131, restaurants.getRestaurants(auth, tagIds, cityId, page)) { body, bundle ->
            bundle.putList("restaurants", body, Restaurant::class.java)
        }

    /** 154: "restaurants_by_filter" → as getAllRestaurants, for the filter screen. */
    fun getAllFilteredRestaurants(tagIds: String?, cityId: String?, page: Int) =
        send(154, restaurants.getRestaurants(auth, tagIds, cityId, page)) { body, bundle ->
            bundle.putList("restaurants_by_filter", body, Restaurant::class.java)
        }

    /** 132: "restaurant_by_id" → a list holding the restaurant. */
    fun getAllRestaurantByID(id: String?) =
        send(132, restaurants.getRestaurantByID(auth, id ?: "")) { body, bundle ->
            bundle.putSerializable("restaurant_by_id", arrayListOf(gson.fromJson(body.resultObject(), Restaurant::class.java)))
        }

    /** 133: "restaurant_tags" → ArrayList<RestaurantListTags>, the tag groups. */
    fun getAllRestaurantTags() =
        send(133, restaurants.getAllRestaurantTags(auth)) { body, bundle ->
            bundle.putSerializable("restaurant_tags", body.resultArray().listOf(RestaurantListTags::class.java))
        }

    /** 134: "restaurant_time" → the free times ("HH:mm") of the day for the party. */
    fun getRestaurantTime(restaurantId: String?, visitors: Int, date: String?, token: String?) =
        send(134, restaurants.getRestaurantTime(auth, restaurantId ?: "", visitors, date, token)) { body, bundle ->
            bundle.putSerializable("restaurant_time", body.resultArray().strings())
        }

    /** 135: "restaurant_create_reservation" → ArrayList<RestaurantReservation>. */
    fun createRestaurantReservation(token: String?, phone: String?, name: String?, visitors: Int, date: String?,
                                    restaurantId: Int, comment: String?) {
        val body = JsonObject().apply {
            addProperty("phone", phone)
            addProperty("name", name)
            addProperty("visitors", visitors)
            addProperty("date", date)
            addProperty("restaurant_id", restaurantId)
            addProperty("comment", comment)
            addProperty("user_id", token)
        }
        send(135, restaurants.createReservation(auth, body)) { reply, bundle ->
            bundle.putSerializable("restaurant_create_reservation", reply.resultArray().listOf(RestaurantReservation::class.java))
        }
    }

    /**
     * 136: "restaurant_confirm_reservation" → ArrayList<RestaurantReservation>; a refused code
     * answers with the service's message under "restaurant_confirm_reservation_error".
     */
    fun confirmRestaurantReservation(token: String?, code: String?, reservationId: String?) {
        val body = JsonObject().apply { addProperty("code", code) }
        send(136, restaurants.confirmReservation(auth, reservationId ?: "", body), onError = { response ->
            val message = try {
                JsonParser.parseString(response.errorBody()?.string() ?: "").asJsonObject.string("error")
            } catch (e: Exception) {
                null
            }
            if (response.code() in 400..499 && !message.isNullOrEmpty())
                Bundle().apply { putString("restaurant_confirm_reservation_error", message) } else null
        }) { reply, bundle ->
            bundle.putSerializable("restaurant_confirm_reservation", reply.resultArray().listOf(RestaurantReservation::class.java))
        }
    }

    // ------------------------------------------------------------------ kassa

    private val kassa get() = KassaClientV2.getKassaAuthApiService()
    private val kassaItems get() = KassaClientV3.kassaAuthApiService

    /** 137: "kassa_cities" → ArrayList<KassaCity> matching the query. */
    fun getKassaCities(query: String?) =
        send(137, kassa.getCities(query)) { body, bundle ->
            bundle.putSerializable("kassa_cities", body.resultArray().listOf(KassaCity::class.java))
        }

    /** 139: "kassa_events" → the city's events in the dates. */
    fun getKassaEvents(cityId: Int, dateFrom: String?, dateTo: String?) =
        send(139, kassa.getEvents(cityId, dateFrom, dateTo, null, null, null, null, null, null, null)) { body, bundle ->
            bundle.putList("kassa_events", body, KassaEvents::class.java)
        }

    /** 138: "kassa_places" → the city's places. */
    fun getKassaPlaces(cityId: Int) =
        send(138, kassa.getPlaces(cityId, null, null, null, null, null)) { body, bundle ->
            bundle.putList("kassa_places", body, KassaPlace::class.java)
        }

    /** 143: "kassa_search_events" → up to limit events matching the query, as the KassaEvent rows the search list draws. */
    fun getKassaSearchEvents(cityId: Int, query: String?, limit: Int, dateFrom: String?, dateTo: String?) =
        send(143, kassa.getEvents(cityId, dateFrom, dateTo, null, null, null, null, query, limit, null)) { body, bundle ->
            bundle.putList("kassa_search_events", body, KassaEvent::class.java)
        }

    /** 142: "kassa_search_places" → up to limit places matching the query. */
    fun getKassaSearchPlaces(cityId: Int, query: String?, limit: Int) =
        send(142, kassa.getPlaces(cityId, null, null, query, limit, null)) { body, bundle ->
            bundle.putList("kassa_search_places", body, KassaPlace::class.java)
        }

    /** 154: "kassa_compilations" → ArrayList<KassaCompilation> with events in the dates. */
    fun getKassaCompilations(dateFrom: String?, dateTo: String?, cityId: Int) =
        send(154, kassa.getCompilations(dateFrom, dateTo, cityId)) { body, bundle ->
            bundle.putSerializable("kassa_compilations", body.resultArray().listOf(KassaCompilation::class.java))
        }

    private fun events(code: Int, key: String, cityId: Int, tag: String?, sort: String?, age: String?, genres: List<String>?,
                       dateFrom: String?, dateTo: String?, page: Int) =
        send(code, kassa.getEvents(cityId, dateFrom, dateTo, tag, sort, age, genres, null, null, page)) { body, bundle ->
            bundle.putList(key, body, KassaEvents::class.java)
        }

    /** 155: "kassa_filtered_default_events" → a page of the tag's events, and "total_count". */
    fun getKassaFilteredDefaultEvents(cityId: Int, tag: String?, sort: String?, age: String?, genres: List<String>?,
                                      dateFrom: String?, dateTo: String?, page: Int) =
        events(155, "kassa_filtered_default_events", cityId, tag, sort, age, genres, dateFrom, dateTo, page)

    /** 145: "kassa_filtered_events" → a page of the events the filters keep, and "total_count". */
    fun getKassaFilteredEvents(cityId: Int, tag: String?, sort: String?, age: String?, genres: List<String>?,
                               dateFrom: String?, dateTo: String?, page: Int) =
        events(145, "kassa_filtered_events", cityId, tag, sort, age, genres, dateFrom, dateTo, page)

    /** 154: "kassa_filtered_default_places" → a page of the tag's places, and "total_count". */
    fun getKassaFilteredDefaultPlaces(cityId: Int, tag: String?, placeTags: List<String>?, page: Int) =
        send(154, kassa.getPlaces(cityId, tag, placeTags, null, null, page)) { body, bundle ->
            bundle.putList("kassa_filtered_default_places", body, KassaPlace::class.java)
        }

    /** 144: "kassa_filtered_places" → a page of the places of the chosen categories, and "total_count". */
    fun getKassaFilteredPlaces(cityId: Int, tag: String?, placeTags: List<String>?, page: Int) =
        send(144, kassa.getPlaces(cityId, tag, placeTags, null, null, page)) { body, bundle ->
            bundle.putList("kassa_filtered_places", body, KassaPlace::class.java)
        }

    /** 141: "kassa_filters_for_event" → the age filters, "kassa_filters_for_event2" → the genres. */
    fun getKassaFiltersForEvent(cityId: Int, tag: String?, dateFrom: String?, dateTo: String?) =
        send(141, kassa.getEventFilters(cityId, tag, dateFrom, dateTo)) { body, bundle ->
            val result = body.resultObject()
            bundle.putSerializable("kassa_filters_for_event", result.array("ages").strings())
            bundle.putSerializable("kassa_filters_for_event2", result.array("genres").strings())
        }

    /** 140: "kassa_filters_for_place" → the place categories. */
    fun getKassaFiltersForPlace(cityId: Int, tag: String?) =
        send(140, kassa.getPlaceFilters(cityId, tag)) { body, bundle ->
            bundle.putSerializable("kassa_filters_for_place", body.resultArray().strings())
        }

    /** 147: "kassa_event_by_id" → a list holding the event. */
    fun getKassaEventByID(eventId: Int, cityId: Int, token: String?, dateFrom: String?, dateTo: String?) =
        send(147, kassaItems.getEventByID(eventId, cityId, token, dateFrom, dateTo)) { body, bundle ->
            bundle.putSerializable("kassa_event_by_id", body.resultArray().listOf(KassaEvents::class.java))
        }

    /** 146: "kassa_place_by_id" → a list holding the place. */
    fun getKassaPlaceByID(placeId: Int, token: String?, dateFrom: String?, dateTo: String?, cityId: Int?) =
        send(146, kassaItems.getPlaceByID(placeId, token, dateFrom, dateTo, cityId)) { body, bundle ->
            bundle.putSerializable("kassa_place_by_id", arrayListOf(gson.fromJson(body.resultObject(), KassaPlace::class.java)))
        }

    /** 152: "kassa_event_session_formats" → the formats (2D, IMAX...) of the event's sessions. */
    fun getKassaEventSessionFormats(eventId: Int, dateFrom: String?, dateTo: String?, cityId: Int) =
        send(152, kassaItems.getEventSessionFormats(eventId, dateFrom, dateTo, cityId)) { body, bundle ->
            bundle.putSerializable("kassa_event_session_formats", body.resultArray().strings())
        }

    /** 153: "kassa_event_sessions" → ArrayList<KassaEventSession>, a page of sessions by place. */
    fun getKassaEventSessions(eventId: Int, formats: List<String>?, dateFrom: String?, dateTo: String?, cityId: Int, page: Int) =
        send(153, kassaItems.getEventSessions(eventId, formats, dateFrom, dateTo, cityId, page)) { body, bundle ->
            bundle.putSerializable("kassa_event_sessions", body.resultArray().listOf(KassaEventSession::class.java))
        }

    /** 150: "kassa_place_session_formats" → the formats of the place's sessions. */
    fun getKassaPlaceSessionFormats(placeId: Int, dateFrom: String?, dateTo: String?) =
        send(150, kassaItems.getPlaceSessionFormats(placeId, dateFrom, dateTo)) { body, bundle ->
            bundle.putSerializable("kassa_place_session_formats", body.resultArray().strings())
        }

    /** 151: "kassa_place_sessions" → ArrayList<KassaPlaceSession>, a page of sessions by event. */
    fun getKassaPlaceSessions(placeId: Int, formats: List<String>?, dateFrom: String?, dateTo: String?, page: Int) =
        send(151, kassaItems.getPlaceSessions(placeId, formats, dateFrom, dateTo, page)) { body, bundle ->
            bundle.putSerializable("kassa_place_sessions", body.resultArray().listOf(KassaPlaceSession::class.java))
        }

    /** 149: a reservation for the event, before its ticket widget opens. */
    fun createEventReservation(eventId: Int, token: String?, cityId: Int) =
        send(149, kassaItems.createEventReservation(eventId, token, cityId)) { _, _ -> }

    /** 148: a reservation for the place, before its ticket widget opens. */
    fun createPlaceReservation(placeId: Int, token: String?) =
        send(148, kassaItems.createPlaceReservation(placeId, token)) { _, _ -> }

    // ------------------------------------------------------------------ legal consultations

    private val legal get() = LegalClient.getLegalAuthService()

    /** 163: the rubrics of ready answers, stored in Realm. */
    fun getLegalRubrics() = send(163, legal.getRubrics(auth)) { body, _ -> DatabaseUtils.saveLegalRubricInDB(body.resultArray()) }

    /** 162, or 170 for the last rubric: the rubric's ready answers, stored in Realm. */
    fun getLegalTemplates(rubricId: Int, isLast: Boolean) =
        send(if (isLast) 170 else 162, legal.getTemplates(auth, rubricId)) { body, _ ->
            DatabaseUtils.saveLegalTemplateInDB(body.resultArray(), rubricId)
        }

    /** 166: a page of the client's discussions, stored in Realm. */
    fun getLegalDiscussions(clientType: String, clientId: String, statusIds: List<String>, page: Int) =
        send(166, legal.getDiscussions(auth, clientType, clientId, statusIds, page)) { body, _ ->
            DatabaseUtils.saveLegalDiscussionInDB(body.resultArray())
        }

    /** 168: a new discussion with the title. */
    fun createLegalDiscussion(clientType: String, clientId: String, clientName: String, clientAccount: String, title: String,
                              attachments: List<MultipartBody.Part>) =
        send(168, legal.createDiscussions(auth, clientType, clientId, clientName, clientAccount, title, attachments)) { _, _ -> }

    /** 164: a page of the discussion's messages, stored in Realm. */
    fun getLegalMessages(clientType: String, clientId: String, discussionId: Int, page: Int) =
        send(164, legal.getMessages(auth, discussionId, clientType, clientId, page)) { body, _ ->
            DatabaseUtils.saveLegalMessagesInDB(body.resultArray())
        }

    /** 169: marks the operator's messages of the discussion read. */
    fun readLegalMessage(clientType: String, clientId: String, discussionId: Int) =
        send(169, legal.readDiscussionMessages(auth, discussionId, clientType, clientId)) { _, _ -> }

    /** 165: a message with attachments (multipart). */
    fun createLegalMessage(clientType: String, clientId: String, clientName: String, clientAccount: String, content: String,
                           attachments: List<MultipartBody.Part>, discussionId: Int) =
        send(165, legal.createMessage(auth, discussionId, clientType, clientId, clientName, clientAccount, content, attachments)) { _, _ -> }

    /** 165: a text message. */
    fun createLegalTextMessage(clientType: String, clientId: String, clientName: String, clientAccount: String, content: String,
                               attachments: List<MultipartBody.Part>, discussionId: Int) =
        send(165, legal.createTextMessage(auth, discussionId, clientType, clientId, clientName, clientAccount, content)) { _, _ -> }

    /** 174: "legal_unread_messages_count" → Int, the operator's unread messages over all discussions. */
    fun getUnreadMessageCount(clientId: String?) =
        send(174, legal.getUnreadMessageCount(auth, clientId ?: "")) { body, bundle ->
            bundle.putSerializable("legal_unread_messages_count", body.resultObject().get("unreadMessagesCount")?.asInt ?: 0)
        }
}
