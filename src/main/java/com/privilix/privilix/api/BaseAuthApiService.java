package com.privilix.privilix.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Sign-in on the main API host: country list, SMS code by phone, and OAuth tokens for a code or a
 * refresh token. The header value comes from BaseAuthHelper.
 */
public interface BaseAuthApiService {

    @GET("/api/v1/countries")
    Call<JsonArray> getCountries(@Header("Authorization") String header, @Query("language") String language);

    @FormUrlEncoded
    @POST("/api/v1/auth/sms")
    Call<JsonObject> sendPhone(@Header("Authorization") String header, @Field("phone") String phone,
                               @Field("client_id") String clientId);

    @FormUrlEncoded
    @POST("/oauth/token")
    Call<JsonObject> getAccessToken(@Header("Authorization") String header, @Field("phone") String phone,
                                    @Field("code") String code, @Field("client_id") String clientId);

    @FormUrlEncoded
    @POST("/oauth/token")
    Call<JsonObject> refreshAccessToken(@Header("Authorization") String header, @Field("grant_type") String grantType,
                                        @Field("refresh_token") String refreshToken);
}
