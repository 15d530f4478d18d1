package com.privilix.privilix.api

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * Congresses with their programs and services, one page of `limit` at a time.
 */
interface CongressAuthApiService {

    @GET("/api/client/v1/congresses")
    fun getCongresses(
            @Header("Authorization") token: String?,
            @Query("limit") limit: Int,
            @Query("page") page: Int
    ): Call<JsonObject>
}
