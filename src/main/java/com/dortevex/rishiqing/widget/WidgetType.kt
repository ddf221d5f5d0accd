/*
 * Lists the two widget kinds, schedule and inspiration, as a serializable enum.
 */
package com.dortevex.rishiqing.widget

import java.io.Serializable

enum class WidgetType:Serializable{
    SCHEDULE,INSPIRATION
}
