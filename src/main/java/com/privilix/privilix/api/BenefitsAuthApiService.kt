/*
 * Declares two authorized GET calls: the benefit rubrics of a tariff, and one page of benefits
 * filtered by rubric and tariff.
 */
package com.privilix.privilix.api

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * Club benefits and their rubrics for a tariff; replies are {"result": [...]}.
 */
interface BenefitsAuthApiService {

    @GET("/api/client/v1/benefits_rubrics")
    fun getRubrics(
            @Header("Authorization") token: String?,
            @Query("tariff_id") tariffId: String?
    ): Call<JsonObject>

    /**
     * page is a non-null Int, so it is always sent; a null rubric or tariff id is left off the
     * URL.
     */
    @GET("/api/client/v1/benefits")
    fun getBenefits(
            @Header("Authorization") token: String?,
            @Query("rubric_id") rubricId: String?,
            @Query("tariff_id") tariffId: String?,
            @Query("page") page: Int
    ): Call<JsonObject>
}
