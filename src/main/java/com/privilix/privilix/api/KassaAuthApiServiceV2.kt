/*
 * Declares the ticket catalogue's v2 GET calls, each returning the raw JSON object. None of them
 * carries an Authorization header, so no token is needed. Every call but getCities takes a
 * non-null cityId, which therefore always appears in the query.
 */
package com.privilix.privilix.api

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Kassa (tickets) catalogue: cities, compilations, events and venues with their filters. A null
 * parameter is left off the URL; lists go out as name[] once per element.
 */
interface KassaAuthApiServiceV2 {

    /**
     * With a null query the request is plain /api/v2/cities.
     */
    @GET("/api/v2/cities")
    fun getCities(@Query("q") query: String?): Call<JsonObject>

    @GET("/api/v2/compilations")
    fun getCompilations(
            @Query("date_from") dateFrom: String?,
            @Query("date_to") dateTo: String?,
            @Query("city_id") cityId: Int
    ): Call<JsonObject>

    /**
     * limit and page are nullable here, so passing null leaves paging to the server. For example,
     * cityId 1 with every other argument null requests /api/v2/events?city_id=1.
     */
    @GET("/api/v2/events")
    fun getEvents(
            @Query("city_id") cityId: Int,
            @Query("date_from") dateFrom: String?,
            @Query("date_to") dateTo: String?,
            @Query("tag") tag: String?,
            @Query("sort") sort: String?,
            @Query("age") age: String?,
            @Query("genres[]") genres: List<String>?,
            @Query("q") query: String?,
            @Query("limit") limit: Int?,
            @Query("page") page: Int?
    ): Call<JsonObject>

    @GET("/api/v2/places")
    fun getPlaces(
            @Query("city_id") cityId: Int,
            @Query("tag") tag: String?,
            @Query("place_tags[]") placeTags: List<String>?,
            @Query("q") query: String?,
            @Query("limit") limit: Int?,
            @Query("page") page: Int?
    ): Call<JsonObject>

    @GET("/api/v2/filters/events")
    fun getEventFilters(
            @Query("city_id") cityId: Int,
            @Query("tag") tag: String?,
            @Query("date_from") dateFrom: String?,
            @Query("date_to") dateTo: String?
    ): Call<JsonObject>

    @GET("/api/v2/filters/places")
    fun getPlaceFilters(@Query("city_id") cityId: Int, @Query("tag") tag: String?): Call<JsonObject>
}
