/*
 * Declares the Retrofit endpoints for discussions and messages; each method returns a
 * Call<JsonObject> that the caller must execute or enqueue. Every method takes the Authorization
 * value as a header. Most also name the client through client_type and client_id query parameters,
 * while the profile request takes the client id in its path. Paths start with "/", so Retrofit
 * resolves them from the server root and ignores any path in the base URL. A message goes either
 * as a multipart body with file parts or, through createTextMessage, wholly in the query string.
 */
package com.privilix.privilix.api

import com.google.gson.JsonObject

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface MedicineAuthApiService {





    /**
     * Retrofit repeats the parameter once per list element: ["1","2"] becomes
     * status_ids[]=1&status_ids[]=2, and an empty list adds nothing.
     */
    @GET("/api/v1/discussions")
    fun getDiscussions(
            @Header("Authorization") token: String,
            @Query("client_type") clientType: String,
            @Query("client_id") clientId: String,
            @Query("status_ids[]") statusIds: List<String>,
            @Query("page_id") pageId: Int
    ): Call<JsonObject>


    @GET("/api/v1/messages")
    fun getMessages(
            @Header("Authorization") token: String,
            @Query("discussion_id") discussionId: Int,
            @Query("client_type") clientType: String,
            @Query("client_id") clientId: String,
            @Query("page_id") pageId: Int

    ): Call<JsonObject>

    /**
     * With no body parameter, Retrofit sends an empty request body, so every field travels in the
     * URL.
     */
    @POST("/api/v1/discussions")
    fun createDiscussions(
            @Header("Authorization") token: String,
            @Query("client_type") clientType: String,
            @Query("client_id") clientId: String,
            @Query("client_name") clientName: String,
            @Query("client_account") clientAccount: String,
            @Query("title") title: String,
            @Query("attachments") attachments: List<MultipartBody.Part>
    ): Call<JsonObject>

    @Multipart
    @POST("/api/v1/messages")
    fun createMessage(
            @Header("Authorization") token: String,
            @Query("discussion_id") discussionId: Int,
            @Query("client_type") clientType: String,
            @Query("client_id") clientId: String,
            @Query("client_name") clientName: String,
            @Query("client_account") clientAccount: String,
            @Query("content") content: String,
            @Part attachments: List<MultipartBody.Part>
    ): Call<JsonObject>
    /**
     * The same fields as createMessage, sent without a multipart body, so it can carry no file
     * parts.
     */
    @POST("/api/v1/messages")
    fun createTextMessage(
            @Header("Authorization") token: String,
            @Query("discussion_id") discussionId: Int,
            @Query("client_type") clientType: String,
            @Query("client_id") clientId: String,
            @Query("client_name") clientName: String,
            @Query("client_account") clientAccount: String,
            @Query("content") content: String,
            @Query("attachments") attachments: List<MultipartBody.Part>
    ): Call<JsonObject>
    /**
     * This PUT also goes with an empty body; only the path id and the query identify what is
     * marked read.
     */
    @PUT("/api/v1/discussions/{id}/read")
    fun readDiscussionMessages(
            @Header("Authorization") token: String,
            @Path("id") discussionId: Int,
            @Query("client_type") clientType: String,
            @Query("client_id") clientId: String

    ): Call<JsonObject>

    @GET("/api/v1/discussions/{id}")
    fun getDiscussionByID(
            @Header("Authorization") token: String,
            @Path("id") discussionId: Int,
            @Query("client_type") clientType: String,
            @Query("client_id") clientId: String

    ): Call<JsonObject>
    /**
     * Here the client id goes in the path, and neither client_type nor a language parameter of
     * this interface is sent.
     */
    @GET("/api/v1/profiles/{client_id}")
    fun getUnreadMessageCount(
            @Header("Authorization") token: String,
            @Path("client_id") clientId: String

    ): Call<JsonObject>

}
