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
import com.dortevex.rishiqing.widget.manager.RemoteViewStore
import com.dortevex.rishiqing.widget.startForeground
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider

class WidgetSingleScheduleProvider : HomeWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val ids = widgetIds(context)
        when (intent.action) {
            Constant.ACTION_WEEK_START -> ids.forEach { id ->
                with(RemoteViewStore.getSimpleRemoteViewById(context, id)) {
                    weekStartChanged()
                    AppWidgetManager.getInstance(context).updateAppWidget(id, this)
                }
            }
            // Only clicks of this provider's own widgets are handled.
            Constant.ACTION_FUNCTION ->
                if (ids.contains(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))) handleReceive(context, intent)
        }
    }

    private fun widgetIds(context: Context) =
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, WidgetSingleScheduleProvider::class.java))

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        appWidgetIds.filter { widgetIds(context).contains(it) }.forEach { updateAppWidget(context, appWidgetManager, it) }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        with(RemoteViewStore.getSimpleRemoteViewById(context, appWidgetId)) {
            onOptionsChanged(newOptions)
            appWidgetManager.updateAppWidget(appWidgetId, this)
        }
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        appWidgetIds?.let { RemoteViewStore.removeSimpleRemoteView(it) }
    }

    companion object {
        @JvmStatic
        @Synchronized
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            with(RemoteViewStore.getSimpleRemoteViewById(context, appWidgetId)) {
                update()
                appWidgetManager.updateAppWidget(appWidgetId, this)
            }
        }

        @JvmStatic
        @Synchronized
        fun handleReceive(context: Context, intent: Intent) {
            val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            val views = RemoteViewStore.getSimpleRemoteViewById(context, id)
            handleScheduleFunction(context, intent, views)
            AppWidgetManager.getInstance(context).updateAppWidget(id, views)
        }
    }
}

/**
 * Runs the WidgetFunction that a schedule widget's button or row sent. The done toggle goes through
 * SimpleWidgetService, which then fetches the selected day again.
 */
internal fun handleScheduleFunction(context: Context, intent: Intent, views: ScheduleRemoteViews) {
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
            val task = intent.getSerializableExtra(Constant.DATA_SCHEDULE) as? TaskModel
            HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("widget://taskdetail?id=${task?.id}")).send()
        }
        else -> {}
    }
}
