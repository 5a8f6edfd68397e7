/*
 * Handles Firebase messages in two independent ways. A notification part is broadcast locally and,
 * while the app is in the foreground, shown through NotificationUtils. A data payload is turned
 * into a JSON object and handled only when its title is VWS. handleDataMessage then broadcasts the
 * message in the foreground, or posts a plain or image notification opening WebViewActivity in the
 * background.
 */
package com.priderel.vws.Notification

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.Log
import com.priderel.vws.WebViewActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MessagingService: FirebaseMessagingService() {

    val TAG = "VWS"


    override fun onMessageReceived(msg: RemoteMessage?) {
        if (msg != null) {
            // A message carrying both a notification part and data goes through both paths.
            if(msg.notification!=null){
                // NOTIFICATION
                Log.d("HaHa.. got Notification", msg.notification.body)
                handleNotification(msg.notification.body)
            }

            if(!msg.data.isEmpty()){
                Log.e("Notification","Data Payload: " + msg.data.toString())
                try {
                    // The data map is rendered with its toString form before parsing. Any parse
                    // error is only printed, and the message is then dropped.
                    val jsonObj = JSONObject(msg.data.toString())

                    // Only a top-level title equal to VWS is handled. handleDataMessage then reads
                    // every field from a nested "data" object.
                    if(jsonObj.getString("title")=="VWS"){
                        handleDataMessage(jsonObj)
                    }
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * The text is always broadcast locally as "pushNotification". The visible notification, with
     * the current local time and a WebViewActivity intent, and the sound happen only while
     * NotificationUtils reports the app in the foreground. Otherwise the text is only logged.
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

        // NEW_TASK together with CLEAR_TASK starts the target in a fresh task, clearing whatever
        // task it had before.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        notificationUtils.showNotificationMessage(title, message, timeStamp, intent)
    }

    //this method is only generating push notification
    private fun showNotificationMessageWithBigImage(context : Context, title : String, message : String, timeStamp : String, intent : Intent, imageUrl : String) {

        val notificationUtils = NotificationUtils(context)

        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // Same as showNotificationMessage, but imageUrl is passed on so NotificationUtils can
        // build the image form.
        notificationUtils.showNotification(title,message, timeStamp, intent, imageUrl)
    }

    /**
     * Requires a nested "data" object holding title, message, is_background, image and timestamp.
     * A missing key throws JSONException, which is logged below, and nothing is shown.
     */
    private fun handleDataMessage(json : JSONObject) {
        Log.e(TAG, "push json: " + json.toString())

        try {
            val data = json.getJSONObject("data")
            val title = data.getString("title")
            val message = data.getString("message")
            val isBackground = data.getBoolean("is_background")
            val imageUrl = data.getString("image")
            val timestamp = data.getString("timestamp")

            Log.e(TAG, "title: " + title)
            Log.e(TAG, "message: " + message)
            Log.e(TAG, "isBackground: " + isBackground)
            Log.e(TAG, "imageUrl: " + imageUrl)
            Log.e(TAG, "timestamp: " + timestamp)

            // the app is in foreground, broadcast the notification to listeneing activities
            // so that we can show the notification by updating the activity

            //if app is runnning
            if (!NotificationUtils.isAppInBackground(applicationContext)) {


                // notification recieved
                val pushNotification = Intent("pushNotification")
                // In the foreground no system notification is built. Listeners of the local
                // pushNotification broadcast get the message text, and the sound plays.
                pushNotification.putExtra("message", message)
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification)

                // play notification sound
                val notificationUtils = NotificationUtils(applicationContext)
                notificationUtils.playNotificationSound()
            }else{

                // In the background the notification opens WebViewActivity with the message. An
                // empty image picks the plain form and any other value picks the big-image form.
                val resultIntent = Intent(applicationContext, WebViewActivity::class.java)
                resultIntent.putExtra("message",message)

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
