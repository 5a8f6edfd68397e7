/*
 * Dialog click listener with an empty onClick, so clicks run nothing here.
 */
package com.priderel.vws

import android.content.DialogInterface

object TrackMapCallNumber2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
