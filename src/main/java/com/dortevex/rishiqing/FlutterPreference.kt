/*
 * Reads settings from two shared-preference files through SPUtils: the token, week start and
 * server address from one, and quadrant names from the other. Every property rereads storage on
 * each access, and quadrant names fall back to Constant defaults when the stored value is empty.
 */
package com.dortevex.rishiqing

import com.blankj.utilcode.util.SPUtils
import com.dortevex.rishiqing.widget.Constant

const val sharePreferenceName = "FlutterSharedPreferences"
const val localSharedPreferences = "HomeWidgetPreferences"

object FlutterPreference {
   val token: String get() = SPUtils.getInstance(sharePreferenceName).getString("flutter.token")
   val weekStart: Int get() = SPUtils.getInstance(sharePreferenceName).getLong("flutter.weekStart", 1).toInt()
   val baseUrl: String get() = SPUtils.getInstance(sharePreferenceName).getString("flutter.customServerAddress", "https://www.planner.example").ifEmpty { "https://www.planner.example" }

   /**
    * A blank or absent token means not logged in.
    */
   val isLogin get() = token.isNotBlank()

   fun isWeekStartSunday(): Boolean{
      return weekStart == 7
   }

   fun getQuadrantName(index:Int): String {
      // Indexes 1 to 4 map to the keys ie, iu, ue and uu; any other index returns Constant.IE
      // without reading storage.
      return when(index){
         1 -> getLocalName("ie", Constant.IE)
         2 -> getLocalName("iu", Constant.IU)
         3 -> getLocalName("ue", Constant.UE)
         4 -> getLocalName("uu", Constant.UU)
         else -> Constant.IE
      }
   }

   fun getLocalName(key: String, default: String): String {
      return SPUtils.getInstance(localSharedPreferences).getString("flutter.$key").ifEmpty { default }
   }
}
