/*
 * Builds the list-style inspiration widget. The list is filled through a RemoteViews adapter
 * service, and taps on its rows go through a single broadcast template to the list provider.
 * dealFetchedData copies fetched items into the shared Constant.inspirationList, rebinds the
 * adapter, shows or hides the empty label, asks the list to reload and then pushes the views. The
 * updateAdapter overloads only ask the list to reload.
 */
package com.dortevex.rishiqing.widget.inspiration

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.data.InspirationEntity
import com.dortevex.rishiqing.widget.service.InspirationListRemoteViewService

class ListInspirationRemoteViews(
    context: Context, appWidgetId: Int
) : InspirationRemoteViews(context, appWidgetId, R.layout.widget_inspiration_list) {

    override fun buildDataView() {
        val intent = Intent(context, InspirationListRemoteViewService::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Intent equality ignores extras, so the widget id is also folded into the data URI. This
        // keeps each widget's service intent distinct.
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        setRemoteAdapter(R.id.widget_list, intent)
    }

    override fun setPendingTemplate() {
        val intent = Intent(context, providerClass)
        // The intent is mutable so each row's fill-in intent can merge its extras into this
        // template. FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
        val clickPendingIntent =
            PendingIntent.getBroadcast(context,
                generateRequestCode(Constant.R_LIST),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        setPendingIntentTemplate(R.id.widget_list, clickPendingIntent)
    }

    override fun dealFetchedData(dataList: List<InspirationEntity>) {
        // The list is cleared and refilled in place, so the same list object is kept. An empty
        // dataList leaves it empty, and then tv_empty is shown.
        Constant.inspirationList.run {
            clear()
            addAll(dataList)
        }
        buildDataView()
        setViewVisibility(R.id.tv_empty,
            if (Constant.inspirationList.isEmpty()) View.VISIBLE else View.GONE)
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list)
        appWidgetManager.updateAppWidget(appWidgetId, this)
    }

    override fun updateAdapter(inspiration: InspirationEntity) {
        // The list reloads only when an equal entity is currently listed; other changes are
        // ignored.
        if (Constant.inspirationList.contains(inspiration)) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list)
        }
    }

    override fun updateAdapter() {
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list)
    }

    override val providerClass: Class<*> get() = ListInspirationWidgetProvider::class.java

    override val settingAction: String
        get() = Constant.ACTION_INSPIRATION_LIST_CONFIG
}
