/*
 * Provider for the four-quadrant schedule widget. Its views and their removal use
 * RemoteViewStore's four-quadrant entries, and everything else is inherited.
 */
package com.dortevex.rishiqing.widget.schedule

import android.appwidget.AppWidgetManager
import android.content.Context
import com.dortevex.rishiqing.widget.manager.RemoteViewStore

class WidgetFourScheduleProvider : ScheduleWidgetProvider() {
    override fun views(context: Context, appWidgetId: Int): ScheduleRemoteViews = RemoteViewStore.getFourRemoteViewById(context, appWidgetId)

    override fun remove(appWidgetIds: IntArray) = RemoteViewStore.removeFourRemoteView(appWidgetIds)

    companion object {
        // Creates a throwaway provider only to reach push, which the class-wide lock still
        // serialises.
        @JvmStatic
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) =
            WidgetFourScheduleProvider().push(context, appWidgetId) { update() }
    }
}
