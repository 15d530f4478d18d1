/*
 * Builds NewsAuthApiService over an OkHttp builder stored here, which each read of newsAuthService
 * reconfigures. Each read resets the interceptors, adds header logging and a lang query
 * interceptor, and installs TLSSocketFactory on pre-Lollipop devices. It then builds a new client
 * and service against a fixed base URL. The appended lang is read from KassaClientV3.lang at the
 * moment each request runs.
 */
package com.privilix.privilix.api

import android.os.Build
import com.privilix.privilix.contracts.IContract
import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object NewsClient : IContract {

    private val httpClientBaseAuth = OkHttpClient.Builder()

    @JvmField
    var lang = ""

    @JvmStatic
    val newsAuthService: NewsAuthApiService
        get() {
            with(httpClientBaseAuth) {
                // The builder outlives each read, and both add calls below write to this list.
                // Without clearing it, every access would stack duplicate interceptors.
                interceptors().clear()
                connectTimeout(60, TimeUnit.SECONDS)
                writeTimeout(60, TimeUnit.SECONDS)
                readTimeout(60, TimeUnit.SECONDS)
                interceptors().add(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BODY
                    // This overrides the BODY level just set, leaving header-only logging with the
                    // Authorization value masked.
                    level = HttpLoggingInterceptor.Level.HEADERS
                    redactHeader("Authorization")
                })

                addInterceptor(object : Interceptor {
                    @Throws(IOException::class)
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val request = chain.request()

                        val url = request
                                .url
                                .newBuilder()
                                .addQueryParameter("lang", KassaClientV3.lang)
                                .build()

                        return chain.proceed(request
                                .newBuilder()
                                .url(url)
                                .build()
                        )
                    }
                })
            }


            with(Retrofit.Builder()) {
                baseUrl("https://news.sample-app.example")
                // Converters are tried in the order added. Scalars handle String and primitive
                // types, and Gson handles the JsonObject results the service declares.
                addConverterFactory(ScalarsConverterFactory.create())
                addConverterFactory(GsonConverterFactory.create())


                when {
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> try {
                        // Platform default trust manager, so certificates and host names stay verified
                        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                        trustManagerFactory.init(null as KeyStore?)
                        val trustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
                        // This stays on the shared builder, so every later build reuses it.
                        httpClientBaseAuth.sslSocketFactory(TLSSocketFactory(), trustManager)
                    } catch (exc: KeyManagementException) {
                    } catch (exc: NoSuchAlgorithmException) {
                        exc.printStackTrace()
                    } catch (exc: KeyStoreException) {
                        exc.printStackTrace()
                    }
                }

                // A new client and Retrofit instance are built on every read, using whatever the
                // builder holds now.
                client(httpClientBaseAuth.build())
                return build().create(NewsAuthApiService::class.java)
            }
        }



}
