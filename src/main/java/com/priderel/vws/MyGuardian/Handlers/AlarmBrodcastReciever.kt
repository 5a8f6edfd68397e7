/*
 * One-shot alarm that relaunches the Guardian activity. setTimerTo or setTimerWithAddition
 * schedules a broadcast back to this receiver through AlarmManager. When it fires, onReceive holds
 * a partial wake lock, clears the alarmSet preference and starts Guardian with the alarmReceived
 * extra. cancelTimer uses the AlarmManager and PendingIntent stored by setTimerTo, so it must be
 * called on the same instance that scheduled the alarm.
 */
package com.priderel.vws.MyGuardian.Handlers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.preference.PreferenceManager
import android.util.Log
import com.priderel.vws.MyGuardian.Activity.Guardian

public class AlarmBrodcastReciever() : BroadcastReceiver() {

    private var alarmManager: AlarmManager? = null
    private var pendingIntent: PendingIntent? = null

    override fun onReceive(context: Context?, receivedIntent: Intent?) {

        Log.e("Alarm Broadast REIEVE", "====================================================================")

        val powerManager: PowerManager = context?.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Companion trigger activated!")
        // Partial wake lock keeps the CPU running while the activity launch is handed off, for at
        // most 10 s.
        wakeLock.acquire(10000)

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Marks that no alarm is pending any more, since each scheduled alarm fires once.
        prefs.edit().putBoolean("alarmSet", false ).apply()


        val intent = Intent(context!!, Guardian::class.java)
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
        // context rather than from an activity.
        intent.putExtra("alarmReceived", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context!!.startActivity(intent)
    }


    public fun setTimerTo(context: Context, time: Long?){
        alarmManager = context!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 and an explicit intent to this class identify the alarm, so scheduling
        // again replaces the earlier alarm instead of adding a second one.
        pendingIntent = PendingIntent.getBroadcast(context, 0, Intent(context, AlarmBrodcastReciever::class.java), 0)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager?.set(AlarmManager.RTC_WAKEUP, time!!, pendingIntent)
        } else {
            // Fire within a one-second window around the requested time
            alarmManager?.setWindow(AlarmManager.RTC_WAKEUP, time!! - 500, 1000, pendingIntent)
        }

    }

    public fun setTimerWithAddition(context: Context, addition: Long?) {

        val currentTime: Long =  System.currentTimeMillis()
        // addition is in milliseconds from now; for example, 60000 schedules the alarm about one
        // minute ahead. A null addition throws.
        setTimerTo(context, currentTime + addition!!)
    }


    /**
     * Has no effect unless setTimerTo ran on this instance, because both fields start as null.
     */
    public fun cancelTimer() {
        alarmManager?.cancel(pendingIntent)
    }
}
