/*
 * Routes the app widget broadcasts of both schedule widget types to their ScheduleRemoteViews.
 * onReceive lets the superclass dispatch the standard update, options and delete broadcasts, then
 * handles the app's own actions. Every change, from any path, goes through push: push gets a
 * widget's views, applies one change to them and hands the whole views to AppWidgetManager, all
 * under one lock shared by both subclasses. handleScheduleFunction maps a click's WidgetFunction
 * onto those views, or hands the done toggle to SimpleWidgetService.
 */
package com.dortevex.rishiqing.widget.schedule

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import com.dortevex.rishiqing.MainActivity
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.WidgetFunction
import com.dortevex.rishiqing.widget.WidgetType
import com.dortevex.rishiqing.widget.data.TaskModel
import com.dortevex.rishiqing.widget.startForeground
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider

/**
 * What the single-day and four-quadrant providers share; each names its own cached views.
 */
abstract class ScheduleWidgetProvider : HomeWidgetProvider() {
    abstract fun views(context: Context, appWidgetId: Int): ScheduleRemoteViews

    abstract fun remove(appWidgetIds: IntArray)

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // ids holds only the placed widgets of the class that received the broadcast, so the
        // week-start and quadrant-name actions reach only that provider's widgets.
        val ids = widgetIds(context)
        // A function click with no appWidgetId extra reads as 0. That is AppWidgetManager's
        // invalid id, so it never matches ids and the click is dropped.
        when (intent.action) {
            Constant.ACTION_WEEK_START -> ids.forEach { push(context, it) { weekStartChanged() } }
            // In the single-day provider the safe cast gives null, so nothing changes, but each
            // widget's views are still pushed again.
            Constant.ACTION_QUADRANT_NAME -> ids.forEach { push(context, it) { (this as? FourScheduleRemoteViews)?.quadrantChanged() } }
            // Only clicks of this provider's own widgets are handled.
            Constant.ACTION_FUNCTION -> intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0).let { id ->
                if (ids.contains(id)) push(context, id) { handleScheduleFunction(context, intent, this) }
            }
        }
    }

    private fun widgetIds(context: Context) =
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, javaClass))

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        // The ids the system passes are checked against this class's placed ids, so ids of another
        // provider or of removed widgets are skipped.
        appWidgetIds.filter { widgetIds(context).contains(it) }.forEach { push(context, it) { update() } }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        push(context, appWidgetId) { onOptionsChanged(newOptions) }
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        // A null array removes nothing. Otherwise the subclass drops the cached views of the
        // deleted ids.
        appWidgetIds?.let { remove(it) }
    }

    /**
     * Changes the widget's cached views and pushes them; one widget at a time, as the views and
     * the data they show are shared.
     */
    fun push(context: Context, appWidgetId: Int, change: ScheduleRemoteViews.() -> Unit) = synchronized(ScheduleWidgetProvider::class.java) {
        // The lock is the ScheduleWidgetProvider class object. Every instance of both subclasses
        // shares it, including those the companions create only to call push, so no two changes
        // overlap. The change must run before updateAppWidget, which sends the views as they then
        // stand.
        val views = views(context, appWidgetId)
        views.change()
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
    }
}

/**
 * Runs the WidgetFunction that a schedule widget's button or row sent. The done toggle goes through
 * SimpleWidgetService, which then fetches the selected day again.
 */
internal fun handleScheduleFunction(context: Context, intent: Intent, views: ScheduleRemoteViews) {
    // The extra is cast to a non-null WidgetFunction, so a click without it throws here.
    when (intent.getSerializableExtra(Constant.FUNCTION_ID) as WidgetFunction) {
        WidgetFunction.BACKWARD -> views.goLastWeek()
        WidgetFunction.FORWARD -> views.goNextWeek()
        WidgetFunction.TODAY -> views.goToday()
        WidgetFunction.DATE -> views.checkedDate(intent.getStringExtra(Constant.APP_WIDGET_DATE))
        WidgetFunction.ADD -> views.goAddSchedule()
        WidgetFunction.REFRESH -> views.doRefresh()
        WidgetFunction.LOGIN -> views.doSignIn()
        WidgetFunction.DONE_TASK -> context.startForeground(
            Intent(context, SimpleWidgetService::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, views.appWidgetId)
                .putExtra(Constant.KEY_WIDGET_TYPE, WidgetType.SCHEDULE)
                .putExtra(Constant.APP_WIDGET_DATE, views.selectedDate)
                .putExtra(Constant.DATA_SCHEDULE, intent.getSerializableExtra(Constant.DATA_SCHEDULE))
        )
        WidgetFunction.TASK_DETAIL -> {
            // With no TaskModel in the extra, task is null and the link's id becomes the text
            // null.
            val task = intent.getSerializableExtra(Constant.DATA_SCHEDULE) as? TaskModel
            HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("widget://taskdetail?id=${task?.id}")).send()
        }
        else -> {}
    }
}
