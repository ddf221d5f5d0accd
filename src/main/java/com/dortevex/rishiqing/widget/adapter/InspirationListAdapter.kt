/*
 * Feeds an AdapterView with InspirationEntity rows, using the same field rules as the flex adapter
 * but through BaseAdapter. The host calls getCount, then getView for each visible position.
 * getItem returns the raw entity, and getView casts it back. Item ids are only positions, so an id
 * changes if datas is reordered.
 */
package com.dortevex.rishiqing.widget.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.attr
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.goneOrVisible
import com.dortevex.rishiqing.widget.imageResource
import com.dortevex.rishiqing.widget.textColor
import com.dortevex.rishiqing.widget.data.InspirationEntity

class InspirationListAdapter(val context: Context,val datas: List<InspirationEntity>) : BaseAdapter() {
    override fun getCount(): Int {
        return datas.size
    }

    override fun getItem(position: Int): Any {
        return datas[position]
    }

    override fun getItemId(position: Int): Long = position.toLong()

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView is reused as it is, which is why every field below is set on each
        // call rather than only when the row is inflated.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.widget_inspiration_list_item_layout, parent, false)
        // Throws IndexOutOfBoundsException if position is outside 0 until datas.size.
        val item = getItem(position) as InspirationEntity

        //divider line
        view.findViewById<ImageView>(R.id.divider_line).imageResource = context.attr(R.attr.wv_item_background).resourceId

        view.findViewById<TextView>(R.id.name).apply {
            goneOrVisible(item.name.isNullOrEmpty())
            text = item.name

            this.textColor =
                    context.colorAttr(R.attr.wv_inspiration_title)
        }

        view.findViewById<TextView>(R.id.content).apply {

            // Content visibility follows whether textValue is null or empty, so an entity built by
            // onlyTitle shows only its name.
            goneOrVisible(item.textValue.isNullOrEmpty())
            this.textColor =
                    context.colorAttr(R.attr.wv_inspiration_content)
            text = item.textValue
        }

        view.findViewById<ImageView>(R.id.cover).apply {
            goneOrVisible(item.cover.isNullOrEmpty())
        }

        return view
    }
}
