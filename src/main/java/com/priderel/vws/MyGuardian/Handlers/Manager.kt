/*
 * Exchanges trip positions through TaskManager tasks built with token and an action name, and
 * passes the results to backgroundService. postUpdate sends one position, and getRouteHistory
 * turns a trip's stored steps into LatLng points. updateGuardianRoute polls the latest position on
 * a Timer until stopGuardianUpdate cancels it. Responses arrive in AsyncCallback objects that
 * parse the JSON and hand points to backgroundService, while parse failures are printed and
 * dropped.
 */
package com.priderel.vws.MyGuardian.Handlers

import android.util.Log
import com.priderel.vws.MyGuardian.Utils.AsyncCallback
import com.priderel.vws.MyGuardian.Utils.BackgroundService
import com.priderel.vws.MyGuardian.Utils.TaskManager
import com.google.android.gms.maps.model.LatLng
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject

public class Manager(val token:String,val backgroundService:BackgroundService) {


    /**
     * Fire-and-forget: the callback only logs when the response is null. latitude and longitude
     * may be null and are passed through unchanged.
     */
    fun postUpdate(trip_id:String,latitude:String?,longitude:String?,phnNumber:String,user_id:String,username:String,status:String) {
        try {
            val task = TaskManager(token,"insert",object: AsyncCallback {
                override fun onTaskCompleted(response: String?) {
                    if (response == null) {
                        Log.d("Error is post request", "Manager")
                    }
                }

            })
            task.execute(trip_id,latitude,longitude,phnNumber,user_id,username,status)

        } catch (ex:Exception) {
            Log.e("Error in manger post","Request")
            ex.printStackTrace()
        }
    }

    fun getRouteHistory(route_id:String) {
        Log.d("Querying the History","Channel for data $route_id")
        val task = TaskManager(token,"history",object: AsyncCallback {
            override fun onTaskCompleted(response: String?) {

                if (response != null) {
                    try {
                        val obj = JSONObject(response)

                        // Expects a trip_steps array of objects with string latitude and longitude
                        // fields. A missing key or a non-numeric value throws, and then nothing is
                        // published.
                        val routeArray: JSONArray = obj.getJSONArray("trip_steps")

                        var steps = ArrayList<LatLng>()

                        // Steps are collected only when the array has more than one entry, so a
                        // single-entry or empty array still publishes an empty list.
                        if (routeArray.length() > 1) {
                            for (item in 0..routeArray.length() - 1) {

                                val lat = routeArray.getJSONObject(item).getString("latitude")
                                val lng = routeArray.getJSONObject(item).getString("longitude")

                                val stepLocation = LatLng(lat.toDouble(), lng.toDouble())
                                steps.add(stepLocation)
                            }
                        }


                        backgroundService.publishHistory(steps)


                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        })

        task.execute(route_id)

    }

    private var mTimer: Timer? = null
    private var isWatching = false

    // Polls the guardian's latest position once per second
    public fun updateGuardianRoute(trip_id: String) {

        mTimer = Timer()

        // The task runs on the Timer's own background thread, starting at once and then every 1000
        // ms. Each run launches a new update task for trip_id.
        mTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {

                Log.e("Starting for Guardian", "update the timer task ")
                val task = TaskManager(token,"update",object: AsyncCallback {
                    override fun onTaskCompleted(response: String?) {

                        if (response != null) {
                            try {
                                val obj = JSONObject(response)

                                // Only responses whose error flag is false are used. Here
                                // trip_steps is a single object holding one position, unlike the
                                // array in the history response.
                                if (!obj.getBoolean("error")) {

                                    val lat = obj.getJSONObject("trip_steps").getString("latitude").toDouble()
                                    val lng = obj.getJSONObject("trip_steps").getString("longitude").toDouble()

                                    handleUpdated(lat, lng)
                                }

                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                    }
                })
                task.execute(trip_id)
            }
        }, 0, 1000)

    }

    public fun handleUpdated(latitude:Double,longitude:Double) {
        backgroundService.updateGuardianRoute(latitude,longitude)
    }

    /**
     * purge drops cancelled tasks and cancel stops future runs. A cancelled Timer cannot schedule
     * again, which is why updateGuardianRoute creates a new one on each call.
     */
    fun stopGuardianUpdate() {
        if (mTimer != null){
            mTimer!!.purge()
            mTimer!!.cancel()
        }
    }



}
