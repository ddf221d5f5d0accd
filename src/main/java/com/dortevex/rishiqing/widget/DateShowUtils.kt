package com.dortevex.rishiqing.widget

import java.text.SimpleDateFormat
import java.util.Calendar

object DateShowUtils {
    /**
     * A null date returns "". Today, yesterday and tomorrow get Chinese labels. Other dates in the
     * current year drop the year, e.g. "03.15"; older or later years keep it, e.g. "2023.03.15".
     */
    @JvmOverloads
    fun singleDateFormat(date: String?, dateFormat: SimpleDateFormat = sdf_yMd_dot): String {
        date ?: return ""

        val nowC = Calendar.getInstance()
        // Throws ParseException when the date does not match dateFormat.
        val calendar = dateFormat.parse(date).toCalendar()

        return when {
            calendar.isToday() -> "今天"
            calendar.isYesToday() -> "昨天"
            calendar.isNextDay() -> "明天"
            else -> {
                if (calendar.isYearEqual(nowC)) sdf_Mdp.format(calendar.time) else sdf_yMd_dot.format(calendar.time)
            }
        }
    }
}
