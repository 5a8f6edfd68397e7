/*
 * Schedules a repeating wake-up alarm that starts the OneTime service about every half hour, then
 * shuts itself down. onCreate calls registerAlarmManager, which wraps OneTime in a PendingIntent,
 * schedules it to fire first at the current time, and then calls stopSelf. The service therefore
 * lives only long enough to set the alarm.
 */
package com.priderel.vws.Algorithum

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

class Register_Service : Service() {

    override fun onBind(bind: Intent?): IBinder? {

        return null
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Creating Alarm Service")
        registerAlarmManager()
    }

    private fun registerAlarmManager() {

        val dataIntent = Intent(applicationContext, OneTime::class.java)

        // Request code 0 and flags 0 give a matching PendingIntent on every run, so a later
        // setRepeating replaces the earlier alarm instead of adding a second one.
        val pendingIntent = PendingIntent.getService(applicationContext, 0, dataIntent, 0)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Repeats every 30 minutes
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis(),
            AlarmManager.INTERVAL_HALF_HOUR,
            pendingIntent
        )
        Log.d(TAG, "Alarm Set")
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Destroying Alarm Service")

    }

    companion object {
        const val TAG = "Alarm"
    }
}
