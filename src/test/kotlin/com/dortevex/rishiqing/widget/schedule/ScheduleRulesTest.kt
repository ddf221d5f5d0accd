/*
 * Checks the widget's rules under Robolectric without placing any widget: which seven days make up
 * a week for a given first weekday, how a single date is labelled, how per-date task indicators
 * are kept, which checkbox icon, grey text, strike-through and delay text a task gets, and how
 * request codes differ by widget id. Utils is initialised before each test so SPUtils and the date
 * helpers can reach the application. The week helper writes the week-start preference before it
 * reads the week, so each call sees the start it passes.
 */
package com.dortevex.rishiqing.widget.schedule

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.sharePreferenceName
import com.dortevex.rishiqing.widget.DateShowUtils
import com.dortevex.rishiqing.widget.Widget
import com.dortevex.rishiqing.widget.data.DateHasTask
import com.dortevex.rishiqing.widget.data.TaskModel
import com.dortevex.rishiqing.widget.lastWeek
import com.dortevex.rishiqing.widget.nextWeek
import com.dortevex.rishiqing.widget.toYMDDot
import com.dortevex.rishiqing.widget.weekDays
import com.dortevex.rishiqing.widget.ymd2Date
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScheduleRulesTest {
    /**
     * Runs before every test and gives the blankj utilities the application that SPUtils in week()
     * needs to open preferences.
     */
    @Before
    fun app() = Utils.init(RuntimeEnvironment.getApplication())

    /**
     * Returns the seven days of the week that holds date, as yyyy.MM.dd strings; weekStart 1
     * starts weeks on Monday and 7 on Sunday, as the assertions below show.
     */
    private fun week(date: String, weekStart: Long): List<String> {
        // Written first because the week is computed from this preference.
        SPUtils.getInstance(sharePreferenceName).put("flutter.weekStart", weekStart)
        return date.ymd2Date().weekDays().map { it.toYMDDot() }
    }

    @Test
    fun weekRangesForMondayAndSundayStartsCrossMonthAndYearEnds() {
        // The last day of the year falls in a week that runs into January: with a Monday start it
        // spans 12.28 to 01.03, and with a Sunday start 12.27 to 01.02.
        assertEquals(listOf("2026.12.28", "2027.01.03"), week("2026.12.31", 1).let { listOf(it.first(), it.last()) })
        assertEquals(listOf("2026.12.27", "2027.01.02"), week("2026.12.31", 7).let { listOf(it.first(), it.last()) })
        // A Sunday ends a Monday-start week and begins a Sunday-start one.
        assertEquals("2026.12.28", week("2027.01.03", 1).first())
        assertEquals("2027.01.03", week("2027.01.03", 7).first())
        // A set of size seven means no date in the week is repeated.
        assertEquals(7, week("2027.03.01", 1).toSet().size)
        // lastWeek and nextWeek shift by exactly seven days, here across a month end and a year
        // end.
        assertEquals("2026.11.26", "2026.12.03".lastWeek())
        assertEquals("2027.01.04", "2026.12.28".nextWeek())
    }

    @Test
    fun dateLabelNamesNearDaysAndDropsTheCurrentYear() {
        // Formats the date offset days from now in the same dotted form the widget stores.
        fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time.toYMDDot()
        assertEquals("今天", DateShowUtils.singleDateFormat(day(0)))
        assertEquals("昨天", DateShowUtils.singleDateFormat(day(-1)))
        assertEquals("明天", DateShowUtils.singleDateFormat(day(1)))
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // Calendar.MONTH counts from 0, so months 0 to 5 pick a day in November and the rest a day
        // in February; either way the day is months away, so it gets no near-day name and, being
        // in this year, shows without its year.
        val farDay = if (Calendar.getInstance().get(Calendar.MONTH) < 6) "11.20" else "02.10"
        assertEquals(farDay, DateShowUtils.singleDateFormat("$year.$farDay"))
        // A date in another year keeps its year, and null gives an empty label.
        assertEquals("2020.03.15", DateShowUtils.singleDateFormat("2020.03.15"))
        assertEquals("", DateShowUtils.singleDateFormat(null))
    }

    @Test
    fun indicatorsFollowTheLatestAnswerAndResetPastSeventyDates() {
        // The second call overrides only the date it names: 12.15 turns off, while 12.14 keeps its
        // earlier answer.
        Widget.updateDateIndicator(listOf(DateHasTask("2026.12.14", true), DateHasTask("2026.12.15", true)))
        Widget.updateDateIndicator(listOf(DateHasTask("2026.12.15", false)))
        assertTrue(Widget.hasIndicator("2026.12.14"))
        assertFalse(Widget.hasIndicator("2026.12.15"))
        // Seventy-one further dates take the store past seventy; by the time 12.20 is added, the
        // earlier 12.14 answer has been dropped.
        Widget.updateDateIndicator((1..71).map { DateHasTask("d$it", true) })
        Widget.updateDateIndicator(listOf(DateHasTask("2026.12.20", true)))
        assertFalse(Widget.hasIndicator("2026.12.14"))
        assertTrue(Widget.hasIndicator("2026.12.20"))
    }

    @Test
    fun checkboxIconGreyTextStrikeAndDelayRules() {
        // A closed task takes the close icon even when done; it is greyed but not struck through.
        val closedDone = TaskModel(isClose = true, isDone = true, name = "a", priority = 1)
        assertEquals(R.drawable.ic_task_close, closedDone.getCheckBoxRes())
        assertTrue(closedDone.isShowGrayText())
        assertFalse(closedDone.isShowLineThrough())
        // The icon depends on both done state and priority: done at priority 1 gives the done
        // icon, open at priority 4 gives ic_uu_check, and done with no priority gives the plain
        // ic_ie_check.
        assertEquals(R.drawable.ic_ie_check_done, TaskModel(isDone = true, name = "b", priority = 1).getCheckBoxRes())
        assertEquals(R.drawable.ic_uu_check, TaskModel(name = "c", priority = 4).getCheckBoxRes())
        assertEquals(R.drawable.ic_ie_check, TaskModel(isDone = true, name = "d", priority = null).getCheckBoxRes())
        // An explicit strike-through also greys the text, while a plain open task stays ungreyed.
        val struck = TaskModel(isLineThrough = true, name = "e", priority = 2)
        assertTrue(struck.isShowLineThrough() && struck.isShowGrayText())
        assertFalse(TaskModel(name = "f", priority = 2).isShowGrayText())
        // A delay of 3 days gives the 延期 text with the count, and a null delay gives an empty
        // string.
        assertEquals("延期3天", TaskModel(delay = 3, name = "g", priority = 3).getDelayDayString())
        assertEquals("", TaskModel(delay = null, name = "h", priority = 3).getDelayDayString())
    }

    @Test
    fun requestCodesKeepWidgetsAndButtonsApart() {
        val app = RuntimeEnvironment.getApplication()
        // The same base code gives different results per widget: id 0 keeps 256, id 1 gives 25600,
        // and four-quadrant views for id 7 give 7 × 65536 + 256, so codes of different widgets
        // stay apart.
        assertEquals(256, WidgetSimpleRemoteViews(app, 0).generateRequestCode(256))
        assertEquals(25600, WidgetSimpleRemoteViews(app, 1).generateRequestCode(256))
        assertEquals(7 * 65536 + 256, FourScheduleRemoteViews(app, 7).generateRequestCode(256))
    }
}
