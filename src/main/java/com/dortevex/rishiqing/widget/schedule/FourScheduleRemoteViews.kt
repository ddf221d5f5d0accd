/*
 * Draws the four-quadrant schedule widget. Fetched tasks are copied into the shared
 * Constant.fourScheduleList, and dealInternal then rebuilds the view from that list. It clears the
 * four containers, adds one QuadrantRemoteView for each priority from 1 to 4, shows or hides the
 * cross lines and the empty hint, and pushes the result through appWidgetManager. quadrantChanged
 * repeats only that last rendering step, reusing the stored list instead of new data.
 */
package com.dortevex.rishiqing.widget.schedule

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.dortevex.rishiqing.FlutterPreference
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.data.TaskModel

class FourScheduleRemoteViews(context: Context, appWidgetId: Int) :
    ScheduleRemoteViews(context, appWidgetId, R.layout.widget_four_day) {

    /**
     * Left empty because ItemRemoteView sets click intents on each row itself.
     */
    override fun setPendingTemplate() {}

    val layoutInflater by lazy {
        LayoutInflater.from(context)
    }

    override fun buildDataView() {
        // 十字线颜色
        Constant.lineIds.forEach {
            setInt(it, "setBackgroundColor", themeContext.colorAttr(R.attr.wv_itemLineColor))
        }
    }

    /**
     * Uses whatever dealFetchedData last stored. Before any fetch the list is empty, so the widget
     * shows its empty state.
     */
    fun quadrantChanged() {
        dealInternal(Constant.fourScheduleList)
    }

    override fun dealFetchedData(dataList: List<TaskModel>) {
        // 清空原数据
        Constant.fourScheduleList.apply {
            clear()
            addAll(dataList)
        }
        dealInternal(Constant.fourScheduleList)
    }

    private fun dealInternal(data: MutableList<TaskModel>) {
        // addView appends, so without this clear every render would stack a second set of
        // quadrants.
        Constant.fourContainerIds.forEach {
            removeAllViews(it)
        }
        val hasData = data.isNotEmpty()
        if (hasData) {
            // Only priorities 1 to 4 are shown, and a task with any other priority is dropped.
            // Each quadrant gets its own filtered list, so a task with priority 3 lands in
            // container index 2.
            for (i in 1..4) {
                buildQuadrant(i, data.filter { it.priority == i })
            }
        }
        Constant.lineIds.forEach {
            setViewVisibility(it, if (hasData) View.VISIBLE else View.INVISIBLE)
        }
        // The hint appears only when the list is empty and the user is logged in. A logged-out
        // empty widget shows neither the lines nor the hint.
        setViewVisibility(
            R.id.tv_empty,
            if (hasData || !FlutterPreference.isLogin) View.GONE else View.VISIBLE
        )
        appWidgetManager.updateAppWidget(appWidgetId, this)
    }

    private fun buildQuadrant(priority: Int, dataList: List<TaskModel>) {
        // Converts the 1-based priority to the 0-based index used by both the container array and
        // QuadrantRemoteView.
        addView(
            Constant.fourContainerIds[priority - 1],
            QuadrantRemoteView(
                context = themeContext,
                appWidgetId = appWidgetId,
                priority = priority - 1,
                selectedDate = selectedDate,
                dataList = dataList
            )
        )
    }

    override fun getSettingAction(): String {
        return Constant.ACTION_SCHEDULE_FOUR_CONFIG
    }

    override fun getProviderClass(): Class<*> = WidgetFourScheduleProvider::class.java
}
