/*
 * Builds a Retrofit proxy for KassaAuthApiServiceV2 from a static OkHttp builder that
 * getKassaAuthApiService resets and reconfigures on every call. Set the static baseUrl and lang
 * first: baseUrl is read when Retrofit is built, while lang is read by an interceptor each time a
 * request runs. Below API 21 the method installs a TLSSocketFactory with the platform trust
 * manager before building the client.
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

public class KassaClientV2 implements IContract {

    /**
     * Read once per call; Retrofit rejects an empty or malformed base URL with
     * IllegalArgumentException.
     */
    public static String baseUrl = "";
    public static String lang = "";

    /**
     * Shared by every call, so its interceptors are cleared first; otherwise each call would stack
     * another logger and another lang interceptor onto later clients.
     */
    private static final OkHttpClient.Builder httpClientBaseAuth = new OkHttpClient.Builder();

    public static KassaAuthApiServiceV2 getKassaAuthApiService() {
        httpClientBaseAuth.interceptors().clear();
        httpClientBaseAuth.connectTimeout(60, TimeUnit.SECONDS);
        httpClientBaseAuth.writeTimeout(60, TimeUnit.SECONDS);
        httpClientBaseAuth.readTimeout(60, TimeUnit.SECONDS);
        List<Interceptor> interceptors = httpClientBaseAuth.interceptors();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // This replaces the BODY level set just above, so headers are logged but bodies are not.
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        logging.redactHeader("Authorization");
        interceptors.add(logging);
        // Added after the logger, so logged URLs lack lang; addQueryParameter appends rather than
        // replaces, so a URL already holding lang ends up with two.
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
        // Scalars goes first because Retrofit uses the first factory that accepts a type, and Gson
        // would otherwise take String responses.
        retrofitBaseAuth.addConverterFactory(ScalarsConverterFactory.create());
        retrofitBaseAuth.addConverterFactory(GsonConverterFactory.create());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Platform default trust manager, used alongside the TLS-enabling socket factory
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates; if an exception is caught, the builder keeps its default socket
                // factory.
                trustManagerFactory.init((KeyStore) null);
                X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                httpClientBaseAuth.sslSocketFactory(new TLSSocketFactory(), trustManager);
            } catch (KeyManagementException ignored) {
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
        retrofitBaseAuth.client(httpClientBaseAuth.build());
        Retrofit retrofit = retrofitBaseAuth.build();
        return retrofit.create(KassaAuthApiServiceV2.class);
    }
}
