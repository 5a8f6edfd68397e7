/*
 * Gives a RelativeLayout an outline with 12 dp corners and clips its drawing to that outline.
 */
package com.priderel.vws.Utils

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.RelativeLayout

/**
 * A layout whose content is clipped to rounded corners.
 */
class RoundedCornerLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    init {
        outlineProvider = object : ViewOutlineProvider() {
            // Read on each outline update, so the rectangle follows the view's current size; at
            // density 2 the radius is 24 px.
            override fun getOutline(view: View, outline: Outline) =
                    outline.setRoundRect(0, 0, view.width, view.height, Helper.dpToPx(12, context).toFloat())
        }
        clipToOutline = true
    }
}
