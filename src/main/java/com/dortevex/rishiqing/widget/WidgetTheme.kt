/*
 * Pairs each widget theme with an integer code: light is 0, dark is 1.
 */
package com.dortevex.rishiqing.widget

enum class WidgetTheme(val value: Int){
    LIGHT( 0 ),
    DARK( 1 ),
}
