/*
 * Declares the calls of the legal consultation host, each taking the Authorization header value
 * from the caller and returning the raw JSON object. Discussions and messages are addressed by
 * client_type and client_id. The calls that create discussions or messages also send client_name
 * and client_account, all as query parameters. createMessage is the only multipart call;
 * createTextMessage posts to the same path with the text in the query and no parts.
 */
package com.privilix.privilix.api

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.*

/**
 * Legal consultations: the paths and parameters of MedicineAuthApiService on the legal host,
 * plus the rubrics and templates of ready answers.
 */
interface LegalAuthApiService {

    @GET("/api/v1/rubrics")
    fun getRubrics(@Header("Authorization") token: String?): Call<JsonObject>

    @GET("/api/v1/templates")
    fun getTemplates(@Header("Authorization") token: String?, @Query("rubric_id") rubricId: Int): Call<JsonObject>

    // Each status id is sent as its own status_ids[] parameter, so an empty list sends none;
    // page_id selects the page.
    @GET("/api/v1/discussions")
    fun getDiscussions(
            @Header("Authorization") token: String?,
            @Query("client_type") clientType: String,
            @Query("client_id") clientId: String,
            @Query("status_ids[]") statusIds: List<String>,
            @Query("page_id") pageId: Int
    ): Call<JsonObject>

    @POST("/api/v1/discussions")
    fun createDiscussions(
            @Header("Authorization") token: String?,
            @Query("client_type") clientType: String,
            @Query("client_id") clientId: String,
            @Query("client_name") clientName: String,
            @Query("client_account") clientAccount: String,
            @Query("title") title: String,
            @Query("attachments") attachments: List<MultipartBody.Part>
    ): Call<JsonObject>

    @GET("/api/v1/messages")
    fun getMessages(
            @Header("Authorization") token: String?,
            @Query("discussion_id") discussionId: Int,
            @Query("client_type") clientType: String,
            @Query("client_id") clientId: String,
            @Query("page_id") pageId: Int
    ): Call<JsonObject>

    // Each element of attachments becomes a separate part of the multipart body with its own
    // headers, while the other fields stay in the query string.
    @Multipart
    @POST("/api/v1/messages")
    fun createMessage(
            @Header("Authorization") token: String?,
            @Query("discussion_id") discussionId: Int,
            @Query("client_type") clientType: String,
            @Query("client_id") clientId: String,
            @Query("client_name") clientName: String,
            @Query("client_account") clientAccount: String,
            @Query("content") content: String,
            @Part attachments: List<MultipartBody.Part>
    ): Call<JsonObject>

    @POST("/api/v1/messages")
    fun createTextMessage(
            @Header("Authorization") token: String?,
            @Query("discussion_id") discussionId: Int,
            @Query("client_type") clientType: String,
            @Query("client_id") clientId: String,
            @Query("client_name") clientName: String,
            @Query("client_account") clientAccount: String,
            @Query("content") content: String
    ): Call<JsonObject>

    // A PUT to the discussion's read path with an empty body; the client is identified only by the
    // query.
    @PUT("/api/v1/discussions/{id}/read")
    fun readDiscussionMessages(
            @Header("Authorization") token: String?,
            @Path("id") discussionId: Int,
            @Query("client_type") clientType: String,
            @Query("client_id") clientId: String
    ): Call<JsonObject>

    // Fetches the profile path for the client id and returns its whole JSON object; reading the
    // count from it is left to the caller.
    @GET("/api/v1/profiles/{client_id}")
    fun getUnreadMessageCount(@Header("Authorization") token: String?, @Path("client_id") clientId: String): Call<JsonObject>
}
