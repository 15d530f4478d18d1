/*
 * Produces a RestaurantsAuthApiService whose requests carry the static lang value and target the
 * static baseUrl. Each getRestaurantsAuthApiService call clears and refills one shared OkHttp
 * builder, adds a header logger and a lang interceptor, sets 60-second timeouts and, below API 21,
 * a TLSSocketFactory. It then builds a fresh OkHttpClient and Retrofit pair.
 */
package com.privilix.privilix.api;

import android.os.Build;

import com.privilix.privilix.contracts.IContract;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RestaurantsClient implements IContract {

    /**
     * Set this before calling the factory; Retrofit throws IllegalArgumentException for an empty
     * or invalid URL.
     */
    public static String baseUrl = "";
    /**
     * The interceptor reads this static value each time a request is sent, not when the service is
     * created.
     */
    public static String lang = "";

    private static final OkHttpClient.Builder httpClientBaseAuth = new OkHttpClient.Builder();

    public static RestaurantsAuthApiService getRestaurantsAuthApiService() {
        // Clearing is needed because the builder is static and each call appends two interceptors.
        httpClientBaseAuth.interceptors().clear();
        httpClientBaseAuth.connectTimeout(60, TimeUnit.SECONDS);
        httpClientBaseAuth.writeTimeout(60, TimeUnit.SECONDS);
        httpClientBaseAuth.readTimeout(60, TimeUnit.SECONDS);
        List<Interceptor> interceptors = httpClientBaseAuth.interceptors();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Replaces BODY, so response and request bodies are not logged.
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        // Keep the auth token out of the logs
        logging.redactHeader("Authorization");
        interceptors.add(logging);
        // With lang "en", "/v1/cities?q=ro" becomes "/v1/cities?q=ro&lang=en"; an existing lang
        // gains a duplicate instead of being replaced.
        httpClientBaseAuth.addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl httpUrl = request.url().newBuilder()
                    .addQueryParameter("lang", lang)
                    .build();
            Request buildRequest = request.newBuilder()
                    .url(httpUrl)
                    .build();
            return chain.proceed(buildRequest);
        });
        Retrofit.Builder retrofitBaseAuth = new Retrofit.Builder();
        retrofitBaseAuth.baseUrl(baseUrl);
        // Listed first so String responses bypass Gson, because Retrofit uses the first converter
        // that accepts a type.
        retrofitBaseAuth.addConverterFactory(ScalarsConverterFactory.create());
        retrofitBaseAuth.addConverterFactory(GsonConverterFactory.create());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Platform default trust manager, used alongside the TLS-enabling socket factory
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                // Index 0 is assumed to be an X509TrustManager; if init or getInstance fails, the
                // catch blocks leave the default socket factory in place.
                X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                httpClientBaseAuth.sslSocketFactory(new TLSSocketFactory(), trustManager);
            } catch (KeyManagementException ignored) {
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
        // Built after the interceptor and SSL setup so the client includes both.
        retrofitBaseAuth.client(httpClientBaseAuth.build());
        Retrofit retrofit = retrofitBaseAuth.build();
        return retrofit.create(RestaurantsAuthApiService.class);
    }
}
