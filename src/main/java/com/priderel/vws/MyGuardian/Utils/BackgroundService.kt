/*
 * Runs a started and bound Android service that follows the device's position through Google Play
 * services and turns each meaningful move into a server update and map changes on screen. onCreate
 * builds the API client and the shared Manager, onStartCommand connects the client, and
 * onConnected then requests location and activity updates; the location updates feed
 * onLocationChanged. While a trip slug is stored, each accepted fix is added to the walker route
 * and checked against the target for arrival and against a midpoint corridor for straying. Bound
 * clients steer the service by sending numbered messages to CallHandler, which reaches the live
 * instance through the companion's runningService. Map updates go through the application's
 * currentActivity and happen only when that activity is the Guardian screen.
 */
package com.priderel.vws.MyGuardian.Utils

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.preference.PreferenceManager
import android.util.Log

import com.priderel.vws.MyGuardian.Activity.LocationIntent
import com.priderel.vws.MyGuardian.Handlers.Manager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class BackgroundService : Service(), GoogleApiClient.ConnectionCallbacks, LocationListener,
    GoogleApiClient.OnConnectionFailedListener {
    private lateinit var sharedPref: SharedPreferences
    private lateinit var googleClient: GoogleApiClient
    private lateinit var locationRequest: LocationRequest
    /**
     * Last accepted position. The 4 metre filter in onLocationChanged measures against it, and
     * each accepted value is copied into the application's myLocation.
     */
    private var myLocation: Location? = null
    private var sessionDataTimer: Timer? = null
    private var backgroundService: BackgroundService? = null
    /**
     * Created on first use by updateWalkerRoute or drawWalkingRoute. Message 6 clears it at trip
     * start.
     */
    private var walkerRoute: ArrayList<LatLng>? = null
    /**
     * When true, each new walker point is also pushed to the screen. Message 5 sets it; message 6
     * and drawWalkingRoute clear it.
     */
    private var shouldUpdateWalkerRoute = false
    /**
     * The handler is static and reaches the running service only through the companion's runningService, so
     * a message that arrives before onCreate finds it null and is ignored for codes 3 to 8.
     */
    private val messenger = Messenger(Companion.CallHandler())
    override fun onBind(intent: Intent?): IBinder {
        Log.e("The binder is =>", messenger.binder.toString())
        return messenger.binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("Background service => ", "TRUE")
        // Connection is asynchronous; the location and activity requests are made later, in
        // onConnected.
        googleClient.connect()
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it, so it runs again only after another start or bind.
        return Service.START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        backgroundService = this
        setRunningService(this)
        googleClient = GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addApi(ActivityRecognition.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()
        // manager lives in the companion, so every instance shares it, and each onCreate replaces
        // it with one built from the current csrf_token. The "" default makes the !! pass when no
        // token is stored. CallHandler codes 0 to 2 call it directly, so it must be assigned
        // before those messages arrive.
        manager = Manager(sharedPref.getString("csrf_token", "")!!, this)
    }

    /**
     * Undoes onCreate and onConnected: the polls stop, the updates are removed, the client is
     * disconnected, and the companion lets go of this service.
     */
    override fun onDestroy() {
        stopDataRequest()
        manager.stopGuardianUpdate()
        if (googleClient.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleClient, this)
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleClient, activityIntent())
        }
        googleClient.disconnect()
        // The identity check means a service created later keeps its own companion reference when
        // an older instance is destroyed.
        if (runningService == this) runningService = null
        super.onDestroy()
    }

    /**
     * A failed connection is ignored, so no location or activity updates get requested.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {}
    @SuppressLint("MissingPermission")
    override fun onConnected(bundle: Bundle?) {
        Log.e("Location request", "Connected")
        locationRequest = LocationRequest.create()
        locationRequest.priority =
            LocationRequest.PRIORITY_HIGH_ACCURACY
        // Both intervals are 1000 ms, so fixes can arrive about once a second. The 4 metre check
        // in onLocationChanged decides which of them reach the server.
        locationRequest.interval = 1000
        locationRequest.fastestInterval = 1000
        myLocation = LocationServices.FusedLocationApi.getLastLocation(googleClient)
        if (myLocation == null) {
            // Fallback position until a real fix arrives
            myLocation = Location("")
            myLocation?.latitude = 42.2912
            myLocation?.longitude = -83.7161
        }
        (application as Guardian).myLocation = myLocation!!
        LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, locationRequest, this)
        val activity = (application as Guardian).currentActivity
        if (activity != null) {
            if (activity is com.priderel.vws.MyGuardian.Activity.Guardian) {
                // Only when Mode reports 0 is the picker moved, and without animation. The
                // companion's resetLocationPicker animates instead.
                if (Mode(activity).getMode() == 0) {
                    resetLocationPicker(false)
                }
            }
        }
        // Activity updates are delivered every 1000 ms to LocationIntent through the shared
        // PendingIntent, not to this service.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
            googleClient,
            1000,
            activityIntent()
        )
    }

    // Request code 0 with FLAG_UPDATE_CURRENT means each reconnect reuses the same
    // PendingIntent to LocationIntent instead of adding another, and onDestroy removes that one.
    private fun activityIntent() = PendingIntent.getService(
        this,
        0,
        Intent(this, LocationIntent::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Does nothing when no position is known yet or the foreground activity is not the Guardian
     * screen.
     */
    fun resetLocationPicker(animate: Boolean) {
        if (myLocation != null) {
            val latlong = LatLng(myLocation!!.latitude, myLocation!!.longitude)
            val homeActivity = (application as Guardian).currentActivity
            if (homeActivity is com.priderel.vws.MyGuardian.Activity.Guardian) {
                homeActivity.setLocationPicker(latlong, animate)
            }
        }
    }

    override fun onConnectionSuspended(cause: Int) {
        Log.d("Guardian", "Debug - connection to location services suspended")
    }

    override fun onLocationChanged(location: Location?) {
        // Ignore updates that moved less than 4 metres from the last known position
        if (myLocation == null || location == null || myLocation!!.distanceTo(location) > 4f) {
            myLocation = location
            manager.postUpdate(
                sharedPref.getString("trip_id", "0")!!,
                myLocation?.latitude.toString(),
                myLocation?.longitude.toString(),
                sharedPref.getString("validated_number", "")!!,
                sharedPref.getString("user_id", "0")!!,
                sharedPref.getString("username", "")!!,
                sharedPref.getString("user_status", "status_normal")!!
            )
            (application as Guardian).myLocation = myLocation
            // Tracking runs only while slug is set. Arrival removes it, so arrival handling
            // happens once per trip, again only when its end request failed.
            if (sharedPref.getString("slug", "") != "") {
                if (myLocation != null) {
                    updateWalkerRoute()
                    // The target checks run only when route_mode is 7, which is also the value
                    // used when none is stored.
                    if (sharedPref.getInt("route_mode", 7) == 7) {
                        // Missing target or midpoint keys parse as 0.0 from their "0" defaults.
                        val longitude = sharedPref.getString("target_lon", "0")!!.toDouble()
                        val latitude = sharedPref.getString("target_lat", "0")!!.toDouble()
                        val latlong = Location("")
                        latlong.longitude = longitude
                        latlong.latitude = latitude
                        val midlat = sharedPref.getString("mid_lat", "0")!!.toDouble()
                        val midlong = sharedPref.getString("mid_lon", "0")!!.toDouble()
                        val midpoint = Location("")
                        midpoint.latitude = midlat
                        midpoint.longitude = midlong
                        Log.e(
                            "Till Destination",
                            "=======================YES===" + myLocation!!.distanceTo(latlong) + "============And " + sharedPref.getInt(
                                "pref_range",
                                10
                            ).toFloat() + "============"
                        )
                        // Arrival means the fix is closer to the target than pref_range metres, or
                        // 25 metres when pref_range is unset.
                        if (myLocation!!.distanceTo(latlong) < sharedPref.getInt(
                                "pref_range",
                                25
                            )
                        ) {
                            // slug is cleared before the end request is sent, so location updates
                            // that arrive while the request is in flight skip this block. A failed
                            // request puts it back, so the next update tries again.
                            val slug = sharedPref.getString("slug", "")
                            sharedPref.edit().remove("slug").apply()
                            Log.d("Location changed", "unregistered triggers")
                            Log.d("Location changed", "unregistered alarm")
                            Log.d("Location changed", "notify alarm")
                            (application as Guardian).cancelAlarm()
                            (application as Guardian).unregisterTriggers()
                            notifyArrival(slug)
                        } else if (myLocation!!.distanceTo(midpoint) > midpoint.distanceTo(latlong) + 100) {
                            // wasInsideGeofence starts true, so the first fix outside opens the
                            // Guardian screen with the areYouOk ping. Later fixes outside set no
                            // new ping until a fix inside sets the flag again.
                            if (wasInsideGeofence) {
                                val i = Intent(applicationContext, com.priderel.vws.MyGuardian.Activity.Guardian::class.java)
                                    .putExtra("areYouOk", "ping")
                                i.flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(i)
                            }
                            wasInsideGeofence = false
                        } else {
                            wasInsideGeofence = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by successive location updates so that leaving the corridor pings only once per exit.
     */
    private var wasInsideGeofence = true
    /**
     * Sends the "end" request for the current trip. The slug passed in lets a failed response put
     * it back into preferences.
     */
    private fun notifyArrival(slug: String?) {
        val responseCallback: AsyncCallback = object :
            AsyncCallback {
            override fun onTaskCompleted(response: String?) {
                // SHAKE_ENABLE is turned off whatever the response holds, before it is parsed.
                sharedPref.edit().putBoolean("SHAKE_ENABLE", false).apply()
                try {
                    // Parsed only to make sure the response is valid JSON
                    JSONObject(response)
                    // With trip_id gone, later postUpdate calls send the "0" default until a new
                    // trip stores one.
                    sharedPref.edit().remove("trip_id")
                        .remove("route_created_at").apply()
                    val i = Intent(applicationContext, com.priderel.vws.MyGuardian.Activity.Guardian::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // Brings up the Guardian screen in mode 0 with the message display.
                    // FLAG_ACTIVITY_NEW_TASK is set because a service has no activity task of its
                    // own.
                    i.putExtra("mode", 0)
                    i.putExtra("display", "message")
                    startActivity(i)
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                    sharedPref.edit().putString("slug", slug).apply()
                }
            }
        }
        val task = TaskManager(
            sharedPref.getString("csrf_token", "")!!,
            "end", responseCallback
        )
        // trip_id is read here, when the request is sent, so it is still present; the success path
        // removes it afterwards.
        task.execute(sharedPref.getString("trip_id", ""), "false")
    }

    /**
     * Called for every accepted fix during a tracked trip, so the list keeps growing until message
     * 6 clears it. It needs a non-null myLocation.
     */
    fun updateWalkerRoute() {
        if (walkerRoute == null) walkerRoute = ArrayList()
        val latlong = LatLng(myLocation!!.latitude, myLocation!!.longitude)
        walkerRoute!!.add(latlong)
        if (shouldUpdateWalkerRoute) {
            val act = (application as Guardian).currentActivity
            if (act is com.priderel.vws.MyGuardian.Activity.Guardian) {
                act.updateWalkerRoute(latlong)
            }
        }
    }

    /**
     * Clears the streaming flag before drawing the whole route, so points are not pushed one by
     * one until message 5 turns streaming back on.
     */
    fun drawWalkingRoute() {
        val activity = (application as Guardian).currentActivity
        if (activity is com.priderel.vws.MyGuardian.Activity.Guardian) {
            shouldUpdateWalkerRoute = false
            if (walkerRoute == null || walkerRoute!!.isEmpty()) {
                // Start the route from the stored origin
                walkerRoute = ArrayList()
                val slat = sharedPref.getString("org_lat", "0")!!.toDouble()
                val slong = sharedPref.getString("org_lon", "0")!!.toDouble()
                val latlong = LatLng(slat, slong)
                walkerRoute!!.add(latlong)
            }
            // The screen receives the service's own list, not a copy made here.
            activity.drawWalkingRoute(walkerRoute)
        }
    }

    /**
     * Shows a route list on the Guardian screen, if that screen is in front; a null list is passed
     * through as given.
     */
    fun publishHistory(routeArray: ArrayList<LatLng>?) {
        val act = (application as Guardian).currentActivity
        if (act is com.priderel.vws.MyGuardian.Activity.Guardian) {
            act.displayGuardianRoute(routeArray)
        }
    }

    /**
     * Moves the guardian marker to the given coordinates, only while the Guardian screen is in
     * front.
     */
    fun updateGuardianRoute(latitude: Double, longitude: Double) {
        val act = (application as Guardian).currentActivity
        if (act is com.priderel.vws.MyGuardian.Activity.Guardian) {
            act.setGuardianCurrentPos(latitude, longitude)
        }
    }

    /**
     * Each call makes a new Timer. Use message 8 or onDestroy to stop it.
     */
    fun startDataRequest() {
        sessionDataTimer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                val responseCallback: AsyncCallback =
                    object : AsyncCallback {
                        // The screen reloads the guardian only when the reply has error false and
                        // should_return true. A missing key or invalid JSON is printed and skipped
                        // until the next poll.
                        override fun onTaskCompleted(response: String?) {
                            if (response != null) {
                                try {
                                    val jObj = JSONObject(response)
                                    if (!jObj.getBoolean("error")) {
                                        val shouldReturn = jObj.getBoolean("should_return")
                                        if (shouldReturn) {
                                            val current =
                                                (application as Guardian).currentActivity
                                            if (current is com.priderel.vws.MyGuardian.Activity.Guardian) {
                                                current.retrieveGuardian(false)
                                            }
                                        }
                                    }
                                } catch (ex: java.lang.Exception) {
                                    ex.printStackTrace()
                                }
                            }
                        }
                    }
                val task = TaskManager(
                    sharedPref.getString("csrf_token", "")!!,
                    "sessionData", responseCallback
                )
                // Polls sessionData for the stored validated_number.
                task.execute(sharedPref.getString("validated_number", ""))
            }
        }
        // At a fixed rate, the first poll runs at once and then every 15000 ms, on the Timer's own
        // thread.
        sessionDataTimer!!.scheduleAtFixedRate(task, 0, 15000)
    }

    fun stopDataRequest() {
        // Only stops future polls. The Timer stays in the field, and a repeated cancel does no
        // harm because Timer.cancel may be called more than once.
        if (sessionDataTimer != null) sessionDataTimer?.cancel()
    }

    companion object {
        /**
         * This holds the most recently created service until it is destroyed. The companion
         * helpers and CallHandler use it to reach that instance.
         */
        private var runningService: BackgroundService? = null
        lateinit var manager: Manager

        private fun setRunningService(service: BackgroundService) {
            runningService = service
        }

        /**
         * Re-centres the picker with animation, unlike the non-animated call made from
         * onConnected.
         */
        fun resetLocationPicker() {
            if (runningService != null) runningService!!.resetLocationPicker(true)
        }

        fun drawWalkingRoute() {
            if (runningService != null) runningService!!.drawWalkingRoute()
        }

        /**
         * Handler() takes the looper of the thread that creates it. The messenger field is
         * initialised when the service is constructed, so messages are handled on that thread.
         */
        class CallHandler : Handler() {
            override fun handleMessage(msg: Message?) {
                Log.e("Message is => ", msg.toString())
                // A null message throws here, because msg is dereferenced with !!.
                when (msg!!.what) {
                    // Fetch the route history of a trip
                    0 ->
                        manager.getRouteHistory(
                            msg.data.getString("trip_id")!!
                        )
                    // Start following the guardian route of a trip
                    1 -> manager.updateGuardianRoute(
                        msg.data.getString(
                            "trip_id"
                        )!!
                    )
                    // Stops the guardian updates that code 1 started. onDestroy also calls this.
                    2 -> manager.stopGuardianUpdate()
                    // Goes through the companion helper, which skips the call when no service is
                    // running.
                    3 ->
                        resetLocationPicker()
                    4 ->
                        drawWalkingRoute()
                    // Walker mode: push new positions to the screen
                    5 ->
                        if (runningService != null) {
                            runningService!!.shouldUpdateWalkerRoute = true
                        }
                    // Trip start: clear the recorded walker route
                    6 -> {
                        if (runningService?.walkerRoute != null) {
                            runningService!!.walkerRoute?.clear()
                        }
                        if (runningService != null) {
                            runningService!!.shouldUpdateWalkerRoute = false
                        }
                    }
                    // Starts the 15 s session poll; code 8 stops it.
                    7 -> if (runningService != null) {
                        runningService!!.startDataRequest()
                    }
                    8 -> if (runningService != null) {
                        runningService!!.stopDataRequest()
                    }
                    else -> super.handleMessage(msg)
                }
            }
        }
    }
}
