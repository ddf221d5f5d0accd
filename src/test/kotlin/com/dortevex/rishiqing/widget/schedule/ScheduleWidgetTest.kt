/*
 * Drives the single-day and four-quadrant schedule widgets end to end. Each test writes the login
 * preferences, places a widget, taps its views and reads back what the launcher would show. Every
 * click goes through the host, which sends the PendingIntent and settles the started services and
 * background work before the assertions run. The expected task names, the ids and the closed task
 * t5 come from the server's data, which a test may change directly before asking for a refresh.
 * The server is closed after each test.
 */
package com.dortevex.rishiqing.widget.schedule

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.start.WidgetHost
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.Widget
import com.dortevex.rishiqing.widget.manager.RemoteViewStore
import com.dortevex.rishiqing.widget.service.SimpleRemoteViewService
import com.dortevex.rishiqing.widget.toYMDDot
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import plannerserver.PlannerServer

@RunWith(RobolectricTestRunner::class)
class ScheduleWidgetTest {
    /**
     * A new server and host for each test; the host's init clears the cached views, preferences
     * and login state left by earlier tests.
     */
    private val server = PlannerServer()
    private val host = WidgetHost(server)

    @After
    fun stop() = server.close()

    /**
     * A date offset days from today in yyyy.MM.dd form, for comparison with what the widget shows.
     */
    private fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time.toYMDDot()
    /**
     * Reads the text of a view in the widget's main layout, outside the task list.
     */
    private fun text(widget: Int, id: Int) = host.view(widget).findViewById<TextView>(id).text.toString()
    /**
     * Returns the names of the task rows that the list service hands the widget, in display order.
     */
    private fun names(widget: Int) = host.rows(SimpleRemoteViewService::class.java, widget).map {
        host.show(it).findViewById<TextView>(R.id.tv_name).text.toString()
    }
    private fun placeSingle() = host.place(WidgetSingleScheduleProvider::class.java, R.layout.widget_single_day)
    private fun startedLink() = shadowOf(host.app).nextStartedActivity.dataString

    @Test
    fun placedSingleDayWidgetShowsTodaysTasksAndTheWeek() {
        host.login()
        val widget = placeSingle()
        assertEquals("今天", text(widget, R.id.tv_date))
        assertEquals(listOf("Write the release notes", "Review the design drafts", "Collect ad video ideas", "Tidy the desk", "Old vendor contract"), names(widget))
        // The week strip shows 今 in place of today's day number, so finding it locates today's
        // cell; its indicator dot must be visible because today has tasks.
        val todayCell = Constant.tvWeeks.indexOfFirst { text(widget, it) == "今" }
        assertTrue(todayCell >= 0)
        assertEquals(View.VISIBLE, host.view(widget).findViewById<View>(Constant.ivIndicators[todayCell]).visibility)
    }

    @Test
    fun weekButtonsAndDayCellsMoveTheSelectedDay() {
        host.login()
        val widget = placeSingle()
        host.click(widget, R.id.iv_right)
        // The label keeps a year only for another year, so only the trailing MM.dd is compared;
        // substring(5) drops the yyyy. prefix of the expected date.
        assertEquals(day(7).substring(5), text(widget, R.id.tv_date).takeLast(5))
        // Once the selected day is away from today, the today button appears.
        assertEquals(View.VISIBLE, host.view(widget).findViewById<View>(R.id.iv_today).visibility)
        // Two steps back from a week ahead land one week before today.
        host.click(widget, R.id.iv_left)
        host.click(widget, R.id.iv_left)
        assertEquals(day(-7).substring(5), text(widget, R.id.tv_date).takeLast(5))
        host.click(widget, R.id.iv_today)
        assertEquals("今天", text(widget, R.id.tv_date))
        // Day cells show the day of the month without a leading zero, so 05 is looked for as 5;
        // tomorrow may fall in the next week, in which case this part is skipped.
        val tomorrowCell = Constant.tvWeeks.indexOfFirst { text(widget, it) == day(1).takeLast(2).trimStart('0') }
        if (tomorrowCell >= 0) {
            host.click(widget, Constant.ivWeeks[tomorrowCell])
            assertEquals("明天", text(widget, R.id.tv_date))
            // The server's data holds just this one task for tomorrow.
            assertEquals(listOf("Team weekly meeting"), names(widget))
        }
    }

