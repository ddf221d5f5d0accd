/*
 * Sends in-app broadcasts that tell home-screen widgets to refresh, and keeps the set of dates
 * marked as having tasks in Constant.dateHasTaskSet. weekChanged and quadrantNameChanged broadcast
 * an action from Constant, limited to one package. The update methods build an explicit
 * ACTION_APPWIDGET_UPDATE intent for each of four provider classes, carrying every instance id of
 * that provider. updateDateIndicator writes the date set and hasIndicator reads it, so indicators
 * reflect only the lists passed in so far.
 */
package com.dortevex.rishiqing.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dortevex.rishiqing.widget.data.DateHasTask
import com.dortevex.rishiqing.widget.inspiration.FlexInspirationWidgetProvider
import com.dortevex.rishiqing.widget.inspiration.ListInspirationWidgetProvider
import com.dortevex.rishiqing.widget.schedule.WidgetFourScheduleProvider
import com.dortevex.rishiqing.widget.schedule.WidgetSingleScheduleProvider

object Widget {
    @JvmStatic
    fun weekChanged(context: Context) {
        // Receivers must filter on this same Constant action to react.
        val intent = Intent(Constant.ACTION_WEEK_START)
        // 设置该广播仅发送给当前应用的会收到该广播
        intent.setPackage("com.rishiqing")
        context.sendBroadcast(intent)
    }

    @JvmStatic
    fun quadrantNameChanged(context: Context) {
        val intent = Intent(Constant.ACTION_QUADRANT_NAME)
        // 设置该广播仅发送给当前应用的会收到该广播
        intent.setPackage("com.rishiqing")
        context.sendBroadcast(intent)
    }

    /**
     * Upper bound on the stored date set; once it is passed, the whole set is dropped rather than
     * trimmed.
     */
    const val MAX_SIZE = 70
    fun updateDateIndicator(dateHasTaskList: List<DateHasTask>) {
        val dateHasTaskSet = Constant.dateHasTaskSet
        // Clearing runs before the new list is applied, so this call's data survives: with 71
        // stored dates the set empties, then only this list's true dates are added.
        if(dateHasTaskSet.size > MAX_SIZE){
            dateHasTaskSet.clear()
        }
        // Entries with data true are added and false ones removed; removal runs second, so a date
        // listed both ways ends up absent.
        val addTasks = dateHasTaskList.filter { it.data }.map { it.date }
        val removeTasks = dateHasTaskList.filter { !it.data }.map { it.date }
        dateHasTaskSet.addAll(addTasks)
        dateHasTaskSet.removeAll(removeTasks.toSet())
    }

    fun hasIndicator(dateString: String): Boolean {
        val dateHasTaskSet = Constant.dateHasTaskSet
        // An exact string match, so callers must use the same date format as the stored values.
        return dateHasTaskSet.contains(dateString)
    }

    /**
     * A null context is passed on unchanged, and both callees then do nothing.
     */
    fun updateAllWidgets(appInstance: Context?) {
        Widget.updateScheduleWidget(appInstance)
        Widget.updateInspirationWidget(appInstance)
    }


    fun updateScheduleWidget(appInstance: Context?) {
        // A null context sends nothing and raises no error.
        if (appInstance != null) {
            val appWidgetManager = AppWidgetManager.getInstance(appInstance)
            val singleIntent =
                Intent(appInstance, WidgetSingleScheduleProvider::class.java).apply {
                    // 更新可用
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    //得到当前App 所有widget 实例 id 集合
                    val ids = appWidgetManager.getAppWidgetIds(
                        ComponentName(
                            appInstance,
                            WidgetSingleScheduleProvider::class.java
                        )
                    )
                    //放置 widget 实例 id
                    val bundle = Bundle()
                    // The ids cover every placed instance of this provider class; with none
                    // placed, the array is empty.
                    bundle.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    putExtras(bundle)
                }
            val fourIntent =
                Intent(appInstance, WidgetFourScheduleProvider::class.java).apply {
                    // 更新可用
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    //得到当前App 所有widget 实例 id 集合
                    val ids = appWidgetManager.getAppWidgetIds(
                        ComponentName(
                            appInstance,
                            WidgetFourScheduleProvider::class.java
                        )
                    )
                    //放置 widget 实例 id
                    val bundle = Bundle()
                    bundle.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    putExtras(bundle)
                }
            // The explicit component sends each broadcast to that one provider, and the standard
            // update action makes it run its update handling for the listed ids.
            appInstance.sendBroadcast(singleIntent)
            appInstance.sendBroadcast(fourIntent)
        }
    }

    /**
     * Follows the same pattern as updateScheduleWidget, but for the list and flex inspiration
     * providers.
     */
    fun updateInspirationWidget(appInstance: Context?) {
        if (appInstance != null) {
            val appWidgetManager = AppWidgetManager.getInstance(appInstance)
            val listInspirationIntent =
                Intent(appInstance, ListInspirationWidgetProvider::class.java).apply {
                    // 更新可用
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    //得到当前App 所有widget 实例 id 集合
                    val ids = appWidgetManager.getAppWidgetIds(
                        ComponentName(
                            appInstance,
                            ListInspirationWidgetProvider::class.java
                        )
                    )
                    //放置 widget 实例 id
                    val bundle = Bundle()
                    bundle.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    putExtras(bundle)
                }
            val flexInspirationIntent =
                Intent(appInstance, FlexInspirationWidgetProvider::class.java).apply {
                    // 更新可用
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    //得到当前App 所有widget 实例 id 集合
                    val ids = appWidgetManager.getAppWidgetIds(
                        ComponentName(
                            appInstance,
                            FlexInspirationWidgetProvider::class.java
                        )
                    )
                    //放置 widget 实例 id
                    val bundle = Bundle()
                    bundle.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    putExtras(bundle)
                }
            // Both broadcasts go out even when a provider has no placed instances.
            appInstance.sendBroadcast(listInspirationIntent)
            appInstance.sendBroadcast(flexInspirationIntent)
        }
    }
}
