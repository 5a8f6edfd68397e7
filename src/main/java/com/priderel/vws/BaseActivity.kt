package com.priderel.vws

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * The portal's root layout. It tells its listener when the soft keyboard opens or closes, seen as
 * the layout losing or regaining more than a fifth of its height.
 */
class BaseActivity(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    private var listener: Listener? = null

    interface Listener {
        fun onSoftKeyboardShown(isShowing: Boolean)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (oldh > 0 && Math.abs(h - oldh) > oldh / 5)
            listener?.onSoftKeyboardShown(h < oldh)
    }
}
