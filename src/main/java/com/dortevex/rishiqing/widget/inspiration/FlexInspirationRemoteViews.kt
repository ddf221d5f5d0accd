/*
 * Backs the flex inspiration widget, whose list shows three inspirations per row. When fetched
 * data arrives, it copies the entries into the process-wide lists on Constant, rebuilds the
 * three-per-row list from them, binds the list view to InspirationFlexRemoteViewService and pushes
 * the views. The lists are filled before the notify call, because the service's factory reads them
 * when the list is re-read. Rows report clicks through one broadcast template aimed at the
 * provider class.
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
import com.dortevex.rishiqing.widget.service.InspirationCombined
import com.dortevex.rishiqing.widget.service.InspirationFlexRemoteViewService

// 关于data：这里是Constant的静态数组
// 灵感增加，应该更新inspirationlist，删除，更新，排序也同理
// widget的工作原理：
// - notifyDataSetChange首先让adapter.getCount，然后会去getViewAt
// 也就是adapter负责存储数据, 而adapter是通过widget被更新的时候触发配置的，而某个元素更新，应该通过notifyDataSetChange
class FlexInspirationRemoteViews(context: Context, appWidgetId: Int) : InspirationRemoteViews(context, appWidgetId, R.layout.widget_inspiration_flex_remote) {
    /**
     * Binds the list view to the remote views service, keyed by this instance's widget id, so each
     * instance gets its own factory.
     */
    override fun buildDataView() {
        val intent = Intent(context, InspirationFlexRemoteViewService::class.java)
        // 放入参数用以标识不同的widget实例，每个widget实例都有自己的 RemoteViewsFactory
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // 把intent自身转成Uri设为data，保证每个widget实例的intent互不相等（filterEquals只比较action/data等，不比较extra）
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))

        setRemoteAdapter(R.id.widget_list, intent)
    }

    override fun setPendingTemplate() {
        val clickIntent: Intent = Intent(context, providerClass)
        // FLAG_MUTABLE lets each row's fill-in intent be merged into this template, and
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for the request code and refreshes its
        // contents.
        val clickPendingIntent = PendingIntent.getBroadcast(context, generateRequestCode(Constant.R_LIST), clickIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        setPendingIntentTemplate(R.id.widget_list, clickPendingIntent)
    }

    override fun dealFetchedData(dataList: List<InspirationEntity>) {
        // The lists live on Constant, so every flex widget instance shares them. The flat list
        // must be replaced before buildCombine runs, because buildCombine reads it.
        Constant.inspirationFlexList.clear()
        Constant.inspirationFlexList.addAll(dataList)
        Constant.combinedInspirationList.clear()
        Constant.combinedInspirationList.addAll(buildCombine())
        buildDataView()
        // The empty label shows only when no inspiration was fetched.
        setViewVisibility(R.id.tv_empty, if(Constant.inspirationFlexList.isNotEmpty()) View.GONE else View.VISIBLE)
        // 对于ListView/GridView/StackView/AdapterViewFlipper，通过onUpdate时设置的intent设置adapter，这里需要调用notifyAppWidgetViewDataChanged更新data
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list)
        appWidgetManager.updateAppWidget(appWidgetId, this)
    }

    override fun updateAdapter(inspiration: InspirationEntity) {
        // Re-reads the list only if the changed entity is shown here. contains compares by equals,
        // so a matching copy counts too.
        if(Constant.inspirationFlexList.contains(inspiration)) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list)
        }
    }

    /**
     * Forces the factory to re-read the shared lists without checking what changed.
     */
    override fun updateAdapter() {
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list)
    }

    override val settingAction: String
        get() = Constant.ACTION_INSPIRATION_FLEX_CONFIG

    override val providerClass: Class<*>
        get() = FlexInspirationWidgetProvider::class.java

    // 每3个灵感合并为一行
    private fun buildCombine(): List<InspirationCombined> {
        // For 7 entries the loop visits indices 0, 3 and 6, which gives the rows (0,1,2), (3,4,5)
        // and (6,null,null). An empty list gives no rows.
        val combinedInspirationList: MutableList<InspirationCombined> = mutableListOf()
        Constant.inspirationFlexList.let { list ->
            for (index in list.indices step 3) {
                val first = list[index]
                val second = if (index + 1 < list.size) list[index + 1] else null
                val third = if (index + 2 < list.size) list[index + 2] else null
                combinedInspirationList.add(InspirationCombined(first, second, third))
            }
        }
        return combinedInspirationList
    }
}
