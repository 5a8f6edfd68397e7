/*
 * Polls an update endpoint every three seconds for vehicle positions and animates the matching map
 * markers toward them. onStartCommand stores the "ID" extra as type and starts a Timer whose task
 * calls initServerRequest. onDestroy cancels the timer and sets it to null, and the response
 * listener ignores results once timer is null. Each response entry is matched to one of TrackMap's
 * vehicle markers by comparing the marker title with vehicle_name. The marker is turned with
 * getBearing, slid to its new point over three seconds, and reported back to TrackMap with its
 * heading, and a local Helper.CONFIG broadcast follows each non-empty response.
 */
package com.priderel.vws.Services

import android.animation.ValueAnimator
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import android.view.animation.LinearInterpolator

import com.priderel.vws.DataObject.RouteDataa
import com.priderel.vws.DataObject.UpdateData
import com.priderel.vws.Singelton.GsonRequest
import com.priderel.vws.Singelton.VolleySingleton
import com.priderel.vws.TrackMap
import com.priderel.vws.Utils.Helper
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import java.lang.Math.toDegrees
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.atan

import org.jetbrains.anko.runOnUiThread

class UpdateService : Service () {

    /**
     * A null value means polling is stopped; startTimer checks it so that repeated start commands
     * never create a second timer.
     */
    private var timer: Timer? = null
    private lateinit var timerTask: TimerTask
    /**
     * Appended to Helper.UPDATE_API to form the request URL; while it is null, each tick sends no
     * request.
     */
    var type: String? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        intent?.run {
            // A new start command overwrites type, so later polls use the newest ID; a null intent
            // keeps the earlier value.
            this@UpdateService.type = this.getStringExtra("ID")
        }
        startTimer()
        // START_STICKY asks the system to recreate the service after it is killed; a recreation
        // with a null intent leaves type null, so ticks send nothing.
        return Service.START_STICKY
    }

    private fun startTimer() {
        if (timer == null) {
            timer = Timer()
            initTimerTask()
            // A delay of 0 makes the first poll run at once, then every 3000 ms on the Timer's own
            // background thread.
            timer?.schedule(timerTask, 0, 3000)

        }
    }

    private fun initTimerTask() {
        // A TimerTask cannot be scheduled again once it has been scheduled, so a fresh one is
        // built every time startTimer creates a timer.
        timerTask = object : TimerTask() {
            override fun run() {
                initServerRequest()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
    }

    private fun stopTimer() {
        if (timer != null) {
            timer?.cancel()
            // Setting the field back to null lets a later startTimer build a new Timer.
            timer = null
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means the service can only be started, not bound.
        return null
    }


    private fun initServerRequest() {
        if (type !=null) {
            val request = GsonRequest<UpdateData>(Request.Method.GET,
                Helper.UPDATE_API + type,
                UpdateData::class.java,
                Response.Listener { (data) ->
                    if (timer != null && data.isNotEmpty()) {
                        // The markers are read from TrackMap when the response arrives; a marker
                        // with no matching entry is left unchanged.
                        val markerList: List<Marker>  = TrackMap.getVehicleMarkers()
                        var fraction = 0f
                        runOnUiThread {
                            for (i in 0 until markerList.size) {
                                val marker: Marker = markerList[i]
                                // Starts from the marker's current rotation, so a marker that did
                                // not move reports its old heading.
                                var heading = marker.rotation
                                val updateData = findMarkerData(data, marker)
                                if (updateData != null) {
                                    val positionOption = MarkerOptions().position(LatLng(updateData.latitude.toDouble(), updateData.longitude.toDouble()))
                                    // LatLng equality compares both coordinates, so a marker at
                                    // the same point skips rotation and animation.
                                    if (marker.position != positionOption.position) {
                                        // The bearing is worked out before the marker moves, so
                                        // updateVehicleListCoordinates below gets the new heading.
                                        heading = getBearing(marker.position, positionOption.position)
                                        // The rotation is posted with zero delay, so it runs on a
                                        // later pass of this thread's looper rather than right
                                        // away.
                                        Handler().postDelayed({
                                            marker.rotation = heading
                                        }, 0)
                                        val valueAnimator = ValueAnimator.ofFloat(0F, 1F)
                                        // The slide lasts 3000 ms, the same as the polling period.
                                        valueAnimator.duration = 3000
                                        valueAnimator.interpolator = LinearInterpolator()
                                        valueAnimator.addUpdateListener { animation ->
                                            fraction = animation.animatedFraction
                                            // marker.position is reassigned every frame, so each step
                                            // blends from the current point rather than the start.
                                            // At fraction 1 the marker sits exactly on the target.
                                            val newLng = fraction * positionOption.position.longitude + (1 - fraction) * marker.position.longitude
                                            // Example: moving from latitude 10 toward 20, a frame
                                            // at fraction 0.5 gives 15; a later frame at 0.6
                                            // blends from 15 and gives 0.6*20 + 0.4*15 = 18.
                                            val newLat = fraction * positionOption.position.latitude + (1 - fraction) * marker.position.latitude
                                            marker.position = LatLng(newLat, newLng)
                                            // Anchoring at the icon's centre makes the rotation
                                            // turn around its middle.
                                            marker.setAnchor(0.5f, 0.5f)
                                        }
                                        valueAnimator.start()
                                    }
                                    // Runs for every matched marker, whether it moved or not.
                                    TrackMap.updateVehicleListCoordinates(RouteDataa.Vechiles(updateData.vehicle_id, updateData.vehicle_name, updateData.latitude, updateData.longitude, updateData.vehicle_mobile), heading)
                                }
                            }
                        }
                        // Sent once for each non-empty response, however many markers matched.
                        val intent = Intent(Helper.CONFIG)
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                    }
                },
                Response.ErrorListener { error ->
                    error.printStackTrace()
                })
            // The request goes onto the shared Volley queue, which delivers the listener above.
            VolleySingleton.getInstance(this).addToRequestQueue(request)
        }
    }

    // Bearing in degrees from stPos to newPos, or -1 when stPos is null
    fun getBearing(stPos: LatLng?, newPos: LatLng): Float {
        var brngFinal = -1f
        stPos?.run {
            val latDiff = abs(stPos.latitude - newPos.latitude)
            val longDiff = abs(stPos.longitude - newPos.longitude)
            // Example: from (0,0) to (1,1), latDiff and longDiff are both 1, atan gives 45°, and
            // the first branch returns 45; from (1,0) to (0,1), the second branch gives 90 - 45 +
            // 90 = 135.
            when {
                stPos.latitude < newPos.latitude && stPos.longitude < newPos.longitude -> brngFinal = toDegrees(atan(longDiff / latDiff)).toFloat()
                stPos.latitude >= newPos.latitude && stPos.longitude < newPos.longitude -> brngFinal = (90 - toDegrees(atan(longDiff / latDiff)) + 90).toFloat()
                stPos.latitude >= newPos.latitude && stPos.longitude >= newPos.longitude -> brngFinal = (toDegrees(atan(longDiff / latDiff)) + 180).toFloat()
                stPos.latitude < newPos.latitude && stPos.longitude >= newPos.longitude -> brngFinal = (90 - toDegrees(atan(longDiff / latDiff)) + 270).toFloat()
            }
            return brngFinal
        }
        return brngFinal
    }

    fun findMarkerData(data: List<UpdateData.Data>, marker: Marker) : UpdateData.Data? {
        // Returns the first entry whose vehicle_name equals the marker title, or null if there is
        // none; among duplicates the first one wins.
        return data.firstOrNull { marker.title == it.vehicle_name }
    }
}
