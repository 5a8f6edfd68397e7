/*
 * Dialog button listener that dismisses the dialog without running its cancel listener.
 */
package com.priderel.vws.Attandence

import android.content.DialogInterface

private object DismissOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
