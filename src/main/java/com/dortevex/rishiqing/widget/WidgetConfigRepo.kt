/*
 * Stores each widget's WidgetConfigEntity as JSON in one private SharedPreferences file, keyed by
 * a fixed prefix plus the widget id (id 12 gives "prefix_12"). Loading falls back to default
 * settings, saving overwrites and deleting removes the key. All three build the key the same way,
 * so the scheme must change in every place at once.
 */
package com.dortevex.rishiqing.widget

import android.content.Context
import android.content.SharedPreferences
import com.blankj.utilcode.util.GsonUtils

object WidgetConfigRepo {
    /**
     * Private to the app. Every widget id shares this one file.
     */
    private const val PREFS_NAME = "com.dortevex.functional.system.widget.AppWidgetProvider"
    //widget config preference key prefix
    private const val PREF_PREFIX_KEY = "prefix_"

    @JvmStatic
    fun loadWidgetConfigure(context: Context, appWidgetId: Int): WidgetConfigEntity {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var jsonString = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null)
        // With no saved entry, such as for a widget never configured or already deleted, the
        // result is the LIGHT theme with alpha 80.
        return if (jsonString == null) {
            WidgetConfigEntity()
        } else {
            GsonUtils.fromJson(jsonString, WidgetConfigEntity::class.java)
        }
    }

    @JvmStatic
    fun saveConfigPref(context: Context, appWidgetId: Int, configEntity: WidgetConfigEntity) {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val prefsEditor: SharedPreferences.Editor = prefs.edit()
        prefsEditor.putString(PREF_PREFIX_KEY + appWidgetId, GsonUtils.toJson(configEntity))
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after a save sees the new value.
        prefsEditor.apply()
    }

    fun deleteConfigPref(context: Context, appWidgetId: Int) {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val prefsEditor: SharedPreferences.Editor = prefs.edit()
        prefsEditor.remove(PREF_PREFIX_KEY + appWidgetId)
        prefsEditor.apply()
    }
}
