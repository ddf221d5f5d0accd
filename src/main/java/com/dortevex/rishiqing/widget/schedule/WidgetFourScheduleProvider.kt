package com.dortevex.rishiqing.widget.schedule

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.manager.RemoteViewStore
import es.antonborri.home_widget.HomeWidgetProvider

class WidgetFourScheduleProvider : HomeWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val ids = widgetIds(context)
        when (intent.action) {
            Constant.ACTION_WEEK_START -> ids.forEach { id ->
                with(RemoteViewStore.getFourRemoteViewById(context, id)) {
                    weekStartChanged()
                    AppWidgetManager.getInstance(context).updateAppWidget(id, this)
                }
            }
            // quadrantChanged redraws the quadrants and pushes them itself.
            Constant.ACTION_QUADRANT_NAME -> ids.forEach { RemoteViewStore.getFourRemoteViewById(context, it).quadrantChanged() }
            Constant.ACTION_FUNCTION ->
                if (ids.contains(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))) handleReceive(context, intent)
        }
    }

    private fun widgetIds(context: Context) =
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, WidgetFourScheduleProvider::class.java))

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        appWidgetIds.filter { widgetIds(context).contains(it) }.forEach { updateAppWidget(context, appWidgetManager, it) }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        with(RemoteViewStore.getFourRemoteViewById(context, appWidgetId)) {
            onOptionsChanged(newOptions)
            appWidgetManager.updateAppWidget(appWidgetId, this)
        }
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        appWidgetIds?.let { RemoteViewStore.removeFourRemoteView(it) }
    }

    companion object {
        @JvmStatic
        @Synchronized
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            with(RemoteViewStore.getFourRemoteViewById(context, appWidgetId)) {
                update()
                appWidgetManager.updateAppWidget(appWidgetId, this)
            }
        }

        @JvmStatic
        @Synchronized
        fun handleReceive(context: Context, intent: Intent) {
            val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            val views = RemoteViewStore.getFourRemoteViewById(context, id)
            handleScheduleFunction(context, intent, views)
            AppWidgetManager.getInstance(context).updateAppWidget(id, views)
        }
    }
}
