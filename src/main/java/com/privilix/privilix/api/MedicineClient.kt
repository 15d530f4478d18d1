/*
 * Builds a Retrofit MedicineAuthApiService over an OkHttp builder that is kept in this object and
 * reconfigured each time medicineAuthService is read. Each read resets the interceptors, adds
 * header logging and a lang query interceptor, and applies TLSSocketFactory on pre-Lollipop
 * devices. It then builds a new client and service. baseUrl is read while the service is built, so
 * it must be set first. lang is read on every request, so changing it affects services that
 * already exist.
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

object MedicineClient : IContract{

    private val httpClientBaseAuth = OkHttpClient.Builder()

    @JvmStatic
    val medicineAuthService: MedicineAuthApiService
        get() {
            with(httpClientBaseAuth) {
                // Both add calls below go into this same list on the shared builder. Without the
                // clear, every read would stack another copy of each interceptor.
                interceptors().clear()
                connectTimeout(60, TimeUnit.SECONDS)
                writeTimeout(60, TimeUnit.SECONDS)
                readTimeout(60, TimeUnit.SECONDS)
                interceptors().add(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BODY
                    // This second assignment replaces BODY, so only headers are logged, with the
                    // Authorization value masked.
                    level = HttpLoggingInterceptor.Level.HEADERS
                    redactHeader("Authorization")
                })
                addInterceptor(object : Interceptor {
                    @Throws(IOException::class)
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val request = chain.request()

                        // Appends lang after the existing query. For example, ...?page=2 with lang
                        // "en" goes out as ...?page=2&lang=en.
                        val url = request
                                .url
                                .newBuilder()
                                .addQueryParameter("lang", lang)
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
                baseUrl(baseUrl)
                // Retrofit tries converters in the order they were added. Scalars take String and
                // primitive bodies, and every other type falls through to Gson.
                addConverterFactory(ScalarsConverterFactory.create())
                addConverterFactory(GsonConverterFactory.create())


                when {
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> try {
                        // Platform default trust manager, so certificates and host names stay verified
                        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                        trustManagerFactory.init(null as KeyStore?)
                        val trustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
                        // This is set on the shared builder, so it stays in place for every later
                        // build.
                        httpClientBaseAuth.sslSocketFactory(TLSSocketFactory(), trustManager)
                    } catch (exc: KeyManagementException) {
                    } catch (exc: NoSuchAlgorithmException) {
                        exc.printStackTrace()
                    } catch (exc: KeyStoreException) {
                        exc.printStackTrace()
                    }
                }

                // Each read builds a new client and Retrofit instance from the builder's current
                // state.
                client(httpClientBaseAuth.build())
                return build().create(MedicineAuthApiService::class.java)
            }
        }

    /**
     * Retrofit resolves endpoint paths against this value when medicineAuthService is read.
     */
    @JvmField
    var baseUrl: String = ""
    @JvmField
    var lang: String = ""


}
