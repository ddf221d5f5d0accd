/*
 * Runs the whole widget set once for a person to read. A WidgetHost logs in against a local
 * planner server, places a single-day, a four-quadrant, an inspiration list and an inspiration
 * flex widget, and prints what each one shows. printSchedule turns the date label and the week
 * strip into one line each, and describe walks a view tree into a line of visible texts and image
 * names. The server is closed through use when start returns.
 */
package com.dortevex.rishiqing.start

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.inspiration.FlexInspirationWidgetProvider
import com.dortevex.rishiqing.widget.inspiration.ListInspirationWidgetProvider
import com.dortevex.rishiqing.widget.schedule.WidgetFourScheduleProvider
import com.dortevex.rishiqing.widget.schedule.WidgetSingleScheduleProvider
import com.dortevex.rishiqing.widget.service.InspirationFlexRemoteViewService
import com.dortevex.rishiqing.widget.service.InspirationListRemoteViewService
import com.dortevex.rishiqing.widget.service.SimpleRemoteViewService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plannerserver.PlannerServer

/**
 * The start: the app in Robolectric, its host here, against the planner-server stand-in. It logs
 * in as the Flutter side would, launches MainActivity, places one widget of each kind as a launcher
 * does, runs what Android would for them, and prints what each widget then shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * Runs as a JUnit test so that Robolectric supplies the Android runtime; it asserts nothing
     * and only prints.
     */
    @Test
    fun start() = PlannerServer().use { server ->
        val host = WidgetHost(server)
        host.login()
        // The address printed is the one login wrote into the preferences as the custom server
        // address.
        println("Planner server stand-in at ${server.address}; MainActivity started\n")

        // place settles before it returns, so the views below already hold the fetched day.
        val single = host.place(WidgetSingleScheduleProvider::class.java, R.layout.widget_single_day)
        println("== Single-day schedule widget ==")
        printSchedule(host.view(single))
        host.rows(SimpleRemoteViewService::class.java, single).forEach { println("  task: " + describe(host.show(it))) }

        val four = host.place(WidgetFourScheduleProvider::class.java, R.layout.widget_four_day)
        println("\n== Four-quadrant widget ==")
        printSchedule(host.view(four))
        // Prints one line per quadrant container, in the order of Constant.fourContainerIds.
        Constant.fourContainerIds.forEach { println("  quadrant: " + describe(host.view(four).findViewById(it))) }

        val list = host.place(ListInspirationWidgetProvider::class.java, R.layout.widget_inspiration_list)
        val flex = host.place(FlexInspirationWidgetProvider::class.java, R.layout.widget_inspiration_flex_remote)
        // The first pass asks the service for the covers it has not cached; the second shows them.
        host.rows(InspirationListRemoteViewService::class.java, list)
        host.rows(InspirationFlexRemoteViewService::class.java, flex)
        // Waits for the work the first pass started before the rows are read again.
        host.settle()
        println("\n== Inspiration list widget ==")
        host.rows(InspirationListRemoteViewService::class.java, list).forEach { println("  row: " + describe(host.show(it))) }
        println("\n== Inspiration flex widget ==")
        host.rows(InspirationFlexRemoteViewService::class.java, flex).forEach { println("  row: " + describe(host.show(it))) }
    }

    private fun printSchedule(widget: View) {
        println("  date: " + widget.findViewById<TextView>(R.id.tv_date).text)
        // Builds one entry per weekday cell: a cell with label L that shows day 12, is selected
        // and has tasks prints as L:[12]•.
        val week = Constant.weekDayIds.indices.joinToString(" ") { i ->
            val day = widget.findViewById<TextView>(Constant.tvWeeks[i]).text
            // A selected cell is the one whose background drawable was created from
            // ic_round_primary.
            val selected = shadowOf(widget.findViewById<ImageView>(Constant.ivWeeks[i]).drawable).createdFromResId == R.drawable.ic_round_primary
            val dot = widget.findViewById<View>(Constant.ivIndicators[i]).visibility == View.VISIBLE
            widget.findViewById<TextView>(Constant.weekDayIds[i]).text.toString() + ":" + (if (selected) "[$day]" else "$day") + (if (dot) "•" else "")
        }
        println("  week: $week")
        if (widget.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE) println("  (no tasks)")
    }

    /** The visible texts of a view, with the image each image view shows in brackets. */
    private fun describe(view: View): String = when {
        // Hidden views give an empty string, which the parent's filter then drops.
        view.visibility != View.VISIBLE -> ""
        view is TextView -> view.text?.toString().orEmpty()
        // takeIf keeps only a positive resource id, so a drawable that was not created from a
        // resource prints as [image].
        view is ImageView && view.drawable != null -> shadowOf(view.drawable).createdFromResId.takeIf { it > 0 }?.let { "[" + view.resources.getResourceEntryName(it) + "]" }
            ?: "[image]"
        // Children are described depth-first and joined with " | ", and blank ones are skipped.
        view is ViewGroup -> (0 until view.childCount).map { describe(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" | ")
        else -> ""
    }
}
