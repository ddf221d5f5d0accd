/*
 * Caches one RemoteViews object per app widget id in four maps, split by widget kind, so the same
 * instance is reused across broadcasts and updates. The get...ById methods create and store an
 * instance on its first request. The remove methods drop entries when widgets are deleted. The two
 * nullable lookups search the kinds within one family without creating anything.
 */
package com.dortevex.rishiqing.widget.manager

import android.content.Context
import com.dortevex.rishiqing.widget.inspiration.FlexInspirationRemoteViews
import com.dortevex.rishiqing.widget.inspiration.InspirationRemoteViews
import com.dortevex.rishiqing.widget.inspiration.ListInspirationRemoteViews
import com.dortevex.rishiqing.widget.schedule.FourScheduleRemoteViews
import com.dortevex.rishiqing.widget.schedule.ScheduleRemoteViews
import com.dortevex.rishiqing.widget.schedule.WidgetSimpleRemoteViews

/**
 * RemoteViews管理存储
 *
 */
object RemoteViewStore {
    /**
     * Keyed by app widget id; an entry stays until it is removed or the process ends.
     */
    val simpleViewMap = mutableMapOf<Int, WidgetSimpleRemoteViews>()
    val fourViewMap = mutableMapOf<Int, FourScheduleRemoteViews>()
    val inspirationListMap = mutableMapOf<Int, ListInspirationRemoteViews>()
    val inspirationFlexMap = mutableMapOf<Int, FlexInspirationRemoteViews>()

    fun getSimpleRemoteViewById(
        context: Context,
        appWidgetId: Int
    ): WidgetSimpleRemoteViews {
        // The new views are built with the context from the first call for an id; later callers'
        // contexts are not used.
        return simpleViewMap.getOrPut(appWidgetId) { WidgetSimpleRemoteViews(context, appWidgetId) }
    }

    fun getFourRemoteViewById(context: Context, appWidgetId: Int): FourScheduleRemoteViews {
        return fourViewMap.getOrPut(appWidgetId) { FourScheduleRemoteViews(context, appWidgetId) }
    }

    fun removeSimpleRemoteView(appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // Ids with no cached entry are skipped, and an empty array changes nothing.
            if (simpleViewMap.containsKey(appWidgetId)) simpleViewMap.remove(appWidgetId)
        }
    }

    fun removeFourRemoteView(appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            if (fourViewMap.containsKey(appWidgetId)) fourViewMap.remove(appWidgetId)
        }
    }

    fun getRemoteViewById(appWidgetId: Int): ScheduleRemoteViews? {
        // Simple views win when an id is in both maps, and an id in neither map gives null.
        return if (simpleViewMap.containsKey(appWidgetId)) simpleViewMap[appWidgetId] else fourViewMap[appWidgetId]
    }

    fun getInspirationView(appWidgetId: Int): InspirationRemoteViews? {
        // Uses the same order for the inspiration kinds: list first, then flex, and null if the id
        // is absent from both.
        return if (inspirationListMap.containsKey(appWidgetId)) inspirationListMap[appWidgetId] else inspirationFlexMap[appWidgetId]
    }

    fun getInspirationListViewById(
        context: Context,
        appWidgetId: Int
    ): ListInspirationRemoteViews {
        return inspirationListMap.getOrPut(appWidgetId) {
            ListInspirationRemoteViews(context, appWidgetId)
        }
    }

    fun removeInspirationListView(appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            if (inspirationListMap.containsKey(appWidgetId)) inspirationListMap.remove(appWidgetId)
        }
    }

    fun getInspirationFlexViewById(
        context: Context,
        appWidgetId: Int
    ): FlexInspirationRemoteViews {
        return inspirationFlexMap.getOrPut(appWidgetId) {
            FlexInspirationRemoteViews(context, appWidgetId)
        }
    }

    fun removeInspirationFlexView(appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            if (inspirationFlexMap.containsKey(appWidgetId)) inspirationFlexMap.remove(appWidgetId)
        }
    }
}
