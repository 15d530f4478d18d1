/*
 * Declares the Retrofit endpoints for paged news and events and for their rubric lists. Each takes
 * the Authorization token per call and returns the raw body parsed as a Gson JsonObject.
 */
package com.privilix.privilix.api

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface NewsAuthApiService {

    /**
     * The leading slash makes the path resolve from the host root. For example, getNews(t, "3",
     * "7", 2) requests /api/client/v1/news?rubric_id=3&tariff_id=7&page=2.
     */
    @GET("/api/client/$VERSION_API/news")
    fun getNews(
            @Header("Authorization") token: String,
            @Query("rubric_id") rubricId: String,
            @Query("tariff_id") tariffId: String,
            @Query("page") page: Int
    ): Call<JsonObject>

    @GET("/api/client/$VERSION_API/news_rubrics")
    fun getRubrics(
            @Header("Authorization") token: String,
            @Query("tariff_id") tariffId: String
    ): Call<JsonObject>

    @GET("/api/client/$VERSION_API/events")
    fun getRsvp(
            @Header("Authorization") token: String,
            @Query("rubric_id") rubricId: String,
            @Query("tariff_id") tariffId: String,
            @Query("page") page: Int
    ): Call<JsonObject>

    @GET("/api/client/$VERSION_API/events_rubrics")
    fun getRsvpRubrics(
            @Header("Authorization") token: String,
            @Query("tariff_id") tariffId: String
    ): Call<JsonObject>


    companion object {
        // This must be const because annotation paths accept only compile-time constants.
        const val VERSION_API = "v1"
    }
}