    @Test
    fun aWeekOfAnotherMonthMarksNoDayAsToday() {
        host.login()
        val widget = placeSingle()
        // Today's day of the month as a cell shows it, so 07 becomes 7.
        val todayNumber = day(0).takeLast(2).trimStart('0')
        // on to the next week that holds today's day of the month, in a later month
        do host.click(widget, R.id.iv_right) while (Constant.tvWeeks.none { text(widget, it) == todayNumber || text(widget, it) == "今" })
        // A week in a later month can show the same day number, but 今 must match the whole date,
        // not only the day.
        assertFalse(Constant.tvWeeks.any { text(widget, it) == "今" })
    }

    @Test
    fun eachWidgetsButtonsReachThatWidgetAlone() {
        host.login()
        // ids 1 to 4: 2 and 4 once shared request codes (2's forward, 32 * 2, met 4's backward, 16 * 4)
        val widgets = List(4) { placeSingle() }
        // Moving the second widget a week forward must leave the fourth widget on today.
        host.click(widgets[1], R.id.iv_right)
        assertEquals(day(7).substring(5), text(widgets[1], R.id.tv_date).takeLast(5))
        assertEquals("今天", text(widgets[3], R.id.tv_date))
    }

    @Test
    fun todayButtonFollowsTheCurrentDateOnceTheDayHasChanged() {
        // The default zone is shared by the whole JVM, so it is restored in finally for the tests
        // that follow.
        val zone = TimeZone.getDefault()
        try {
            // 26 hours apart: the views are made on a day before the one the clock shows next
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"))
            host.login()
            val widget = placeSingle()
            // Switching after placing leaves the widget's selected day one calendar day behind the
            // clock.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"))
            host.click(widget, R.id.iv_today)
            // The today button must go to the clock's date, not to the date the views were built
            // on; it then hides because the selected day is today.
            assertEquals(View.GONE, host.view(widget).findViewById<View>(R.id.iv_today).visibility)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun buttonsOpenTheAppTheConfigureScreenAndRefetch() {
        host.login()
        val widget = placeSingle()
        host.click(widget, R.id.iv_add)
        // The add button opens the app with a taskcreate deep link for the selected day.
        assertEquals("widget://taskcreate?date=${day(0)}", startedLink())
        host.click(widget, R.id.iv_settings)
        val settings = shadowOf(host.app).nextStartedActivity
        assertEquals(Constant.ACTION_CONFIG, settings.action)
        assertEquals(widget, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // The action must resolve, through the manifest, to the configure activity.
        assertEquals(AppWidgetConfigureActivity::class.java.name, host.app.packageManager.resolveActivity(settings, 0)!!.activityInfo.name)
        // The server's data is changed directly, so only a real refetch on refresh can show t1 in
        // the first row as done.
        server.data.tasks.first { it.id == "t1" }.isDone = true
        host.click(widget, R.id.iv_refresh)
        assertEquals(R.drawable.ic_ie_check_done, host.checkbox(widget, 0))
    }

    @Test
    fun checkboxTogglesTheTaskOnTheServerAndARowOpensItsDetail() {
        host.login()
        val widget = placeSingle()
        // Row 0 is t1; tapping its checkbox marks it done on the server, and the row redraws with
        // the done icon.
        host.click(widget, host.rows(SimpleRemoteViewService::class.java, widget)[0], R.id.iv_checkbox)
        assertTrue(server.data.tasks.first { it.id == "t1" }.isDone)
        assertEquals(R.drawable.ic_ie_check_done, host.checkbox(widget, 0))
        // Row 4 is t5, a closed task: the tap only raises the closed-task toast, and the task
        // stays undone.
        host.click(widget, host.rows(SimpleRemoteViewService::class.java, widget)[4], R.id.iv_checkbox)
        assertEquals("该任务已关闭，无法完成", ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text)
        assertFalse(server.data.tasks.first { it.id == "t5" }.isDone)
        // Tapping a row's root opens the detail deep link of that row's task, here row 1 and t2.
        host.click(widget, host.rows(SimpleRemoteViewService::class.java, widget)[1], R.id.root)
        assertEquals("widget://taskdetail?id=t2", startedLink())
    }

    @Test
    fun loggedOutShowsTheLoginPromptWhichOpensTheApp() {
        // An empty token counts as logged out.
        host.login(token = "")
        val widget = placeSingle()
        assertEquals(View.VISIBLE, host.view(widget).findViewById<View>(R.id.login_area).visibility)
        assertEquals(View.GONE, host.view(widget).findViewById<View>(R.id.weekArea).visibility)
        // The login button opens MainActivity, checked by its class name.
        host.click(widget, R.id.tv_login)
        assertEquals("com.dortevex.rishiqing.MainActivity", shadowOf(host.app).nextStartedActivity.component!!.className)
    }

    @Test
    fun fourQuadrantWidgetSplitsTasksAndFollowsQuadrantNamesAndWeekStart() {
        host.login()
        val widget = host.place(WidgetFourScheduleProvider::class.java, R.layout.widget_four_day)
        val iu = host.view(widget).findViewById<View>(R.id.ll_iu)
        assertEquals("重要不紧急", iu.findViewById<TextView>(R.id.tv_name).text)
        // (1/2) means one of this quadrant's two tasks is done.
        assertEquals("(1/2)", iu.findViewById<TextView>(R.id.tv_finish).text)
        // The custom name for the iu quadrant goes into HomeWidgetPreferences; the widget rereads
        // it only after quadrantNameChanged and a settle.
        host.app.getSharedPreferences("HomeWidgetPreferences", 0).edit().putString("flutter.iu", "Plan").commit()
        Widget.quadrantNameChanged(host.app)
        host.settle()
        assertEquals("Plan", host.view(widget).findViewById<View>(R.id.ll_iu).findViewById<TextView>(R.id.tv_name).text)
        // Logging in again with weekStart 7 starts the week on Sunday, so after weekChanged the
        // first weekday label becomes 日.
        host.login(weekStart = 7)
        Widget.weekChanged(host.app)
        host.settle()
        assertEquals("日", text(widget, R.id.weekDay1))
    }

    @Test
    fun aUserWhoLogsInAfterALogOutNeverSeesThePreviousUsersQuadrants() {
        host.login()
        val widget = host.place(WidgetFourScheduleProvider::class.java, R.layout.widget_four_day)
        // Logged out and then refreshed, the widget falls back to its logged-out state.
        host.login(token = "")
        Widget.updateAllWidgets(host.app)
        host.settle()
        // another user logs in, and the app hands the widgets that user's quadrant names
        host.login(token = "another-user")
        Widget.quadrantNameChanged(host.app)
        host.settle()
        // The ll_ie quadrant has no items, so nothing from the first session's tasks shows for the
        // second user.
        assertEquals(0, host.view(widget).findViewById<android.view.ViewGroup>(R.id.ll_ie).childCount)
    }

    @Test
    fun fourQuadrantItemTogglesDoneAndDeletingDropsTheCachedViews() {
        host.login()
        val widget = host.place(WidgetFourScheduleProvider::class.java, R.layout.widget_four_day)
        // t1's checkbox and t2's name: request codes from neighbouring ids must not meet
        host.click(host.view(widget).findViewById<View>(R.id.ll_ie).findViewById(R.id.iv_checkbox))
        // The first item in ll_ie is t1, and tapping its checkbox marks it done on the server.
        assertTrue(server.data.tasks.first { it.id == "t1" }.isDone)
        // Deleting the widget through its provider must drop this widget's entry from the
        // four-quadrant view cache.
        shadowOf(host.manager).getAppWidgetProviderFor(widget).onDeleted(host.app, intArrayOf(widget))
        assertFalse(RemoteViewStore.fourViewMap.containsKey(widget))
    }
}
