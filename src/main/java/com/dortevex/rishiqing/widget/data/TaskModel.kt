/*
 * Serializable task record that derives display values from its flags: strike-through and grey
 * text, a delay label, and a checkbox icon chosen by closed state, priority and completion. A
 * closed task shows grey text but is never struck through.
 */
package com.dortevex.rishiqing.widget.data

import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.Constant

import java.io.Serializable

/*
任务实体
 */
data class TaskModel(val delay: Int? = 0,val id: String? = null,val isClose: Boolean = false,val isDone: Boolean = false,val isLineThrough: Boolean = false,val name: String?,val priority: Int?) : Serializable{

    //是否显示 删除线
    fun isShowLineThrough(): Boolean = !isClose && (isDone || isLineThrough)
    //是否显示 灰色字体
    fun isShowGrayText(): Boolean = isClose || isDone || isLineThrough

    //延期天数转描述
    fun getDelayDayString() : String{
        var delayText = ""
        // A null or zero delay gives an empty string. Any other value, negative ones included,
        // gives a label such as 延期3天 for a delay of 3.
        if (delay != null){
            try {
                if (delay != 0) delayText = "延期${this.delay}天"
            }catch (e : NumberFormatException){
                e.printStackTrace()
            }
        }
        return delayText
    }

    //checkBox 图标
    fun getCheckBoxRes() : Int{
        // Fallback icon, kept when priority is null or matches none of the four Constant index
        // values.
        var result = R.drawable.ic_ie_check
        if (isClose){//已关闭 -> close
            result = R.drawable.ic_task_close
        }else{//正常
            //根据优先级设置icon
            when(priority){
                Constant.IE_Index -> result = if (isDone) R.drawable.ic_ie_check_done else R.drawable.ic_ie_check
                Constant.IU_Index -> result = if (isDone) R.drawable.ic_iu_check_done else R.drawable.ic_iu_check
                Constant.UE_Index -> result = if (isDone) R.drawable.ic_ue_check_done else R.drawable.ic_ue_check
                Constant.UU_Index -> result = if (isDone) R.drawable.ic_uu_check_done else R.drawable.ic_uu_check
            }
        }

        return result
    }
}
