/*
 * Builds every notification through one private builder, which first creates the "vws" channel on
 * Android O and later. Both show methods post under one fixed id, so each message replaces the one
 * shown before. The picture variant downloads its image before posting. The companion checks
 * whether the app is in the foreground, clears notifications and uploads the push token with
 * Volley.
 */
package com.priderel.vws.Notification

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.priderel.vws.Singelton.VolleySingleton
import com.priderel.vws.Utils.Helper
import java.net.URL

/**
 * Shows the push messages as system notifications, and registers the device's push token with
 * the app's server.
 */
class NotificationUtils(private val context: Context) {

    /**
     * getRingtone can return null, so the safe call skips playback when no default notification
     * sound resolves.
     */
    fun playNotificationSound() {
        RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
    }

    /**
     * BigTextStyle shows the full message when the notification is expanded; setContentText
     * supplies the collapsed line.
     */
    fun showNotificationMessage(title: String, message: String, timeStamp: String, intent: Intent) =
            notify(builder(title, message, timeStamp, intent).setStyle(NotificationCompat.BigTextStyle().bigText(message)))

    /** Like [showNotificationMessage], with the picture at [imageUrl]; run off the main thread. */
    fun showNotification(title: String, message: String, timeStamp: String, intent: Intent, imageUrl: String) =
            notify(builder(title, message, timeStamp, intent).setStyle(NotificationCompat.BigPictureStyle()
                    .bigPicture(BitmapFactory.decodeStream(URL(imageUrl).openStream())).setSummaryText(message)))

    /**
     * The channel must exist before an O or later notification can post. Request code 0 with
     * FLAG_UPDATE_CURRENT means intents that differ only in extras share one PendingIntent, and
     * the newest extras replace the older ones.
     */
    private fun builder(title: String, message: String, timeStamp: String, intent: Intent): NotificationCompat.Builder {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_HIGH))
        return NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(timeStamp)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    /**
     * NOTIFICATION_ID is fixed at 100, so a new notification replaces the previous one instead of
     * stacking.
     */
    private fun notify(builder: NotificationCompat.Builder) =
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, builder.build())

    companion object {
        private const val CHANNEL = "vws"
        private const val NOTIFICATION_ID = 100

        // Returns true unless some running process is in the foreground and lists this package. A
        // null process list counts as empty, so the result is also true then.
        fun isAppInBackground(context: Context): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            return am.runningAppProcesses.orEmpty().none {
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && context.packageName in it.pkgList.orEmpty()
            }
        }

        // cancelAll removes every notification this app has posted, not only those posted under
        // NOTIFICATION_ID.
        fun clearNotifications(context: Context) =
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

        /**
         * Registers the push token for the logged-in user and the kind of user the portal found;
         * REQUEST is set once the server has it, so it is sent once.
         */
        fun sendAdditionalDataToServer(context: Context, fcmToken: String?) {
            // This reads the "default" preferences file, not the default shared preferences, so
            // MAIN_USERNAME and CURRENT_NOTIFICATION_USER must be written there.
            val pref = context.getSharedPreferences("default", Context.MODE_PRIVATE)
            VolleySingleton.getInstance(context).addToRequestQueue(object : StringRequest(Request.Method.POST, Helper.NOTI_APP_URL,
                    Response.Listener<String> { pref.edit().putBoolean("REQUEST", true).apply() },
                    Response.ErrorListener { error -> error.printStackTrace() }) {
                // Absent keys fall back to an empty username and the type "both", and a null token
                // is sent as an empty string.
                override fun getParams() = hashMapOf("username" to pref.getString("MAIN_USERNAME", "")!!,
                        "token" to fcmToken.orEmpty(), "type" to pref.getString("CURRENT_NOTIFICATION_USER", "both")!!)
            })
        }
    }
}
