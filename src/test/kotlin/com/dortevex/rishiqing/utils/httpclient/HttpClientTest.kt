/*
 * Runs WidgetPresenter's calls against a MockWebServer, which the shared preferences name as the
 * custom server. Each test queues answers in order and reads back the requests. Together they
 * check the headers, cookie carry-over, the handling of non-200 answers and the HttpLog output.
 */
package com.dortevex.rishiqing.utils.httpclient

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import android.widget.TextView
import com.dortevex.rishiqing.sharePreferenceName
import com.dortevex.rishiqing.widget.sync.WidgetPresenter
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    private val server = MockWebServer()

    @Before
    fun start() {
        // SPUtils needs Utils to be initialised with the application before its first use.
        Utils.init(RuntimeEnvironment.getApplication())
        SPUtils.getInstance(sharePreferenceName).put("flutter.token", "token-7")
        // The trailing slash is trimmed, so the stored address is the bare base URL.
        SPUtils.getInstance(sharePreferenceName).put("flutter.customServerAddress", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun requestsCarryTheHeadersAndSendBackTheCookiesTheServerSet() {
        // The cookie set on the first answer must come back on the second request, so cookies
        // persist across calls.
        server.enqueue(MockResponse().setBody("[]").addHeader("Set-Cookie", "SESSION=s1; Path=/"))
        server.enqueue(MockResponse().setBody("""[{"date":"2026.12.14","data":true}]"""))
        WidgetPresenter.getInspirationList()
        // Asking for one day fetches the whole seven-day span that holds it, from its start date
        // to its end date.
        assertEquals(1, WidgetPresenter.getTaskDateList("2026.12.17").size)
        val first = server.takeRequest()
        assertEquals("/task//v1/inspiration/list", first.path)
        assertEquals("token-7", first.getHeader("token"))
        assertEquals("androidDevice", first.getHeader("platform"))
        assertTrue(first.getHeader("user-agent")!!.contains("planner-mobile/1"))
        val second = server.takeRequest()
        assertEquals("/task/api/android/v3/todo/todoQuery?startDate=2026.12.14&endDate=2026.12.20", second.path)
        assertEquals("SESSION=s1", second.getHeader("Cookie"))
    }

    @Test
    fun anAnswerOtherThan200GivesAnEmptyListAndAFailedToggleShowsItsMessage() {
        // A 401 and a 201 both count as failures: only 200 yields data, even when the body holds a
        // list.
        server.enqueue(MockResponse().setResponseCode(401).setBody("[]"))
        server.enqueue(MockResponse().setResponseCode(201).setBody("""[{"id":"t1","name":"a","priority":1}]"""))
        // The toast must show the reason phrase of this status line.
        server.enqueue(MockResponse().setStatus("HTTP/1.1 409 Task is closed"))
        assertTrue(WidgetPresenter.getScheduleByDate("2026.12.17").isEmpty())
        assertTrue(WidgetPresenter.getScheduleByDate("2026.12.17").isEmpty())
        WidgetPresenter.changeDoneStatus("t1", true, "2026.12.17")
        // Idling the main looper lets the toast that was queued there appear.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        // ToastUtils shows the text in its own view
        assertEquals("Task is closed", ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text)
    }

    @Test
    fun requestsAndAnswersAreLoggedUnderHttpLog() {
        server.enqueue(MockResponse().setBody("[]"))
        WidgetPresenter.getInspirationList()
        val lines = ShadowLog.getLogsForTag("HttpLog").map { it.msg }
        // The outgoing request and the 200 answer must both appear under the HttpLog tag.
        assertTrue(lines.any { it.startsWith("--> GET") } && lines.any { it.startsWith("<-- 200") })
    }
}
