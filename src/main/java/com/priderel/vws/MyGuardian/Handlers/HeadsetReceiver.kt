/*
 * Receiver that opens the Guardian activity with an areYouOk ping when a headset is unplugged.
 */
package com.priderel.vws.MyGuardian.Handlers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.priderel.vws.MyGuardian.Activity.Guardian

/**
 * ctx is the context given at construction, and it is used instead of the one passed to onReceive.
 * Nothing in this class changes isRegistered.
 */
class HeadsetReceiver(val ctx: Context) : BroadcastReceiver() {

    var isRegistered = false


    override fun onReceive(context: Context?, intent: Intent?) {

        // A null intent triggers nothing, and a missing state extra defaults to 1, so only an
        // explicit state of 0 launches Guardian.
        if (intent == null) return

        // A "state" extra of 0 means the headset was unplugged
        if (intent.getIntExtra("state",1)==0) {


            val spref = PreferenceManager.getDefaultSharedPreferences(ctx)


            val i = Intent(ctx, Guardian::class.java)
            i.putExtra("areYouOk", "ping").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)


        }
    }

}
