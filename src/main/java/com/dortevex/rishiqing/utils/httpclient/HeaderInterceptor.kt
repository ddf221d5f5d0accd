/*
 * Adds fixed client headers and the stored token to every outgoing request, then passes the
 * request down the OkHttp chain.
 */
package com.dortevex.rishiqing.utils.httpclient

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.dortevex.rishiqing.FlutterPreference
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // header() replaces any existing user-agent, while the addHeader calls below append, so a
        // request that already carries one of those names keeps both values.
        val requestBuilder = request.newBuilder().header("user-agent", "android/" + DeviceUtils.getSDKVersionCode() + " planner-mobile/" + AppUtils.getAppVersionCode())
        requestBuilder.addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Accept-Encoding", "UTF-8")
                .addHeader("platform", "androidDevice")
                .addHeader("token", FlutterPreference.token)
                .addHeader("version", AppUtils.getAppVersionName())
        return chain.proceed(requestBuilder.build())
    }
}
