/*
 * Describes the restaurant booking API: cities, tags, search, restaurants, compilations, free
 * times, and creating and confirming reservations. Every method takes the Authorization header
 * value as its first argument, so callers supply the token on each call. Paths start at the host
 * root under /v1.
 */
package com.privilix.privilix.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RestaurantsAuthApiService {

    /**
     * Must stay a compile-time constant because it is used inside annotations.
     */
    String VERSION_API = "v1";

    /**
     * Declares the JSON content type for the JsonObject body sent with this request.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @POST("/" + VERSION_API + "/reservations/create")
    Call<JsonObject> createReservation(@Header("Authorization") String auth, @Body JsonObject body);

    @GET("/" + VERSION_API + "/cities")
    Call<JsonObject> getAllRestaurantCities(@Header("Authorization") String auth);

    /**
     * Retrofit omits a null tariffId, so passing null makes this call the same as the overload
     * without it.
     */
    @GET("/" + VERSION_API + "/cities")
    Call<JsonObject> getAllRestaurantCities(@Header("Authorization") String auth, @Query("tariff_id") String tariffId);

    @GET("/" + VERSION_API + "/multicomplete/cities")
    Call<JsonObject> getRestaurantCities(@Header("Authorization") String auth, @Query("q") String query);

    /**
     * As above, a null tariffId leaves only q in the query.
     */
    @GET("/" + VERSION_API + "/multicomplete/cities")
    Call<JsonObject> getRestaurantCities(@Header("Authorization") String auth, @Query("q") String query,  @Query("tariff_id") String tariffId);

    @GET("/" + VERSION_API + "/tags")
    Call<JsonObject> getAllRestaurantTags(@Header("Authorization") String auth);

    /**
     * Searches restaurants, types and kitchens with q, scoped by city_id.
     */
    @GET("/" + VERSION_API + "/multicomplete")
    Call<JsonObject> getRestaurantsOrTypeOrKitchen(@Header("Authorization") String auth,
                                                   @Query("q") String searchQuery,
                                                   @Query("city_id") String cityId);

    @GET("/" + VERSION_API + "/restaurants/{id}")
    Call<JsonObject> getRestaurantByID(@Header("Authorization") String auth,
                                       @Path("id") String restaurantId);

    /**
     * Tag ids travel as one string parameter, and page is always sent because an int cannot be
     * null.
     */
    @GET("/" + VERSION_API + "/restaurants")
    Call<JsonObject> getRestaurants(
            @Header("Authorization") String auth,
            @Query("tag_ids") String tagIds,
            @Query("city_id") String cityId,
            @Query("page") int page
            );

    @GET("/" + VERSION_API + "/compilations")
    Call<JsonObject> getRestaurantCompilations(@Header("Authorization") String auth,
                                               @Query("city_id") String cityId);

    @GET("/" + VERSION_API + "/compilations/{id}")
    Call<JsonObject> getRestaurantCompilationsByID(
            @Header("Authorization") String auth,
            @Path("id") String id
    );

    /**
     * Visitors is always sent; date and user_id are dropped when null.
     */
    @GET("/" + VERSION_API + "/times/{restaurant_id}")
    Call<JsonObject> getRestaurantTime(@Header("Authorization") String auth,
                                         @Path("restaurant_id") String restaurantId,
                                         @Query("visitors") int visitors,
                                         @Query("date") String date,
                                         @Query("user_id") String userID
    );

    /**
     * The reservation id fills the path, and the JSON body goes with the same auth header.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @POST("/" + VERSION_API + "/reservations/{reservation_id}/confirm")
    Call<JsonObject> confirmReservation(@Header("Authorization") String auth,
                                        @Path("reservation_id") String reservationID,
                                        @Body JsonObject body);

}
