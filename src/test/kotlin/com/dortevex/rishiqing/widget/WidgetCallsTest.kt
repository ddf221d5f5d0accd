/*
 * Checks that Widget.updateAllWidgets refetches and redraws every kind of placed widget. The
 * server's data is changed after placing, so the expected rows can only come from a fresh fetch.
 */
package com.dortevex.rishiqing.widget

import android.widget.TextView
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.start.WidgetHost
import com.dortevex.rishiqing.widget.inspiration.FlexInspirationWidgetProvider
import com.dortevex.rishiqing.widget.inspiration.ListInspirationWidgetProvider
import com.dortevex.rishiqing.widget.schedule.WidgetFourScheduleProvider
import com.dortevex.rishiqing.widget.schedule.WidgetSingleScheduleProvider
import com.dortevex.rishiqing.widget.service.InspirationFlexRemoteViewService
import com.dortevex.rishiqing.widget.service.InspirationListRemoteViewService
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plannerserver.PlannerServer

@RunWith(RobolectricTestRunner::class)
class WidgetCallsTest {
    private val server = PlannerServer()
    private val host = WidgetHost(server)

    @After
    fun stop() = server.close()

    @Test
    fun updateAllWidgetsRedrawsEveryPlacedWidgetFromTheServer() {
        host.login()
        val single = host.place(WidgetSingleScheduleProvider::class.java, R.layout.widget_single_day)
        val four = host.place(WidgetFourScheduleProvider::class.java, R.layout.widget_four_day)
        val list = host.place(ListInspirationWidgetProvider::class.java, R.layout.widget_inspiration_list)
        val flex = host.place(FlexInspirationWidgetProvider::class.java, R.layout.widget_inspiration_flex_remote)
        // Every task is marked done and the first inspiration is removed, after the widgets have
        // drawn the old data.
        server.data.tasks.forEach { it.isDone = true }
        (server.data.inspirations as MutableList).removeAt(0)
        Widget.updateAllWidgets(host.app)
        host.settle()
        val name = { row: View -> row.findViewById<TextView>(R.id.name).text.toString() }
        // The single-day widget's first row now shows the done checkbox.
        assertEquals(R.drawable.ic_ie_check_done, host.checkbox(single, 0))
        // Both tasks in the four-quadrant block count as finished, two of two.
        assertEquals("(2/2)", host.view(four).findViewById<View>(R.id.ll_iu).findViewById<TextView>(R.id.tv_finish).text)
        // The list's first row is now the former second inspiration, and the flex widget shows it
        // in the first slot of its first row.
        assertEquals("Tea & stretches", name(host.show(host.rows(InspirationListRemoteViewService::class.java, list)[0])))
        assertEquals("Tea & stretches", name(host.show(host.rows(InspirationFlexRemoteViewService::class.java, flex)[0]).findViewById(R.id.container0)))
    }
}
