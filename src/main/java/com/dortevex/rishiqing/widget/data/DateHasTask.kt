package com.dortevex.rishiqing.widget.data

//每周任务状态数据
//data : 如果有任务 true 否则 false
data class DateHasTask(val date: String,val data: Boolean)
