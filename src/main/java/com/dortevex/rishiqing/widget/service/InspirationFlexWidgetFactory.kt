/*
 * Supplies the rows of a collection widget from the shared Constant.combinedInspirationList. Each
 * row holds up to three inspiration entries, placed in container0, container1 and container2. Each
 * entry becomes a child view whose visible fields and line limits depend on whether it has a name,
 * text and cover. A cover comes from BitmapCache when cached. Otherwise SimpleWidgetService is
 * started with the entry and the row is returned without the image. The themed context is rebuilt
 * in onCreate and onDataSetChanged, and each slot gets a fill-in intent for
 * FlexInspirationWidgetProvider.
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
import androidx.annotation.IdRes
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.BitmapCache
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.WidgetConfigRepo
import com.dortevex.rishiqing.widget.WidgetFunction
import com.dortevex.rishiqing.widget.WidgetType
import com.dortevex.rishiqing.widget.attr
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.data.InspirationEntity
import com.dortevex.rishiqing.widget.inspiration.FlexInspirationWidgetProvider
import com.dortevex.rishiqing.widget.schedule.SimpleWidgetService
import com.dortevex.rishiqing.widget.startForeground

class InspirationFlexWidgetFactory(val applicationContext: Context, private val intent: Intent) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Assigned only in themeContext. Colours and the item background are resolved from it.
     */
    lateinit var context: ContextThemeWrapper
    /**
     * Read once. It is INVALID_APPWIDGET_ID when the intent has no id extra.
     */
    val appWidgetId: Int by lazy {
        intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
    }


    override fun onCreate() {
        themeContext()
    }

    /**
     * Re-themes on every refresh, so a configuration change applies to the rows built next.
     */
    override fun onDataSetChanged() {
        themeContext()
    }

    private fun themeContext() {
        val config = WidgetConfigRepo.loadWidgetConfigure(applicationContext,appWidgetId)
        context = ContextThemeWrapper(applicationContext, config.getTheme())
    }

    override fun onDestroy() {

    }

    override fun getCount(): Int {
        // Counts combined rows, not single entries, so seven entries packed in threes would give
        // three rows.
        return Constant.combinedInspirationList.size
    }

    override fun getViewAt(position: Int): RemoteViews? {
        return Constant.combinedInspirationList[position]?.let {
            buildItemView(position,it)
        }
    }

    /**
     * Fills the slots in order. A null second or third entry leaves that container empty.
     */
    private fun buildItemView(position: Int, entity: InspirationCombined): RemoteViews {
        val remoteView = RemoteViews(context.packageName, R.layout.widget_remote_inspiration_flex_item_layout)
        addChildView(remoteView, entity.first, R.id.container0)
        addChildView(remoteView, entity.second, R.id.container1)
        addChildView(remoteView, entity.third, R.id.container2)
        return remoteView
    }

    private fun addChildView(parentView: RemoteViews, entity: InspirationEntity?, @IdRes containerId: Int) {
        // Clears the container before the null check, so a recycled row drops children from its
        // earlier binding even when this slot is empty.
        parentView.removeAllViews(containerId)
        if (entity == null) {
            return
        }
        val remoteView = RemoteViews(context.packageName, R.layout.widget_remote_inspiration_flex_item_child_layout)
        val hasCover = !entity.cover.isNullOrEmpty()

        val colorPrimary = context.colorAttr(R.attr.wv_textColor)

        remoteView.setViewVisibility(R.id.name, if (entity.name.isNullOrEmpty()) View.GONE else View.VISIBLE)
        remoteView.setTextViewText(R.id.name, entity.name)
        remoteView.setTextColor(R.id.name, colorPrimary)

        // Newlines are removed so the text runs on within the line limit. For example, "a\nb"
        // becomes "ab".
        val textValue = entity.textValue?.replace("\n", "")

        remoteView.setViewVisibility(R.id.content, if (textValue.isNullOrEmpty()) View.GONE else View.VISIBLE)
        remoteView.setTextViewText(R.id.content, textValue)
        remoteView.setTextColor(R.id.content, colorPrimary)

        // The name may use 6 lines only when it is the sole content. With a cover or text beside
        // it, it is held to 1 line.
        if (!hasCover && textValue.isNullOrEmpty()) {
            remoteView.setInt(R.id.name, "setMaxLines", 6)
        } else {
            remoteView.setInt(R.id.name, "setMaxLines", 1)
        }


        // The content gets 7 lines only when there is neither a cover nor a name. With a name, or
        // with a cover, it gets 4.
        if (!hasCover) {
            if (entity.name.isNullOrEmpty()) {
                remoteView.setInt(R.id.content, "setMaxLines", 7)
            } else {
                remoteView.setInt(R.id.content, "setMaxLines", 4)
            }
        } else {
            remoteView.setInt(R.id.content, "setMaxLines", 4)
        }

        if (hasCover) {
            remoteView.setViewVisibility(R.id.cover, View.VISIBLE)
            // hasCover has already shown that cover is non-empty.
            val bitmap = BitmapCache.getFlex(entity.cover!!)
            if (bitmap != null) {
                remoteView.setImageViewBitmap(R.id.cover, bitmap)
            } else {
                // On a cache miss the service gets the widget id, the INSPIRATION type, the entry
                // and the KEY_IMAGE_FLEX flag. The cover slot stays visible but with no bitmap for
                // this pass.
                val intent = Intent(context, SimpleWidgetService::class.java)
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                intent.putExtra(Constant.KEY_WIDGET_TYPE, WidgetType.INSPIRATION)
                intent.putExtra(Constant.KEY_INSPIRATION, entity)
                intent.putExtra(Constant.KEY_IMAGE_FLEX, true)
                context.startForeground(intent)
            }
        } else {
            remoteView.setViewVisibility(R.id.cover, View.GONE)
        }
        // Resolved from the theme attribute, so the background follows the theme set in
        // themeContext.
        remoteView.setImageViewResource(R.id.iv_background, context.attr(R.attr.wv_item_background).resourceId)
        parentView.addView(containerId, remoteView)
        // The click is bound on the container in the parent view, so the whole slot responds to a
        // tap.
        bindItemClick(parentView,containerId, entity)
    }

    private fun bindItemClick(remoteView: RemoteViews,@IdRes id: Int, inspiration: InspirationEntity) {
        // Carries the widget id, INSPIRATION_DETAIL and the serialized entry. It merges with the
        // list's pending-intent template when tapped.
        val intent = Intent(context, FlexInspirationWidgetProvider::class.java)
        intent.action = Constant.ACTION_FUNCTION
        val b = Bundle()
        b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        b.putSerializable(Constant.FUNCTION_ID, WidgetFunction.INSPIRATION_DETAIL)
        b.putSerializable(Constant.KEY_INSPIRATION, inspiration)
        intent.putExtras(b)
        remoteView.setOnClickFillInIntent(id, intent)
    }


    override fun getLoadingView(): RemoteViews? {
        return null
    }

    /**
     * Every row uses the same layout, so one view type is enough.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Ids are positions and are not stable across changes to the shared list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }
}
