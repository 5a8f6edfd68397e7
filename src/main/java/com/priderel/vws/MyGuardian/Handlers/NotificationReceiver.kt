/*
 * Callback contract for delivering notification intents and guardian icon updates.
 */
package com.priderel.vws.MyGuardian.Handlers

import android.content.Intent

public interface NotificationReceiver {


    fun updateGuardianIcons(icon:String)

    fun notificationReceived(intent: Intent)
}
