/*
 * Image view that clips its drawn content to a rounded rectangle covering its full bounds, with
 * the radius taken from context.dip(8f). Each of the three constructors turns on clipToOutline and
 * installs an identical outline provider, so the rounding holds whether the view is inflated from
 * a layout or created in code. Changing the radius or shape means editing all three copies.
 */
package com.dortevex.rishiqing.widget

import android.content.Context
import android.graphics.Outline
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView

class RoundImageView : AppCompatImageView {

    constructor (context: Context) : super(context) {
        // Without clipToOutline the outline would only shape shadows, and the image would keep
        // square corners.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline?) {
                // Width and height are read on each outline request, so the rectangle follows the
                // view's current size.
                val width = view.width
                val height = view.height
                val radius = this@RoundImageView.context.dip(8f)
                val rect = Rect(0, 0, width, height)
                outline?.setRoundRect(rect, radius)
            }
        }
    }

    /**
     * This is the constructor used when the view is inflated from an XML layout.
     */
    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) {
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline?) {
                val width = view.width
                val height = view.height
                val radius = this@RoundImageView.context.dip(8f)
                val rect = Rect(0, 0, width, height)
                outline?.setRoundRect(rect, radius)
            }
        }
    }

    constructor (context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline?) {
                val width = view.width
                val height = view.height
                val radius = this@RoundImageView.context.dip(8f)
                val rect = Rect(0, 0, width, height)
                outline?.setRoundRect(rect, radius)
            }
        }
    }

}
