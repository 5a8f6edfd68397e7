/*
 * Click listener that dismisses the Dialog given to it at construction.
 */
package com.priderel.vws

import android.app.Dialog
import android.view.View

class WebViewOneTouchLoginListener(private val alert: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        alert.dismiss()
    }
}
