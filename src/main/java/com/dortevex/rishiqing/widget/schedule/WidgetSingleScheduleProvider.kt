/*
 * Provider for the single-day schedule widget. It is backed by RemoteViewStore's single-day views
 * and inherits everything else from ScheduleWidgetProvider.
 */
package com.dortevex.rishiqing.widget.schedule

import android.appwidget.AppWidgetManager
import android.content.Context
import com.dortevex.rishiqing.widget.manager.RemoteViewStore

class WidgetSingleScheduleProvider : ScheduleWidgetProvider() {
    override fun views(context: Context, appWidgetId: Int): ScheduleRemoteViews = RemoteViewStore.getSimpleRemoteViewById(context, appWidgetId)

    override fun remove(appWidgetIds: IntArray) = RemoteViewStore.removeSimpleRemoteView(appWidgetIds)

    companion object {
        // A new instance is made only to call push. Because the lock is class-wide, the call still
        // waits for any change already running.
        @JvmStatic
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) =
            WidgetSingleScheduleProvider().push(context, appWidgetId) { update() }
    }
}
