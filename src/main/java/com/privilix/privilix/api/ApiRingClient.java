package com.privilix.privilix.api;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The call-back service: postRing({"src": phone}) asks for a call to that number. baseUrl is set
 * from R.string.ring_base_url by DataManager.
 */
public class ApiRingClient {

    public static String baseUrl = "";

    public interface RingApiService {
        @POST("/api/v1/ring")
        Call<JsonObject> postRing(@Body Map<String, String> data);
    }

    public RingApiService getService() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(ApiClient.httpClient().build())
                .build()
                .create(RingApiService.class);
    }
}
