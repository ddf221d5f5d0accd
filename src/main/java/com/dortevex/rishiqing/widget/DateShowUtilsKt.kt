@file:JvmName("DateShowUtilsKt")

package com.dortevex.rishiqing.widget

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Shared mutable formatters; changing one changes every caller's output, including the day
 * comparison in isSameDay.
 */
var sdf_yMd_dot = SimpleDateFormat("yyyy.MM.dd")
var sdf_Mdp = SimpleDateFormat("MM.dd")

internal fun Calendar.isNextDay(): Boolean {
    val nowC = Calendar.getInstance()
    // Calendar.add rolls over months and years, e.g. Dec 31 plus one day gives Jan 1.
    nowC.add(Calendar.DATE, 1)
    return isSameDay(nowC)
}

internal fun Calendar.isToday(): Boolean {
    val nowC = Calendar.getInstance()
    return isSameDay(nowC)
}

/**
 * Compares the formatted year, month and day, so the time of day is ignored.
 */
private fun Calendar.isSameDay(nowC: Calendar): Boolean {
    return (sdf_yMd_dot.format(nowC.time) == sdf_yMd_dot.format(this.time))
}

internal fun Calendar.isYesToday(): Boolean {
    val nowC = Calendar.getInstance()
    nowC.add(Calendar.DATE, -1)
    return isSameDay(nowC)
}

fun Calendar.isYearEqual(nowCalendar: Calendar): Boolean {
    return (nowCalendar.get(Calendar.YEAR) == this.get(Calendar.YEAR))
}
