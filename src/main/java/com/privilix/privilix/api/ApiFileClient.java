package com.privilix.privilix.api;

import retrofit2.Retrofit;

/**
 * Builds services for file downloads by full URL. baseUrl is set from R.string.file_base_url by
 * DataManager.
 */
public class ApiFileClient {

    public static String baseUrl = "";

    public static <S> S createService(Class<S> serviceClass) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(ApiClient.httpClient().build())
                .build()
                .create(serviceClass);
    }
}
