/*
 * Builds a Retrofit service for the congresses server whenever congressAuthService is read. Every
 * read reuses one shared OkHttpClient.Builder: it resets the interceptors, applies 60-second
 * timeouts and adds header logging and a lang query parameter. It then creates a new client and
 * Retrofit instance. Below Lollipop it swaps in TLSSocketFactory, paired with the default X509
 * trust manager from the platform.
 */
package com.privilix.privilix.api

import android.os.Build

import com.privilix.privilix.contracts.IContract

import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object CongressClient : IContract {
    private val httpClientBaseAuth = OkHttpClient.Builder()
    @JvmField
    var lang = ""
    @JvmStatic
    val congressAuthService: CongressAuthApiService
        get() {
            // Without this reset, each read would add another copy of both interceptors to the
            // shared builder.
            httpClientBaseAuth.interceptors().clear()
            httpClientBaseAuth
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)

            httpClientBaseAuth.interceptors().add(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
                // BODY is overwritten at once, so the effective level is HEADERS, and
                // Authorization values are masked in the log.
                level = HttpLoggingInterceptor.Level.HEADERS
                redactHeader("Authorization")
            })
            httpClientBaseAuth.addInterceptor {chain->
                val request = chain.request()
                val request1=request.newBuilder()
                // The appended lang comes from KassaClientV3.lang at send time; a request to /y
                // with "fr" becomes /y?lang=fr.
                val url=  request.url.newBuilder().addQueryParameter("lang", KassaClientV3.lang).build()
                val request2 = request1.url(url).build()
                chain.proceed(request2)
            }
            val builder = Retrofit.Builder()
                    .baseUrl("https://congresses.service.example")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // TLS socket factory for old devices, checked against the platform trust store
                    val trustManagerFactory =
                            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    trustManagerFactory.init(null as KeyStore?)
                    val trustManager = trustManagerFactory.trustManagers
                            .first { it is X509TrustManager } as X509TrustManager
                    // Because the builder is shared, this socket factory remains in place for
                    // every client built later.
                    httpClientBaseAuth.sslSocketFactory(TLSSocketFactory(), trustManager)
                } catch (keyManagementException: KeyManagementException) {
                } catch (noSuchAlgorithmException: NoSuchAlgorithmException) {
                    noSuchAlgorithmException.printStackTrace()
                } catch (keyStoreException: KeyStoreException) {
                    keyStoreException.printStackTrace()
                }

            }

            val retrofit = builder.client(httpClientBaseAuth.build()).build()
            return retrofit.create(CongressAuthApiService::class.java)
        }
}
