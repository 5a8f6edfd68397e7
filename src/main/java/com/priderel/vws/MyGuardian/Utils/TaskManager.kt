/*
 * Runs one form-encoded POST on a background thread and hands the response text to a callback. The
 * query string picks which builder runs. Each builder maps the positional string arguments to
 * named parameters, and most also add the token as csrf_token and an action flag. makeRequest then
 * encodes the map and executeRequest posts it to one of the Helper URL constants. onPostExecute
 * delivers the result: null when a step failed, "" for an unrecognised query.
 */
package com.priderel.vws.MyGuardian.Utils

import android.os.AsyncTask
import android.util.Log
import com.priderel.vws.Utils.Helper
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * token is sent as csrf_token by every builder except signUp and token. When callback is null the
 * result is dropped.
 */
class TaskManager(val token: String, var query: String,
                  val callback: AsyncCallback?):AsyncTask<String, Void, String>() {

    /**
     * An AsyncTask instance runs only once, and query is read only in doInBackground, so this
     * takes effect only before execute is called.
     */
    fun changeQuery(newQuery: String){
        query=newQuery
    }

    /**
     * Each branch catches its own exception and leaves result null. A missing argument throws from
     * `!!`, and too few arguments throw an index error, so both end up as a null result.
     */
    override fun doInBackground(vararg values: String?): String? {

        Log.e("The String Hash Code", values.size.toString())
        var result: String?=null
        // Matching is exact and case-sensitive; "Insert" falls to the else branch and yields "".
        when (query){
            "insert"->
            {
                try {
                    result=execute_insert(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            "update"->{
                try {
                    result=execute_update(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            "start"->{
                try {
                    result=execute_start(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            "end"->{
                try {
                    result=execute_end(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            "accepted"->{
                try {
                    result=execute_accepted(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            "rejected"->{
                try {
                    result=execute_rejected(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            "token"->{
                try {
                    result=execute_token(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            "signUp"->{
                try {
                    result=execute_signUp(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            "image"->{
                try {
                    result=execute_image(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            "sessionData"->{
                try {
                    result=execute_sessionData(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            "watchers"->{
                try {
                    result=executeWatchers(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            "retrieve"->{
                try {
                    result=executeRetrieve(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            "connect"->{
                try {
                    result=executeConnect(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            "history" -> {
                try {
                    result=executeHistory(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }

            }
            "nervous" -> {
                try {
                    result=executeNervous(*values)
                }catch (ex: Exception){
                    ex.printStackTrace()
                }

            }
            else -> result=""

        }

        return result
    }

    /**
     * Needs one argument, the id, and posts it with the executeImage flag to Helper.GUARDIAN_USER.
     */
    private fun execute_image(vararg values: String?): String? {
        val params = HashMap<String,String>()
        params["id"]=values[0]!!
        params["executeImage"]="true"
        params["csrf_token"]=token
        val result=executeRequest(makeRequest(params), Helper.GUARDIAN_USER)
        Log.e("The Image response =>",result)
        return result
    }

    private fun execute_sessionData(vararg values: String?): String? {
        val params = HashMap<String,String>()
        params["user_id"]=values[0]!!
        params["sessionData"]="true"
        params["csrf_token"]=token
        val result=executeRequest(makeRequest(params), Helper.GUARDIAN_USER)
        Log.e("The waited response =>",result)
        return result
    }

    /**
     * Only the trip id is sent, with the executeUpdate flag, to Helper.GUARDIAN_TRIP.
     */
    private fun execute_update(vararg values: String?): String? {
        val params = HashMap<String,String>()
        params["trip_id"]=values[0]!!
        params["executeUpdate"]="true"
        params["csrf_token"]=token
        val result=executeRequest(makeRequest(params), Helper.GUARDIAN_TRIP)
        Log.e("The waited response =>",result)
        return result
    }
    private fun executeHistory(vararg values: String?): String? {
        val params = HashMap<String,String>()
        params["trip_id"]=values[0]!!
        params["executeHistory"]="true"
        params["csrf_token"]=token
        val result=executeRequest(makeRequest(params), Helper.GUARDIAN_TRIP)
        Log.e("The History response =>",result)
        return result
    }

    /**
     * Needs seven arguments in this order: trip id, latitude, longitude, phone, user id, username,
     * status. Extra arguments are ignored.
     */
    private fun execute_insert(vararg values: String?): String? {
        val params = HashMap<String,String>()
        params["trip_id"]=values[0]!!
        params["latitude"]=values[1]!!
        params["longitude"]=values[2]!!
        params["phone"]=values[3]!!
        params["user_id"]=values[4]!!
        params["username"]=values[5]!!
        params["status"]=values[6]!!
        params["coordinate_update"]="true"
        params["csrf_token"]=token
        var result=executeRequest(makeRequest(params), Helper.GUARDIAN_TRIP)
        Log.e("The waited response =>",result)
        return result
    }

    /**
     * Argument order is type, latitude, longitude, trip id. A trip id of "0" skips the request and
     * returns null.
     */
    private fun executeNervous(vararg values: String?): String? {
        var result:String?=null
        if (values[3]!="0") {
            val params = HashMap<String, String>()
            params["type"] = values[0]!!
            // Latitude and longitude are joined with a literal "&" before encoding, so the server
            // receives it escaped; for example "12.3&45.6" is sent as "12.3%2645.6".
            params["location"] = values[1]!! + "&" + values[2]!!
            params["trip_id"] = values[3]!!
            params["csrf_token"] = token
            result = executeRequest(makeRequest(params), Helper.GUARDIAN_NERVOUS)
            Log.e("The waited response =>", result)
            return result
        }
        return result

    }

    /**
     * Argument order is trip id, status, user id.
     */
    private fun executeConnect(vararg values: String?): String? {
        val params = HashMap<String,String>()
        params["trip_id"]=values[0]!!
        params["status"]=values[1]!!
        params["user_id"]=values[2]!!
        params["executeConnect"]="true"
        params["csrf_token"]=token
        var result=executeRequest(makeRequest(params), Helper.GUARDIAN_TRIP)
        Log.e("The waited response =>",result)
        return result
    }

    /**
     * The guardian id comes first and the trip id second, the reverse of the order in which the
     * parameters are assigned; execute_rejected uses the same order.
     */
    private fun execute_accepted(vararg values: String?): String? {
        val params = HashMap<String,String>()
        params["trip_id"]=values[1]!!
        params["guardian_id"]=values[0]!!
        params["executeAccepted"]="true"
        params["csrf_token"]=token
        var result=executeRequest(makeRequest(params), Helper.GUARDIAN_TRIP)
        Log.e("The waited response =>",result)
        return result
    }

    private fun execute_rejected(vararg values: String?): String? {
        val params = HashMap<String,String>()
        params["trip_id"]=values[1]!!
        params["guardian_id"]=values[0]!!
        params["executeRejected"]="true"
        params["csrf_token"]=token
        var result=executeRequest(makeRequest(params), Helper.GUARDIAN_TRIP)
        Log.e("The waited response =>",result)
        return result
    }

    /**
     * Sends no action flag, only guardian_id and csrf_token.
     */
    private fun executeRetrieve(vararg values: String?): String? {
        val params = HashMap<String,String>()
        params["guardian_id"]=values[0]!!
        params["csrf_token"]=token
        val result=executeRequest(makeRequest(params), Helper.GUARDIAN_USER)
        Log.e("The waited response =>",result)
        return result
    }

    /**
     * Needs eight arguments: photo, username, mobile, email, address, FCM token, gender, type. No
     * csrf_token is added.
     */
    private fun execute_signUp(vararg tripInfo: String?): String?{
        val params = HashMap<String,String>()
        params["photo"]=tripInfo[0]!!
        params["username"]=tripInfo[1]!!
        params["mobile"]=tripInfo[2]!!
        params["email"]=tripInfo[3]!!
        params["address"]=tripInfo[4]!!
        params["fcm_token"]=tripInfo[5]!!
        params["gender"]=tripInfo[6]!!
        params["type"]=tripInfo[7]!!
        var result=executeRequest(makeRequest(params), Helper.GUARDIAN_USER)
        Log.e("The waited response =>",result)
        return result
    }

    /**
     * device_info is always "android". The arguments are push token, then user id. No csrf_token
     * is added.
     */
    private fun execute_token(vararg values: String?): String? {
        val params = HashMap<String,String>()
        Log.e("The trip id is =>","android"+" and "+values[1])
        params["device_info"]="android"
        params["push_token"]=values[0]!!
        params["user_id"]=values[1]!!
        var result=executeRequest(makeRequest(params), Helper.GUARDIAN_USER)
        Log.e("The waited response =>",result)
        return result
    }

    private fun execute_end(vararg values: String?): String? {
        val params = HashMap<String,String>()
        Log.e("The trip end is =>",values[0]+" and "+values[1])
        params["end_trip_id"]=values[0]!!
        params["executeEnd"]="true"
        // toBoolean is true only for "true" in any case; "TRUE" gives force=true, while "1", "yes"
        // or null give force=false.
        if (values[1].toBoolean())
        {
            params["force"]="true"
        }
        else{
            params["force"]="false"
        }
        params["csrf_token"]=token
        var result=executeRequest(makeRequest(params), Helper.GUARDIAN_TRIP)
        Log.e("The waited response =>",result)
        return result
    }

    /**
     * Runs on the main thread after doInBackground and receives its return value unchanged.
     */
    override fun onPostExecute(result: String?) {
        if (callback!=null)
            callback.onTaskCompleted(result)
    }

    /**
     * Needs one argument, the trip id, and asks Helper.GUARDIAN_TRIP with the executeWatchers
     * flag.
     */
    private fun executeWatchers(vararg values: String?): String? {
        val params = HashMap<String,String>()
        Log.e("The trip id is =>",values[0])
        params["trip_id"]=values[0]!!
        params["executeWatchers"]="true"
        params["csrf_token"]=token
        val result=executeRequest(makeRequest(params), Helper.GUARDIAN_TRIP)
        Log.e("The waited response =>",result)
        return result
    }

    /**
     * Needs at least ten arguments: start latitude and longitude, end latitude and longitude,
     * travel time, arrival text, distance text, travel mode, user id, username. status is always
     * sent as "0".
     */
    private fun execute_start(vararg tripInfo: String?): String?{
        val params = HashMap<String,String>()
        val contactObj = JSONObject()
        params["user_id"]=tripInfo[8]!!
        params["latitude_start"]=tripInfo[0]!!
        params["longitude_start"]=tripInfo[1]!!
        params["latitude_end"]=tripInfo[2]!!
        params["longitude_end"]=tripInfo[3]!!
        params["travel_time"]=tripInfo[4]!!
        params["arrival_text"]=tripInfo[5]!!
        params["time_distance_text"]=tripInfo[6]!!
        params["travel_mode"]=tripInfo[7]!!
        params["username"]=tripInfo[9]!!
        params["status"]="0"
        params["csrf_token"]=token
        // Every argument from index 10 on is a contact, stored as contacts0, contacts1, ...
        var i=10
        // With twelve arguments, tripInfo[10] and tripInfo[11] become contacts0 and contacts1.
        // With exactly ten, the range is empty and "{}" is sent. A null contact makes
        // JSONObject.put drop that key, so the numbering can skip it.
        for ((incr,value) in (10..tripInfo.size-1).withIndex())
        {
            contactObj.put("contacts"+incr,tripInfo[i])
            i++
        }
        params["contacts"]=contactObj.toString()
        val result=executeRequest(makeRequest(params), Helper.GUARDIAN_TRIP)
        Log.e("The waited response =>",result)
        return result
    }
    /**
     * Builds a new OkHttpClient on each call, with timeouts of 10 seconds to connect, 20 to write
     * and 30 to read. It blocks until the reply arrives, so it must stay off the main thread. The
     * body text is returned whatever the HTTP status; any exception, including a timeout, gives
     * null.
     */
    private fun executeRequest(params: String, url:String): String? {
            var result: String?

        try {
            val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true).build()
            // The content type matches the key=value&key=value string that makeRequest produces.
            val body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), params)
            val request = Request.Builder().post(body).url(url).build()
            val response = client.newCall(request).execute()
            result= response.body()!!.string()

        }catch (ex: Exception)
        {
            ex.printStackTrace()
            result=null
        }
        return result
    }

    /**
     * Values are URL-encoded as UTF-8 but keys are not. Pairs follow HashMap iteration order, not
     * insertion order; for example {"trip_id":"a b"} gives "trip_id=a+b". An empty map gives "".
     */
    private fun makeRequest(values: HashMap<String, String>): String {

        val del = "&"
        val sub = "="
        var isFirst = true
        val queryBuilder = StringBuilder()
        for (parameterName in values.keys) {
            if (!isFirst) queryBuilder.append(del)
            queryBuilder.append(parameterName).append(sub).append(URLEncoder.encode(values.get(parameterName),"utf-8"))
            isFirst = false
        }
        // Only the parameter names are logged, not their values.
        Log.e("Params => ",values.keys.toString())

        return queryBuilder.toString()
    }
}
