/*
 * Service that allows no binding and can send one POST to the card URL through the shared Volley
 * queue. The response is parsed into UsersObj and dropped by an empty listener. A failure prints
 * its stack trace and shows a toast.
 */
package com.priderel.vws.Sqlite

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.priderel.vws.Singelton.GsonRequest
import com.priderel.vws.Singelton.VolleySingleton
import com.priderel.vws.Utils.Helper
import com.android.volley.Request
import com.android.volley.Response
import org.jetbrains.anko.toast

class DbService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    fun letsMakeAServerCall(){

        val gsonRequest = GsonRequest<UsersObj>(
                method = Request.Method.POST,
                url = Helper.CARD_URL,
                tClass = UsersObj::class.java,
                listener = Response.Listener<UsersObj>
                { },
                errorListener = Response.ErrorListener
                { error -> error.printStackTrace()
                    toast("Error in creating card..") }
        )

       VolleySingleton.getInstance(this).addToRequestQueue(gsonRequest)
    }

}
