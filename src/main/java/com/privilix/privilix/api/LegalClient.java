/*
 * Creates the LegalAuthApiService proxy with the same recipe as the other clients: each
 * getLegalAuthService call clears and refills a shared static OkHttp builder, then builds a new
 * client and Retrofit instance. Assign the static baseUrl before the call because Retrofit reads
 * it at build time. The lang value is read per request by an interceptor, so changing it later
 * also affects services already created.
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

public class LegalClient implements IContract {

    public static String baseUrl = "";
    /**
     * Appended as the lang query parameter to every request; an empty value still adds the
     * parameter, as "lang=".
     */
    public static String lang = "";

    private static final OkHttpClient.Builder httpClientBaseAuth = new OkHttpClient.Builder();

    public static LegalAuthApiService getLegalAuthService() {
        // Without this clear, repeated calls on the shared builder would add duplicate logging and
        // lang interceptors, and each request would carry lang once for every earlier call.
        httpClientBaseAuth.interceptors().clear();
        httpClientBaseAuth.connectTimeout(60, TimeUnit.SECONDS);
        httpClientBaseAuth.writeTimeout(60, TimeUnit.SECONDS);
        httpClientBaseAuth.readTimeout(60, TimeUnit.SECONDS);
        // The builder's own mutable list, so adding to it has the same effect as addInterceptor.
        List<Interceptor> interceptors = httpClientBaseAuth.interceptors();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Overrides BODY, leaving HEADERS as the effective logging level.
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        logging.redactHeader("Authorization");
        interceptors.add(logging);
        // The logger runs first and sees the request before this adds lang, so the logs show the
        // URL without it.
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
        retrofitBaseAuth.addConverterFactory(ScalarsConverterFactory.create());
        retrofitBaseAuth.addConverterFactory(GsonConverterFactory.create());
        // API levels below 21 (Lollipop) get a TLSSocketFactory paired with the first trust
        // manager from the default factory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Platform default trust manager, used alongside the TLS-enabling socket factory
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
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
        // The client is built only after the SSL step, so the socket factory chosen above takes
        // effect.
        retrofitBaseAuth.client(httpClientBaseAuth.build());
        Retrofit retrofit = retrofitBaseAuth.build();
        return retrofit.create(LegalAuthApiService.class);
    }
}
