// Stand-in for Anko's SDK views and layouts DSL (org.jetbrains.anko:anko-sdk15), which no registry here
// serves: only the members the app calls, written from those calls, on the framework.
package org.jetbrains.anko

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var View.padding: Int
    get() = paddingLeft
    set(value) = setPadding(value, value, value, value)

inline fun Context.relativeLayout(init: RelativeLayout.() -> Unit): RelativeLayout = RelativeLayout(this).apply(init)

inline fun ViewGroup.textView(text: CharSequence?, init: TextView.() -> Unit): TextView =
        TextView(context).also { it.text = text; it.init(); addView(it) }
