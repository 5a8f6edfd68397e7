/*
 * Dialog button listener that cancels the dialog, which also runs any cancel listener set on it.
 */
package com.priderel.vws.Attandence

import android.content.DialogInterface

private object CancelOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
