/*
 * Handles Firebase instance ID token refreshes. On each refresh the current token is written to a
 * private "default" preferences file under FCM_TOKEN, then to the default shared preferences under
 * push_token. If that stored value is non-null, the application object, cast to Guardian, is asked
 * to send the token to the server.
 */
package com.priderel.vws.Notification

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import com.priderel.vws.MyGuardian.Utils.Guardian
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class FirebaseIntegration: FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        super.onTokenRefresh()
        val refreshToken = FirebaseInstanceId.getInstance().token
        storeInPref(refreshToken)
        sendTokenToServer(refreshToken)
        Log.e("GOT TOKEN", "THE FCM TOKEN IS " + if (refreshToken != null) "received" else "null")
    }

    private fun storeInPref(token: String?) {
        val sharedPref: SharedPreferences = applicationContext.getSharedPreferences(
            "default", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor?.putString("FCM_TOKEN", token)
        editor?.apply()
    }

    private fun sendTokenToServer(token: String?) {
        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        pref.edit().putString("push_token",token).apply()

        // apply() updates the in-memory preferences at once, so this read already sees the token
        // just put. Putting a null token removes the key, so the upload is skipped.
        if(pref.getString("push_token",null)!=null){
            (application as Guardian).sendTokenToServer()
        }

    }


}
