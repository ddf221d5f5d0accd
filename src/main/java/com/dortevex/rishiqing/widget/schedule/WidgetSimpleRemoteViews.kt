/*
 * Fills the single-day layout's list. setPendingTemplate points row clicks at the single-day
 * provider, buildDataView binds the list to SimpleRemoteViewService, and dealFetchedData stores a
 * fetched day's tasks and redraws.
 */
package com.dortevex.rishiqing.widget.schedule

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.data.TaskModel
import com.dortevex.rishiqing.widget.service.SimpleRemoteViewService

/**
 * Single-day schedule widget: the selected day's tasks as a list served by SimpleWidgetFactory.
 */
class WidgetSimpleRemoteViews(context: Context, appWidgetId: Int) :
    ScheduleRemoteViews(context, appWidgetId, R.layout.widget_single_day) {

    override fun setPendingTemplate() {
        // Mutable, so each row's fill-in intent merges its action and extras into it.
        val intent = Intent(context, getProviderClass())
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and replaces its extras on
        // each call.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            generateRequestCode(Constant.R_LIST),
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        setPendingIntentTemplate(R.id.widget_list, pendingIntent)
    }

    override fun buildDataView() {
        val intent = Intent(context, SimpleRemoteViewService::class.java)
        // SimpleWidgetFactory receives this intent, and with it the widget id.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Its own URI as data keeps each widget's adapter intent distinct.
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        setRemoteAdapter(R.id.widget_list, intent)
    }

    override fun dealFetchedData(dataList: List<TaskModel>) {
        Constant.scheduleList.run {
            // The shared list is cleared and refilled in place rather than replaced, so anything
            // holding that same list object sees the new tasks.
            clear()
            addAll(dataList)
        }
        setViewVisibility(R.id.tv_empty, if (dataList.isEmpty()) View.VISIBLE else View.GONE)
        // Marks the list data stale before the views are pushed, so the host asks the factory for
        // rows again.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list)
        appWidgetManager.updateAppWidget(appWidgetId, this)
    }

    override fun getSettingAction(): String = Constant.ACTION_CONFIG

    override fun getProviderClass(): Class<*> = WidgetSingleScheduleProvider::class.java
}
