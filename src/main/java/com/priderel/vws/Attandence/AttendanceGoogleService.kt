/*
 * Runs a background service that follows the device location through the Google Play services
 * fused provider and passes each fix on inside the app. onCreate builds a GoogleApiClient with the
 * location and activity recognition APIs and connects it. Only when onConnected fires are the
 * location request created and updates subscribed, so locationRequest must not be read before
 * then. Each fix reaches onLocationChanged, which stores it and sends a local broadcast with
 * action FOUND_LOCATION carrying the Location under LOCATION_HERE. Receivers must be registered
 * with LocalBroadcastManager to get it. onDestroy unsubscribes and disconnects.
 */
package com.priderel.vws.Attandence

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import java.text.SimpleDateFormat
import java.util.Locale

class AttendanceGoogleService : Service(), GoogleApiClient.ConnectionCallbacks,
        LocationListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Assigned in onCreate; locationRequest is assigned only in onConnected.
     */
    private lateinit var googleClient: GoogleApiClient
    private lateinit var locationRequest: LocationRequest
    /**
     * Holds the cached last known location after connecting, then the latest fix; it may stay null
     * if none is cached yet.
     */
    private var myLocation: Location? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        Log.e(TAG, "Fushed api connected")
        googleClient = GoogleApiClient.Builder(this).addApi(LocationServices.API).addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build()
        googleClient.connect()
    }


    @SuppressLint("MissingPermission")
    override fun onConnected(bundle: Bundle?) {
        locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Both intervals are in milliseconds, so updates are asked for about once a second at high
        // accuracy.
        locationRequest.interval = 1000
        locationRequest.fastestInterval = 1000
        myLocation = LocationServices.FusedLocationApi.getLastLocation(googleClient)
        Log.d(TAG, "Fused api connected")
        LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, locationRequest, this)
    }

    // Stops the updates and disconnects, so a stopped service no longer follows the GPS.
    override fun onDestroy() {
        if (googleClient.isConnected) LocationServices.FusedLocationApi.removeLocationUpdates(googleClient, this)
        googleClient.disconnect()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Starts need no intent data, and the system will not recreate the service if it kills it.
        return START_NOT_STICKY
    }

    override fun onConnectionSuspended(i: Int) {
        Log.d(TAG, "Debug - connection to location services suspended")
    }

    override fun onLocationChanged(location: Location?) {
        myLocation = location
        Log.e("Location from fushed=> ", "$TAG api => $myLocation")
        val answerIntent = Intent("FOUND_LOCATION")
        answerIntent.putExtra("LOCATION_HERE", location)
        // The pattern puts a literal " T " between the date and the time, so the log shows, for
        // example, 2020-01-02 T 10:15:30.000+0530.
        val mLoggerSimpleDateFormat = SimpleDateFormat("yyyy-MM-dd' T 'HH:mm:ss.SSSZ", Locale.getDefault())
        Log.e("ANSWER SERVICE => ", mLoggerSimpleDateFormat.format(location?.time))
        LocalBroadcastManager.getInstance(this).sendBroadcast(answerIntent)
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.e(TAG, "Debug - connection to location services failed")
    }

    companion object {
        private val TAG = "Attendance"
    }
}
