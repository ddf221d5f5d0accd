/*
 * Binds InspirationEntity items into the widget_inspiration_flex_item_layout row through
 * BaseQuickAdapter, which calls convert once for each bound item. The adapter keeps its own
 * mutable copy of datas, made at construction, so later changes to the passed list are not seen.
 * Each bind resets the background, both texts, their colours and the cover visibility, so a reused
 * holder carries nothing over from an earlier item.
 */
package com.dortevex.rishiqing.widget.adapter

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.attr
import com.dortevex.rishiqing.widget.backgroundResource
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.goneOrVisible
import com.dortevex.rishiqing.widget.textColor
import com.dortevex.rishiqing.widget.data.InspirationEntity

class InspirationFlexAdapter(context: Context,val datas: List<InspirationEntity>) : BaseQuickAdapter<InspirationEntity,BaseViewHolder>(R.layout.widget_inspiration_flex_item_layout,datas.toMutableList()) {

    override fun convert(holder: BaseViewHolder, entity: InspirationEntity) {
        val view = holder.itemView
        // The row background uses the resource id that the wv_item_background theme attribute
        // resolves to.
        view.backgroundResource = context.attr(R.attr.wv_item_background).resourceId

        view.findViewById<TextView>(R.id.name).apply {
            goneOrVisible(entity.name.isNullOrEmpty())
            text = entity.name

            this.textColor = context.colorAttr(R.attr.wv_inspiration_title)
        }

        view.findViewById<TextView>(R.id.content).apply {
            goneOrVisible(entity.textValue.isNullOrEmpty())
            this.textColor = context.colorAttr(R.attr.wv_inspiration_content)
            text = entity.textValue
        }

        view.findViewById<ImageView>(R.id.cover).apply {
            goneOrVisible(entity.cover.isNullOrEmpty())
        }
    }
}
