/*
 * Builds one shared OkHttp client when the object is first used, with 30-second timeouts, redirect
 * following, connection retry, a cookie jar and a custom SSL setup.
 */
package com.dortevex.rishiqing.utils.httpclient

import com.rishiqing.pCommon.nhttp.network.core.cookie.CookiesManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object HttpClient {
    val M: Long = 1_048_576

    /**
     * Application interceptors run in the order they are added, so the logger sees each request
     * after HeaderInterceptor has attached its headers.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .connectTimeout(30L, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .addInterceptor(HeaderInterceptor())
                .addInterceptor(HttpLoggingInterceptor(HttpLog()).setLevel(HttpLoggingInterceptor.Level.BODY))
                .sslSocketFactory(HttpsUtils.initSSLSocketFactory(), HttpsUtils.initTrustManager())
                .retryOnConnectionFailure(true)
                .cookieJar(CookiesManager.instance)
                .build()
}
