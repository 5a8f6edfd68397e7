/*
 * Receives broadcasts and ignores them, since onReceive has an empty body.
 */
package com.priderel.vws.Algorithum

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
