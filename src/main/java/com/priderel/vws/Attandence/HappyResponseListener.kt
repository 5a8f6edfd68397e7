/*
 * Handles a TodayObject delivered by Volley for the Attendance screen. A morning response shows
 * TodayFragment with the previous time and lecture list. The fragment is opened through
 * runOnUiThread, because fragment transactions must run on the main thread. An evening response
 * stores IS_FRAG as true in the given preferences. Both flags can be set, so both actions may
 * happen, while a null response does nothing.
 */
package com.priderel.vws.Attandence

import android.content.SharedPreferences

import com.priderel.vws.DataObject.TodayObject
import com.priderel.vws.R
import com.android.volley.Response

internal class MakeHappyResponseListener internal constructor(
    private val attendance: Attendance,
    private val sharedPref: SharedPreferences
) : Response.Listener<TodayObject> {

    override fun onResponse(response: TodayObject?) {
        if (response != null) {
            try {
                if (response.isMorning) {
                    attendance.runOnUiThread {
                        val ft =
                            attendance.supportFragmentManager.beginTransaction().setCustomAnimations(
                                R.anim.right_slide_in,
                                R.anim.left_slide_in
                            )
                        val info = TodayFragment.instance()
                        info.lastYearToday = response.previousTime
                        info.lecturesList = response.lectures
                        // The transaction runs with custom slide animations and the tag "info".
                        info.show(ft, "info")
                    }
                }

                if (response.isEvening)
                    // apply writes the flag in the background without blocking the caller.
                    sharedPref.edit().putBoolean("IS_FRAG", true).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

}
