/*
 * Forwards each OkHttp logging line to Logcat at debug level under the HttpLog tag.
 */
package com.dortevex.rishiqing.utils.httpclient

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor

class HttpLog : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Log.d("HttpLog", message)
    }
}
