/*
 * Volley request that turns a response body into an instance of a given class with Gson and hands
 * it to a listener. While the request is being built, Volley calls getHeaders and getParams, and
 * each returns the caller's map or, when none was given, the base request's default. On Volley's
 * network thread, parseNetworkResponse decodes and parses the body and wraps any failure as a
 * ParseError. Volley then sends a success to deliverResponse, which forwards it to the listener,
 * and sends an error to the error listener given to the base class.
 */
package com.priderel.vws.Singelton

import android.util.Log
import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.UnsupportedEncodingException

/**
 * Volley adapter for JSON requests that will be parsed into Java objects by Gson.
 */
class GsonRequest<T>( method: Int,
                      url: String,
                      private val tClass: Class<T>,
                      private val params: Map<String, String>?,
                      private val headers: Map<String, String>?,
                      private val listener: Response.Listener<T>,
                      errorListener: Response.ErrorListener) : Request<T>(method, url, errorListener)
{
    /**
     * Shortcut that passes no params or headers, so the base Request defaults are used for both.
     */
    constructor(method: Int,
                url: String,
                tClass: Class<T>,
                listener: Response.Listener<T>,
                errorListener: Response.ErrorListener) : this(method, url, tClass, null, null, listener, errorListener)

    /** Gson parser  */
    private val mGson: Gson = Gson()

    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        return headers ?: super.getHeaders()
    }

    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String>? = params ?: super.getParams()

    override fun deliverResponse(response: T) = listener.onResponse(response)
    override fun parseNetworkError( volleyError: VolleyError?):VolleyError {

        // Logs the HTTP status code, or the text null when the error carries no network response,
        // and returns the same error for Volley to deliver.
        Log.e("The response eroor",volleyError?.networkResponse?.statusCode.toString()+"")
        return volleyError!!
    }
    override fun parseNetworkResponse(response: NetworkResponse): Response<T> =
        try {
            // The body is decoded as UTF-8 whatever charset the response headers name.
            val json = String(response.data, Charsets.UTF_8)
            // The cache entry is built from the response's caching headers, so Volley can answer a
            // repeat request from its cache.
            Response.success(
                    mGson.fromJson(json, tClass),
                    HttpHeaderParser.parseCacheHeaders(response)
            )
        }
        catch (e: VolleyError)
        {
            Log.e("The response", "return 1")
            Response.error(ParseError(e)) }
        catch (e: UnsupportedEncodingException)
        {
            Log.e("The response", "return 2")
            Response.error(ParseError(e))
        }
        catch (e: JsonSyntaxException)
        {
            Response.error(ParseError(e))
        }
        catch (e:Exception)
        {
            Log.e("The response", "return 4")
            // Every failure, whichever catch takes it, becomes a ParseError, which Volley passes
            // to the error listener.
            Response.error(ParseError(e))
        }

}
