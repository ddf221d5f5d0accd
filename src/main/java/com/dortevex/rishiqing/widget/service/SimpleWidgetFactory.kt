/*
 * Supplies the rows of a single-day schedule widget, one RemoteViews per non-null TaskModel in
 * Constant.scheduleList. As in the inspiration list, onCreate and onDataSetChanged rebuild the
 * themed context from the widget configuration, and rows read their colours from it. Each row
 * shows the task name, coloured and struck through according to the model, its checkbox icon and
 * an optional delay label. Two fill-in intents go to WidgetSingleScheduleProvider: the checkbox
 * carries DONE_TASK and the row root carries TASK_DETAIL, each with the widget id and the task.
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
import com.blankj.utilcode.util.LogUtils
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.WidgetConfigRepo
import com.dortevex.rishiqing.widget.WidgetFunction
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.data.TaskModel
import com.dortevex.rishiqing.widget.schedule.WidgetSingleScheduleProvider

class SimpleWidgetFactory(val applicationContext: Context, private val intent: Intent)
  :
  RemoteViewsService.RemoteViewsFactory {
  val appWidgetId: Int by lazy {
    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
  }

  override fun onCreate() {
    // 初始化外观模式
    themeContext()
  }

  private fun themeContext() {
    val conf = WidgetConfigRepo.loadWidgetConfigure(applicationContext, appWidgetId)
    // Must run before getViewAt because context is lateinit; running it again on each refresh
    // picks up a changed theme.
    this.context = ContextThemeWrapper(applicationContext, conf.getTheme())
  }

  override fun onDataSetChanged() {
    //数据更新通知
    themeContext()
  }

  override fun onDestroy() {
  }

  override fun getCount(): Int {
    return Constant.scheduleList.size
  }

  override fun getViewAt(position:Int): RemoteViews? {
    val data = Constant.scheduleList[position]
    // Null entries produce a null view.
    return data?.let { buildItemView(position, it) }
  }

  private fun buildItemView(position: Int, data: TaskModel): RemoteViews {
    val remoteViews = RemoteViews(context.packageName,
      R.layout.widget_single_day_item_layout)

    val taskNormalColor = context.colorAttr(R.attr.wv_textColor)
    val taskDoneColor = context.colorAttr(R.attr.wv_done)
    remoteViews.setTextViewText(R.id.tv_name, data.name)
    remoteViews.setTextColor(R.id.tv_name, if(data.isShowGrayText()) taskDoneColor else taskNormalColor)
    // The flags are set through the TextView setter to exactly STRIKE_THRU_TEXT_FLAG or 0,
    // replacing any other paint flags the layout gave the view.
    remoteViews.setInt(R.id.tv_name, "setPaintFlags", if(data.isShowLineThrough()) Paint.STRIKE_THRU_TEXT_FLAG else 0)
    remoteViews.setImageViewResource(R.id.iv_checkbox, data.getCheckBoxRes())
    // An empty delay string hides the label, and each branch sets visibility explicitly.
    if (data.getDelayDayString().isNotEmpty()) {
      remoteViews.setViewVisibility(R.id.tv_delay, View.VISIBLE)
      remoteViews.setTextViewText(R.id.tv_delay, data.getDelayDayString())
    } else {
      remoteViews.setViewVisibility(R.id.tv_delay, View.GONE)
    }
    // The checkbox gets its own fill-in intent, so a tap there sends DONE_TASK while taps
    // elsewhere on the row send TASK_DETAIL from the root.
    bindCheckBoxClick(remoteViews, position, data)
    bindItemClick(remoteViews, data)
    return remoteViews
  }

  private fun bindItemClick(remoteViews:RemoteViews, data: TaskModel) {
    val intent = Intent(this.context, WidgetSingleScheduleProvider::class.java)
    intent.action = Constant.ACTION_FUNCTION
    val bundle = Bundle()
    bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    bundle.putSerializable(Constant.FUNCTION_ID, WidgetFunction.TASK_DETAIL)
    bundle.putSerializable(Constant.DATA_SCHEDULE, data)
    intent.putExtras(bundle)
    remoteViews.setOnClickFillInIntent(R.id.root, intent)
  }

  private fun bindCheckBoxClick(remoteViews:RemoteViews, position: Int, data: TaskModel) {
    val intent = Intent(this.context, WidgetSingleScheduleProvider::class.java)
    intent.action = Constant.ACTION_FUNCTION
    val bundle = Bundle()
    bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    bundle.putSerializable(Constant.FUNCTION_ID, WidgetFunction.DONE_TASK)
    bundle.putSerializable(Constant.DATA_SCHEDULE, data)
    intent.putExtras(bundle)
    LogUtils.d("setOnClickFillInIntent appWidgetId -> $appWidgetId")
    remoteViews.setOnClickFillInIntent(R.id.iv_checkbox, intent)
  }

  override fun getLoadingView(): RemoteViews? {
    return null
  }

  override fun getViewTypeCount(): Int {
    return 1
  }

  override fun getItemId(position:Int): Long {
    // Ids are positions and not stable, so they do not track a task whose position changes.
    return position.toLong()
  }

  override fun hasStableIds(): Boolean {
    return false
  }

  lateinit var context: ContextThemeWrapper
}
