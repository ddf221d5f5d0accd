// Stand-in for the planner's shared HTTP library's CookiesManager (not served by any registry): a
// working in-memory cookie jar for okhttp that keeps what a server sets and sends back each cookie
// that matches a request's URL until it expires.
package com.rishiqing.pCommon.nhttp.network.core.cookie

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CookiesManager : CookieJar {
    private val cookies = mutableListOf<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            this.cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            this.cookies.add(cookie)
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        cookies.removeAll { it.expiresAt <= now }
        return cookies.filter { it.matches(url) }
    }

    companion object {
        val instance = CookiesManager()
    }
}
