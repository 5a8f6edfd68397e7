/*
 * Dialog button listener that dismisses the dialog, whichever button was pressed.
 */
package com.priderel.vws

import android.content.DialogInterface

object WebViewUpdateDialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
    }
}
