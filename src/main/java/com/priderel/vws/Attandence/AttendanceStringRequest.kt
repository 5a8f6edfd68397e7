/*
 * Defines a Volley string request whose form parameters carry one attendance record. Volley calls
 * getParams when it builds the body. That call reads the employee number from the Attendance
 * screen's faculty_code field at that moment, not when the request is created, and upper-cases it
 * with English rules. The remaining values come from the constructor and are packed into a single
 * location string.
 */
package com.priderel.vws.Attandence

import android.widget.AutoCompleteTextView

import com.priderel.vws.R
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.util.HashMap
import java.util.Locale

internal class AttendanceRequest internal constructor(
    private val attendance: Attendance, private val base64: String?,
    private val latitude: Double, private val longitude: Double,
    private val accuracy: Float, private val time: String,
    private val provider: String, private val isMockLocation: Boolean,
    private val isOutside: String,
    method: Int, url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {
    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        val currentVersion = attendance.currentVersion()
        params["employee_number"] =
                attendance.findViewById<AutoCompleteTextView>(R.id.faculty_code).text.trim().toString().toUpperCase(
                    Locale.ENGLISH
                )

        // A null image string is sent as an empty value, so the key is always present.
        params["mydata"] = if (base64 == null) "" else base64
        // Latitude and longitude lead without keys, then keyed fields follow; for example 12.5,
        // 77.1, accuracy 8.0 and provider gps give
        // "12.5&77.1&acc=8.0&time=...&pro=gps&isMock=false&OS=Android&outside=...".
        val location = latitude.toString() + "" + "&" + "" + longitude + "&" + "acc=" + accuracy + "&" + "time=" + time + "&" + "pro=" + provider + "&" + "isMock=" + isMockLocation + "&" + "OS=Android" + "&outside=" + isOutside
        params["location"] = location
        params["app_version"] = currentVersion.toString()
        params["updte"] = "1"
        return params
    }
}
