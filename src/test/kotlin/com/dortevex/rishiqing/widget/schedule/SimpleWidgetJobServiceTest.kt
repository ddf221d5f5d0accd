/*
 * Runs SimpleWidgetJobService directly, as the job scheduler would, with the extras that a widget
 * tap or schedule() leaves. It checks both the job's life cycle and the job's effect on the server
 * and on the cached widget views. Each run starts the job, then settles the host so the background
 * work and any services it starts can finish, and then requires the job to have reported itself
 * finished.
 */
package com.dortevex.rishiqing.widget.schedule

import android.app.job.JobParameters
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.TextView
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.start.WidgetHost
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.WidgetType
import com.dortevex.rishiqing.widget.data.TaskModel
import com.dortevex.rishiqing.widget.inspiration.ListInspirationWidgetProvider
import com.dortevex.rishiqing.widget.service.InspirationListRemoteViewService
import com.dortevex.rishiqing.widget.toYMDDot
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import plannerserver.PlannerServer

@RunWith(RobolectricTestRunner::class)
class SimpleWidgetJobServiceTest {
    private val server = PlannerServer()
    private val host = WidgetHost(server)

    @After
    fun stop() = server.close()

    /** The job started by the scheduler with these extras; its work ends before this returns. */
    private fun runJob(extras: Bundle): Boolean {
        // Each run gets a fresh service that is created but not bound.
        val service = Robolectric.buildService(SimpleWidgetJobService::class.java).create().get()
        // The extras go in as the job's transient extras, under job id 1 and with no callback
        // binder.
        val parameters = JobParameters(null, null, 1, PersistableBundle(), extras, null, 0, false, false, false, null, null, null)
        // A true result from onStartJob says the work goes on after the call returns.
        assertTrue(service.onStartJob(parameters))
        host.settle()
        // The job must have reported itself done; onStopJob's answer then says whether it would
        // ask for a retry.
        assertTrue(shadowOf(service).getIsJobFinished())
        return service.onStopJob(parameters)
    }

    @Test
    fun jobTogglesTheTaskAndRefetchesTheDayIntoTheCachedViews() {
        host.login()
        val widget = host.place(WidgetSingleScheduleProvider::class.java, R.layout.widget_single_day)
        val rescheduled = runJob(Bundle().apply {
            putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
            putSerializable(Constant.KEY_WIDGET_TYPE, WidgetType.SCHEDULE)
            putString(Constant.APP_WIDGET_DATE, Date().toYMDDot())
            // The tapped task travels as a serialised TaskModel, and the job toggles it on the
            // server for the given date.
            putSerializable(Constant.DATA_SCHEDULE, TaskModel(id = "t1", name = "Write the release notes", priority = 1))
        })
        // onStopJob returns false, so no reschedule is requested once the work is done.
        assertFalse(rescheduled)
        assertTrue(server.data.tasks.first { it.id == "t1" }.isDone)
        // The cached row for t1 now shows the done icon, so the job also refetched the day into
        // the views.
        assertEquals(R.drawable.ic_ie_check_done, host.checkbox(widget, 0))
    }

    @Test
    fun jobRefetchesTheInspirations() {
        host.login()
        val widget = host.place(ListInspirationWidgetProvider::class.java, R.layout.widget_inspiration_list)
        (server.data.inspirations as MutableList).removeAt(0)
        runJob(Bundle().apply {
            putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
            putSerializable(Constant.KEY_WIDGET_TYPE, WidgetType.INSPIRATION)
        })
        val first = host.show(host.rows(InspirationListRemoteViewService::class.java, widget)[0])
        assertEquals("Tea & stretches", first.findViewById<TextView>(R.id.name).text)
    }

    @Test
    fun theJobThatScheduleLeavesFinishesWithoutAWidgetType() {
        // schedule() leaves a pending job with id 1 whose transient extras carry no widget type,
        // and the run must still finish.
        SimpleWidgetJobService.schedule(host.app)
        val scheduler = host.app.getSystemService(android.app.job.JobScheduler::class.java)
        runJob(scheduler.getPendingJob(1)!!.transientExtras)
    }

    @Test
    fun aClosedTaskOnlyShowsItsToast() {
        host.login()
        val widget = host.place(WidgetSingleScheduleProvider::class.java, R.layout.widget_single_day)
        runJob(Bundle().apply {
            putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
            putSerializable(Constant.KEY_WIDGET_TYPE, WidgetType.SCHEDULE)
            putString(Constant.APP_WIDGET_DATE, Date().toYMDDot())
            // t5 is closed, so the job only shows the toast, and the task stays undone.
            putSerializable(Constant.DATA_SCHEDULE, TaskModel(id = "t5", isClose = true, name = "Old vendor contract", priority = 2))
        })
        assertEquals("该任务已关闭，无法完成", ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text)
        assertFalse(server.data.tasks.first { it.id == "t5" }.isDone)
    }
}
