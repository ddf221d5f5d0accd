/*
 * Renders one task row inside a quadrant and makes its two parts clickable. The checkbox icon
 * shows closed before done before open. The name turns gray and gets a strike-through according to
 * TaskModel's own checks. Each tap sends a broadcast to WidgetFourScheduleProvider with
 * ACTION_FUNCTION, the widget id, a function id and the task itself. A tap on the name sends
 * TASK_DETAIL, and a tap on the checkbox sends DONE_TASK.
 */
package com.dortevex.rishiqing.widget.schedule

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.widget.RemoteViews
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.WidgetFunction
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.data.TaskModel
import java.util.Objects

class ItemRemoteView(
    taskModel: TaskModel,
    val context: Context,
    val appWidgetId: Int,
) : RemoteViews(context.packageName, R.layout.widget_four_item) {

    init {
        setImageViewResource(
            R.id.iv_checkbox,
            if (taskModel.isClose)
                R.drawable.ic_task_close
            else if (taskModel.isDone) R.drawable.ic_schedule_checked
            else R.drawable.ic_schedule_uncheck
        )
        setTextViewText(R.id.tv_task_name, taskModel.name)
        setTextColor(
            R.id.tv_task_name,
            context.colorAttr(if (taskModel.isShowGrayText()) R.attr.wv_done else R.attr.wv_textColor)
        )
        // setPaintFlags replaces the whole flag set. Passing 0 removes any earlier strike-through.
        setInt(
            R.id.tv_task_name, "setPaintFlags",
            if (taskModel.isShowLineThrough()) Paint.STRIKE_THRU_TEXT_FLAG else 0
        )
        bindItemClick(this, taskModel)
        bindCheckBoxClick(this, taskModel)
    }

    private fun bindItemClick(remoteViews: RemoteViews, taskModel: TaskModel) {
        val intent = Intent(context, WidgetFourScheduleProvider::class.java).apply {
            action = Constant.ACTION_FUNCTION
            val bundle = Bundle().apply {
                putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putSerializable(Constant.FUNCTION_ID, WidgetFunction.TASK_DETAIL)
                putSerializable(Constant.DATA_SCHEDULE, taskModel)
            }
            putExtras(bundle)
        }
        // PendingIntents with the same action and component are told apart by request code, not by
        // their extras. With FLAG_UPDATE_CURRENT, a shared code would overwrite the earlier task's
        // extras. The name uses hash*2, which is always even even after Int overflow, so a hash of
        // 10 gives 20 here and 21 for the checkbox.
        remoteViews.setOnClickPendingIntent(
            R.id.tv_task_name, PendingIntent.getBroadcast(
                context,
                Objects.hash(appWidgetId, taskModel.id) * 2,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        )
    }

    private fun bindCheckBoxClick(remoteViews: RemoteViews, taskModel: TaskModel) {
        val intent = Intent(context, WidgetFourScheduleProvider::class.java).apply {
            action = Constant.ACTION_FUNCTION
            val bundle = Bundle().apply {
                putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putSerializable(Constant.FUNCTION_ID, WidgetFunction.DONE_TASK)
                putSerializable(Constant.DATA_SCHEDULE, taskModel)
            }
            putExtras(bundle)
        }
        // The odd code, hash*2+1, keeps this intent apart from the same task's name intent.
        remoteViews.setOnClickPendingIntent(
            R.id.iv_checkbox, PendingIntent.getBroadcast(
                context,
                Objects.hash(appWidgetId, taskModel.id) * 2 + 1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        )
    }
}
