/*
 * Declares the main app API for Retrofit: profile, requests, benefits, stickers, news, events, the
 * marketplace with its hotel and air searches and orders, and chat file upload. Each method
 * returns a Retrofit Call, and nothing is sent until it is executed or enqueued. Because every
 * path starts with "/", it resolves against the base URL's host and replaces any path in that URL.
 * JsonObject and JsonArray results need a Gson converter, and getPrivacyPolicy's String needs a
 * scalars converter.
 */
package com.privilix.privilix.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface PrivilixApiService {

    /**
     * Annotation values must be compile-time constants, which these implicitly static final fields
     * are, so they can be concatenated into paths.
     */
    String VERSION_API = "v1";
    String VERSION_API_V2 = "v2";

    /**
     * User information
     **/

    // Get user info
    @GET("/api/" + VERSION_API + "/profile")
    Call<JsonObject> getProfile();

    // Set user info
    @POST("/api/" + VERSION_API + "/profile")
    Call<Void> updateProfile(@Body Object body);

    // Get request list
    @GET("/api/" + VERSION_API + "/requests")
    Call<JsonObject> getRequests();

    /**
     * Retrofit repeats a List query once per item: ["a","b"] gives types[]=a&types[]=b, and an
     * empty list adds no types parameter.
     */
    @GET("/api/v3/client/requests")
    Call<JsonObject> getRequests(@Query("page") int page, @Query("types[]") List<String> types);

    /**
     * Takes the same parameters as the v3 overload but calls the v4 path.
     */
    @GET("/api/v4/client/requests")
    Call<JsonObject> getRequestsV4(@Query("page") int page, @Query("types[]") List<String> types);

    // Get request by ID
    @GET("/api/v3/client/requests/{request_id}")
    Call<JsonObject> getRequestById(@Path("request_id") long request_id);

    // Get active requests
    @GET("/api/v3/client/active_requests")
    Call<JsonObject> getRequestsEvents();

    // Get active requests
    @GET("/api/v4/client/active_requests")
    Call<JsonObject> getRequestsEventsV4();

    // Get benefits list
    @GET("/api/" + VERSION_API_V2 + "/client/benefits")
    Call<JsonObject> getBenefits();

    // Get stickers list
    @GET("/api/" + VERSION_API_V2 + "/client/stickers")
    Call<JsonObject> getStickers();

    // Get stickers list by id packs
    @GET("/api/" + VERSION_API_V2 + "/client/stickers/{id}")
    Call<JsonObject> getStickersById(@Path(value = "id") String idPack);

    // Get request list
    @GET("/api/" + VERSION_API + "/requests")
    Call<JsonObject> getRequests(@QueryMap Map<String, Object> params);

    // Get news rubrics
    @GET("/api/" + VERSION_API_V2 + "/client/news_sections")
    Call<JsonObject> getNewsRubrics();

    /**
     * Has the same shape as getNewsRubrics but reads v3 news_rubrics instead of v2 news_sections.
     */
    @GET("/api/v3/client/news_rubrics")
    Call<JsonObject> getNewNewsRubrics();

    // Get news by rubric
    @GET("/api/" + VERSION_API_V2 + "/client/news")
    Call<JsonObject> getNewsByIdRubrics(@Query("rubric_id") String idRubric, @Query("per") int limit, @Query("page") int page);

    // Like request by id
    @POST("/api/" + VERSION_API + "/requests/{request_id}/like")
    Call<JsonObject> like(@Path("request_id") long request_id);

    // Dislike request by id
    @POST("/api/" + VERSION_API + "/requests/{request_id}/dislike")
    Call<JsonObject> dislike(@Path("request_id") long request_id);

    // Send device info
    @POST("/api/" + VERSION_API + "/user/device")
    Call<JsonObject> sendDeviceInfo(@Body() Object parameters);

    // Get common requests
    @GET("/api/" + VERSION_API + "/common_requests")
    Call<JsonArray> getCommonRequests();

    // Get tariffs
    @GET("/api/" + VERSION_API + "/tariffs")
    Call<JsonArray> getTariffs();

    // Get server time
    @GET("/api/" + VERSION_API_V2 + "/client/time")
    Call<JsonObject> getServerTime();

    /**
     * Returns the raw body as text, so the Retrofit instance needs a scalars converter ahead of
     * Gson.
     */
    @GET("/api/" + VERSION_API + "/service/privacy_policy")
    Call<String> getPrivacyPolicy();

    /**
     * Marketplace paths carry no version segment, unlike the rest.
     */
    @GET("/api/marketplace/client/places/buttons")
    Call<JsonArray> getAtmButtons();

    @GET("/api/marketplace/client/api_settings")
    Call<JsonObject> getMarketplaceSettings();

    @GET("/api/v3/client/api_settings")
    Call<JsonObject> getNewMarketplaceSettings();

    /**
     * Retrofit throws IllegalArgumentException if the map holds a null key or value.
     */
    @GET("/api/v3/client/news_events")
    Call<JsonObject> getRsvp(@QueryMap Map<String, String> params);

    @GET("/api/v3/client/events_rubrics")
    Call<JsonObject> getRsvpRubrics();

    /**
     * Retrofit serializes the Object body with the first converter that accepts it.
     */
    @POST("/api/v3/client/booking")
    Call<JsonObject> createHotelBooking(@Body Object body);

    /**
     * Retrofit URL-encodes success_url and fail_url as query values and omits either one if it is
     * null.
     */
    @POST("/api/v3/client/orders/{id}/pay")
    Call<JsonObject> createHotelPayment(
            @Path("id") String orderUid,
            @Query("success_url") String success_url,
            @Query("fail_url") String fail_url
    );

    /**
     * The gateway order id fills the path segment as given.
     */
    @GET("/api/v3/client/transactions/{gateway_order_id}")
    Call<JsonObject> getHotelPaymentTransaction(
            @Path("gateway_order_id") String gateway_order_id
    );

    // Hotels and air tickets (the search, pages and orders of the marketplace screens)
    @GET("/api/v3/client/hotels/currencies")
    Call<JsonObject> getHotelCurrencies();

    /**
     * Sends lang as its own query parameter instead of relying on a client-side default.
     */
    @GET("/api/v3/client/hotels/regions")
    Call<JsonObject> getHotels(@Query("q") String query, @Query("lang") String lang);

    /**
     * The status and page calls below take a session id in their path under this same search
     * resource.
     */
    @POST("/api/v3/client/hotels/search")
    Call<JsonObject> createHotelSearch(@Body Map<String, Object> body);

    @GET("/api/v3/client/hotels/search/{session_id}/status")
    Call<JsonObject> getHotelSearchStatus(@Path("session_id") String sessionId);

    /**
     * The page number becomes a path segment, so page 2 calls .../pages/2.
     */
    @GET("/api/v3/client/hotels/search/{session_id}/pages/{page}")
    Call<JsonObject> getHotelSearchPage(@Path("session_id") String sessionId, @Path("page") int page);

    @POST("/api/v3/client/hotels/orders")
    Call<JsonObject> createHotelOrder(@Body Map<String, Object> body);

    @GET("/api/v3/client/avia/currencies")
    Call<JsonObject> getAWADCurrencies();

    @GET("/api/v3/client/avia/airports")
    Call<JsonObject> getAirports(@Query("q") String query);

    /**
     * Every map entry becomes one query parameter, and a null key or value makes Retrofit throw.
     */
    @GET("/api/v3/client/avia/tickets")
    Call<JsonObject> getTickets(@QueryMap Map<String, String> params);

    /**
     * Retrofit serializes the map body to JSON through the Gson converter.
     */
    @POST("/api/v3/client/avia/orders")
    Call<JsonObject> createAWADOrder(@Body Map<String, Object> body);

    /**
     * A chat photo or video: the file becomes the client's message of that hash; the reply holds
     * {"message": ...} for it (DatabaseUtils.saveMessageAfterImageUpload).
     */
    @Multipart
    @POST("/api/" + VERSION_API + "/messages/upload")
    Call<JsonArray> uploadMessageFile(@Part("hash") String hash, @Part MultipartBody.Part file);

}
