/*
 * Holds widget-wide constants: intent actions, extra keys, flag values, tables of view and
 * resource ids, mutable quadrant names and indexes, and process-wide task and inspiration
 * collections that logOutClear empties in place.
 */
package com.dortevex.rishiqing.widget

import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.data.InspirationEntity
import com.dortevex.rishiqing.widget.data.TaskModel
import com.dortevex.rishiqing.widget.service.InspirationCombined

object Constant {
    const val DATA_SCHEDULE = "schedule"
    const val KEY_WIDGET_TYPE = "widget_type"
    const val ACTION_CONFIG: String = "com.dortevex.appwidget.action.APPWIDGET_CONFIGURE"
    const val ACTION_SCHEDULE_FOUR_CONFIG: String = "com.dortevex.appwidget.action.APPWIDGET_SCHEDULE_FOUR_CONFIGURE"
    const val ACTION_QUADRANT_NAME: String = "com.dortevex.action.APPWIDGET_QUADRANT"
    const val ACTION_WEEK_START = "com.dortevex.action.APPWIDGET_WEEK"
    const val ACTION_FUNCTION = "com.dortevex.action.APPWIDGET_FUNCTION"
    const val ACTION_INSPIRATION_LIST_CONFIG: String = "com.dortevex.appwidget.action.APPWIDGET_INSPIRATION_LIST_CONFIGURE"
    const val ACTION_INSPIRATION_FLEX_CONFIG: String = "com.dortevex.appwidget.action.APPWIDGET_INSPIRATION_FLEX_CONFIGURE"
    /**
     * Same string as the platform's AppWidgetManager.ACTION_APPWIDGET_UPDATE broadcast action.
     */
    const val APP_WIDGET_UPDATE: String = "android.appwidget.action.APPWIDGET_UPDATE"
    const val FUNCTION_ID: String = "function_id"
    const val APP_WIDGET_DATE: String = "appWidgetDate"
    /**
     * Each R_ value is a distinct power of two, so each one occupies its own bit and several can
     * share one int.
     */
    const val R_BACKWARD: Int = 16
    const val R_FORWARD: Int = 32
    const val R_SETTING: Int = 8
    const val R_TODAY: Int = 64
    const val R_ADD: Int = 128
    const val R_REFRESH: Int = 256
    const val R_LOGIN: Int = 512
    const val R_LIST: Int = 1024
    /**
     * Seven ids; an id's position in the array is the only link between an index and a view, so
     * reordering the array shifts that mapping.
     */
    val functionIds = intArrayOf(R.id.iv_left, R.id.tv_date, R.id.iv_right, R.id.iv_today, R.id.iv_add, R.id.iv_refresh, R.id.iv_settings)
    /**
     * The next four arrays each hold seven ids, one per weekday slot, so the same index picks the
     * matching text, icon, indicator and day views.
     */
    val tvWeeks = intArrayOf(R.id.tv_appwidget_1, R.id.tv_appwidget_2, R.id.tv_appwidget_3, R.id.tv_appwidget_4, R.id.tv_appwidget_5, R.id.tv_appwidget_6, R.id.tv_appwidget_7)
    val ivWeeks = intArrayOf(R.id.iv_appwidget_1, R.id.iv_appwidget_2, R.id.iv_appwidget_3, R.id.iv_appwidget_4, R.id.iv_appwidget_5, R.id.iv_appwidget_6, R.id.iv_appwidget_7)
    val ivIndicators = intArrayOf(R.id.iv_indicator_1, R.id.iv_indicator_2, R.id.iv_indicator_3, R.id.iv_indicator_4, R.id.iv_indicator_5, R.id.iv_indicator_6, R.id.iv_indicator_7)
    val weekDayIds = intArrayOf(R.id.weekDay1, R.id.weekDay2, R.id.weekDay3, R.id.weekDay4, R.id.weekDay5, R.id.weekDay6, R.id.weekDay7)
    /**
     * These four-element arrays follow the same ie, iu, ue, uu order as the IE_Index to UU_Index
     * values 1 to 4.
     */
    val fourContainerIds = intArrayOf(R.id.ll_ie, R.id.ll_iu, R.id.ll_ue, R.id.ll_uu)
    val fourTextColorIds = intArrayOf(R.color.TaskIE, R.color.TaskIU, R.color.TaskUE, R.color.TaskUU)
    val indicatorDrawableIds = intArrayOf(R.drawable.ic_schedule_indicator_ie, R.drawable.ic_schedule_indicator_iu, R.drawable.ic_schedule_indicator_ue, R.drawable.ic_schedule_indicator_uu)
    val lineIds = intArrayOf(R.id.line_0, R.id.line_1, R.id.line_2, R.id.line_3)
    /**
     * These lists and the set live as long as the process and are shared by every caller;
     * logOutClear empties them.
     */
    val scheduleList = mutableListOf<TaskModel>()
    val fourScheduleList = mutableListOf<TaskModel>()
    val dateHasTaskSet = mutableSetOf<String>()
    const val KEY_IMAGE_FLEX = "image_flex"
    const val KEY_INSPIRATION = "inspiration"
    const val KEY_PRIORITY = "priority"
    val inspirationList = mutableListOf<InspirationEntity>()
    val inspirationFlexList = mutableListOf<InspirationEntity>()
    val combinedInspirationList = mutableListOf<InspirationCombined>()

    /**
     * These indexes are one-based and mutable; because the object is a singleton, a change at
     * runtime is seen by every reader.
     */
    var IE_Index = 1
    var IU_Index = 2
    var UE_Index = 3
    var UU_Index = 4

    /**
     * These are the default quadrant names, which FlutterPreference.getQuadrantName uses when no
     * name is stored; because they are var, they can be replaced at runtime.
     */
    var IE = "重要且紧急"
    var IU = "重要不紧急"
    var UE = "紧急不重要"
    var UU = "不重要不紧急"

    /**
     * Clears the six collections in place, so references held elsewhere see them empty; quadrant
     * names and indexes are left unchanged.
     */
    fun logOutClear() {
        scheduleList.clear()
        fourScheduleList.clear()
        dateHasTaskSet.clear()
        inspirationList.clear()
        inspirationFlexList.clear()
        combinedInspirationList.clear()
    }

}
