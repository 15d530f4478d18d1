/*
 * Declares the v3 ticket calls keyed by an event or place id in the path, each returning the raw
 * JSON object. The event calls require cityId as a non-null Int. getPlaceByID takes it nullable,
 * and the place formats, sessions and reservation calls take none. Reservations are POSTs whose
 * parameters all travel in the query string.
 */
package com.privilix.privilix.api

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Kassa (tickets) items: one event or venue, its session formats and sessions, and reservations
 * for the user (user_id is the profile token).
 */
interface KassaAuthApiServiceV3 {

    @GET("/api/v3/events/{id}")
    fun getEventByID(
            @Path("id") eventId: Int,
            @Query("city_id") cityId: Int,
            @Query("user_id") userId: String?,
            @Query("date_from") dateFrom: String?,
            @Query("date_to") dateTo: String?
    ): Call<JsonObject>

    /**
     * Unlike getEventByID, cityId may be null here, and it is then left off the URL.
     */
    @GET("/api/v3/places/{id}")
    fun getPlaceByID(
            @Path("id") placeId: Int,
            @Query("user_id") userId: String?,
            @Query("date_from") dateFrom: String?,
            @Query("date_to") dateTo: String?,
            @Query("city_id") cityId: Int?
    ): Call<JsonObject>

    @GET("/api/v3/events/{id}/formats")
    fun getEventSessionFormats(
            @Path("id") eventId: Int,
            @Query("date_from") dateFrom: String?,
            @Query("date_to") dateTo: String?,
            @Query("city_id") cityId: Int
    ): Call<JsonObject>

    /**
     * page is a non-null Int, so it is always sent; formats may be null to leave the filter off.
     */
    @GET("/api/v3/events/{id}/sessions")
    fun getEventSessions(
            @Path("id") eventId: Int,
            @Query("formats[]") formats: List<String>?,
            @Query("date_from") dateFrom: String?,
            @Query("date_to") dateTo: String?,
            @Query("city_id") cityId: Int,
            @Query("page") page: Int
    ): Call<JsonObject>

    @GET("/api/v3/places/{id}/formats")
    fun getPlaceSessionFormats(
            @Path("id") placeId: Int,
            @Query("date_from") dateFrom: String?,
            @Query("date_to") dateTo: String?
    ): Call<JsonObject>

    @GET("/api/v3/places/{id}/sessions")
    fun getPlaceSessions(
            @Path("id") placeId: Int,
            @Query("formats[]") formats: List<String>?,
            @Query("date_from") dateFrom: String?,
            @Query("date_to") dateTo: String?,
            @Query("page") page: Int
    ): Call<JsonObject>

    @POST("/api/v3/events/{id}/reservations")
    fun createEventReservation(
            @Path("id") eventId: Int,
            @Query("user_id") userId: String?,
            @Query("city_id") cityId: Int
    ): Call<JsonObject>

    @POST("/api/v3/places/{id}/reservations")
    fun createPlaceReservation(@Path("id") placeId: Int, @Query("user_id") userId: String?): Call<JsonObject>
}
