package com.priderel.vws.Singelton

import android.app.Application
import com.android.volley.RequestQueue

class SingleApplication : Application() {


    private lateinit var requestQueue: RequestQueue

    override fun onCreate() {
        super.onCreate()
        // Calling getRequestQueue before onCreate throws because this lateinit property is still
        // unset.
        requestQueue = VolleySingleton.getInstance(applicationContext).getRequestQueue()
    }

    fun getRequestQueue() = requestQueue
}
