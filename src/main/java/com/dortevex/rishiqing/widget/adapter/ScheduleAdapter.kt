/*
 * Renders TaskModel rows for the single-day widget list through BaseAdapter. getView recycles
 * convertView and sets every field on each call: a priority icon, the task name with done styling,
 * and an optional delay label. Positions also serve as item ids.
 */
package com.dortevex.rishiqing.widget.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.goneOrVisible
import com.dortevex.rishiqing.widget.imageResource
import com.dortevex.rishiqing.widget.textColor
import com.dortevex.rishiqing.widget.strikeThrough
import com.dortevex.rishiqing.widget.data.TaskModel

class ScheduleAdapter(val context: Context,val datas: List<TaskModel>) : BaseAdapter(){

    //优先级资源ID列表
    private val priorityList = listOf(R.drawable.ic_task_checkbox,
            R.drawable.ic_ie_check,
            R.drawable.ic_iu_check,
            R.drawable.ic_ue_check,
            R.drawable.ic_uu_check
    )

    override fun getCount(): Int = datas.size

    override fun getItem(position: Int): Any = datas[position]

    override fun getItemId(position: Int): Long = position.toLong()

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.widget_single_day_item_layout, parent, false)
        // priority is used directly as an index into priorityList, so it must be non-null and in
        // 0..4. A null value throws NullPointerException and an out-of-range value throws
        // IndexOutOfBoundsException. For example, priority 2 picks ic_iu_check.
        val item = getItem(position) as TaskModel
        //checkBox = 优先级图标
        view.findViewById<ImageView>(R.id.iv_checkbox).imageResource = priorityList[item.priority!!]
        //任务名称
        view.findViewById<TextView>(R.id.tv_name).apply {
            text = item.name

            // Done tasks take the wv_done colour and all others take wv_textColor. strikeThrough
            // is called with isDone in both cases, so a recycled row's strike state is set again
            // on every bind.
            val colorAttr = if (item.isDone) R.attr.wv_done else R.attr.wv_textColor

            textColor =
                    context.colorAttr(colorAttr)

            //已完成 -> 删除线
            strikeThrough(item.isDone)
        }

        //delay day
        view.findViewById<TextView>(R.id.tv_delay).apply {
            goneOrVisible(item.getDelayDayString().isEmpty())
            text = item.getDelayDayString()
        }
        return view
    }

}
