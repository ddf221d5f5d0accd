/*
 * Supplies the rows of a collection widget from the shared Constant.scheduleList, keeping only
 * tasks whose priority equals the priority extra in the intent. onCreate and onDataSetChanged
 * rebuild a themed context from the widget's saved configuration. Rows take their colours from
 * that context, so it must be set before getViewAt runs. Each row shows the task name, checkbox
 * image and optional delay text. It also gets two fill-in intents for WidgetFourScheduleProvider:
 * the checkbox marks the task done and the rest of the row opens its details.
 */
package com.dortevex.rishiqing.widget.service

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.WidgetConfigRepo
import com.dortevex.rishiqing.widget.WidgetFunction
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.data.TaskModel
import com.dortevex.rishiqing.widget.schedule.WidgetFourScheduleProvider

class FourWidgetFactory(val applicationContext: Context, private val intent: Intent) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Assigned only in themeContext. Being lateinit, reading it before onCreate throws.
     */
    lateinit var context: ContextThemeWrapper
    /**
     * Read once, so the id stays fixed for the factory's life. It is INVALID_APPWIDGET_ID when the
     * intent has no id extra.
     */
    val appWidgetId: Int by lazy {
        intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
    }

    /**
     * Defaults to Constant.IE_Index when the intent has no priority extra.
     */
    val priority: Int by lazy {
        intent.getIntExtra(
            Constant.KEY_PRIORITY,
            Constant.IE_Index
        )
    }

    override fun onCreate() {
        themeContext()
    }

    /**
     * Re-reads the configuration on every refresh, so a theme change affects the rows built
     * afterwards.
     */
    override fun onDataSetChanged() {
        themeContext()
    }

    private fun themeContext() {
        val config = WidgetConfigRepo.loadWidgetConfigure(applicationContext,appWidgetId)
        context = ContextThemeWrapper(applicationContext, config.getTheme())
    }

    override fun onDestroy() {

    }

    override fun getCount(): Int {
        // getViewAt indexes this same filtered list, so the shared list must not change between
        // the two calls.
        return Constant.scheduleList.filter { it.priority == priority }.size
    }

    override fun getViewAt(position: Int): RemoteViews? {
        // Example: if the priorities are [1, 2, 1] and the filter priority is 1, the filtered list
        // is [first, third], and position 1 gives the third task.
        return Constant.scheduleList.filter { it.priority == priority }[position]?.let {
            buildItemView(position,it)
        }
    }

    private fun buildItemView(position: Int, taskModel: TaskModel): RemoteViews {
        val remoteView = RemoteViews(context.packageName, R.layout.widget_single_day_item_layout)
        val text = context.colorAttr(R.attr.wv_textColor)
        val gray = context.colorAttr(R.attr.wv_done)
        remoteView.setTextViewText(R.id.tv_name, taskModel.name)
        remoteView.setTextColor(R.id.tv_name, if (taskModel.isShowGrayText()) gray else text)

        // Sets the flags whole, in both cases, so 0 clears a strike-through left from an earlier
        // binding of this row.
        remoteView.setInt(R.id.tv_name, "setPaintFlags", if (taskModel.isShowLineThrough()) Paint.STRIKE_THRU_TEXT_FLAG else 0)
        remoteView.setImageViewResource(R.id.iv_checkbox, taskModel.getCheckBoxRes())
        if (taskModel.getDelayDayString().isNotEmpty()) {
            remoteView.setViewVisibility(R.id.tv_delay, View.VISIBLE)
            remoteView.setTextViewText(R.id.tv_delay, taskModel.getDelayDayString())
        } else {
            // GONE frees the space when there is no delay text.
            remoteView.setViewVisibility(R.id.tv_delay, View.GONE)
        }
        // The checkbox gets its own fill-in intent, so tapping it sends DONE_TASK rather than the
        // row's detail action.
        bindCheckBoxClick(remoteView,position,taskModel)
        bindItemClick(remoteView,taskModel)
        return remoteView
    }
    /**
     * 打开任务详情
     */
    private fun bindItemClick(remoteViews: RemoteViews, taskModel: TaskModel) {
        // Carries the widget id, TASK_DETAIL and the serialized task. It merges with the list's
        // pending-intent template when the row is tapped.
        val intent = Intent(context, WidgetFourScheduleProvider::class.java)
        intent.action = Constant.ACTION_FUNCTION
        val b = Bundle()
        b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        b.putSerializable(Constant.FUNCTION_ID, WidgetFunction.TASK_DETAIL)
        b.putSerializable(Constant.DATA_SCHEDULE, taskModel)
        intent.putExtras(b)
        remoteViews.setOnClickFillInIntent(R.id.root, intent)
    }
    /**
     * 完成任务
     */
    private fun bindCheckBoxClick(remoteViews: RemoteViews,position: Int, taskModel: TaskModel) {
        // Same extras as the row click, but with DONE_TASK, bound to the checkbox only.
        val intent = Intent(context, WidgetFourScheduleProvider::class.java)
        intent.action = Constant.ACTION_FUNCTION
        val b = Bundle()
        b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        b.putSerializable(Constant.FUNCTION_ID, WidgetFunction.DONE_TASK)
        b.putSerializable(Constant.DATA_SCHEDULE, taskModel)
        intent.putExtras(b)
        remoteViews.setOnClickFillInIntent(R.id.iv_checkbox, intent)
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Ids are positions and are not stable, so the host cannot keep a row's identity across data
     * changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }
}
