/*
 * Receives broadcasts for the list inspiration widget and routes them to that widget's cached
 * ListInspirationRemoteViews from RemoteViewStore. onReceive lets the base provider handle the
 * broadcast first. It then passes broadcasts only for ids owned by this provider to handleReceive,
 * which runs the REFRESH, ADD, INSPIRATION_DETAIL or LOGIN function and then pushes the views.
 * onUpdate refreshes and pushes each owned widget, and onDeleted drops the cached views of removed
 * widgets.
 */
package com.dortevex.rishiqing.widget.inspiration

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.dortevex.rishiqing.MainActivity
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.WidgetFunction
import com.dortevex.rishiqing.widget.data.InspirationEntity
import com.dortevex.rishiqing.widget.manager.RemoteViewStore
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider

class ListInspirationWidgetProvider : HomeWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // A missing id reads as 0, and that value is then checked against this provider's current
        // ids.
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        // 只处理属于本widget的点击事件
        if (widgetIds(context).isNotEmpty() && widgetIds(context).contains(id)) {
            handleReceive(context, intent)
        }
    }

    /**
     * The ids are asked for afresh on each call, so they reflect widgets added or removed since
     * the last broadcast.
     */
    private fun widgetIds(context: Context) =
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, ListInspirationWidgetProvider::class.java))

    companion object {
        @JvmStatic
        @Synchronized
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // Reuses the cached views for this id, or creates them on first use, so state set by
            // earlier calls stays in them.
            with(RemoteViewStore.getInspirationListViewById(context, appWidgetId)) {
                update()
                appWidgetManager.updateAppWidget(appWidgetId, this)
            }
        }

        /**
         * 处理widget内的点击事件
         */
        @JvmStatic
        @Synchronized
        fun handleReceive(context: Context, intent: Intent) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // 获取appWidgetId
            val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return
            val views = RemoteViewStore.getInspirationListViewById(context, id)
            // Other actions skip the switch but still reach the push at the end.
            if (intent.action == Constant.ACTION_FUNCTION) {
                when (intent.getSerializableExtra(Constant.FUNCTION_ID) as WidgetFunction) {
                    WidgetFunction.REFRESH -> views.doRefresh()
                    // The launch intent is sent at once instead of being attached to a view.
                    WidgetFunction.ADD -> HomeWidgetLaunchIntent.getActivity(
                        context, MainActivity::class.java,
                        Uri.parse("widget://inspirationcreate")
                    ).send()
                    WidgetFunction.INSPIRATION_DETAIL -> {
                        // If the extra is absent, each query value becomes the text null. Values are
                        // encoded, so an '&', '#' or '=' in a name or note stays in its parameter.
                        val inspiration = intent.getSerializableExtra(Constant.KEY_INSPIRATION) as? InspirationEntity
                        // For example, a name of "a & b" becomes name=a%20%26%20b. The color is
                        // inserted as its text form without encoding.
                        HomeWidgetLaunchIntent.getActivity(
                            context, MainActivity::class.java,
                            Uri.parse("widget://inspirationdetail?id=${Uri.encode(inspiration?.id)}&name=${Uri.encode(inspiration?.name)}&color=${inspiration?.color}&note=${Uri.encode(inspiration?.note)}")
                        ).send()
                    }
                    WidgetFunction.LOGIN -> views.doSignIn()
                    else -> {}
                }
            }
            // Runs after every action, including those that only launched an activity, so a valid
            // id always gets its current cached views pushed.
            appWidgetManager.updateAppWidget(id, views)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        // 只更新属于本provider的widget
        for (id in appWidgetIds.filter { widgetIds(context).isNotEmpty() && widgetIds(context).contains(it) }) {
            updateAppWidget(context, appWidgetManager, id)
        }
    }

    /**
     * 删除时移除缓存的RemoteViews
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        // With the cached views dropped, a later lookup for the same id builds new ones.
        appWidgetIds?.let {
            RemoteViewStore.removeInspirationListView(appWidgetIds)
        }
    }
}
