/*
 * Builds one quadrant: a header with indicator, name and finished count, then one ItemRemoteView
 * per task in list order. priority is 0-based here; it indexes the drawable and color arrays
 * directly, and FlutterPreference is asked for the name with priority+1.
 */
package com.dortevex.rishiqing.widget.schedule

import android.content.Context
import android.widget.RemoteViews
import com.dortevex.rishiqing.FlutterPreference
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.color
import com.dortevex.rishiqing.widget.data.TaskModel

class QuadrantRemoteView(
    val context: Context,
    val appWidgetId: Int,
    val priority: Int,
    val selectedDate: String,
    val dataList: List<TaskModel>
) : RemoteViews(context.packageName, R.layout.widget_quadrant_layout) {

    init {
        setImageViewResource(R.id.iv_indicator, Constant.indicatorDrawableIds[priority])
        setTextColor(R.id.tv_name, context.color(Constant.fourTextColorIds[priority]))
        setTextViewText(R.id.tv_name, FlutterPreference.getQuadrantName(priority + 1))
        setTextColor(R.id.tv_finish, context.color(Constant.fourTextColorIds[priority]))
        val doneSize = dataList.count { it.isDone }
        // Shows done over total; two done out of five tasks prints "(2/5)", and an empty quadrant
        // prints "(0/0)".
        setTextViewText(R.id.tv_finish, "($doneSize/${dataList.size})")
        buildDataView()
    }

    private fun buildDataView() {
        removeAllViews(R.id.widget_list)
        dataList.forEach { model ->
            addView(
                R.id.widget_list,
                ItemRemoteView(model, context, appWidgetId)
            )
        }
    }
}
