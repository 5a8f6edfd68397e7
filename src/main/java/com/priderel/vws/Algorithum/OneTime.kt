package com.priderel.vws.Algorithum

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The task that Register_Service's alarm starts every 30 minutes.
 */
class OneTime : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf(startId)
        return Service.START_NOT_STICKY
    }
}
