/*
 * Runs one network or image-loading job off the main thread and hands its result to a callback on
 * the main thread. The query string given at construction picks the job in doInBackground. Most
 * jobs build a form-encoded body with makeRequest and send it through executeRequest, which
 * returns the response text. Exam submission posts a JSON string directly, and the social job
 * downloads a drawable. Results are cast unchecked to E, so E must match the job: String for text
 * jobs, Drawable for social.
 */
package com.priderel.vws.Utils

import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.util.Log

import java.io.InputStream
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class ShooliniTaskManager<E>(  var query: String, val callback: AsyncGeneric?)
    : AsyncTask<String, Void, E>()
{

    /**
     * An unknown query returns null. Any exception reaching here, such as a missing params index
     * or a null body, is printed and also gives a null result.
     */
    override fun doInBackground(vararg params: String): E? {

        try {

            when (query) {
                "events" -> {
                    return executeEvents(*params) as E
                }

                "social" -> {
                    return executeSocial(*params) as E
                }

                "exam" -> {
                    return executeExams(*params) as E
                }

                "issue" -> {
                    return executeIssues(*params) as E
                }

                "exam_submit" -> {
                    return executeExamsSubmit(*params) as E
                }
                "weather" -> {
                    return executeWeather(*params) as E
                }
                else ->{
                }
            }

        }

        catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null;
    }

    private fun executeWeather(vararg values: String): E? {
        val parms: HashMap<String, String> = HashMap()

        // Expects params[0] as latitude and params[1] as longitude, e.g. execute("30.9", "77.1").
        parms.put("latitude" , values[0])
        parms.put("longitude" , values[1])

        val rse = executeRequest(makeRequest(parms), Helper.WEATHER_URL, "POST")

        return rse  as E
    }

    private fun executeExamsSubmit(vararg values: String): E? {
        val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()

        // Unlike the other POST jobs, params[0] is sent unchanged as a JSON body rather than
        // form-encoded.
        val request = Request.Builder()
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), values[0].toString()))
                .url(Helper.EXAMINATION_SUBMIT_URL)
                .build()

        val rs = client.newCall(request).execute()

        Log.e("JO JO JO JO", ""+rs.code())

        // Returns the body text whatever the status code is.
        return rs.body()!!.string().toString() as E
    }

    private fun executeSocial(vararg values: String): E? {

        // If the URL's content is not an InputStream, the cast throws. use closes the stream, and
        // a null drawable throws through !!. doInBackground catches both.
        val image_source : InputStream = URL(values[0]).content as InputStream
        val drawable : Drawable = image_source.use { Drawable.createFromStream(it, "src") }!!
        return drawable as E
    }

    private fun executeEvents(vararg values: String): E? {

        val parms: HashMap<String, String> = HashMap()

        // The empty map makes params an empty string, and the GET branch of executeRequest ignores
        // params anyway.
        val rse = executeRequest(makeRequest(parms), Helper.PRIDEREL_API_URL, "GET")

        return rse  as E
    }

    private fun executeIssues(vararg values: String): E? {

        val parms: HashMap<String, String> = HashMap()

        parms.put("barcode", values[0])
        parms.put("cardnumber",values[1])

        val rse = executeRequest(makeRequest(parms),Helper.ISSUE_URL , "POST")

        return rse as E
    }

    private fun executeExams(vararg values: String): E? {
        val parms: HashMap<String, String> = HashMap()

        parms.put("username",values[0])

        val rse = executeRequest(makeRequest(parms), Helper.EXAMINATION_URL , "POST")

        return rse as E
    }

    /**
     * Posts params[0] as username and returns the text as String rather than E.
     */
    private fun executeCurrentVersion(vararg values: String): String? {

        val parms: HashMap<String, String> = HashMap()

        parms.put("username",values[0])

        val rse = executeRequest(makeRequest(parms),Helper.UPDATE_APP_URL , "POST")

        return rse
    }



    // Returns the response body, null for an unknown request type, or a fixed marker text on failure.
    private fun executeRequest(params: String, url: String, type: String): String? {

        // rt is only returned after an exception, and then it holds the marker text.
        var rt = ""

        try
        {
            val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build()

            // type must match exactly. Anything other than "GET" or "POST" returns null without
            // sending a request.
            if(type == "GET"){

                val request = Request.Builder()
                        .get()
                        .url(url)
                        .build()

                val rs = client.newCall(request).execute()

                return rs.body()!!.string().toString()
            }

            else if(type == "POST"){

                val request = Request.Builder()
                        .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), params))
                        .url(url)
                        .build()

                val rs = client.newCall(request).execute()

                Log.e("JO JO JO JO", ""+rs.code())

                // The body text is returned even for non-2xx codes, so callers see error pages as
                // ordinary results.
                return rs.body()!!.string().toString()
            }

            else
            {
                return null
            }

        }

        catch(ex: Exception)
        {
            ex.printStackTrace()
            rt = "yes this is return"
        }

        return rt
    }

    /**
     * Joins entries as name=value with & between them and URL-encodes only the values. Order
     * follows HashMap iteration, not insertion: {barcode="A 1", cardnumber="7"} may give
     * "barcode=A+1&cardnumber=7" or the reverse.
     */
    private fun makeRequest(params: HashMap<String, String>): String{

        val del: String = "&";
        val sub: String = "=";

        var isFirst = true
        val queryBuilder = StringBuilder()
        for (parameterName in params.keys)
        {
            // isFirst keeps a delimiter from appearing before the first pair. An empty map yields
            // "".
            if (!isFirst) {
                queryBuilder.append(del)
            }
            queryBuilder.append(parameterName).append(sub)
                    .append(URLEncoder.encode(params[parameterName], "utf-8"))
            isFirst = false
        }

        Log.e("Params => ", queryBuilder.toString())

        return queryBuilder.toString()
    }

    /**
     * Runs on the main thread. With a null callback the result is dropped, and a failed job
     * delivers null.
     */
    override fun onPostExecute(result: E?) {
        callback?.onTaskCompleted(result)
    }
}
