/*
 * Turns a date string into a short display label and supplies Calendar helpers that compare days
 * by their formatted yyyy.MM.dd text.
 */
package com.dortevex.rishiqing.widget

import java.text.SimpleDateFormat
import java.util.Calendar

object DateShowUtils {
    /**
     * Null returns an empty string; parsing uses dateFormat, but output always uses the shared
     * formats, giving a fixed word for today, yesterday or tomorrow, MM.dd for other dates in the
     * current year and yyyy.MM.dd otherwise.
     */
    @JvmOverloads
    fun singleDateFormat(date: String?, dateFormat: SimpleDateFormat = sdf_yMd_dot): String {
        date ?: return ""

        val nowC = Calendar.getInstance()
        val calendar = dateFormat.parse(date).toCalendar()

        return when {
            calendar.isToday() -> "今天"
            calendar.isYesterday() -> "昨天"
            calendar.isNextDay() -> "明天"
            else -> {
                if (calendar.isYearEqual(nowC)) sdf_Mdp.format(calendar.time) else sdf_yMd_dot.format(calendar.time)
            }
        }
    }
}

var sdf_yMd_dot = SimpleDateFormat("yyyy.MM.dd")
var sdf_Mdp = SimpleDateFormat("MM.dd")

internal fun Calendar.isNextDay(): Boolean {
    val nowC = Calendar.getInstance()
    nowC.add(Calendar.DATE, 1)
    return isSameDay(nowC)
}

internal fun Calendar.isToday(): Boolean {
    val nowC = Calendar.getInstance()
    return isSameDay(nowC)
}

/**
 * Comparing formatted strings ignores the time of day; reassigning sdf_yMd_dot would change what
 * counts as the same day.
 */
private fun Calendar.isSameDay(nowC: Calendar): Boolean {
    return (sdf_yMd_dot.format(nowC.time) == sdf_yMd_dot.format(this.time))
}

internal fun Calendar.isYesterday(): Boolean {
    val nowC = Calendar.getInstance()
    nowC.add(Calendar.DATE, -1)
    return isSameDay(nowC)
}

fun Calendar.isYearEqual(nowCalendar: Calendar): Boolean {
    return (nowCalendar.get(Calendar.YEAR) == this.get(Calendar.YEAR))
}
