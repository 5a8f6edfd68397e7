/*
 * Receives Firebase messages and turns them into a sound, a notification or an activity launch.
 * onMessageReceived first plays a sound or vibrates according to the ringer mode. It then parses
 * the "data" entry of the data payload as JSON and routes by its type: VWS and Notification go
 * through handleDataMessage to NotificationUtils, and myGuardian goes to
 * handleGuardianNotification. That path launches the Guardian activity directly when it is
 * current, or posts a system notification otherwise. Both guardian paths share
 * buildNotificationIntent, and any failure while parsing or routing falls back to the guardian
 * path.
 */
package com.priderel.vws.Notification

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Vibrator
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.Log
import com.priderel.vws.MyGuardian.Utils.Guardian
import com.priderel.vws.R
import com.priderel.vws.ShooliniNotification.ShooliniNotification
import com.priderel.vws.WebViewActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FirebaseNotificationService: FirebaseMessagingService() {

    val TAG = "Vws"

    override fun onMessageReceived(msg: RemoteMessage?) {
        if (msg != null) {
            // The alert runs for every non-null message before its payload is checked, so even an
            // empty or unparseable message still makes a sound or vibrates.
            playSoundOrVibrate()
            // Messages with no data pairs stop here after the alert, and this service shows
            // nothing for them.
            if(!msg.data.isEmpty()){
                Log.e("Notification","Data Payload: " + msg.data["data"].toString())
                try {
                    // When the "data" key is missing, toString() on null gives "null". JSONObject
                    // then throws, and control reaches the fallback below.
                    val jsonObj = JSONObject(msg.data["data"].toString())
                    // getString throws when "type" is missing, which also leads to the fallback. A
                    // type matching none of the three values is dropped without any notification.
                    if(jsonObj.getString("type")=="VWS" || jsonObj.getString("type")=="Notification"){
                        handleDataMessage(jsonObj)
                    }else if (jsonObj.getString("type")=="myGuardian") {
                        handleGuardianNotification(msg)
                    }
                }catch (ex: Exception){
                    // fall back to the guardian handling when the payload can't be processed
                    try {
                        handleGuardianNotification(msg)
                    }catch (ex1: Exception){
                        ex1.printStackTrace()
                    }
                    // The first exception is printed after the fallback has run, so both traces
                    // appear when the fallback fails too.
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Decides between launching and notifying by asking the Guardian application for its current
     * activity. If the application object is not a Guardian, the cast throws and the callers'
     * catch blocks absorb it.
     */
    fun handleGuardianNotification(msg: RemoteMessage){
        if((application as Guardian).getCurrentActivity() is com.priderel.vws.MyGuardian.Activity.Guardian){
            pushForegroundMessage(msg)
        }else{
            pushBackgroundMessage(msg)
        }
    }

    /**
     * The notification is titled VWS, and its text is the notification body or, failing that, the
     * data value under "alert". From onMessageReceived the data is already known to be non-empty,
     * so the intent here is not null on that path.
     */
    private fun pushBackgroundMessage(msg: RemoteMessage) {
        Log.e("HANDLE BY =>", "Background thread")
        val notificationBuilder = Notification.Builder(this)
            .setSmallIcon(R.drawable.vws)
            .setContentTitle("VWS")
            .setContentText(msg.notification?.body ?: msg.data["alert"])
            .setAutoCancel(true)

        val i = buildNotificationIntent(msg)

        if (i != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes each new message update the extras of
            // the same pending intent instead of adding another one.
            notificationBuilder.setContentIntent(
                PendingIntent.getActivity(this, 0 /* request code */, i,
                    PendingIntent.FLAG_UPDATE_CURRENT))

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Id 0 is used for every message, so a new guardian notification replaces the previous
            // one instead of stacking.
            notificationManager.notify(0, notificationBuilder.build())
        }

    }

    /**
     * Used when the Guardian activity is current: it starts that activity with the message extras
     * instead of posting a notification.
     */
    private fun pushForegroundMessage(msg: RemoteMessage) {
        val i = buildNotificationIntent(msg)
        if (i != null) startActivity(i)
    }

    /**
     * Targets the Guardian activity with action DISPLAY_MESSAGE. The notification body is stored
     * under "alert" first, and the data pairs are copied after it, so a data key "alert"
     * overwrites the body. The result is null only when the message has neither a notification
     * part nor data.
     */
    private fun buildNotificationIntent(msg: RemoteMessage): Intent? {
        var isEmpty = true;
        val i = Intent(getApplicationContext(), com.priderel.vws.MyGuardian.Activity.Guardian::class.java)
        i.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
        // FLAG_ACTIVITY_NEW_TASK is needed because pushForegroundMessage starts this intent from a
        // service context, not from an activity.
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        i.action = "DISPLAY_MESSAGE"
        if (msg.notification != null) {
            isEmpty = false
            i.putExtra("alert", msg.notification.body)
        }
        if (!msg.data.isEmpty()) {
            isEmpty = false
            for ((key, value) in msg.data) {
                i.putExtra(key, value)
            }
        }

        if (isEmpty) return null
        return i
    }

    /**
     * NORMAL mode plays the default notification ringtone and VIBRATE mode runs the pattern.
     * Silent mode matches no branch, so nothing happens.
     */
    private fun playSoundOrVibrate() {
        val am = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The pattern is a 0 ms delay, then 110 ms on, 110 ms off and 110 ms on. Repeat index -1
        // below plays it once.
        val pattern = longArrayOf(0, 110, 110, 110)
        when (am.ringerMode) {
            AudioManager.RINGER_MODE_NORMAL -> {
                val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val r = RingtoneManager.getRingtone(applicationContext, notification)
                // getRingtone can return null when the URI can't be played, hence the safe call.
                r?.play()
            }
            AudioManager.RINGER_MODE_VIBRATE -> {
                val v = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                v.vibrate(pattern, -1)
            }
        }
    }

    /**
     * Returns false when a foreground process lists this package (newer than KitKat) or, on KitKat
     * and older, when the top activity of the most recent task belongs to this package. Otherwise
     * it returns true.
     */
    fun isAppInBackground( context: Context): Boolean {
        var isInBackground = true;
        val   am =  context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

            val runningProcesses = am.runningAppProcesses;
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (pkg in processInfo.pkgList) {
                        if (pkg == context.packageName ) {
                            isInBackground = false;
                        }
                    }
                }
            }

        } else {

            // Asking for one task returns only the most recent one, so index 0 is its top entry.
            val taskInfo = am.getRunningTasks(1);
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo.packageName == context.packageName) {
                isInBackground = false;
            }
        }


        return isInBackground;
    }

    /**
     * The text is always broadcast locally as "pushNotification". Only when NotificationUtils
     * reports the app in the foreground is it shown with a WebViewActivity intent, stamped with
     * the current local time, and the sound played. In the background it is only logged.
     */
    private fun handleNotification(msg : String) {
        // notification recieved
        val pushNotification = Intent("pushNotification")
        pushNotification.putExtra("message", msg)
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification)

        val notificationUtils = NotificationUtils(applicationContext)
        val resultIntent = Intent(applicationContext, WebViewActivity::class.java)
        resultIntent.putExtra("message",msg)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val timestamp = sdf.format(Date())

        //if app is runnning
        if (!NotificationUtils.isAppInBackground(applicationContext)) {

            showNotificationMessage(applicationContext, "56", msg,timestamp, resultIntent)
            notificationUtils.playNotificationSound()
        }else{
            Log.e("Firebaase", "i am handling it")

        }

    }

    private fun showNotificationMessage(context : Context, title : String, message : String, timeStamp : String, intent : Intent) {

        val notificationUtils = NotificationUtils(context)

        // NEW_TASK together with CLEAR_TASK makes the tap start the target in a fresh task,
        // clearing whatever task it had before.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        notificationUtils.showNotificationMessage(title, message, timeStamp, intent)
    }

    //this method is only generating push notification
    private fun showNotificationMessageWithBigImage(context : Context, title : String, message : String, timeStamp : String, intent : Intent, imageUrl : String) {

        val notificationUtils = NotificationUtils(context)

        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // Same as showNotificationMessage, except that imageUrl is passed on so NotificationUtils
        // can build the image form.
        notificationUtils.showNotification(title,message, timeStamp, intent, imageUrl)
    }

    /**
     * Each getString or getBoolean throws JSONException when its key is absent. The catch below
     * logs it, so a payload missing any of these six keys shows nothing.
     */
    private fun handleDataMessage(data : JSONObject) {
        Log.e(TAG, "push json: " + data.toString())

        try {
            val title = data.getString("title")
            val message = data.getString("message")
            val isBackground = data.getBoolean("is_background")
            val imageUrl = data.getString("image")
            val timestamp = data.getString("timestamp")
            val type = data.getString("type")


            Log.e(TAG, "title: " + title)
            Log.e(TAG, "message: " + message)
            Log.e(TAG, "isBackground: " + isBackground)
            Log.e(TAG, "imageUrl: " + imageUrl)
            Log.e(TAG, "timestamp: " + timestamp)
            Log.e(TAG, "type: " + type)

            //if app is runnning
            if (!NotificationUtils.isAppInBackground(applicationContext)) {
                // Type VWS opens WebViewActivity, and any other type reaching here (Notification)
                // opens ShooliniNotification. The message text is the only extra.
                val resultIntent = Intent(applicationContext, if(type=="VWS") WebViewActivity::class.java else ShooliniNotification::class.java)
                resultIntent.putExtra("message", message)

                // An empty image value selects the plain notification and a non-empty one selects
                // the big-image form. For example, image "" leads to showNotificationMessage.
                if (TextUtils.isEmpty(imageUrl)) {
                    Log.e("i am here", "yes")
                    showNotificationMessage(applicationContext, title, message, timestamp, resultIntent)
                } else {
                    Log.e("i am here", "no")
                    // image is present, show notification with image
                    showNotificationMessageWithBigImage(applicationContext, title, message, timestamp, resultIntent, imageUrl)
                }

                // play notification sound
                val notificationUtils = NotificationUtils(applicationContext)
                // The two branches build the same notification, but only this foreground branch
                // also plays the NotificationUtils sound.
                notificationUtils.playNotificationSound()
            }else{

                val resultIntent = Intent(applicationContext, if(type=="VWS") WebViewActivity::class.java else ShooliniNotification::class.java)
                resultIntent.putExtra("message", message)

                if (TextUtils.isEmpty(imageUrl)) {
                    Log.e("i am here", "yes")
                    showNotificationMessage(applicationContext, title, message, timestamp, resultIntent)
                } else {
                    Log.e("i am here", "no")
                    // image is present, show notification with image
                    showNotificationMessageWithBigImage(applicationContext, title, message, timestamp, resultIntent, imageUrl)
                }
            }



        } catch (e: JSONException) {
            Log.e(TAG, "Json Exception: " + e.message)
        } catch (e: Exception) {
            Log.e(TAG, "Exception: " + e.message)
        }

    }

}
