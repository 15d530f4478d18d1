/*
 * Builds Retrofit clients for the main API host from one shared OkHttp setup. httpClient()
 * supplies the timeouts, header logging and, below Lollipop, a TLS 1.1/1.2 socket factory.
 * getPrivilixApiService adds an interceptor that attaches the stored access token, while
 * getBaseAuthApiService uses the plain setup. Both go through build(), which overwrites the static
 * retrofit field, so getRetrofit() returns whichever client was built last and null before the
 * first build.
 */
package com.privilix.privilix.api;

import android.content.Context;
import android.os.Build;

import com.privilix.privilix.R;
import com.privilix.privilix.contracts.IContract;
import com.privilix.privilix.entities.Credentials;
import com.privilix.privilix.helpers.AppStorage;

import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit for the main API (R.string.api_base_url): PrivilixApiService with the stored access
 * token as a Bearer header, and BaseAuthApiService for signing in. The last Retrofit built is kept
 * for getRetrofit(), which callers use to convert error bodies.
 */
public class ApiClient implements IContract {

    /**
     * Replaced on every build() call. Both services register the same base URL and converters, so
     * either one serves getRetrofit().
     */
    private static Retrofit retrofit;

    public static Retrofit getRetrofit() {
        return retrofit;
    }

    public PrivilixApiService getPrivilixApiService(Context context) {
        AppStorage storage = new AppStorage(context);
        // The credentials are read from storage on each request, not when the service is built, so
        // a token saved later is used without rebuilding. With no credentials or no token the
        // request goes out unchanged.
        OkHttpClient.Builder client = httpClient().addInterceptor(chain -> {
            Request request = chain.request();
            Credentials credentials = storage.getCredentials();
            if (credentials != null && credentials.getAccessToken() != null) {
                // header() replaces any Authorization value already on the request rather than
                // adding a second one.
                request = request.newBuilder()
                        .header("Authorization", "Bearer " + credentials.getAccessToken())
                        .build();
            }
            return chain.proceed(request);
        });
        return build(context, client).create(PrivilixApiService.class);
    }

    public BaseAuthApiService getBaseAuthApiService(Context context) {
        return build(context, httpClient()).create(BaseAuthApiService.class);
    }

    private static Retrofit build(Context context, OkHttpClient.Builder client) {
        retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_base_url))
                // Scalars first, so String bodies (the privacy policy) are read as plain text.
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build();
        return retrofit;
    }

    /** 60 s timeouts, headers logged with Authorization hidden, TLS 1.2 before Lollipop. */
    static OkHttpClient.Builder httpClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        logging.redactHeader("Authorization");
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(logging);
        // Below API 21 the sockets come from TLSSocketFactory with the first default trust
        // manager. If that setup throws, the trace is printed and the builder keeps OkHttp's
        // default socket factory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                builder.sslSocketFactory(new TLSSocketFactory(), (X509TrustManager) factory.getTrustManagers()[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return builder;
    }
}
