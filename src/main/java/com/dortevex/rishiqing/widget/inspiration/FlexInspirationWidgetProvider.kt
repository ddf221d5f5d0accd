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

class FlexInspirationWidgetProvider : HomeWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // A missing id reads as 0, which is AppWidgetManager.INVALID_APPWIDGET_ID and never among
        // the provider's ids, so such broadcasts stop here.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        if(widgetIds(context).isNotEmpty() && widgetIds(context).contains(appWidgetId)) {
            handleReceive(context, intent)
        }
    }

    private fun widgetIds(context: Context) = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlexInspirationWidgetProvider::class.java))

    /**
     * This overload adds nothing to the inherited behavior. The overload below does the
     * per-instance work.
     */
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    /**
     * The ids passed in can include instances that have since been removed, so each id is checked
     * against the current list first.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences) {
        // 只更新当前仍存在的widget实例
        appWidgetIds
            .filter { widgetIds(context).contains(it) }
            .forEach { appWidgetId ->
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
    }

    /**
     * Removing the cached views stops RemoteViewStore from returning views for ids that no longer
     * exist.
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        appWidgetIds?.let { RemoteViewStore.removeInspirationFlexView(it) }
    }

    companion object {
        @JvmStatic
        @Synchronized
        public fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val remoteViews = RemoteViewStore.getInspirationFlexViewById(context, appWidgetId)
            remoteViews?.update()
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }

        @JvmStatic
        @Synchronized
        public fun handleReceive(context: Context, intent: Intent) {
            val mgr = AppWidgetManager.getInstance(context)
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
            // Covers direct callers that bypass the check in onReceive.
            if (appWidgetId == 0) return
            val remoteViews = RemoteViewStore.getInspirationFlexViewById(context, appWidgetId)
            if (intent.action == Constant.ACTION_FUNCTION) {
                // Only ACTION_FUNCTION broadcasts carry a function id. Other actions skip straight
                // to the final push.
                val function = intent.getSerializableExtra(Constant.FUNCTION_ID) as WidgetFunction
                when (function) {
                    WidgetFunction.REFRESH -> remoteViews?.doRefresh()
                    WidgetFunction.LOGIN -> remoteViews?.doSignIn()
                    WidgetFunction.INSPIRATION_DETAIL -> {
                        // If the extra is missing or of another type, inspiration is null and each
                        // field is written into the link as the text null. Values are encoded, so an
                        // '&', '#' or '=' in a name or note stays in its own parameter.
                        val inspiration = intent.getSerializableExtra(Constant.KEY_INSPIRATION) as? InspirationEntity
                        HomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java,
                            Uri.parse("widget://inspirationdetail?" +
                                    "id=${Uri.encode(inspiration?.id)}&name=${Uri.encode(inspiration?.name)}&color=${inspiration?.color}&note=${Uri.encode(inspiration?.note)}")
                        ).send()
                    }
                    // Opens MainActivity on the create link, with no parameters.
                    WidgetFunction.ADD -> {
                        HomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java,
                            Uri.parse("widget://inspirationcreate")
                        ).send()
                    }
                    else -> {}
                }
            }
            // Runs for every accepted broadcast, including those whose function matched no branch.
            mgr.updateAppWidget(appWidgetId, remoteViews);// notify中内容改变，采用此方案更新
        }
    }
}
