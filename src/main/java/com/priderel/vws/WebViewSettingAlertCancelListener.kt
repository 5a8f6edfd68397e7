/*
 * Dialog button listener that cancels the dialog, so any cancel listener runs too.
 */
package com.priderel.vws

import android.content.DialogInterface

object WebViewSettingAlertCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
