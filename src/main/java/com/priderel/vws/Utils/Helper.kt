package com.priderel.vws.Utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.design.widget.BottomNavigationView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.places.ui.PlacePicker
import com.priderel.vws.R
import com.priderel.vws.TrackMap
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Every server address of the app, built from one base: the system property `vws.server`,
 * or the app's own host when it is not set. Also the table names, remote-config keys,
 * request codes and small helpers that the screens share.
 */
class Helper {

    /**
     * When the app's config could not be had: the navigation drops the modules that the last
     * config turned off ("0"), as the config itself does.
     */
    fun exceptionOccur(prefs: SharedPreferences, nav: BottomNavigationView) {
        val modules = mapOf("TRANSPORT" to R.id.action_navigation, "CHECKOUT" to R.id.action_book_issue,
                "NOTIFICATION" to R.id.action_attendance, "MORE" to R.id.action_settings)
        for ((module, item) in modules)
            if (prefs.getString(module + "_MODULE_SHOULD_VISIBLE", null) == "0")
                nav.menu.removeItem(item)
        BottomNavigationHelper.removeShiftMode(nav)
    }

    companion object {
        val SERVER: String = System.getProperty("vws.server") ?: "https://erp.example"

        val MAIN_URL = "$SERVER/portal"
        val CAN_URL = "$MAIN_URL/can.php"
        val LIBRARY_URL = "$MAIN_URL/library.php"
        val ATTENDANCE_URL = "$MAIN_URL/attendance.php"
        val MARKET_URL = "$SERVER/market"
        val GALLERY_URL = "$SERVER/gallery"
        val WEB_URL = "$SERVER/web"
        val WEB_APPLY_URL = "$SERVER/api/apply"
        val PRIDEREL_URL = "$SERVER/images/"
        val PRIDEREL_API_URL = "$SERVER/api/events"
        val WEATHER_URL = "$SERVER/api/weather"
        val ISSUE_URL = "$SERVER/api/issue"
        val UPDATE_APP_URL = "$SERVER/api/config"
        val CARD_URL = "$SERVER/api/card"
        val NOTI_APP_URL = "$SERVER/api/notifications"
        val ATTENDANCE_API = "$SERVER/api/attendance"
        val HAPPY_URL = "$SERVER/api/today"
        val EXAMINATION_URL = "$SERVER/api/exams"
        val EXAMINATION_SUBMIT_URL = "$SERVER/api/exams/submit"
        val UPDATE_URL = "$SERVER/api/routes"
        val UPDATE_API = "$SERVER/api/vehicles/"
        val GUARDIAN_USER = "$SERVER/guardian/user"
        val GUARDIAN_TRIP = "$SERVER/guardian/trip"
        val GUARDIAN_NERVOUS = "$SERVER/guardian/nervous"
        val MAPS_API = "$SERVER/maps/api"

        const val DB_NAME = "vws.db"
        const val USERS_TABLE = "Users"
        const val ROOMS_TABLE = "Rooms"
        const val EXAMINATION_TABLE = "Examination"
        const val STUDENTS_TABLE = "Students"

        const val CONFIG = "com.priderel.vws.VEHICLES_UPDATED"

        const val RED_RADIUS = "red_radius"
        const val BLUE_RADIUS = "blue_radius"
        const val GREEN_RADIUS = "green_radius"
        const val RED_CO = "red_co"
        const val BLUE_CO = "blue_co"
        const val GREEN_CO = "green_co"
        const val ASK_TEXT = "ask_text"
        const val SHOULD_CO_CHECK_ENABLED = "should_co_check_enabled"

        const val REQUEST_CHECK_SETTING = 2001
        const val REQUEST_CHECK_SETTING_MAP = 2002

        fun getUrl(originLat: String, originLng: String, destLat: String, destLng: String): String =
            "$MAPS_API/directions/json?origin=$originLat,$originLng&destination=$destLat,$destLng"

        /** Opens the shuttle map once location is on, asking to turn it on (REQUEST_CHECK_SETTING_MAP) if it is off. */
        fun enableLocationDialog(activity: Activity) = checkLocationSettings(activity, REQUEST_CHECK_SETTING_MAP) {
            activity.startActivity(Intent(activity, TrackMap::class.java))
        }

        /** Opens the place picker (request 1) once location is on, asking to turn it on (REQUEST_CHECK_SETTING) if it is off. */
        fun turnOnLocation(activity: Activity) = checkLocationSettings(activity, REQUEST_CHECK_SETTING) {
            activity.startActivityForResult(PlacePicker.IntentBuilder().build(activity), 1)
        }

        private fun checkLocationSettings(activity: Activity, requestCode: Int, onSuccess: () -> Unit) {
            val client = GoogleApiClient.Builder(activity).addApi(LocationServices.API).build()
            client.connect()
            val request = LocationRequest.create()
            request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            LocationServices.SettingsApi.checkLocationSettings(client, LocationSettingsRequest.Builder().addLocationRequest(request).setAlwaysShow(true).build())
                    .setResultCallback { result ->
                        when (result.status.statusCode) {
                            LocationSettingsStatusCodes.SUCCESS -> onSuccess()
                            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> result.status.startResolutionForResult(activity, requestCode)
                        }
                    }
        }

        fun dpToPx(dp: Int, ctx: Context): Int =
            Math.round(dp * ctx.resources.displayMetrics.density)

        /** "2018-03-05 10:00:00" as "05 Mar 2018" (with the day name first when [withDay]); null when it does not parse. */
        fun getDate(dateTime: String, withDay: Boolean): String? = try {
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateTime)
            SimpleDateFormat(if (withDay) "EEE, dd MMM yyyy" else "dd MMM yyyy", Locale.US).format(date)
        } catch (e: Exception) {
            null
        }

        /** The day ("05") or the month ("Mar") of a "yyyy-MM-dd..." date. */
        fun getDayOrMonth(date: String, day: Boolean): String {
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)
            return SimpleDateFormat(if (day) "dd" else "MMM", Locale.US).format(parsed)
        }
    }
}
