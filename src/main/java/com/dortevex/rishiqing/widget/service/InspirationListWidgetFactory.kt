/*
 * Supplies the rows of a list widget of inspiration entries, one RemoteViews per non-null item of
 * Constant.inspirationList, styled by the widget's theme. onCreate and onDataSetChanged rebuild
 * the themed context from the stored widget configuration, and each row built afterwards reads its
 * colours and divider resource from that context. Each row shows a name, the text with line breaks
 * removed, and an optional cover. A cover missing from BitmapCache is requested from
 * SimpleWidgetService rather than loaded here. Tapping a row sends the widget id, the
 * INSPIRATION_DETAIL function and the entity to ListInspirationWidgetProvider through a fill-in
 * intent.
 */
package com.dortevex.rishiqing.widget.service

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.BitmapCache
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.WidgetConfigRepo
import com.dortevex.rishiqing.widget.WidgetFunction
import com.dortevex.rishiqing.widget.WidgetType
import com.dortevex.rishiqing.widget.attr
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.data.InspirationEntity
import com.dortevex.rishiqing.widget.inspiration.ListInspirationWidgetProvider
import com.dortevex.rishiqing.widget.schedule.SimpleWidgetService
import com.dortevex.rishiqing.widget.startForeground

class InspirationListWidgetFactory(val applicationContext: Context, private val intent: Intent)
  :
  RemoteViewsService.RemoteViewsFactory {
  /**
   * Read once from the service intent, falling back to INVALID_APPWIDGET_ID when the extra is
   * absent.
   */
  val appWidgetId: Int by lazy {
    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
  }

  override fun onCreate() {
    // 初始化外观模式
    themeContext()
  }

  private fun themeContext() {
    val conf = WidgetConfigRepo.loadWidgetConfigure(applicationContext, appWidgetId)
    // Replaces context on every call, so a theme change in the configuration shows on the next
    // data refresh; context is lateinit and must be set here before any row is built.
    this.context = ContextThemeWrapper(applicationContext, conf.getTheme())
  }

  override fun onDataSetChanged() {
    //数据更新通知
    themeContext()
  }

  override fun onDestroy() {
  }

  override fun getCount(): Int {
    return Constant.inspirationList.size
  }

  override fun getViewAt(position:Int): RemoteViews? {
    val data = Constant.inspirationList[position]
    // A null entry yields a null view instead of a row.
    return data?.let { buildItemView(position, it) }
  }

  private fun buildItemView(position: Int, data: InspirationEntity): RemoteViews {
    val remoteViews = RemoteViews(context.packageName,
      R.layout.widget_remote_inspiration_list_item_layout)

    val titleColor = context.colorAttr(R.attr.wv_inspiration_title)
    val contentColor = context.colorAttr(R.attr.wv_inspiration_content)
    if (data.name.isNullOrEmpty()) {
      remoteViews.setViewVisibility(R.id.name, View.GONE)
    } else {
      remoteViews.setViewVisibility(R.id.name, View.VISIBLE)
    }
    remoteViews.setTextViewText(R.id.name, data.name)
    remoteViews.setTextColor(R.id.name, titleColor)

    // Line breaks are removed so the text stays one run. For example, "\n\n" becomes empty and is
    // shown as the placeholder text, while a null textValue stays null.
    var desc = data.textValue?.replace("\n", "")
    if (desc != null && desc.isEmpty()) {
      desc = "无内容"
    }
    remoteViews.setTextViewText(R.id.content, desc)
    remoteViews.setTextColor(R.id.content, contentColor)

    /* 封面 */
    val coverPath = data.cover
    if (coverPath.isNullOrEmpty()) {
      remoteViews.setViewVisibility(R.id.cover, View.GONE)
    } else {
      remoteViews.setViewVisibility(R.id.cover, View.VISIBLE)
      // On a cache miss the cover view stays visible but gets no bitmap in this pass.
      val bitmap = BitmapCache.getList(coverPath)
      if (bitmap != null) {
        remoteViews.setImageViewBitmap(R.id.cover, bitmap)
      } else {
        // Cover not cached yet: let the service load it
        val intent = Intent(context, SimpleWidgetService::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent.putExtra(Constant.KEY_WIDGET_TYPE, WidgetType.INSPIRATION)
        intent.putExtra(Constant.KEY_INSPIRATION, data)
        intent.putExtra(Constant.KEY_IMAGE_FLEX, false)
        context.startForeground(intent)
      }
    }
    /* 横线 */
    val dividerLineRes = context.attr(R.attr.wv_item_background).resourceId
    remoteViews.setImageViewResource(R.id.divider_line, dividerLineRes)

    /* 全局点击 */
    bindItemClick(remoteViews, data)
    return remoteViews
  }

  private fun bindItemClick(remoteViews:RemoteViews, data: InspirationEntity) {
    val intent = Intent(this.context, ListInspirationWidgetProvider::class.java)
    intent.action = Constant.ACTION_FUNCTION
    val bundle = Bundle()
    bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    bundle.putSerializable(Constant.FUNCTION_ID, WidgetFunction.INSPIRATION_DETAIL)
    bundle.putSerializable(Constant.KEY_INSPIRATION, data)
    intent.putExtras(bundle)
    // Only the fill-in extras are set here; they are merged into the list's pending-intent
    // template when the row root is tapped.
    remoteViews.setOnClickFillInIntent(R.id.root, intent)
  }

  override fun getLoadingView(): RemoteViews? {
    return null
  }

  override fun getViewTypeCount(): Int {
    return 1
  }

  override fun getItemId(position:Int): Long {
    // Ids equal positions and hasStableIds is false, so an id does not follow an item that moves.
    return position.toLong()
  }

  override fun hasStableIds(): Boolean {
    return false
  }

  lateinit var context: ContextThemeWrapper
}
