/*
 * Reads a provider's last known fix and keeps listening to that provider for new ones. Each
 * non-null update is rebroadcast inside the app as a FOUND_LOCATION local broadcast, with the
 * Location stored under LOCATION_HERE. The object is built with a Context and uses that context
 * for the location service and for broadcasts. getLocation has to be called first, because it is
 * what registers this object as the listener.
 */
package com.priderel.vws.Utils

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Locale

class LocationService(val context: Context) : Service(), LocationListener {
    private lateinit var locationManager: LocationManager
    private val MIN_TIME_FOR_UPDATE : Long = 1000 * 60 * 1 //ONE MINUTE
    private var MIN_DISTANCE_FOR_UPDATE : Float = 0f

    @SuppressLint("MissingPermission")
    fun getLocation(provider: String): Location? {
        try{
            Log.e("INSIDE SERVICE","YES")
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isProviderEnabled : Boolean = locationManager.isProviderEnabled(provider)
            return if(isProviderEnabled) {
                // With zero time and zero distance thresholds, every fix the provider reports
                // reaches onLocationChanged.
                locationManager.requestLocationUpdates(
                    provider,
                    0,
                    0f,
                    this)

                // Only the cached fix is returned, which can be null or old. Fresh fixes arrive
                // later through the broadcast.
                locationManager.getLastKnownLocation(provider)
            } else{
                null
            }
        }
        catch(ex: Exception){
            ex.printStackTrace()
            // Any failure here, for example a SecurityException when the location permission is
            // missing, reads as no location.
            return null
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onProviderEnabled(provider: String?) {

    }

    override fun onProviderDisabled(provider: String?) {

    }

    override fun onLocationChanged(location: Location?) {
        if(location != null) {
            Log.e("LOCATION CHANGED","FOUND")
            val intent : Intent = Intent("FOUND_LOCATION")
            intent.putExtra("LOCATION_HERE",location)
            val dateFormat = SimpleDateFormat("yyyy-MM-dd' T 'HH:mm:ss.SSSZ",Locale.getDefault())
            Log.e("ANSWER SERVICE => ",dateFormat.format(location.time))
            // this service is created by hand, so its own base context is never attached
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Below API 18 there is no flag on each fix, so the global mock-location setting is read
     * instead. Any value other than "0" counts as mocked, and so does a missing setting, because a
     * null string does not equal "0".
     */
    fun isMockLocationOn(context: Context, location: Location) :Boolean{
        var isPost18 = true
        if(android.os.Build.VERSION.SDK_INT < 18) {
            isPost18 = false
        }
        return if(!isPost18) {
            !android.provider.Settings.Secure.getString(context.contentResolver,
                android.provider.Settings.Secure.ALLOW_MOCK_LOCATION).equals("0")
        } else {
            location.isFromMockProvider
        }
    }

}
